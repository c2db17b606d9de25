/*
 * Shows a piece of text in a centered dialog with a play/stop toggle. newInstance stores the text
 * and the starting play state in arguments, and onCreateDialog restores both and sizes the window
 * from the screen. isPlaying is the shared state: clicks flip it and notify the PlaybackListener,
 * and the host can force it off through stopPlaying. updatePlayState redraws the button from that
 * flag each time.
 */
package com.zenvivo.fininfo.view.fragment.dialog;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.utils.HxLog;

public class NewsDetailDialog extends DialogFragment {

    private TextView contentView;
    private ImageView playButton;
    private boolean isPlaying;

    public interface PlaybackListener {
        void onPlay(View v);
        void onStopPlay(View v);
    }

    private NewsDetailDialog.PlaybackListener listener;
    /**
     * Non-null only while playing. It is created when play starts and cleared on stop, so the next
     * start sets the animated background afresh.
     */
    AnimationDrawable playAnimation;
    public void setPlayListener(NewsDetailDialog.PlaybackListener listener) {
        this.listener = listener;
    }

    public static NewsDetailDialog newInstance(String content, boolean isInPlayMode) {
        Bundle args = new Bundle();
        args.putString("content", content);
        args.putBoolean("isPlaying", isInPlayMode);

        NewsDetailDialog fragment = new NewsDetailDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HxLog.error("onCreateDialog");
        Dialog dialog = new Dialog(getActivity(),R.style.BottomFragmentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_news_detail_dialog, null);
        contentView = (TextView) rootView.findViewById(R.id.tvContent);
        playButton = (ImageView) rootView.findViewById(R.id.imvPlayOrStop);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the button does nothing: the state is neither flipped nor
                // redrawn.
                if (listener != null) {
                    // Each click alternates between onPlay and onStopPlay, starting from the state
                    // passed to newInstance.
                    if (isPlaying) {
                        isPlaying = false;
                        listener.onStopPlay(v);
                    } else {
                        isPlaying = true;
                        listener.onPlay(v);
                    }
                    updatePlayState();
                }
            }
        });
        rootView.findViewById(R.id.imvCloseDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Bundle arguments = getArguments();
        String content = arguments.getString("content");
        contentView.setText(content);
        // Restores the initial state; updatePlayState needs playButton, which is assigned above.
        isPlaying = arguments.getBoolean("isPlaying");
        updatePlayState();
        dialog.setContentView(rootView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // The window size comes from the display in pixels; for example, 1080x1920 gives a width
        // of 1080/6*5 = 900 and a height of 960. Integer division runs before the multiply, so a
        // width of 1000 gives 166*5 = 830.
        int widthPixels = getContext().getResources().getDisplayMetrics().widthPixels;
        int heightPixels = getContext().getResources().getDisplayMetrics().heightPixels;
        Window dialogWindow = dialog.getWindow();

        WindowManager.LayoutParams mLayoutParams = dialogWindow.getAttributes();

        mLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        // Five sixths of the screen width, half of the screen height
        mLayoutParams.width = widthPixels / 6 * 5;
        mLayoutParams.height = heightPixels / 2;
        dialogWindow.setAttributes(mLayoutParams);
        return dialog;
    }

    /**
     * Casts the background to AnimationDrawable, so speech_play_anim must be an animation
     * drawable. start() is called on every call while playing, even if the animation already
     * exists.
     */
    private void updatePlayState() {
        if (isPlaying) {
            if (playAnimation == null) {
                playButton.setBackgroundResource(R.drawable.speech_play_anim);
                playAnimation = (AnimationDrawable) playButton.getBackground();
            }
            playAnimation.start();
        } else {
            if (playAnimation != null) {
                playAnimation.stop();
                playAnimation = null;
            }
            playButton.setBackgroundResource(R.drawable.ic_conversation_play_3);
        }
    }

    /**
     * Lets the host switch the indicator off without notifying the listener; nothing happens once
     * the fragment is detached.
     */
    public void stopPlaying() {
        if (!isDetached()) {
            isPlaying = false;
            updatePlayState();
        }
    }
}
