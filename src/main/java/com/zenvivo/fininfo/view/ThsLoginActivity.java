/*
 * Runs a login screen with two modes: account plus password (loginMode 0) and phone number plus
 * SMS code (loginMode 1). Text watchers and focus changes feed refreshViews, which sets whether
 * the login and code buttons are clickable and shows clear icons only on focused, non-empty
 * fields. Tapping login sends both inputs to the API call for the current mode; success stores the
 * user in UserPrefs, broadcasts the login and finishes, while failure toasts the server's note.
 * Asking for a code starts a countdown whose onTick callbacks relabel the code button until the
 * value reaches zero.
 */
package com.zenvivo.fininfo.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.model.entities.ThsUserInfo;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.AppUtils;
import com.zenvivo.fininfo.utils.BroadcastHelper;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.utils.SimpleTextWatcher;
import com.zenvivo.fininfo.utils.TaskTimer;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;

/**
 * 登录页面
 */
public class ThsLoginActivity extends BaseAppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener, TaskTimer.CountdownListener {


    private TextView accountTitle;
    private EditText accountInput;
    private ImageView accountClearIcon;
    private TextView passwordTitle;
    private EditText passwordInput;
    private ImageView passwordClearIcon;
    private TextView verificationCodeButton;
    private TextView switchLoginModeText;
    private TextView forgetPasswordText;
    private Button loginButton;
    private ImageView wechatLoginIcon;
    private TextView goRegisterText;
    /**
     * Created in init with this activity as its listener; refreshViews checks isCountDown so
     * typing during a countdown cannot make the code button clickable again.
     */
    private TaskTimer countdownHelper;
    /**
     * Shown by submitLogin and dismissed by every login callback and by onDestroy.
     */
    private SpeechProgressDialog loadingDialog;
    /**
     * Kept as fields so onDestroy can remove the same watcher instances that setListeners added.
     */
    private AccountTextWatcher accountWatcher = new AccountTextWatcher();
    private PasswordTextWatcher passwordWatcher = new PasswordTextWatcher();

    // 0: 账号+密码
    // 1: 手机号+验证码
    private int loginMode = 0;

    /**
     * Views must be bound before listeners are attached, and the timer and dialog must exist
     * before any text change reaches refreshViews, which reads countdownHelper.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ths_login);
        bindViews();
        setListeners();
        init();
        setStatusBarColor(getResources().getColor(R.color.status_bar_color_grey));
    }

    @Override
    protected void onDestroy() {
        hideKeyboard();
        super.onDestroy();
        // Detaching the watchers and cancelling the countdown stops callbacks from touching this
        // screen's views after teardown.
        accountInput.removeTextChangedListener(accountWatcher);
        passwordInput.removeTextChangedListener(passwordWatcher);
        countdownHelper.cancelCountdown();
        loadingDialog.dismiss();
    }

    private void bindViews() {
        accountTitle = (TextView) findViewById(R.id.tv_account_input_title);
        accountInput = (EditText) findViewById(R.id.et_ths_account_input);
        accountClearIcon = (ImageView) findViewById(R.id.iv_empty_account_input);
        passwordTitle = (TextView) findViewById(R.id.tv_password_input_title);
        passwordInput = (EditText) findViewById(R.id.et_ths_password_input);
        passwordClearIcon = (ImageView) findViewById(R.id.iv_empty_password_input);
        verificationCodeButton = (TextView) findViewById(R.id.tv_verification_code_op);
        switchLoginModeText = (TextView) findViewById(R.id.tv_switch_login_mode);
        forgetPasswordText = (TextView) findViewById(R.id.tv_forget_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        wechatLoginIcon = (ImageView) findViewById(R.id.iv_wechat_login);
        goRegisterText = (TextView) findViewById(R.id.tv_go_register);

        // The code button starts unclickable with the pale background because no phone number has
        // been entered yet.
        setViewEnabledWithBackground(verificationCodeButton, false, R.drawable.bg_btn_new_style_light_blue);
    }

    private void setListeners() {
        accountInput.addTextChangedListener(accountWatcher);
        passwordInput.addTextChangedListener(passwordWatcher);
        accountInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);
        accountClearIcon.setOnClickListener(this);
        passwordClearIcon.setOnClickListener(this);
        verificationCodeButton.setOnClickListener(this);
        switchLoginModeText.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        wechatLoginIcon.setOnClickListener(this);
        goRegisterText.setOnClickListener(this);
    }

    private void init() {
        countdownHelper = new TaskTimer();
        countdownHelper.setCountdownListener(this);
        loadingDialog = new SpeechProgressDialog(this);
    }

    /**
     * Login is clickable only when both fields are non-empty, with no trimming. The code button is
     * only updated while the account field has text: in mode 1 it follows AppUtils.isMobileNumber
     * unless a countdown runs, in mode 0 it is unclickable, and with an empty account field it
     * keeps its last state.
     */
    private void refreshViews() {

        if (!TextUtils.isEmpty(passwordInput.getText())) {
            if (!TextUtils.isEmpty(accountInput.getText())) {
                setViewEnabledWithBackground(loginButton, true, R.drawable.bg_btn_new_style_blue);
            } else {
                setViewEnabledWithBackground(loginButton, false, R.drawable.bg_btn_new_style_light_blue);
            }
        } else {
            setViewEnabledWithBackground(loginButton, false, R.drawable.bg_btn_new_style_light_blue);
        }

        if (!TextUtils.isEmpty(accountInput.getText())) {
            if (loginMode == 1) {
                if (!countdownHelper.isCountDown()) {
                    setViewEnabled(verificationCodeButton, AppUtils.isMobileNumber(accountInput.getText().toString()));
                }
            } else {
                setViewEnabled(verificationCodeButton, false);
            }
        }

        updateClearIcon(accountInput.isFocused(), accountClearIcon, accountInput);
        updateClearIcon(passwordInput.isFocused(), passwordClearIcon, passwordInput);
    }

    /**
     * Pairs clickability with the matching background: blue when clickable, light blue when not.
     */
    private void setViewEnabled(View view, boolean enabled) {
        setViewEnabledWithBackground(view, enabled, enabled ? R.drawable.bg_btn_new_style_blue : R.drawable.bg_btn_new_style_light_blue);
    }

    /**
     * Only setClickable is changed, not setEnabled, so the view keeps its enabled state and can
     * still take focus.
     */
    private void setViewEnabledWithBackground(View view, boolean enabled, int background) {
        view.setClickable(enabled);
        view.setBackgroundResource(background);
    }

    // 输入框有内容
    private boolean isInputValid() {
        // Trims both fields, so a password of only spaces turns the login button blue in
        // refreshViews yet submitLogin returns without sending anything.
        return !TextUtils.isEmpty(accountInput.getText().toString().trim()) && !TextUtils.isEmpty(passwordInput.getText().toString().trim());
    }

    private void submitLogin() {
        if (!isInputValid()) {
            return;
        }
        // The dialog stays up until the chosen request's onSuccess or onError dismisses it.
        loadingDialog.showImportMessage("正在登录...");

        switch (loginMode) {
            case 0:
                loginWithAccount();
                break;
            case 1:
                loginWithPhone();
                break;
            default:
                break;
        }

    }

    /**
     * Sends the account field as the phone number and the password field as the SMS code; the
     * result arrives later in the ApiCallback.
     */
    private void loginWithPhone() {
        ApiFactory.getAppApi().loginBySignCode(accountInput.getText().toString(), passwordInput.getText().toString()).enqueue(new ApiCallback<ThsUserInfo>() {

            @Override
            public void onSuccess(ResponseEntity<ThsUserInfo> response) {
                HxLog.error("onSuccess" + response.getData());
                // onLoginSuccess finishes the activity before the dialog is dismissed and the
                // success event is reported.
                onLoginSuccess(response.getData());
                loadingDialog.dismiss();
                CbasReporter.reportSimpleEvent("xx_login.phonelogin_success", startTime);
            }

            @Override
            public void onError(int errorCode, String errorMessage, ResponseEntity<ThsUserInfo> response) {
                HxLog.error("onFailure" + errorMessage);
                showToast(response.getNote());
                loadingDialog.dismiss();
                CbasReporter.reportSimpleEvent("xx_login.phonelogin_failure", startTime);
            }
        });
    }


    /**
     * Persists the user and then closes the screen, returning to whatever opened it.
     */
    private void onLoginSuccess(ThsUserInfo user) {
        saveUserInfo(user);
        finish();
    }

    /**
     * Same flow as loginWithPhone but calls loginThsAccount and reports account-login events.
     */
    private void loginWithAccount() {
        ApiFactory.getAppApi().loginThsAccount(accountInput.getText().toString(), passwordInput.getText().toString()).enqueue(new ApiCallback<ThsUserInfo>() {

            @Override
            public void onSuccess(ResponseEntity<ThsUserInfo> response) {
                HxLog.error("onSuccess" + response.getData());
                onLoginSuccess(response.getData());
                loadingDialog.dismiss();
                CbasReporter.reportSimpleEvent("xx_login.accountlogin_success", startTime);
            }

            @Override
            public void onError(int errorCode, String errorMessage, ResponseEntity<ThsUserInfo> response) {
                HxLog.error("onFailure" + errorMessage);
                showToast(response.getNote());
                loadingDialog.dismiss();
                CbasReporter.reportSimpleEvent("xx_login.accountlogin_failure", startTime);
            }
        });
    }

    /**
     * A null user skips storing the id, session and account, but the login flag is still set to
     * true and the broadcast is still sent.
     */
    private void saveUserInfo(ThsUserInfo user) {
        if (user != null) {
            UserPrefs.getInstance().setUserId(user.getUserId());
            UserPrefs.getInstance().setSessionId(user.getSessionId());
            HxLog.error("saveUserInfo -> " + user.getUserId());
            UserPrefs.getInstance().setUserAccount(user.getAccount());

        }
        UserPrefs.getInstance().setLogin(true);
        HxLog.error("saveUserInfo -> " + user);
        BroadcastHelper.sendLoginBroadcast(activity);

    }


    @Override
    public void onClick(View v) {
        // Dispatches on view id; forget-password and register both open ThsRegisterActivity, with
        // page_mode 1 and 0 respectively.
        switch (v.getId()) {
            case R.id.iv_empty_account_input:
                clearText(accountInput);
                break;
            case R.id.iv_empty_password_input:
                clearText(passwordInput);
                break;
            case R.id.btn_login:
                submitLogin();
                break;
            case R.id.tv_switch_login_mode:
                switchLoginMode();
                break;
            case R.id.iv_wechat_login:
                onWechatLogin();
                break;
            case R.id.tv_forget_password:
                CbasReporter.reportSimpleEvent("xx_login.forgetpassword", startTime);
                startActivityWithExtra("page_mode", 1, ThsRegisterActivity.class);
                break;
            case R.id.tv_verification_code_op:
                // The countdown starts before the request, so the button locks at once;
                // requestVerificationCode's onError cancels it if the request fails.
                startCountdown();
                requestVerificationCode();
                break;
            case R.id.tv_go_register:
                startActivityWithExtra("page_mode", 0, ThsRegisterActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Puts a single int extra on the intent, so the target reads page_mode as an int.
     */
    private void startActivityWithExtra(String name, int value, Class cls) {
        Intent intent = new Intent(this, cls);
        intent.putExtra(name, value);
        startActivity(intent);
    }

    private void onWechatLogin() {
    }

    private void switchLoginMode() {

        // Toggles between 0 and 1; any other value would switch to 0.
        loginMode = loginMode == 0 ? 1 : 0;
        HxLog.error("mLoginMode -> " + loginMode);
        // Clearing both fields fires the text watchers, so refreshViews runs against empty inputs
        // before the labels and input types change.
        accountInput.setText("");
        passwordInput.setText("");
        switch (loginMode) {
            case 0:
                setLoginModeUi("账号", "输入用户名/手机号", "密码", "输入密码", "手机验证码登录", InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Mode 0 hides the code button, so its clickable state there is not visible.
                verificationCodeButton.setVisibility(View.GONE);
                break;
            case 1:
                setLoginModeUi("手机号", "输入手机号", "验证码", "输入验证码", "账号密码登录", InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_NUMBER);
                verificationCodeButton.setVisibility(View.VISIBLE);
                // Evaluated against the account field that was just cleared above.
                setViewEnabled(verificationCodeButton, AppUtils.isMobileNumber(accountInput.getText().toString()));
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 masks the password with TYPE_TEXT_VARIATION_PASSWORD; mode 1 uses plain numeric input
     * for both fields, so the code is shown unmasked.
     */
    private void setLoginModeUi(String accountTitleText, String accountHint, String passwordTitleText, String passwordHint, String switchModeText, int accountInputType, int passwordInputType) {
        accountTitle.setText(accountTitleText);
        accountInput.setHint(accountHint);
        passwordTitle.setText(passwordTitleText);
        passwordInput.setHint(passwordHint);
        switchLoginModeText.setText(switchModeText);
        accountInput.setInputType(accountInputType);
        passwordInput.setInputType(passwordInputType);
    }

    private void requestVerificationCode() {
        // Success only logs and leaves the countdown running; the second argument is passed as the
        // fixed string "1".
        ApiFactory.getAppApi().requestSignCode(accountInput.getText().toString(), "1").enqueue(new ApiCallback<ThsUserInfo>() {

            @Override
            public void onSuccess(ResponseEntity<ThsUserInfo> response) {
                HxLog.error("onSuccess" + response.getData());
            }

            @Override
            public void onError(int errorCode, String errorMessage, ResponseEntity<ThsUserInfo> response) {
                HxLog.error("onFailure" + errorMessage);
                showToast(response.getNote());
                // Resets the button to the same text, colour and clickability that onTick sets
                // when it reaches zero, so the user can ask again right away.
                countdownHelper.cancelCountdown();
                verificationCodeButton.setTextColor(getResources().getColor(R.color.white));
                verificationCodeButton.setText("获取验证码");
                setViewEnabled(verificationCodeButton, AppUtils.isMobileNumber(accountInput.getText().toString()));
            }
        });
    }

    private void startCountdown() {
        // Locks the button immediately so a second tap cannot send another request before the
        // first tick relabels it.
        verificationCodeButton.setClickable(false);
        // Arguments are 1000L and 120; the tick value passed to onTick is shown on the button as
        // the seconds left.
        countdownHelper.startCountdown(1000L, 120);
    }

    private void clearText(EditText input) {
        input.setText("");
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onTick(int i) {
        HxLog.error("onCountdown -> " + i);

        // At zero the countdown is cancelled and the button is restored, clickable again only if
        // the account field holds a mobile number. For example i = 57 instead shows "57S 重发" in
        // new_blue and stays unclickable.
        if (i == 0) {
            countdownHelper.cancelCountdown();
            verificationCodeButton.setText("获取验证码");
            verificationCodeButton.setTextColor(getResources().getColor(R.color.white));
            setViewEnabled(verificationCodeButton, AppUtils.isMobileNumber(accountInput.getText().toString()));
        } else {
            verificationCodeButton.setText(i + "S 重发");
            verificationCodeButton.setTextColor(getResources().getColor(R.color.new_blue));
            setViewEnabled(verificationCodeButton, false);
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The clear icon follows focus: it appears only for the focused field and only when that
        // field has text.
        switch (v.getId()) {
            case R.id.et_ths_account_input:
                updateClearIcon(hasFocus, accountClearIcon, accountInput);
                break;
            case R.id.et_ths_password_input:
                updateClearIcon(hasFocus, passwordClearIcon, passwordInput);
                break;
            default:
                break;
        }
    }

    private void updateClearIcon(boolean hasFocus, ImageView clearIcon, EditText input) {
        if (hasFocus && !TextUtils.isEmpty(input.getText())) {
            clearIcon.setVisibility(View.VISIBLE);
        } else {
            clearIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it only closes the screen.
     */
    public void finish(View view) {
        finish();
    }

    /**
     * 设置状态栏颜色
     */
    private void setStatusBarColor(int color) {
        // The status bar colour is applied only on API 21 and above; older versions keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Caps the account field at 13 characters in mode 0 and 11 in mode 1, the length of a mainland
     * mobile number.
     */
    class AccountTextWatcher extends SimpleTextWatcher {

        /**
         * Text as seen in onTextChanged, read in afterTextChanged to test the length cap.
         */
        CharSequence lastText;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);
            lastText = s;
        }


        @Override
        public void afterTextChanged(Editable s) {
            // Runs before the length check, so the buttons are first updated with the over-long
            // text and then again by the nested callback from setText.
            refreshViews();

            int length = 0;
            switch (loginMode) {
                case 0:
                    length = 13;
                    break;
                case 1:
                default:
                    length = 11;
                    break;
            }

            int selectionStart = accountInput.getSelectionStart();
            int selectionEnd = accountInput.getSelectionEnd();

            // Example in mode 1: with 11 digits and the cursor at the end, typing a 12th gives
            // selectionStart = selectionEnd = 12, so delete(11, 12) removes it. The setText call
            // then fires this watcher again with 11 characters, which passes the check.
            if (lastText.length() > length) {
                s.delete(selectionStart - 1, selectionEnd);
                accountInput.setText(s);
            }

            // Always moves the cursor to the end, including after an edit in the middle of the
            // text.
            accountInput.setSelection(s.length());

        }
    }

    class PasswordTextWatcher extends SimpleTextWatcher {
        /**
         * Passwords have no length cap; each change only refreshes the buttons and clear icons.
         */
        @Override
        public void afterTextChanged(Editable s) {
            refreshViews();
        }
    }


}
