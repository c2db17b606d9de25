/*
 * Shows the user protocol text, read from a bundled asset, in a TextView, with a toolbar back icon
 * that finishes the activity.
 */
package com.zenvivo.fininfo.view;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UserProtocolActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_protocal);
        findViewById(R.id.imvToolbarBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView pTextView = (TextView) findViewById(R.id.tvContent);
        pTextView.setText(readAssetText("User_Protocol.txt"));

    }

    /**
     * Reads the asset in 2048-byte chunks into memory and decodes the whole buffer as GBK at the
     * end, so multi-byte characters split across chunks still decode. Returns null when opening or
     * reading fails, and onCreate passes that null to setText.
     */
    private String readAssetText(String fileName) {
        AssetManager assetManager = getAssets();
        InputStream is;
        String resultText = null;
        try {
            is = assetManager.open(fileName);
            byte[] buffer = new byte[2048];
            int len;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = is.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
            resultText = baos.toString("GBK");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return resultText;
    }
}
