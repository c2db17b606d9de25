/*
 * Drives a CommonHintDialog through a real fragment transaction under Robolectric and checks which
 * listener each button reaches. show() builds a dialog with a content text and a dialog type, and
 * wires both listeners to append to calls. It then shows the dialog in a set-up activity and idles
 * the main looper so the dialog's view exists before a test clicks. Each test clicks one button
 * and idles again so posted work runs. It then checks the single recorded call and that the dialog
 * is no longer added.
 */
package com.zenvivo.fininfo.view.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.app.AppCompatActivity;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.view.base.BaseDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonHintDialogTest {

    /**
     * Shared by both listeners, so its toString lists every callback in arrival order; JUnit makes
     * a new test instance, and so a new list, for each test method.
     */
    private final List<String> calls = new ArrayList<>();

    private CommonHintDialog show() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CommonHintDialog dialog = new CommonHintDialog.Builder().setContent("确定退出登录么？")
                .setDialogType("confirm_from_log_out_dialog").build();
        dialog.setActionListener(new BaseDialogFragment.ActionListener() {
            @Override
            public void onAction(String action, String obj) {
                calls.add("action " + action + " " + obj);
            }
        });
        dialog.setResultListener(new BaseDialogFragment.ResultListener() {
            @Override
            public void onResult(String result, String obj) {
                calls.add("result " + result + " " + obj);
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "hint");
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void confirmReachesActionListenerWithDialogType() {
        CommonHintDialog dialog = show();
        dialog.getView().findViewById(R.id.btn_confirm).performClick();
        ShadowLooper.idleMainLooper();
        // The expected text shows the action listener got the dialog's class name as its first
        // argument and the dialog type as its second, with no result call at all.
        assertEquals("[action " + CommonHintDialog.class.getName() + " confirm_from_log_out_dialog]", calls.toString());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void cancelReachesResultListenerWithDialogType() {
        CommonHintDialog dialog = show();
        dialog.getView().findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper();
        // Same pairing as the confirm case, but through the result listener, proving cancel and
        // confirm go to different listeners.
        assertEquals("[result " + CommonHintDialog.class.getName() + " confirm_from_log_out_dialog]", calls.toString());
        assertFalse(dialog.isAdded());
    }
}
