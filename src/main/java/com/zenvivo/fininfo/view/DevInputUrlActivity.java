/*
 * Developer screen that takes a URL typed into one field and, on confirm, opens it in
 * BookWebViewActivity.
 */
package com.zenvivo.fininfo.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;

public class DevInputUrlActivity extends BaseAppCompatActivity {

  private EditText urlInput;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dev_input_url);
    urlInput = (EditText) findViewById(R.id.etInput);
  }

  public void onConfirmClick(View v) {
    // The text is passed exactly as typed, with no trimming or validation.
    BookWebViewActivity.start(activity, urlInput.getText().toString(), true);
  }
}
