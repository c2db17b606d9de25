/*
 * Nickname editing screen. A text watcher passes each edit through filterNickname, writes back the
 * filtered text when it differs, and updates the clear icon. confirm sends the current text to the
 * SNS API; on error code 0 it saves the name to UserPrefs and closes. The watcher is added in
 * onCreate and removed in onDestroy, and onCreate also creates the loading dialog before confirm
 * can use it.
 */
package com.zenvivo.fininfo.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.model.entities.SNSMessage;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.utils.SimpleTextWatcher;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 修改昵称
 */
public class ModifyNickActivity extends BaseAppCompatActivity {

    private EditText nickInput;//昵称输入框
    private ImageView clearIcon;//清除按钮
    private TextView errorText;//错误提示
    /**
     * Kept in a field so onDestroy can remove the same instance it added.
     */
    private NickTextWatcher nickWatcher = new NickTextWatcher();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nick);
        nickInput = (EditText) findViewById(R.id.et_nick_input);
        clearIcon = (ImageView) findViewById(R.id.iv_empty_nick_input);
        errorText = (TextView) findViewById(R.id.tv_error_info);

        nickInput.addTextChangedListener(nickWatcher);

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field fires the watcher, which hides the icon because the text is
                // now empty.
                nickInput.setText("");
            }
        });

        loadingDialog = new SpeechProgressDialog(this);
    }

    /**
     * 当输入框获得焦点，且editText内容不为空，显示清除图标，否则，隐藏图标
     */
    private void updateClearIcon(boolean hasFocus, ImageView icon, EditText editText) {
        if (hasFocus
                && !TextUtils.isEmpty(editText.getText())) {
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    private SpeechProgressDialog loadingDialog;

    public void confirm(View view) {
        loadingDialog.showImportMessage("正在修改");
        // The event is reported before the request, whether or not the change later succeeds.
        CbasReporter.reportSimpleEvent("xx_info.modifynick", startTime);
        // Sends the field's current, already filtered text; an empty field is sent as an empty
        // string.
        ApiFactory.getSnsApi().modifyNickname(nickInput.getText().toString()).enqueue(new Callback<SNSMessage>() {
            @Override
            public void onResponse(Call<SNSMessage> call, Response<SNSMessage> response) {

                HxLog.error("response -> " + response.body());
                if (response.body() == null || response.body().getErrorCode() != 0) {
                    // Not changed: the screen stays open for another try.
                    loadingDialog.dismiss();
                    showToast(response.body() != null ? response.body().getErrorMsg() : "修改失败");
                    return;
                }
                // On success the server's message is still shown as the toast.
                showToast(response.body().getErrorMsg());
                loadingDialog.dismiss();
                // Stores the text from the field, not a value from the response.
                UserPrefs.getInstance().setUserName(nickInput.getText().toString());
                ModifyNickActivity.this.finish();
            }

            @Override
            public void onFailure(Call<SNSMessage> call, Throwable t) {
                // A network failure only closes the dialog; no message is shown and the screen
                // stays open.
                loadingDialog.dismiss();
            }
        });
    }

    public void finish(View view) {
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        nickInput.removeTextChangedListener(nickWatcher);
    }

    class NickTextWatcher extends SimpleTextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            HxLog.error("afterTextChanged");
            // Writes back only when filtering changed the text. setText calls this method again
            // with text that is already filtered, and the equality check then ends the loop.
            if (!TextUtils.isEmpty(s)) {
                String filterStr = filterNickname(s.toString());
                if (!s.toString().equals(filterStr)) {
                    nickInput.setText(filterStr);
                    // setText resets the cursor, so it is moved to the end of the filtered text.
                    nickInput.setSelection(filterStr.length());
                    HxLog.error("afterTextChanged setText -> " + filterStr);
                }
            }
            updateClearIcon(nickInput.isFocused(), clearIcon, nickInput);
        }
    }

    /**
     * Compiles the pattern on each call. Every match is deleted and the result trimmed, so a space
     * typed at either end is removed at once.
     */
    public String filterNickname(String nickname) throws PatternSyntaxException {
        String regEx = "[^[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*]";// 清除掉所有特殊字符
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(nickname);
        return matcher.replaceAll("").trim();
    }
}
