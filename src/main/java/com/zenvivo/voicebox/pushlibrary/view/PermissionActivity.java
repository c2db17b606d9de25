/*
 * Screen that the push receiver opens to request the runtime permissions named in the
 * "permissions" extra. Before M, or when every permission is already granted, it registers with
 * PushManager at once and closes. Otherwise it requests the whole set and registers from the
 * result callback if at least one permission was granted.
 */
package com.zenvivo.voicebox.pushlibrary.view;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.zenvivo.voicebox.pushlibrary.config.PushManager;

/**
 * desc : 权限申请界面
 */
public class PermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = getIntent().getStringArrayExtra("permissions");
            // The first missing permission triggers one request for the whole array, and the
            // return skips the immediate register so that it runs only after the result arrives.
            for (int i = 0; i < permissions.length; i++) {
                //判断权限
                if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is the one matched in onRequestPermissionsResult.
                    requestPermissions(permissions, 1);
                    return;
                }
            }
        }
        PushManager.getInstance().register(PushManager.getInstance().getUserId());
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // A single grant is enough, so results {granted, denied} still register; an empty
            // grantResults, as when the request is interrupted, registers nothing.
            boolean isGranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    isGranted = true;
                }
            }
            if (isGranted){
                Log.w("PermissionActivity", "Permissions granted:");
                PushManager.getInstance().register(PushManager.getInstance().getUserId());
            }
            // The activity closes whatever the outcome, so a denial does not leave it open.
            finish();
        }
    }
}
