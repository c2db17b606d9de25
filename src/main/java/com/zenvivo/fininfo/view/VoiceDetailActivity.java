/*
 * Shows one voice, passed in as a serialized AudioInfo, and lets the user hear the shared text
 * spoken in that voice, switch to another voice, or share it. A SynthesizeManager speaks with the
 * current voice's engine name. The playing flag tracks playback and decides the play button's
 * icon; it is set when speech is requested and cleared by the player's stop, complete and error
 * callbacks. A SelectVoiceDialog swaps audioInfo in place, and refreshVoiceInfo pushes the new
 * name and engine to the views and the player. Leaving the screen stops the player.
 */
package com.zenvivo.fininfo.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.VoiceShareHelper;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.view.fragment.dialog.SelectVoiceDialog;
import com.zenvivo.fininfo.voice.EmptySynthesizeListener;
import com.zenvivo.fininfo.voice.SynthesizeManager;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;

public class VoiceDetailActivity extends BaseAppCompatActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private ImageView backButton;
    private TextView shareContentView;
    private ImageView playButton;
    private LinearLayout changeVoiceLayout;
    private TextView voiceNameView;
    private LinearLayout shareLayout;

    /**
     * The voice currently shown. Its engine name drives playback, sharing and the reported events.
     */
    private FindAudioListResponse.AudioInfo audioInfo;
    private SynthesizeManager audioPlayer;
    private SpeechProgressDialog progressDialog;
    /**
     * True from speakDefault until a stop, complete or error callback, or until the change-voice
     * tap stops playback.
     */
    private boolean playing;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_detail);

        bindViews();

        // Must be present: every handler below dereferences audioInfo without a null check.
        // start() puts it under the same key.
        audioInfo = (FindAudioListResponse.AudioInfo) getIntent().getSerializableExtra("AUDIO_INFO");

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CbasReporter.reportEvent("xx_voicedetail_share", startTime, audioInfo.getEngineName());
                VoiceShareHelper.shareVoice(activity, shareContentView.getText().toString(), audioInfo.getEngineName());
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // While speech is playing, this area acts as a stop control and does not open the picker;
        // the next tap opens the picker. Either way the icon is refreshed afterwards.
        changeVoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing) {
                    audioPlayer.stop();
                    playing = false;
                } else {
                    showVoicePicker();
                }
                updatePlayButton();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback();
            }
        });

        // The player must exist before refreshVoiceInfo, which passes the engine name to it; the
        // click handlers only run later, so creating it here is early enough.
        audioPlayer = new SynthesizeManager(activity);

        refreshVoiceInfo();
    }

    /**
     * The dialog starts from the current engine name. A pick replaces audioInfo and refreshes the
     * title, the voice name and the player's engine.
     */
    private void showVoicePicker() {
        SelectVoiceDialog dialog = SelectVoiceDialog.newInstance(audioInfo.getEngineName());
        dialog.setListener(new SelectVoiceDialog.VoiceSelectListener() {
            @Override
            public void onVoiceSelected(FindAudioListResponse.AudioInfo audioInfo) {
                VoiceDetailActivity.this.audioInfo = audioInfo;
                refreshVoiceInfo();
            }
        });
        dialog.show(getSupportFragmentManager(), "123");
    }

    private void refreshVoiceInfo() {
        titleView.setText(audioInfo.getAudioName());
        voiceNameView.setText(audioInfo.getAudioName());
        audioPlayer.setEngineName(audioInfo.getEngineName());
    }

    /**
     * Speaks whatever text the share view currently shows. The progress dialog is created lazily
     * and reused on later plays. The listener is attached before speakDefault so that the start
     * and error callbacks can dismiss that dialog.
     */
    private void startPlayback() {
        CbasReporter.reportEvent("xx_voicecard.playvoice", startTime, audioInfo.getEngineName());
        String content = shareContentView.getText().toString();

        if (progressDialog == null) {
            progressDialog = new SpeechProgressDialog(activity);
        }
        progressDialog.showSpeechSynthesizing();
        audioPlayer.setSynthesizeListener(playerListener);
        audioPlayer.speakDefault(content);
        playing = true;
        updatePlayButton();
    }

    /**
     * Pause icon while playing, play icon otherwise. It is called after every change to playing.
     */
    private void updatePlayButton() {
        if (playing) {
            playButton.setBackgroundResource(R.drawable.ic_pause_blue);
        } else {
            playButton.setBackgroundResource(R.drawable.ic_play_blue);
        }
    }

    /**
     * Start only hides the synthesizing dialog. Stop, complete and error clear playing and reset
     * the icon; error also hides the dialog and shows the player's message.
     */
    private EmptySynthesizeListener playerListener = new EmptySynthesizeListener() {
        @Override
        public void onSpeechStart() {
            progressDialog.dismiss();
        }

        @Override
        public void onTextSent(String text) {
        }

        @Override
        public void onSpeechStop() {
            playing = false;
            updatePlayButton();
        }

        @Override
        public void onError(int code, String error) {
            progressDialog.dismiss();
            playing = false;
            updatePlayButton();
            showToast(error);
        }

        @Override
        public void onSpeechComplete() {
            progressDialog.dismiss();
            playing = false;
            updatePlayButton();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Speech is stopped whenever the screen stops being visible.
        audioPlayer.stop();
    }

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tvToolbarTitle);
        backButton = (ImageView) findViewById(R.id.imvToolbarBack);
        shareContentView = (TextView) findViewById(R.id.tvShareContent);
        playButton = (ImageView) findViewById(R.id.imvPlay);
        changeVoiceLayout = (LinearLayout) findViewById(R.id.lltChangeVoice);
        voiceNameView = (TextView) findViewById(R.id.tvVoiceName);
        shareLayout = (LinearLayout) findViewById(R.id.lltShareVoice);
    }

    /**
     * Packs the voice under the AUDIO_INFO key that onCreate reads back.
     */
    public static void start(Context context, FindAudioListResponse.AudioInfo item) {
        Intent intent = new Intent(context, VoiceDetailActivity.class);
        intent.putExtra("AUDIO_INFO", item);
        context.startActivity(intent);
    }
}
