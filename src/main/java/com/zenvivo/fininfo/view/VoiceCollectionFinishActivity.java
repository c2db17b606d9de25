/*
 * Lets the user name the finished voice recording and save it on the server. The save button is
 * clickable only while the trimmed input is non-empty, and a click runs hasInvalidChars before
 * submitName sends the name with the user id and the manager's task id. On success it opens
 * VoiceStoreActivity, deletes the local recordings, takes a new task id and finishes with result
 * 1, which VoiceCollectionActivity's onActivityResult uses to restart its session. Any failure
 * leaves the screen open with a hint.
 */
package com.zenvivo.fininfo.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.view.base.BaseDialogFragment;
import com.zenvivo.fininfo.vioceCollection.VoiceCollectionManager;
import com.zenvivo.fininfo.vioceCollection.audio.AudioRecorder;

import java.util.regex.PatternSyntaxException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoiceCollectionFinishActivity extends BaseAppCompatActivity implements BaseDialogFragment.ActionListener {

    private EditText nameEditText;
    private Button saveButton;
    private TextView hintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_collection_finish);

        initViews();
    }

    private void initViews() {
        nameEditText = findViewById(R.id.et_input_name);
        saveButton = findViewById(R.id.btn_voice_register);
        hintView = findViewById(R.id.tv_input_hint);

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is clickable only while the trimmed text is non-empty.
                updateSaveButton(s.toString().trim());
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same trimmed text that set the button state is checked here; on invalid
                // input only the hint is shown and nothing is sent.
                if (hasInvalidChars(nameEditText.getText().toString().trim())) {
                    hintView.setText("请输入汉字/字母/数字");
                    hintView.setVisibility(View.VISIBLE);
                } else {
                    submitName();
                }
            }
        });
        // setOnClickListener made the button clickable; it stays off until a name is typed.
        updateSaveButton(nameEditText.getText().toString().trim());
    }

    /**
     * @param string 待检查的文本
     * @return 是否含有不允许的字符
     */
    public boolean hasInvalidChars(String string) throws PatternSyntaxException {
        // 字母可重复
        String regex = "[\\u4E00-\\u9FA5]*[a-z]*[A-Z]*\\d*-*_*\\s*";
        // replaceAll deletes every run made of CJK ideographs in U+4E00–U+9FA5, ASCII letters,
        // digits, '-', '_' and whitespace, so whatever survives is disallowed. Example: "Ab1_x"
        // becomes "" and gives false, while "a!b" leaves "!" and gives true.
        string = string.replaceAll(regex, "");
        return string.length() != 0;
    }

    // 保存命名
    private void submitName() {
        // The name and both ids are read at send time; the reply decides between leaving the
        // screen and showing a hint.
        VoiceCollectionManager.VoiceCollectionRequests.renameAudio(nameEditText.getText().toString().trim(), UserPrefs.getInstance().getUserId(), VoiceCollectionManager.getInstance().getTaskId(), new Callback<ResponseEntity<String>>() {
            @Override
            public void onResponse(Call<ResponseEntity<String>> call, Response<ResponseEntity<String>> response) {
                // Success needs all three: a 2xx reply, a body, and code 1.
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    HxLog.error("getData -> " + response.body().getData());
                    Intent i = new Intent(VoiceCollectionFinishActivity.this, VoiceStoreActivity.class);
                    startActivity(i);
                    // A fresh AudioRecorder on the application context is created only to delete
                    // the recorded files.
                    new AudioRecorder(getApplicationContext()).deleteRecordFiles();
                    VoiceCollectionManager.getInstance().refreshTaskId();
                    hintView.setVisibility(View.GONE);
                    CbasReporter.reportSimpleEvent("xx_voicename.finish", startTime);
                    // Result 1 reaches VoiceCollectionActivity only when it opened this screen for
                    // a result, and makes it restart from the first text.
                    setResult(1);
                    finish();
                } else {
                    // -2 名称重复
                    if (response.body() != null && response.body().getCode() == -2) {
                        hintView.setText("该名称已存在，请重试！");
                        hintView.setVisibility(View.VISIBLE);
                    } else {
                        hintView.setText("保存失败，请重试！");
                        hintView.setVisibility(View.VISIBLE);
                    }
                    if (response.body() != null) {
                        HxLog.error("getCode -> " + response.body().getCode());
                    }
                }
                // The server note is logged whenever there is a body, whether or not the save
                // succeeded.
                if (response.body() != null) {
                    HxLog.error("getNote -> " + response.body().getNote());
                }
            }

            @Override
            public void onFailure(Call<ResponseEntity<String>> call, Throwable t) {
                HxLog.error("Throwable -> " + t.getMessage());
                // Nothing else has changed, so the user can retry with the same button.
                hintView.setText("网络连接异常请重试");
                hintView.setVisibility(View.VISIBLE);
            }
        });
    }

    // 按钮可点击状态切换样式
    private void updateSaveButton(CharSequence s) {
        // TextUtils.isEmpty treats null and "" alike; a name of only spaces arrives here as ""
        // because both callers trim.
        if (TextUtils.isEmpty(s)) {
            saveButton.setClickable(false);
            saveButton.setBackgroundResource(R.drawable.bg_btn_new_style_light_blue);
        } else {
            saveButton.setClickable(true);
            saveButton.setBackgroundResource(R.drawable.bg_btn_new_style_blue);
        }
    }

    /**
     * Closes without saving and without setting a result.
     */
    public void finish(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 弹窗点击回调
     *
     * @param action     点击的事件
     * @param dialogType 弹窗类型
     */
    @Override
    public void onAction(String action, String dialogType) {
        // Any dialog action closes the screen; neither the action nor the dialog type is
        // inspected.
        finish();
    }
}
