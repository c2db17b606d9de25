/*
 * An input bar that switches between a common menu and a voice menu holding a
 * ShortVoiceSpeechView. It turns button taps into XXKeyboardMenuOperate actions for a
 * KeyboardMenuListener. Tapping the common menu reports a switch-to-voice event and shows the
 * voice panel 500 ms later. The keyboard button hides that panel at once, cancels any recording
 * and reports KEYBOARD. The punctuation, space, delete and enter buttons only forward their
 * action. setVoiceListener routes voice results straight to the inner speech view.
 */
package com.zenvivo.fininfo.memorandum.view.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.handler.MainThreadHandler;
import com.zenvivo.fininfo.utils.CbasReporter;

public class XXKeyBoardWidget extends LinearLayout implements View.OnClickListener {

    private LinearLayout voiceMenu;
    private LinearLayout commonMenu;
    private ShortVoiceSpeechView voiceView;
    /**
     * A no-op default lets taps work before setOnMenuClickListener is called. That setter must not
     * be given null, since onClick calls the listener without a check.
     */
    private KeyboardMenuListener menuListener = new KeyboardMenuListener() {
        @Override
        public void onMenuOperate(XXKeyboardMenuOperate menu) {
        }

    };
    /**
     * Recorded at inflation and passed with each reported switch event.
     */
    protected long startTime;

    public XXKeyBoardWidget(Context context) {
        this(context, null);
    }

    public XXKeyBoardWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XXKeyBoardWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        startTime = System.currentTimeMillis();
        super.onFinishInflate();
        voiceMenu = (LinearLayout) findViewById(R.id.menu_voice);
        commonMenu = (LinearLayout) findViewById(R.id.menu_common);
        voiceView = (ShortVoiceSpeechView) findViewById(R.id.hor_voice);

        // Every id listed must be in the layout, or setClickListeners fails on a null view. The
        // whole common menu is registered so that tapping it switches to voice.
        setClickListeners(
                findViewById(R.id.iv_keyboard),
                findViewById(R.id.iv_comma),
                findViewById(R.id.iv_stop),
                findViewById(R.id.iv_colon),
                findViewById(R.id.iv_space),
                findViewById(R.id.iv_delete),
                findViewById(R.id.iv_enter),
                commonMenu);
    }

    private void setClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    public void setOnMenuClickListener(KeyboardMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_comma:
                menuListener.onMenuOperate(XXKeyboardMenuOperate.COMMA);
                break;
            case R.id.iv_stop:
                menuListener.onMenuOperate(XXKeyboardMenuOperate.STOP);
                break;
            case R.id.iv_colon:
                menuListener.onMenuOperate(XXKeyboardMenuOperate.COLON);
                break;
            case R.id.iv_space:
                menuListener.onMenuOperate(XXKeyboardMenuOperate.SPACE);
                break;
            case R.id.iv_delete:
                menuListener.onMenuOperate(XXKeyboardMenuOperate.DELETE);
                break;
            case R.id.iv_enter:
                menuListener.onMenuOperate(XXKeyboardMenuOperate.ENTER);
                break;
            case R.id.iv_keyboard:
                // The voice panel is hidden and its recording cancelled before the listener hears
                // KEYBOARD, so no recording carries on behind the common menu.
                switchMenu(1);
                CbasReporter.reportSimpleEvent("xx_memorandum.changekeyboard", startTime);
                voiceView.cancelRecord();
                menuListener.onMenuOperate(XXKeyboardMenuOperate.KEYBOARD);
                break;
            case R.id.menu_common:
                CbasReporter.reportSimpleEvent("xx_memorandum.changevoice", startTime);
                // The voice panel only becomes visible 500 ms later, after the listener has
                // already been told VOICE.
                switchMenu(2);
                menuListener.onMenuOperate(XXKeyboardMenuOperate.VOICE);
                break;
            default:
                break;
        }
    }

    /**
     * 1 shows the common menu and 2 shows the voice menu; any other value does nothing.
     */
    private void switchMenu(int menu) {
        switch (menu) {
            case 1:
                voiceView.setVisibility(GONE);
                voiceMenu.setVisibility(GONE);
                commonMenu.setVisibility(VISIBLE);
                break;
            case 2:
                // The delayed runnable is not kept or cancelled anywhere in this class.
                MainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        voiceView.setVisibility(VISIBLE);
                        voiceMenu.setVisibility(VISIBLE);
                        commonMenu.setVisibility(GONE);
                    }
                }, 500);
                break;
        }
    }

    /**
     * voiceView is found in onFinishInflate, so this may only be called after inflation.
     */
    public void setVoiceListener(VoiceRecognitionListener listener) {
        voiceView.setOnVoiceSpeechRecognitionListener(listener);
    }
}
