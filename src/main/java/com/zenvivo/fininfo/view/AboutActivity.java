/*
 * Shows a toolbar whose back button finishes the screen, and puts the version info fragment into
 * flContainer.
 */
package com.zenvivo.fininfo.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.view.fragment.version.VersionInfoFragment;

/**
 * About page: hosts the version info fragment (current version, update button, licence link).
 */
public class AboutActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.imvToolbarBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // the old one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flContainer, VersionInfoFragment.newInstance())
                    .commit();
        }
    }
}
