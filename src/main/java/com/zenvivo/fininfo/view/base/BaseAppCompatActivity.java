/*
 * Shared activity base that, in onCreate, stores a self-reference and the creation time for
 * subclasses. It also offers helpers for short toasts, starting an activity by class, and hiding
 * the soft keyboard.
 */
package com.zenvivo.fininfo.view.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class BaseAppCompatActivity extends AppCompatActivity {

    protected BaseAppCompatActivity activity;
    /**
     * Wall-clock milliseconds taken in onCreate. The reading screen in this document passes it to
     * its event reporter as a timing reference.
     */
    protected long startTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        startTime = System.currentTimeMillis();
    }

    protected void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected void showToastRes(@StringRes int resId) {
        Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }

    protected void navigateTo(Class activity) {
        // The parameter shadows the activity field, so here activity is the target class passed
        // in, not this screen.
        startActivity(new Intent(this, activity));
    }

    protected void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token hides the keyboard no matter which view has focus; flag 0 adds no
        // extra hide conditions.
        manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
