/*
 * Hosts the chat screen: a ConversationFragment is added into the container, and a header shows
 * the currently selected synthesis voice as a name and a round avatar. Choosing a voice in the
 * picker, or refreshing from saved preferences, sets the synthesizer engine name, updates the
 * header views and records currentAudio, which the picker uses as its preselected voice. When no
 * default voice is stored, the first entry of the server's default list is saved and the header is
 * refreshed again.
 */
package com.zenvivo.fininfo.view;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.prefs.VoicePrefs;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.view.fragment.ConversationFragment;
import com.zenvivo.fininfo.view.fragment.dialog.SelectVoiceDialog;
import com.zenvivo.fininfo.voice.SynthesizeManager;
import com.zenvivo.fininfo.widget.CircleTransform;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;
import com.zenvivo.synthesize.library.SynthesizerConfig;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatActivity extends BaseAppCompatActivity {

    private static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * 主页面的 fragment
     */
    private Fragment contentFragment;
    private ImageView closeButton;
    private ImageView avatarView;
    private TextView voiceNameView;
    private SpeechProgressDialog floatingVoiceView;
    /**
     * 当前选中的声音包 对象
     */
    private FindAudioListResponse.AudioInfo currentAudio;
    private LinearLayout currentVoiceLayout;
    private Handler mHandler;
    private FrameLayout fragmentContainer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        bindViews();
        init();
    }

    private void bindViews() {
        currentVoiceLayout = (LinearLayout) findViewById(R.id.lltCurrentVoice);
        avatarView = (ImageView) findViewById(R.id.imvVoiceAvatar);
        voiceNameView = (TextView) findViewById(R.id.tvVoiceName);
        closeButton = (ImageView) findViewById(R.id.imvCloseChat);
        fragmentContainer = (FrameLayout) findViewById(R.id.flContainer);
    }

    /**
     * fetchDefaultVoice is asynchronous, so refreshCurrentVoice at the end of init runs first with
     * whatever is already saved, and runs a second time when the fetch succeeds.
     */
    protected void init() {
        mHandler = new Handler();
        showContentFragment();
        currentVoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVoicePicker();
            }
        });
        floatingVoiceView = new SpeechProgressDialog(this);

        //没有默认声音包时才调用接口获取
        if (VoicePrefs.getInstance().getDefaultVoice() == null) {
            fetchDefaultVoice();
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        refreshCurrentVoice();
        // Starts loading the voice model through SynthesizeManager at screen start.
        SynthesizeManager.loadVoiceModel(activity);
    }

    private void showVoicePicker() {

        // currentAudio is filled by refreshCurrentVoice during init, and its engine name marks the
        // current choice in the picker.
        SelectVoiceDialog dialog = SelectVoiceDialog.newInstance(currentAudio.getEngineName());
        dialog.setListener(new SelectVoiceDialog.VoiceSelectListener() {
            @Override
            public void onVoiceSelected(FindAudioListResponse.AudioInfo audio) {
                CbasReporter.reportEvent("xx_chat.voice.voicedialog.change",
                        startTime, audio.getEngineName());
                // The engine is switched before the header and prefs change, so later synthesis
                // uses the new voice.
                SynthesizerConfig.getInstance().setEngineName(audio.getEngineName());
                voiceNameView.setText(audio.getAudioName());
                Picasso.with(activity).load(audio.getPhotoPath())
                        .transform(new CircleTransform())
                        .error(R.drawable.ic_robot_avatar)
                        .placeholder(R.drawable.ic_robot_avatar)
                        .into(avatarView);
                // Saving here makes refreshCurrentVoice return this voice the next time the screen
                // opens.
                UserPrefs.getInstance().saveSelectedVoice(audio);
                currentAudio = audio;

            }
        });
        dialog.show(getSupportFragmentManager(), "123");

    }

    /**
     * 显示主页面
     */
    private void showContentFragment() {
        // add places the fragment into flContainer without removing anything already there.
        contentFragment = ConversationFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.flContainer, contentFragment)
                .commit();
    }


    /**
     * Reads the selected voice from UserPrefs and applies the same four steps as a picker
     * selection, using the robot avatar as placeholder and on load error.
     */
    private void refreshCurrentVoice() {
        FindAudioListResponse.AudioInfo selectedVoice = UserPrefs.getInstance().getSelectedVoice();
        SynthesizerConfig.getInstance().setEngineName(selectedVoice.getEngineName());
        voiceNameView.setText(selectedVoice.getAudioName());
        Picasso.with(activity).load(selectedVoice.getPhotoPath())
                .transform(new CircleTransform())
                .error(R.drawable.ic_robot_avatar)
                .placeholder(R.drawable.ic_robot_avatar)
                .into(avatarView);
        currentAudio = selectedVoice;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 没有默认声音包时，获取默认声音包
     */
    private void fetchDefaultVoice() {
        ApiFactory.getAppApi().getAudioList(UserPrefs.getInstance().getUserId())
                .enqueue(new ApiCallback<FindAudioListResponse>() {
                    @Override
                    public void onSuccess(ResponseEntity<FindAudioListResponse> response) {
                        List<FindAudioListResponse.AudioInfo> defaultList = response.getData().getDefaultList();
                        // A null or empty default list returns without saving, so the header keeps
                        // its current voice.
                        if (defaultList == null || defaultList.size() == 0) return;
                        // Only the first default entry is stored.
                        VoicePrefs.getInstance().saveDefaultVoice(defaultList.get(0));
                        //更新当前声音信息
                        refreshCurrentVoice();
                    }

                    @Override
                    public void onError(int code, String note, ResponseEntity<FindAudioListResponse> response) {

                    }
                });
    }

}
