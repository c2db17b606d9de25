/*
 * Runs a guided voice-recording session. It shows one read-aloud text at a time, records the user
 * reading it, and hands each take to a VoiceRecognizer for checking before it moves on. Texts come
 * either from progress already held by the VoiceCollectionManager singleton or from a network
 * request, and currentIndex and readTotal drive both the progress bar and which text is shown. A
 * tap switches between startRecording and stopRecording, and the recognizer answers through
 * onSessionStop (text accepted, move on) or onEvent (rejected, offer a retake). A 60-second
 * TaskTimer, a network listener and the exit and failure dialogs all lead to the same
 * stop-the-recorder steps, and reaching readTotal hands over to VoiceCollectionFinishActivity.
 */
package com.zenvivo.fininfo.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.ReadContents;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.model.entities.VoiceCollectionInfo;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.BroadcastHelper;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.utils.AppUtils;
import com.zenvivo.fininfo.utils.NetworkStatusReceiver;
import com.zenvivo.fininfo.utils.TaskTimer;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.view.base.BaseDialogFragment;
import com.zenvivo.fininfo.view.fragment.dialog.CommonHintDialog;
import com.zenvivo.fininfo.vioceCollection.VoiceCollectionManager;
import com.zenvivo.fininfo.vioceCollection.audio.AudioRecorder;
import com.zenvivo.fininfo.vioceCollection.audio.SessionCallback;
import com.zenvivo.fininfo.vioceCollection.audio.VoiceRecognizer;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 声音采集
 */
public class VoiceCollectionActivity extends BaseAppCompatActivity implements View.OnClickListener,
        NetworkStatusReceiver.NetworkStateListener, TaskTimer.TimeoutListener, BaseDialogFragment.ActionListener, SessionCallback {

    /**
     * Number of texts in the session, read back from the manager, where -1 means the list could
     * not be loaded. Being static, it keeps its value across instances of this activity, so until
     * this instance sets it, it holds 0 or whatever an earlier instance last stored.
     */
    private static int readTotal = 0;
    private SpeechProgressDialog loadingDialog;
    // 朗读内容
    protected TextView readContentView;
    // 提示文本
    protected TextView speechHintView;
    // 录音状态标记
    private TextView audioStateView;
    private ProgressBar progressBar;
    private TextView progressHintView;
    // 重试录制
    private TextView restartView;
    // 警告时按钮显示 改变朗读内容
    private TextView changeContentView;
    private NetworkStatusReceiver networkReceiver;
    /**
     * Created on the first take by startTimer and then reused; its timeout calls onTimeout.
     */
    private TaskTimer pressTimer;
    // 按下标注 用于判断时长
    private long pressStartTime = 0;
    // 进度条当前位置
    private int currentIndex = 0;
    /**
     * True from startRecording until stopRecording, onEvent, onNetworkDisconnected or
     * restartCurrRead ends the take; every assignment is followed by setRecording so the
     * recognizer sees the same state.
     */
    private boolean recording = false;
    /**
     * Limits the start event report to the first take in this activity instance.
     */
    private boolean firstPress = true;
    private AudioRecorder audioRecorder;
    /**
     * Checks each submitted recording and reports back to this activity, which is registered as
     * its SessionCallback.
     */
    private VoiceRecognizer recordPresenter;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_collection);
        BroadcastHelper.sendActivityFinishBroadcast(this);

        initViews();

        loadingDialog = new SpeechProgressDialog(this);
        // Resume path: when the manager already holds progress with a process record, the session
        // continues at its made index instead of fetching texts again. Example: madeIndex 3 with a
        // total of 20 shows "3/20", the bar at 3, and the text at index 3.
        if (VoiceCollectionManager.getInstance().getProgress() != null && VoiceCollectionManager.getInstance().getProgress().getProcess() != null) {
            currentIndex = VoiceCollectionManager.getInstance().getProgress().getProcess().getMadeIndex();
            readTotal = VoiceCollectionManager.getInstance().getTotalCount();
            if (readTotal == -1) {
                showLoadFailDialog();
            } else {
                // 初始化进度条的位置
                progressBar.setMax(readTotal);
                progressHintView.setText(currentIndex + "/" + readTotal);
                progressBar.setProgress(currentIndex);
                readContentView.setText(VoiceCollectionManager.getInstance().getReadText(currentIndex));
            }
        } else {
            // 获取朗读内容
            loadingDialog.showTextFetching();
            // Fetch path; the reply fills readTotal and resets the screen to index 0.
            requestReadContents();
        }

        audioRecorder = new AudioRecorder(getApplicationContext());
        // The recognizer is given this same recorder instance, so both work on one recording.
        recordPresenter = new VoiceRecognizer(this, audioRecorder);
        recordPresenter.setSessionCallback(this);

        // 注册网络监听广播
        networkReceiver = NetworkStatusReceiver.getInstance();
        // Registered here and removed in onDestroy; only onNetworkDisconnected reacts to changes.
        networkReceiver.register(this);
        networkReceiver.addListener(this);

        CbasReporter.reportSimpleEvent("xx_collectvoice", startTime);
    }

    @SuppressLint("SetTextI18n")
    private void initViews() {
        readContentView = findViewById(R.id.tv_read_content);
        speechHintView = findViewById(R.id.tv_speech_hint);
        restartView = findViewById(R.id.tv_restart_read);
        changeContentView = findViewById(R.id.tv_change_read_content);

        // 进度条
        progressBar = findViewById(R.id.pb_collection_progress);
        progressHintView = findViewById(R.id.tv_progress_hint);

        // 录音状态按钮
        audioStateView = findViewById(R.id.tv_audio_state);
        audioStateView.setOnClickListener(this);

        // Runs before this instance knows any text count, so the hint shows readTotal as it
        // currently stands; the line after it replaces the text with a placeholder until texts are
        // available.
        resetProgress();

        readContentView.setText("正在获取文本内容");
    }

    @Override
    public void onClick(View v) {
        // A single button serves both actions: an idle tap goes through the permission check to
        // startRecording, and a tap during a take ends it.
        if (!recording) {
            checkPermissionAndStart();
        } else {
            stopRecording();
        }
    }

    // 录音过短 请重试提示
    private void onRecordTooShort() {
        HxLog.error("\"录音过短，请重试\"");
        speechHintView.setVisibility(View.VISIBLE);
        changeContentView.setVisibility(View.VISIBLE);
        speechHintView.setText("请念出完整文字");
        speechHintView.setTextColor(getResources().getColor(R.color.light_red));
        // The short take is dropped and nothing is submitted: the recorder stops, and the
        // recognition session is marked cancelled and then revoked.
        stopAudio();
        recordPresenter.setCancelled(true);
        recordPresenter.cancelAndRevoke();

        setStateButton("重录", R.drawable.bg_vc_white, getResources().getColor(R.color.new_blue));
    }

    // 提交当次录音
    @SuppressLint("SetTextI18n")
    private void submitRecording() {
        loadingDialog.showVoiceChecking();
        // Bundles the recording file path, the text currently on screen and the text id at
        // currentIndex. Because the text is read from the view, a text swapped in by
        // changeCurrReadContent is the one sent. The verdict arrives later through onSessionStop
        // or onEvent.
        VoiceCollectionInfo voiceInfo = new VoiceCollectionInfo(audioRecorder.getFile().getAbsolutePath(),
                readContentView.getText().toString(), VoiceCollectionManager.getInstance().getTextId(currentIndex));
        recordPresenter.submit(voiceInfo);
    }

    private void showExitDialog() {
        // The dialog's action lands in onAction, which stops everything and closes the activity.
        CommonHintDialog dialog = new CommonHintDialog.Builder()
                .setContent("确定退出声音定制")
                .setDialogType("confirm_from_back_dialog")
                .setRightButtonText("保存并退出")
                .setHideButtons(false).build();
        showDialog(dialog);
    }

    private void showLoadFailDialog() {
        // Shown with its buttons hidden and the same dialog type as the exit dialog, so onAction
        // treats its action as an exit.
        CommonHintDialog dialog = new CommonHintDialog.Builder()
                .setContent("获取朗读内容失败，请返回重试")
                .setDialogType("confirm_from_back_dialog")
                .setHideButtons(true).build();
        showDialog(dialog);
    }

    private void showDialog(CommonHintDialog dialog) {
        dialog.setActionListener(this);
        dialog.show(getSupportFragmentManager(), "");
    }

    // 重置进度条
    @SuppressLint("SetTextI18n")
    private void resetProgress() {
        // Goes back to the first text, for example "0/20", without changing the bar's maximum;
        // callers that change the total set the maximum first.
        currentIndex = 0;
        progressHintView.setText(currentIndex + "/" + readTotal);
        progressBar.setProgress(currentIndex);
        // 文本内容初始化为第一个
        readContentView.setText(VoiceCollectionManager.getInstance().getReadText(currentIndex));
    }

    // 停止录音
    private void stopAudio() {
        audioRecorder.stopRecord();
    }

    // 录音权限检测
    private void checkPermissionAndStart() {
        // Only RECORD_AUDIO is needed, and only the permissions still missing are requested.
        String[] requestPermission = new String[]{
                Manifest.permission.RECORD_AUDIO};
        //如果没有权限申请权限
        List<String> reqPermission = new ArrayList<>();
        for (String s : requestPermission) {
            if (ContextCompat.checkSelfPermission(VoiceCollectionActivity.this, s) != PackageManager.PERMISSION_GRANTED) {
                reqPermission.add(s);
            }
        }

        //开始申请权限
        if (!reqPermission.isEmpty()) {
            String[] array = new String[reqPermission.size()];
            // The answer arrives in onRequestPermissionsResult, which does not look at request
            // code 123.
            ActivityCompat.requestPermissions(VoiceCollectionActivity.this, reqPermission.toArray(array), 123);
        } else {
            startRecording();
        }
    }

    /**
     * 获取权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //判断是否已授权
        if (grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only grantResults[0] is checked, which matches the single permission requested. On
            // denial nothing is shown and the user has to tap again.
            startRecording();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one startRecording uses for the finish screen, and result 1 is
        // what that screen sets after a successful save. In that case the session restarts at text
        // 0, the local recordings are deleted and a new task id is taken.
        if (requestCode == 1 && resultCode == 1) {
            resetProgress();
            audioRecorder.deleteRecordFiles();
            VoiceCollectionManager.getInstance().refreshTaskId();
            HxLog.error("onActivityResult");
        }
    }

    // 开始录音
    private synchronized void startRecording() {
        // The checks run in order. With no network, no take starts. When currentIndex has reached
        // readTotal, every text is done, so the tap opens the finish screen for a result instead
        // of recording.
        if (!AppUtils.isNetworkAvailable(this)) {
            showToast("网络连接异常请重试");
        } else if (currentIndex == readTotal) {
            Intent intent = new Intent(this, VoiceCollectionFinishActivity.class);
            startActivityForResult(intent, 1);
        } else {
            if (firstPress) {
                CbasReporter.reportSimpleEvent("xx_collectvoice.start", startTime);
                firstPress = false;
            }
            // Holds the start timestamp until stopRecording turns it into a duration.
            pressStartTime = System.currentTimeMillis();
            HxLog.error("按下开始");
            // A take lasts at most 60 000 ms; after that, onTimeout resets it.
            startTimer(60000);
            setHint(View.VISIBLE, "声音采集中…", getResources().getColor(R.color.new_blue));
            restartView.setVisibility(View.VISIBLE);
            changeContentView.setVisibility(View.GONE);
            // AudioRecord 开始录音
            audioRecorder.startRecord();
            recordPresenter.startRecognize(1);

            setStateButton("结束", R.drawable.bg_vc_blue, getResources().getColor(R.color.white));
            recording = true;
            recordPresenter.setRecording(recording);

            restartView.setVisibility(View.VISIBLE);
        }
    }

    // 结束录音
    private synchronized void stopRecording() {
        // 获取录音时长
        pressStartTime = System.currentTimeMillis() - pressStartTime;
        HxLog.error("按下结束");
        // 停止 AudioRecord
        audioRecorder.stopRecord();
        // From here on, pressStartTime holds the elapsed milliseconds rather than a timestamp; the
        // next startRecording overwrites it.
        recording = false;
        restartView.setVisibility(View.GONE);
        cancelTimer();
        HxLog.error("mPressTime -> " + pressStartTime);
        // 不超过10秒视为录音过短
        if (pressStartTime <= 10 * 1000) {
            // Example: a take stopped after 8 500 ms, or after exactly 10 000 ms, counts as too
            // short; one stopped after 10 001 ms is submitted.
            onRecordTooShort();
        } else {
            // 推送音频文件
            submitRecording();
        }
        // The recognizer's flag is updated only after the too-short or submit branch has run.
        recordPresenter.setRecording(recording);
    }

    // 提示文本赋值
    private void setHint(int visibility, String content, int color) {
        speechHintView.setVisibility(visibility);
        speechHintView.setText(content);
        speechHintView.setTextColor(color);
    }

    // 按钮状态赋值
    private void setStateButton(String content, int background, int textColor) {
        audioStateView.setText(content);
        audioStateView.setBackgroundResource(background);
        audioStateView.setTextColor(textColor);
    }

    /**
     * Both this control and the back key pause the timeout and ask for confirmation. A running
     * take keeps recording until the dialog's action arrives in onAction.
     */
    public void finish(View view) {
        cancelTimer();
        showExitDialog();
    }

    public void showHelp(View view) {
        startActivity(new Intent(this, VoiceCollectionHelpActivity.class));
    }

    @Override
    public void onAction(String alertType, String dialogType) {
        // Every dialog except the timeout one ends the activity: a running take is revoked, the
        // recorder stops, the timer is cancelled and the activity finishes. The timeout dialog
        // needs nothing here because onTimeout has already reset the take.
        if (!"confirm_from_audio_time_out_dialog".equals(dialogType)) {
            if (recording) {
                recordPresenter.cancelAndRevoke();
            }
            audioRecorder.stopRecord();
            cancelTimer();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        cancelTimer();
        showExitDialog();
    }

    // 获取朗读内容
    private void requestReadContents() {
        HxLog.error("requestReadContents");
        VoiceCollectionManager.VoiceCollectionRequests.requestReadContents(new Callback<ResponseEntity<ReadContents>>() {
            @Override
            public void onResponse(Call<ResponseEntity<ReadContents>> call, Response<ResponseEntity<ReadContents>> response) {
                // Dismissed first, so the fetching dialog closes whichever branch follows.
                loadingDialog.dismiss();
                // A 2xx reply with no body or no data shows the failure dialog, as a failed reply
                // does.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        HxLog.error("data " + response.body());
                        ReadContents readContents = response.body().getData();
                        if (readContents != null) {
                            // Stores the texts in the manager and reads the count back from it; a
                            // count of -1 is handled as a load failure.
                            VoiceCollectionManager.getInstance().setReadContents(readContents.getTotal(), readContents.getResult());
                            readTotal = VoiceCollectionManager.getInstance().getTotalCount();

                            HxLog.error("ReadMaxCount " + readTotal);
                            progressBar.setMax(readTotal);
                            if (readTotal == -1) {
                                showLoadFailDialog();
                            } else {
                                progressBar.setMax(readTotal);
                                resetProgress();
                            }
                        } else {
                            showLoadFailDialog();
                        }
                    } else {
                        showLoadFailDialog();
                    }
                } else {
                    // A non-2xx reply only logs the body's note and code when there is a body; the
                    // user sees the same failure dialog either way.
                    if (response.body() != null) {
                        HxLog.error("msg " + response.body().getNote());
                        HxLog.error("code " + response.body().getCode());
                    }
                    HxLog.error("code " + response.code());
                    showLoadFailDialog();
                }
            }

            @Override
            public void onFailure(Call<ResponseEntity<ReadContents>> call, Throwable t) {
                HxLog.error(t.getMessage());
                loadingDialog.dismiss();
                showLoadFailDialog();
            }
        });
    }

    // 朗读内容校验成功
    @Override
    public void onSessionStop() {
        // The recognizer accepted the take. nextContent advances, or finishes the activity after
        // the last text, and the button returns to its start state.
        loadingDialog.dismiss();
        nextContent();
        showToast("朗读内容校验成功");
        setHint(View.VISIBLE, getResources().getString(R.string.hint_voice_start), getResources().getColor(R.color.hint_color));
        setStateButton("开始\n录音", R.drawable.bg_vc_white, getResources().getColor(R.color.new_blue));
    }

    @SuppressLint("SetTextI18n")
    private void nextContent() {
        // The hint is set twice; the colour from setHint, hint_color, is the one that remains.
        speechHintView.setText(getResources().getString(R.string.hint_voice_start));
        speechHintView.setTextColor(getResources().getColor(R.color.colorPrimary));
        setHint(View.VISIBLE, getResources().getString(R.string.hint_voice_start), getResources().getColor(R.color.hint_color));
        // 切换文本
        currentIndex++;
        // Example: with readTotal 20, accepting the text at index 19 makes currentIndex 20 and
        // shows "20/20". The finish screen then opens, not for a result, and this activity closes.
        progressBar.setProgress(currentIndex);
        progressHintView.setText(currentIndex + "/" + readTotal);
        if (currentIndex == readTotal) {
            Intent intent = new Intent(this, VoiceCollectionFinishActivity.class);
            startActivity(intent);
            finish();
        } else {
            readContentView.setText(VoiceCollectionManager.getInstance().getReadText(currentIndex));
        }
    }

    @Override
    public void onEvent(int errorCode, String errorMsg) {
        // Only this exact message gets a network-timeout toast; any other message, whatever the
        // error code, is reported as poor sound quality.
        if ("网络请求超时".equals(errorMsg)) {
            showToast("网络请求超时，请重试");
        } else {
            showToast("音质较差，请重念");
        }

        loadingDialog.dismiss();
        speechHintView.setVisibility(View.INVISIBLE);
        changeContentView.setVisibility(View.VISIBLE);
        restartView.setVisibility(View.INVISIBLE);
        setStateButton("重录", R.drawable.bg_vc_white, getResources().getColor(R.color.new_blue));

        // The take ends as a failed one, and the screen offers a retake or a different text.
        audioRecorder.stopRecord();
        cancelTimer();
        recording = false;
        recordPresenter.setRecording(recording);
    }

    /**
     * 网络状态监听
     */
    @Override
    public void onNetworkConnected() {
    }

    @Override
    public void onNetworkDisconnected() {
        // Only a running take is affected. A drop while idle, or after stopRecording while a
        // submission is pending, changes nothing here.
        if (recording) {
            recording = false;
            recordPresenter.setRecording(recording);

            recordPresenter.abortRecognize();
            audioRecorder.stopRecord();
            cancelTimer();
            setStateButton("重录", R.drawable.bg_vc_white, getResources().getColor(R.color.new_blue));
            speechHintView.setVisibility(View.INVISIBLE);
            changeContentView.setVisibility(View.VISIBLE);
            loadingDialog.dismiss();
            showToast("网络连接异常请重试");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the register and addListener calls made in onCreate.
        networkReceiver.removeListener(this);
        networkReceiver.unregister(this);
        cancelTimer();
        // Leaving while recording stops the microphone and the recognition session.
        if (recording) {
            recordPresenter.cancelAndRevoke();
        }
        audioRecorder.stopRecord();
    }

    public void restartCurrRead(View view) {
        // Does nothing unless a take is running; onTimeout also calls it, with a null view.
        if (recording) {
            recording = false;
            audioRecorder.stopRecord();
            cancelTimer();
            recordPresenter.setRecording(recording);
            recordPresenter.cancelAndRevoke();

            setStateButton("重录", R.drawable.bg_vc_white, getResources().getColor(R.color.new_blue));
            speechHintView.setVisibility(View.INVISIBLE);
            restartView.setVisibility(View.GONE);
            changeContentView.setVisibility(View.VISIBLE);
            loadingDialog.dismiss();
        }
    }

    public void changeCurrReadContent(View view) {
        loadingDialog.showTextFetching();
        // Asks the server for a replacement text for the current slot. A 2xx reply with code 1
        // goes to applyReadContent; any other reply gives a failure toast.
        VoiceCollectionManager.VoiceCollectionRequests.skipReadContent(UserPrefs.getInstance().getUserId(), new Callback<ResponseEntity<ReadContents.ResultBean>>() {
            @Override
            public void onResponse(Call<ResponseEntity<ReadContents.ResultBean>> call, Response<ResponseEntity<ReadContents.ResultBean>> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null
                            && response.body().getCode() == 1) {
                        applyReadContent(response.body().getData());
                    } else {
                        showToast("获取朗读文本失败，请重试");
                    }
                } else {
                    showToast("获取朗读文本失败，请重试");
                }
                // Dismissed after whichever branch ran above.
                loadingDialog.dismiss();
                // The logging is wrapped because the body or its data can be null here, for
                // example on a failed reply; any exception is only printed.
                try {
                    HxLog.debug("response getCode " + response.body().getCode());
                    HxLog.debug("response getData " + response.body().getData().toString());
                    HxLog.debug("response getNote " + response.body().getNote());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            private void applyReadContent(ReadContents.ResultBean resultBean) {
                if (resultBean != null) {
                    // Gives the manager the new id and text for currentIndex and puts the text on
                    // screen, where submitRecording reads it back. The change button is then
                    // hidden again.
                    VoiceCollectionManager.getInstance().updateReadText(resultBean.getTextId(), resultBean.getAudioText(), currentIndex);
                    readContentView.setText(resultBean.getAudioText());
                    setHint(View.VISIBLE, getResources().getString(R.string.hint_voice_start), getResources().getColor(R.color.hint_color));
                    setStateButton("开始\n录音", R.drawable.bg_vc_white, getResources().getColor(R.color.new_blue));
                    changeContentView.setVisibility(View.GONE);
                } else {
                    showToast("获取朗读文本失败，请重试");
                }
            }

            @Override
            public void onFailure(Call<ResponseEntity<ReadContents.ResultBean>> call, Throwable t) {
                HxLog.debug("onFailure t " + t.getMessage());
                loadingDialog.dismiss();
                showToast("网络连接异常请重试");
            }
        });
    }

    private void startTimer(long duration) {
        // One TaskTimer is kept per activity and reused; each start sets a new timeout.
        if (pressTimer == null) {
            pressTimer = new TaskTimer();
            pressTimer.setTimeoutListener(this);
        }
        pressTimer.startTimeout(duration);
    }

    public void cancelTimer() {
        // Does nothing when no take has created a timer yet.
        if (pressTimer != null) {
            pressTimer.cancelTimeout();
        }
    }

    @Override
    public void onTimeout() {
        // The dialog appears only while a take is running. restartCurrRead then stops that take
        // and offers a retake, and does nothing otherwise.
        if (recording) {
            showDialog(new CommonHintDialog.Builder()
                    .setContent("检测到录音超时，请重新录音")
                    .setDialogType("confirm_from_audio_time_out_dialog")
                    .setHideButtons(true).build());

        }
        restartCurrRead(null);
    }
}
