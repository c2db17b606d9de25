/*
 * Account pairing screen. It collects an account and a password, styles the login button by
 * whether both fields hold text, and checks the trimmed input on tap. It then sends the stored
 * user id with the credentials through pairAccount and closes when the response code is 1.
 * bindViews must run before init, because init attaches every listener to the bound views. The
 * screen also links to registration and the user protocol.
 */
package com.zenvivo.fininfo.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.network.AppApi;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;

public class LoginActivity extends BaseAppCompatActivity {

    private final static String TAG = LoginActivity.class.getSimpleName();

    private Toolbar toolbar;
    private ImageView backImage;
    private TextView registerText;
    private TextView titleText;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView errorText;
    private TextView loginButton;
    private TextView protocolText;
    /**
     * Created in init, shown when the request is sent, and dismissed in both callback paths.
     */
    private SpeechProgressDialog loadingDialog;

    private AppApi authApi;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        bindViews();
        init();
    }

    private void init() {
        loadingDialog = new SpeechProgressDialog(this);
        // Both text watchers call updateLoginButton, so the button state follows edits to either
        // field.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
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
                updateLoginButton();
            }
        });
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button state uses raw lengths, but this check trims, so an account of three
                // spaces enables the button and then fails here with an error message.
                if (validateInput()) {
                    submitLogin();
                }
            }
        });

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        protocolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(UserProtocolActivity.class);
            }
        });
        // Set at the end of init; clicks cannot arrive until onCreate returns, so the API is ready
        // before submitLogin runs.
        authApi = ApiFactory.getAppApi();
    }

    private void updateLoginButton() {
        // Untrimmed lengths, so a single space counts as content.
        if (accountInput.getText().toString().length() > 0 && passwordInput.getText().toString().length() > 0) {
            // Until either field is first edited, the button keeps the clickable state that
            // setOnClickListener gave it in init.
            loginButton.setClickable(true);
            loginButton.setBackgroundResource(R.drawable.bg_btn_new_style_blue);
        } else {
            loginButton.setClickable(false);
            loginButton.setBackgroundResource(R.drawable.bg_btn_new_style_light_blue);
        }
    }


    /**
     * The account is checked first, so only one message shows at a time; a blank account hides any
     * password problem.
     */
    private boolean validateInput() {
        boolean isRightInput = true;
        if (TextUtils.isEmpty(accountInput.getText().toString().trim())) {
            isRightInput = false;
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("请输入正确账户名");
        } else if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
            isRightInput = false;
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("请输入正确密码");
        }
        return isRightInput;
    }

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        backImage = (ImageView) findViewById(R.id.imvBack);
        registerText = (TextView) findViewById(R.id.tvRegister);
        titleText = (TextView) findViewById(R.id.tv_toolbar_title);
        accountInput = (EditText) findViewById(R.id.etAccount);
        passwordInput = (EditText) findViewById(R.id.etPassword);
        errorText = (TextView) findViewById(R.id.tvErrorInfo);
        loginButton = (TextView) findViewById(R.id.tvLogin);
        protocolText = (TextView) findViewById(R.id.tv_agree_user_protocol);
    }

    private void submitLogin() {
        loadingDialog.showImportMessage("正在尝试找回声音");
        // Sends the raw text of both fields, so leading or trailing spaces in the password reach
        // the server as typed.
        authApi.pairAccount(UserPrefs.getInstance().getUserId(), accountInput.getText().toString(), passwordInput.getText().toString())
                .enqueue(new ApiCallback() {
            @Override
            public void onSuccess(ResponseEntity entity) {
                loadingDialog.dismiss();
                // Only code 1 closes the screen; any other code shows the server's note and keeps
                // the form filled.
                if (entity.getCode() == 1) {
                    LoginActivity.this.finish();
                } else {
                    showToast(entity.getNote());
                }
            }

            @Override
            public void onError(int errId, String errMsg, ResponseEntity response) {
                loadingDialog.dismiss();
                // The error path also reads its message from the response entity's note.
                showToast(response.getNote());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The keyboard is hidden before the base teardown runs.
        hideKeyboard();
        super.onDestroy();
    }
}
