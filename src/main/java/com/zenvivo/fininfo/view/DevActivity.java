/*
 * Developer menu screen. onCreate binds each entry in its layout to a click listener that does one
 * of three things: opens another activity through navigateTo, pushes the synthesis fragment, or
 * shows a share dialog. The handlers share no state, and each acts on its own.
 */
package com.zenvivo.fininfo.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.view.fragment.SynthesisFragment;
import com.zenvivo.fininfo.view.fragment.dialog.ShareDialog;

public class DevActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev);
        // The first entry goes through openDecibelCheck; the other entries navigate inline.
        findViewById(R.id.tvDevGetDecibels).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDecibelCheck();
            }
        });

        findViewById(R.id.tvDevGetThsLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(ThsLoginActivity.class);
            }
        });

        findViewById(R.id.imvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tvDevOldLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(LoginActivity.class);
            }
        });

        findViewById(R.id.tvDevBookWebView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(DevInputUrlActivity.class);
            }
        });

        findViewById(R.id.tvModifyNick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(ModifyNickActivity.class);
            }
        });

        findViewById(R.id.tvDevSynthesis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the whole window content and adds the change to the back stack, so Back
                // pops the fragment and returns to this menu instead of closing the activity.
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, SynthesisFragment.newInstance())
                        .addToBackStack(null).commit();
            }
        });

        findViewById(R.id.tvShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built with two fixed string arguments and shown with an empty tag on the support
                // fragment manager.
                ShareDialog shareDialog = ShareDialog.newInstance("www.baidu.com", "www.sharer.example");
                shareDialog.show(activity.getSupportFragmentManager(), "");
            }
        });
    }

    /**
     * Opens the noise check screen.
     */
    public void openDecibelCheck() {
        navigateTo(DecibelCheckActivity.class);
    }

}
