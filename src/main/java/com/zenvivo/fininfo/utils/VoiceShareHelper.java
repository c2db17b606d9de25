/*
 * Shares a generated voice: it reports the event, shows a wait dialog and asks the server to
 * create a shared audio that expires in seven days. It then builds a share link from the returned
 * audio id and opens a ShareDialog with it. The wait dialog is dismissed on both the success and
 * the error path, and on error the server's note is shown as a toast. shareVoiceDefault only
 * supplies the default share text from resources.
 */
package com.zenvivo.fininfo.utils;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.zenvivo.fininfo.MyApplication;
import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.view.fragment.dialog.ShareDialog;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;

public class VoiceShareHelper {

    private static final String TAG = VoiceShareHelper.class.getSimpleName();

    public static void shareVoiceDefault(FragmentActivity activity, String engine) {
        String defaultShareText = activity.getResources().getString(R.string.share_voice_default_text);
        shareVoice(activity, defaultShareText, engine);
    }


    public static void shareVoice(final FragmentActivity activity, String content, final String engine) {
        CbasReporter.reportEvent("xx_voicecard.sharevoice", System.currentTimeMillis(), engine);
        final SpeechProgressDialog progressDialog = new SpeechProgressDialog(activity);
        progressDialog.showImportMessage("请稍等");

        final long endTime = getExpireTime();
        // The request carries the content, the app id and key from MyApplication, the engine, the
        // current user id and the expiry time in epoch milliseconds; the callback runs when the
        // call completes.
        ApiFactory.getAppApi().shareVoice(
                content,
                MyApplication.appId,
                MyApplication.appKey,
                1,
                0,
                0,
                2,
                engine,
                UserPrefs.getInstance().getUserId(),
                endTime
        ).enqueue(new ApiCallback<String>() {
            @Override
            public void onSuccess(ResponseEntity<String> entity) {
                progressDialog.dismiss();
                String audioId = entity.getData();
                // Uri.Builder encodes each query value, so an audio id or engine name with spaces
                // or symbols still forms a valid link.
                Uri uri = Uri.parse("http://speech.example:6080/info/shareVoice.html")
                        .buildUpon()
                        .appendQueryParameter("endTime", getExpireTime() + "")
                        .appendQueryParameter("audioId", audioId)
                        .appendQueryParameter("engineName", engine)
                        .build();
                Log.d(TAG, "url ： " + uri.toString());
                openShareDialog(activity, uri, engine);
            }

            @Override
            public void onError(int code, String msg, ResponseEntity<String> entity) {
                progressDialog.dismiss();
                showToast(activity, entity.getNote());
            }
        });
    }

    private static long getExpireTime() {
        long startTime = System.currentTimeMillis();
        int validdays = 7; //分享有效期：7天
        // 7 * 24 * 3600 * 1000 is 604,800,000, which fits in int arithmetic before it is widened
        // to long and added to the current epoch milliseconds.
        return startTime + validdays * 24 * 3600 * 1000;
    }

    public static void openShareDialog(FragmentActivity activity, Uri uri, String engine) {
        ShareDialog dialog = ShareDialog.newInstance(uri.toString(), engine);
        // The answer may come after the activity saved its state (left or rotated): allowing state
        // loss, the sheet shows when the activity starts again, and a destroyed one drops it.
        activity.getSupportFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
    }


    /**
     * Uses the application context, so the toast does not hold the activity.
     */
    private static void showToast(FragmentActivity activity, String content) {
        Toast.makeText(activity.getApplicationContext(), content, Toast.LENGTH_SHORT)
                .show();
    }
}
