/*
 * Fragment counterpart of the activity base. It records its creation time in onCreate and offers
 * toast and navigation helpers that go through the host activity.
 */
package com.zenvivo.fininfo.view.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.widget.Toast;

public class BaseFragment extends Fragment {
    protected long startTime;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
    }

    protected void showToast(String message) {
        // These helpers need the fragment to be attached; otherwise getActivity() returns null and
        // the call throws a NullPointerException.
        Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected void showToastRes(@StringRes int resId) {
        Toast.makeText(getActivity().getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }

    protected void navigateTo(Class activity) {
        startActivity(new Intent(getActivity(), activity));
    }

}
