/*
 * Runs a short background-noise check. On creation it asks for the record-audio permission if
 * needed, then starts the recorder and polls its decibel reading every 200 ms on a main-thread
 * handler; a TaskTimer ends the check after 3000 ms. When the timer fires, onTimeout stops polling
 * and recording, and showResult swaps the check card for the result layout, grading the last
 * reading into one of three bands. The polling runnable and showResult share lastDecibel, and
 * isRecording decides whether the runnable posts itself again. restart runs the same
 * permission-then-record path again, and goVC moves on to voice collection.
 */
package com.zenvivo.fininfo.view;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.utils.TaskTimer;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.vioceCollection.audio.AudioRecorder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DecibelCheckActivity extends BaseAppCompatActivity implements View.OnClickListener, TaskTimer.TimeoutListener {

    private CardView cardCheckLayout;//检测布局
    private TextView currDecibelText;//当前分贝数文本
    private TextView audioStateText;//开始、结束检测按钮
    private RelativeLayout resultLayout;//结果结果布局
    private ImageView envExplainIcon;//环境说明图标   ic_decibel_check_good    ic_decibel_check_bad
    private TextView envExplainText;//环境说明文本
    private TextView avgDecibelText;//平均分贝数文本
    private TextView audioAdviseText;//声音建议文本
    private Button recheckButton;//重新检测按钮
    private Button continueButton;//继续声音采集按钮

    private AudioRecorder audioRecorder;

    /**
     * Bound to the main looper so the polling runnable can update views directly;
     * cancelDecibelUpdate clears every callback queued on it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private TaskTimer timer;
    /**
     * Read by the polling runnable before each repost; onTimeout and stopRecording clear it, so at
     * most one more tick runs after that.
     */
    private boolean isRecording = false;
    /**
     * Last sample after the floor of 30 is applied; showResult grades this value. It starts at 0
     * and is written at the end of each tick.
     */
    private int lastDecibel;
    private DecimalFormat decimalFormat;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decibel_check);

        initViews();

        timer = new TaskTimer();
        timer.setTimeoutListener(this);

        audioRecorder = new AudioRecorder(getApplicationContext());
        // Groups thousands and keeps up to two decimals, so 1234.567 formats as "1,234.57".
        decimalFormat = new DecimalFormat("#,##0.##");

        // The check begins as soon as the screen opens, without a tap.
        start();
    }

    private void start() {
        checkPermissionAndStart();
    }

    private void initViews() {
        cardCheckLayout = (CardView) findViewById(R.id.cv_check_layout);
        currDecibelText = (TextView) findViewById(R.id.tv_curr_decibel);
        audioStateText = (TextView) findViewById(R.id.tv_audio_state);
        resultLayout = (RelativeLayout) findViewById(R.id.rl_result_layout);
        envExplainIcon = (ImageView) findViewById(R.id.iv_env_explain);
        envExplainText = (TextView) findViewById(R.id.tv_env_explain);
        avgDecibelText = (TextView) findViewById(R.id.tv_avg_decibel);
        audioAdviseText = (TextView) findViewById(R.id.tv_audio_advise);
        recheckButton = (Button) findViewById(R.id.btn_recheck);
        continueButton = (Button) findViewById(R.id.btn_continue_collection);
    }

    /**
     * 结束当前activity
     *
     * @param view
     */
    public void finish(View view) {
        this.finish();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Gathers only the permissions not yet granted. With none missing it records at once;
     * otherwise it asks the system and leaves the start to onRequestPermissionsResult, which reads
     * only the first grant result.
     */
    private void checkPermissionAndStart() {
        // check permission first
        String[] permissions = new String[]{permission.RECORD_AUDIO};
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        // Sized to the missing count so toArray fills this array in place; one missing permission
        // gives a one-slot array.
        String[] permissionsArray = new String[listPermissionsNeeded.size()];
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(permissionsArray), 123);
        } else {
            startRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial or an empty result, such as a cancelled dialog, starts neither recording nor
        // the timer, and the screen stays as it is.
        if (grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    /**
     * Order: show the check card, start the recorder, queue the first poll, set the button to its
     * stop look, set isRecording, then arm the 3000 ms timeout that leads to onTimeout.
     * isRecording is already true when the first poll runs, because that poll is queued on the
     * same main thread and runs 200 ms later.
     */
    private synchronized void startRecording() {
        setCheckVisible(true);
        HxLog.error("按下开始");
        audioRecorder.setBufferSize(3200);
        //开始声音采集
        audioRecorder.startRecord();
        //开始更新分贝数值
        startDecibelUpdate();
        //更改按钮状态
        setStatus("结束", R.drawable.bg_vc_blue, getResources().getColor(R.color.white));
        //标记录音状态
        isRecording = true;
        //开始超时计时
        timer.startTimeout(3000L);
    }

    /**
     * 设置检测布局和结果布局的可见性
     *
     * @param checking true : 开始检测按钮显示，重新检测和继续声音采集按钮隐藏
     *                    false : 开始检测按钮隐藏，重新检测和继续声音采集按钮显示
     */
    private void setCheckVisible(boolean checking) {
        //检测布局的可见性
        cardCheckLayout.setVisibility(checking ? View.VISIBLE : View.GONE);
        //结果布局的可见性
        resultLayout.setVisibility(checking ? View.GONE : View.VISIBLE);
    }

    /**
     * 停止录音
     */
    private synchronized void stopRecording() {
        HxLog.error("按下结束");
        //停止录音
        audioRecorder.stopRecord();
        //清除录音状态
        isRecording = false;
        //设置按钮状态
        setStatus("开始\n检测", R.drawable.bg_vc_white, getResources().getColor(R.color.new_blue));
    }

    /**
     * 停止分贝值的更新
     */
    private void cancelDecibelUpdate() {
        // Passing null removes every pending runnable and message on this handler, so polling
        // stops even between ticks.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 开始获取分贝数值
     */
    private void startDecibelUpdate() {
        // A runnable that posts itself again: each run reads the recorder, shows the value, stores
        // the sample, and posts itself again after 200 ms while isRecording is true. The first run
        // also waits 200 ms.
        mHandler.postDelayed(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                // The cast truncates, so a reading of 42.9 becomes 42.
                int decibel = (int) audioRecorder.getDecibel();
                // Zero or negative readings become 30; for example, 0 and -5 both show as 30.
                if (decibel <= 0) {
                    decibel = 30;
                }
                // Built from lastDecibel before it is updated below, so each tick shows the sample
                // stored on the previous tick. The spans cover only the digits: for 45 that is
                // indices 0 to 2, and the unit text stays unstyled.
                SpannableString spannableString = new SpannableString(lastDecibel + "分贝");
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#3AA7FF")), 0,
                        String.valueOf(lastDecibel).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The true flag makes 60 a size in density-independent pixels.
                spannableString.setSpan(new AbsoluteSizeSpan(60, true), 0,
                        String.valueOf(lastDecibel).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The same styled text goes to both the live and the result views; showResult
                // later overwrites the result view.
                avgDecibelText.setText(spannableString);

                currDecibelText.setText(spannableString);

                lastDecibel = decibel;

                HxLog.error("mLastDecibel -> " + lastDecibel);
                if (isRecording) {
                    mHandler.postDelayed(this, 200);
                }
            }
        }, 200);
    }

    /**
     * 设置检测状态
     *
     * @param auditionState 检测状态
     * @param resid         按钮背景
     * @param color         按钮字体颜色
     */
    private void setStatus(String auditionState, int resid, int color) {
        audioStateText.setText(auditionState);
        audioStateText.setBackgroundResource(resid);
        audioStateText.setTextColor(color);
    }

    /**
     * The timer is cancelled before the recorder is stopped, so onTimeout cannot run on this
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancelTimeout();
        stopRecording();
    }

    /**
     * 重新开始
     *
     * @param view
     */
    public void restart(View view) {
        // Runs the permission check and recording again; startRecording switches back from the
        // result layout to the check card.
        start();
    }

    /**
     * 跳转到声音采集页面
     *
     * @param view
     */
    public void goVC(View view) {
        //跳转声音采集
        navigateTo(VoiceCollectionActivity.class);
        // Finishing after navigation means Back from voice collection does not return to this
        // check.
        finish();
    }

    @Override
    public void onTimeout() {
        // Polling is stopped before the recorder, so no later tick reads a stopped recorder.
        isRecording = false;
        cancelDecibelUpdate();
        stopRecording();
        showResult();
    }

    @SuppressLint("SetTextI18n")
    private void showResult() {
        setCheckVisible(false);
        // Plain text in the hint colour; the noisy branch below replaces it with coloured digits.
        avgDecibelText.setText(lastDecibel + "分贝");
        avgDecibelText.setTextColor(getResources().getColor(R.color.hint_color));
        // Bands: below 41 is quiet, 41 to 50 is ordinary and shows the advice, and above 50 is
        // noisy. A floored silent reading of 30 is quiet, 45 is ordinary and 51 is noisy.
        if (lastDecibel < 41) {
            envExplainIcon.setImageResource(R.drawable.ic_decibel_check_good);
            envExplainText.setText("环境安静，适合定制");
            audioAdviseText.setVisibility(View.GONE);
        } else if (lastDecibel >= 41 && lastDecibel <= 50) {
            envExplainIcon.setImageResource(R.drawable.ic_decibel_check_ordinary);
            envExplainText.setText("环境一般，建议换个地方");
            audioAdviseText.setVisibility(View.VISIBLE);
        } else {
            envExplainIcon.setImageResource(R.drawable.ic_decibel_check_bad);
            envExplainText.setText("环境吵闹，换个安静的地方吧");
            audioAdviseText.setVisibility(View.VISIBLE);

            SpannableString spannableString = new SpannableString(lastDecibel + "分贝");
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#3AA7FF")), 0,
                    String.valueOf(lastDecibel).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            avgDecibelText.setText(spannableString);
        }
    }
}
