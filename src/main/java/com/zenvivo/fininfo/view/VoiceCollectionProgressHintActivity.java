/*
 * Shows how far an earlier voice collection got and offers to continue it or start over. Both
 * choices lead to DecibelCheckActivity. Starting over first clears the stored process in
 * VoiceCollectionManager and refreshes its task id. A finish broadcast, registered in onCreate,
 * unregisters the receiver and closes the screen.
 */
package com.zenvivo.fininfo.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.VoiceCollectionProgress;
import com.zenvivo.fininfo.utils.BroadcastHelper;
import com.zenvivo.fininfo.vioceCollection.VoiceCollectionManager;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;

public class VoiceCollectionProgressHintActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastHelper.unregisterReceivers(VoiceCollectionProgressHintActivity.this, this);
            VoiceCollectionProgressHintActivity.this.finish();
        }
    };

    private ProgressBar progressBar;
    private TextView hintText;
    private Button newCollectionButton;
    private Button continueCollectionButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_collection_progress_hint);
        // Views must be bound before updateProgress writes to them, or the progress bar and text
        // fields would still be null.
        initViews();
        updateProgress();
        BroadcastHelper.registerActivityFinishReceiver(this, receiver);
    }

    /**
     * Relies on getProgress().getProcess() being non-null. For example, a total of 20 with
     * madeIndex 7 gives a bar max of 20, a bar progress of 7 and the text "7/20".
     */
    @SuppressLint("SetTextI18n")
    private void updateProgress() {
        VoiceCollectionProgress progress = VoiceCollectionManager.getInstance().getProgress();
        progressBar.setMax(progress.getProcess().getTotalNumber());
        progressBar.setProgress(progress.getProcess().getMadeIndex());
        hintText.setText(progress.getProcess().getMadeIndex() + "/" + progress.getProcess().getTotalNumber());
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.pb_collection_progress);
        hintText = (TextView) findViewById(R.id.tv_progress_hint);
        newCollectionButton = (Button) findViewById(R.id.btn_new_collection);
        continueCollectionButton = (Button) findViewById(R.id.btn_continue_collection);
        newCollectionButton.setOnClickListener(this);
        continueCollectionButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than the two buttons fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.btn_continue_collection:
                onContinueCollection();
                break;
            case R.id.btn_new_collection:
                onNewCollection();
                break;
        }
    }

    /**
     * Continuing leaves the stored process untouched, so the next screen resumes from the same
     * made index.
     */
    private void onContinueCollection() {
        openDecibelCheck();
    }

    /**
     * The cleared progress is written back and the task id refreshed before navigating, so
     * DecibelCheckActivity starts from an empty process under a new task id.
     */
    private void onNewCollection() {
        VoiceCollectionProgress progress = VoiceCollectionManager.getInstance().getProgress();
        progress.setProcess(null);
        VoiceCollectionManager.getInstance().setProgress(progress);
        VoiceCollectionManager.getInstance().refreshTaskId();
        openDecibelCheck();
    }

    private void openDecibelCheck() {
        navigateTo(DecibelCheckActivity.class);
    }

    public void finish(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the case where the finish broadcast never arrived before the activity was
        // destroyed.
        BroadcastHelper.unregisterReceivers(this, receiver);
    }
}
