/*
 * Shows hint dialogs whose action button sends the user to another screen: a login prompt with
 * text from the caller, or a notice that a voice is ready, which leads to the voice store. Each
 * method builds a CommonHintDialog and attaches a listener that reads the host activity from the
 * dialog when the action fires. It then shows the dialog through the given FragmentManager.
 */
package com.zenvivo.fininfo.utils;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zenvivo.fininfo.view.ThsLoginActivity;
import com.zenvivo.fininfo.view.VoiceStoreActivity;
import com.zenvivo.fininfo.view.base.BaseDialogFragment;
import com.zenvivo.fininfo.view.fragment.dialog.CommonHintDialog;

public class DialogHelper {

    public static void showLoginDialog(FragmentManager fm, String desc) {
        final CommonHintDialog dialog = new CommonHintDialog.Builder()
                .setContent(desc)
                .setRightButtonText("去登录")
                .build();
        // The listener ignores both of its arguments and opens the login screen from the activity
        // the dialog is attached to at that moment.
        dialog.setActionListener(new BaseDialogFragment.ActionListener() {
            @Override
            public void onAction(String left, String right) {
                FragmentActivity activity = dialog.getActivity();
                activity.startActivity(new Intent(activity, ThsLoginActivity.class));
            }
        });
        dialog.show(fm, "");
    }

    public static void showVoiceFinishDialog(FragmentManager fm) {
        final CommonHintDialog dialog = new CommonHintDialog.Builder()
                .setContent("有声音制作完成，赶紧去看看吧！")
                .setRightButtonText("去看看")
                .setLeftButtonText("取消")
                .build();
        dialog.setActionListener(new BaseDialogFragment.ActionListener() {
            @Override
            public void onAction(String left, String right) {
                FragmentActivity activity = dialog.getActivity();
                activity.startActivity(new Intent(activity, VoiceStoreActivity.class));
            }
        });
        dialog.show(fm, "");
    }
}
