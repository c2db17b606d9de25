/*
 * Shows the voice-collection help screen, reports that it was opened, and registers a finish
 * receiver through BroadcastHelper. When that broadcast arrives, the receiver clears the manager's
 * first-collection flag, unregisters itself and closes the screen. goRecord branches on the same
 * flag: when it is set, it opens DecibelCheckActivity and keeps this screen; otherwise it opens
 * VoiceCollectionActivity and finishes.
 */
package com.zenvivo.fininfo.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.utils.BroadcastHelper;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.vioceCollection.VoiceCollectionManager;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;

public class VoiceCollectionHelpActivity extends BaseAppCompatActivity {

    /**
     * On the finish broadcast it resets the first-collection flag first, so a later goRecord call
     * takes the VoiceCollectionActivity branch.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VoiceCollectionManager.getInstance().setFromFirstVc(false);
            BroadcastHelper.unregisterReceivers(VoiceCollectionHelpActivity.this, this);
            VoiceCollectionHelpActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_collection_help);
        CbasReporter.reportSimpleEvent("xx_collectvoice.help", startTime);
        BroadcastHelper.registerActivityFinishReceiver(this, receiver);
    }

    /**
     * Takes a View so it can serve as a click handler; it simply closes the screen.
     */
    public void finish(View v) {
        finish();
    }

    public void goRecord(View v) {
        HxLog.error("goRecord -> " + VoiceCollectionManager.getInstance().isFromFirstVc());
        if (VoiceCollectionManager.getInstance().isFromFirstVc()) {
            startActivity(new Intent(VoiceCollectionHelpActivity.this, DecibelCheckActivity.class));
        } else {
            startActivity(new Intent(VoiceCollectionHelpActivity.this, VoiceCollectionActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here covers the case where no finish broadcast arrived before the activity
        // died.
        BroadcastHelper.unregisterReceivers(this, receiver);
    }
}
