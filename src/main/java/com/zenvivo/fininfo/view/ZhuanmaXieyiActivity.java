/*
 * Shows the text of the asset zhuan_ma_xie_yi.txt in a TextView, with a toolbar back button that
 * finishes the activity.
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

public class ZhuanmaXieyiActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhuan_ma_xie_yi);

        //返回按钮
        findViewById(R.id.imvToolbarBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZhuanmaXieyiActivity.this.finish();
            }
        });

        //填充内容
        String readAssetText = readAssetText("zhuan_ma_xie_yi.txt");
        TextView tvContent = findViewById(R.id.tvContent);
        tvContent.setText(readAssetText);

    }

    /**
     * Copies the asset into memory 2048 bytes at a time and decodes all the collected bytes as
     * UTF-8 at once. A multibyte character split across two reads therefore still decodes
     * correctly. On an IOException the stack trace is printed and null is returned.
     */
    private String readAssetText(String fileName) {
        AssetManager assets = getAssets();
        String result = null;
        try {
            InputStream open = assets.open(fileName);
            byte[] inputBytes = new byte[2048];
            int size;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // read returns -1 at the end of the stream, which ends the loop.
            while ((size = open.read(inputBytes)) > 0) {
                byteArrayOutputStream.write(inputBytes, 0, size);
            }

            result = byteArrayOutputStream.toString("utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
