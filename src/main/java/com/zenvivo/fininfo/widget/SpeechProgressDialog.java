/*
 * Shows one dialog at a time for speech work, in either an icon-and-voice layout or a text-message
 * layout. Every public show method goes through showDialog, which builds a dialog only when none
 * is held, so a second show call is ignored until dismiss clears the field. The icon mode binds
 * the icon, voice and text views into fields that showCancelRecordState later rewrites while the
 * dialog is up. The cancel listener is read when the dialog is created, so it has to be set before
 * the show call it should apply to.
 */
package com.zenvivo.fininfo.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.utils.HxLog;

public class SpeechProgressDialog {
    /**
     * Mode selectors handled by the switch in showDialog; the public methods pass only the icon
     * and text modes.
     */
    private final int MODE_ICON = 0;// 只显示图标
    private final int MODE_TEXT = 1;// 显示文本
    private final int MODE_FULLSCREEN = 2;// 按屏幕比例设置大小并使用背景图
    private final int MODE_NO_CANCEL = 4;

    /**
     * Used to build the dialog with the Dialog style, inflate layouts and read resources and
     * display metrics.
     */
    private Context context;
    /**
     * The single live dialog; while it is non-null, new show calls are refused.
     */
    private Dialog dialog;

    /**
     * Bound only when the icon mode builds the dialog.
     */
    private TextView textView;
    private ImageView iconView;
    private ImageView voiceView;
    /**
     * Handed to each dialog when it is created.
     */
    private DialogInterface.OnCancelListener mOnCancelListener;

    /**
     * @param context 当前环境，赋值给dialog设置style
     */
    public SpeechProgressDialog(Context context) {
        this.context = context;
    }

    /**
     * 默认显示图标
     */
    public void showIcon() {
        // Passes an empty message, which the icon mode never reads.
        showDialogLayout(MODE_ICON, R.layout.self_dialog_layout);
    }

    public void showTextFetching() {
        // Text-mode dialogs share this layout and cannot be cancelled by touching outside.
        showDialog(MODE_TEXT, R.layout.self_dialog_systhesis, "\u6b63\u5728\u83b7\u53d6\u6717\u8bfb\u6587\u672c");
    }

    public void showCustomVoiceFetching() {
        showDialog(MODE_TEXT, R.layout.self_dialog_systhesis, "正在获取声音定制信息");
    }

    public void showVoiceChecking() {
        showDialog(MODE_TEXT, R.layout.self_dialog_systhesis, "音质检测中");
    }

    public void showSpeechSynthesizing() {
        showDialog(MODE_TEXT, R.layout.self_dialog_systhesis, "语音合成中");
    }

    public void showImportMessage(String message) {
        // Uses a separate layout, which must also contain the text_showInfo view.
        showDialog(MODE_TEXT, R.layout.self_dialog_improt, message);
    }

    /**
     * Clearing the field after dismissing lets the next show call build a new dialog.
     */
    public void dismiss() {
        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Acts only while a dialog is showing: it swaps to the cancel icon, hides the voice image and
     * replaces the text, using the views bound by the icon mode.
     */
    public void showCancelRecordState() {
        if (null != dialog && dialog.isShowing()) {
            iconView.setImageResource(R.mipmap.cancel);
            voiceView.setVisibility(View.GONE);
            textView.setText(context.getString(R.string.hexin_speech_cancel_record));
        }
    }

    /**
     * Synchronized so two threads cannot both see a null field and create two dialogs.
     */
    private synchronized void showDialog(int mode, int layoutId, String msg) {
        // A dialog is already held, so log and keep it rather than stack another window.
        if (null != dialog) {
            HxLog.error("Dialog != null");
            return;
        }
        HxLog.error("new Dialog");
        dialog = new Dialog(context, R.style.Dialog);
        // Title removal has to come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnCancelListener(mOnCancelListener);
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        dialog.setContentView(view);

        // Each mode does its own setup on the inflated view before show.
        switch (mode) {
            case MODE_ICON:
                iconView = (ImageView) view.findViewById(R.id.icon_ImageView);
                voiceView = (ImageView) view.findViewById(R.id.voice_ImageView);
                textView = (TextView) view.findViewById(R.id.text);
                // The voice image starts hidden.
                voiceView.setVisibility(View.GONE);
                break;
            case MODE_TEXT:
                dialog.setCanceledOnTouchOutside(false);
                // Looked up as a local, so the textView field keeps whatever the icon mode bound.
                TextView textView = (TextView) view.findViewById(R.id.text_showInfo);
                textView.setText(msg);
                break;
            case MODE_FULLSCREEN:
                // Sizes the window to 80% by 70% of the screen; for example, 1080×1920 pixels
                // gives 864×1344.
                applyWindowSize(MODE_FULLSCREEN, 0.8, 0.7);
                break;
            case MODE_NO_CANCEL:
                dialog.setCanceledOnTouchOutside(false);
                break;
            default:
                break;
        }

        dialog.show();
    }

    private void showDialogLayout(int mode, int layoutId) {
        showDialog(mode, layoutId, "");
    }

    /**
     * Resizes the dialog window to a fraction of the screen and centres it; the dialog must
     * already exist.
     */
    private void applyWindowSize(final int mode, double widthFactor, double heightFactor) {

        Window w = dialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // The cast truncates, e.g. 1080 × 0.8 = 864.0 becomes 864.
        lp.width = (int) (dm.widthPixels * widthFactor);
        lp.height = (int) (dm.heightPixels * heightFactor);

        // The full-screen mode also gets a bitmap background.
        if (mode == MODE_FULLSCREEN) {
            Bitmap bitmapDraw = BitmapFactory.decodeResource(context.getResources(), R.mipmap.bg);
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmapDraw);
            w.setBackgroundDrawable(drawable);
        }

        lp.gravity = Gravity.CENTER;
        // Writes the changed attributes back so the window applies them.
        w.setAttributes(lp);
    }

    /**
     * Affects only dialogs created afterwards; a showing dialog keeps the listener it was given.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.mOnCancelListener = listener;
    }
}
