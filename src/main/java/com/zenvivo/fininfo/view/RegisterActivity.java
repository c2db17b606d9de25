/*
 * Deprecated sign-up screen that creates an account and then logs straight into it. Both text
 * fields re-evaluate the register button on every edit; a click runs validateInput and, if it
 * passes, register. A successful register chains into login with the same trimmed credentials, and
 * a successful login stores the user in UserPrefs, broadcasts the login and returns to
 * TabMainActivity. Errors from either call are shown in errorText.
 */
package com.zenvivo.fininfo.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.AppApi;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.BroadcastHelper;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;

import java.util.regex.Pattern;

@Deprecated
public class RegisterActivity extends BaseAppCompatActivity {

    private static final String TAG = RegisterActivity.class.getSimpleName();
    private Toolbar toolbar;
    private TextView toolbarTitle;

    private ImageView backButton;
    private EditText passwordInput, accountInput;
    private TextView errorText, registerButton;

    private SpeechProgressDialog loadingDialog;
    private AppApi accountService;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        bindViews();
        init();
    }

    /**
     * Wires listeners and creates the loading dialog and API service; the dialog and service must
     * exist before any click can reach register.
     */
    private void init() {
        loadingDialog = new SpeechProgressDialog(this);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        });

        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput())
                    register();
            }
        });

        accountService = ApiFactory.getAppApi();
    }

    /**
     * Uses untrimmed lengths, so a field of only spaces enables the button; validateInput then
     * trims and rejects it.
     */
    private void updateButtonState() {
        if (accountInput.getText().toString().length() > 0 &&
                passwordInput.getText().toString().length() > 0) {
            registerButton.setClickable(true);
            registerButton.setBackgroundResource(R.drawable.bg_btn_new_style_blue);
        } else {
            registerButton.setClickable(false);
            registerButton.setBackgroundResource(R.drawable.bg_btn_new_style_light_blue);
        }
    }

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        backButton = (ImageView) findViewById(R.id.imvBack);
        toolbarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        passwordInput = (EditText) findViewById(R.id.etPassword);
        accountInput = (EditText) findViewById(R.id.etAccount);
        errorText = (TextView) findViewById(R.id.tvErrorInfo);
        registerButton = (TextView) findViewById(R.id.tvRegisterAndLogin);
    }

    /**
     * Rules: the trimmed account must be non-empty and letters only, and the trimmed password at
     * least 6 characters. Each failure shows its message in errorText and returns false at the
     * first failing check.
     */
    private boolean validateInput() {
        String account = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("请输入正确账户名");
            return false;
        } else {
            // Pattern.matches needs the whole string to match, so "abc" passes and "abc1" or "a b"
            // fail.
            String regex = "[a-zA-Z]+$";
            boolean isLettersOnly = Pattern.matches(regex, account);
            Log.d(TAG, "checkContent: matches = " + isLettersOnly);
            if (!isLettersOnly) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText("请输入正确账户名");
                return false;
            }
        }

        String password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("请输入正确密码");
            return false;
        } else if (password.length() < 6) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("请输入正确密码");
            return false;
        }
        return true;
    }

    /**
     * The dialog opened here stays up through the chained login on success; only the error paths
     * of register and login dismiss it.
     */
    private void register() {
        loadingDialog.showImportMessage("正在注册...");
        accountService.registerUser(accountInput.getText().toString().trim(),
                passwordInput.getText().toString().trim()).enqueue(new ApiCallback<String>() {
            @Override
            public void onSuccess(ResponseEntity<String> responseEntity) {
                login();
            }

            @Override
            public void onError(int errorCode, String message, ResponseEntity<String> responseEntity) {
                errorText.setVisibility(View.VISIBLE);
                // Error code -2 gets a fixed account-exists message; any other code shows the
                // server's note.
                if (-2 == errorCode) {
                    errorText.setText("账号已存在，请重试！");
                } else
                    errorText.setText(responseEntity.getNote());
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Called only after a successful registration; the account is captured here so the success
     * callback stores the exact value that was sent.
     */
    private void login() {
        final String account = accountInput.getText().toString().trim();
        accountService.loginUser(account, passwordInput.getText().toString().trim())
                .enqueue(new ApiCallback<String>() {
                    @Override
                    public void onSuccess(ResponseEntity<String> responseEntity) {
                        loadingDialog.dismiss();
                        showToastRes(R.string.register_success);
                        UserPrefs.getInstance().setLogin(true);
                        // The response data is stored as the user id, which other screens read
                        // back from UserPrefs.
                        UserPrefs.getInstance().setUserId(responseEntity.getData());
                        UserPrefs.getInstance().setUserAccount(account);
                        BroadcastHelper.sendLoginBroadcast(activity);
                        Intent intent = new Intent(activity, TabMainActivity.class);
                        // CLEAR_TOP with SINGLE_TOP returns to an existing TabMainActivity and
                        // removes the activities above it, this one included.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(int errorCode, String message, @Nullable ResponseEntity<String> responseEntity) {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(responseEntity.getNote());
                        loadingDialog.dismiss();
                    }
                });
    }
}
