/*
 * Drives a phone-based sign-up and password-reset screen whose layout is chosen by the page_mode
 * intent extra. The one quickInput field first takes a phone number (inputStage 10). When
 * requestSignCode succeeds, the same field is reused for the verification code (stage 11), and the
 * next button then registers the user or reveals the password section. Registration stores the
 * returned user in UserPrefs and keeps its pw in savedPassword, which completeInfo later sends to
 * createPassword. A TaskTimer countdown drives the resend button through onTick, while watchers
 * and focus listeners keep button styles and clear icons in step with the inputs.
 */
package com.zenvivo.fininfo.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.model.entities.ThsUserInfo;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.AppUtils;
import com.zenvivo.fininfo.utils.BroadcastHelper;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.utils.SimpleTextWatcher;
import com.zenvivo.fininfo.utils.TaskTimer;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ThsRegisterActivity extends BaseAppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener,
        TaskTimer.CountdownListener {

    private LinearLayout verificationCodeLayout;
    private LinearLayout verificationCodeHintLayout;
    private TextView verificationCodeHint;
    private TextView pageTitle;
    private TextView inputTitle;
    private EditText quickInput;
    private TextView verificationCodeButton;
    private Button nextButton;
    private LinearLayout completeInfoLayout;
    private EditText nickInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private Button confirmButton;
    private TextView pageExplain;
    private TextView pageExplainHint;
    private LinearLayout nickInputLayout;
    private View nickInputLine;
    private TextView skipButton;
    private ImageView quickClearIcon;
    private ImageView nickClearIcon;
    private ImageView passwordClearIcon;
    private ImageView confirmClearIcon;
    /**
     * Created in init; cancelled in stage 11 of onNextClick, on request errors, when onTick
     * reaches zero, and in onDestroy.
     */
    private TaskTimer countdownTimer;
    private SpeechProgressDialog loadingDialog;
    /**
     * Captured from quickInput when leaving stage 10; every later API call uses this copy, because
     * quickInput then holds the verification code instead.
     */
    private String phoneNumber;
    // 0: 快速注册；1：忘记密码；2：完善信息
    private int pageMode = 0;
    /**
     * Switched from 10 to 11 only in the success callback of requestVerificationCode;
     * updateQuickButton and onNextClick branch on it.
     */
    private int inputStage = 10; // 10:输入手机号码；11：输入验证码；
    /**
     * Kept as fields so onDestroy can remove the same instances that bindListeners added; one
     * password watcher instance serves both password fields.
     */
    private NickTextWatcher nickWatcher = new NickTextWatcher();
    private PasswordTextWatcher passwordWatcher = new PasswordTextWatcher();
    /**
     * Filled from the pw of the register response in saveUserInfo and passed to createPassword; it
     * stays empty when the response carried no user object.
     */
    private String savedPassword = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ths_register);
        // bindListeners needs the views found by bindViews, and init must run before any click,
        // since it creates the timer and dialog the handlers use.
        bindViews();
        bindListeners();
        init();
        setStatusBar(getResources().getColor(R.color.status_bar_color_grey));
    }

    private void bindViews() {
        verificationCodeLayout = (LinearLayout) findViewById(R.id.ll_about_verification_code_layout);
        verificationCodeHintLayout = (LinearLayout) findViewById(R.id.ll_send_verification_code_hint);
        verificationCodeHint = (TextView) findViewById(R.id.tv_send_verification_code_hint);
        pageTitle = (TextView) findViewById(R.id.tv_page_title);
        inputTitle = (TextView) findViewById(R.id.tv_input_title);
        quickInput = (EditText) findViewById(R.id.et_quick_input);
        verificationCodeButton = (TextView) findViewById(R.id.tv_verification_code_op);
        nextButton = (Button) findViewById(R.id.btn_next_op);
        completeInfoLayout = (LinearLayout) findViewById(R.id.ll_about_complete_info);
        nickInput = (EditText) findViewById(R.id.et_nick_input);
        passwordInput = (EditText) findViewById(R.id.et_password_input);
        confirmPasswordInput = (EditText) findViewById(R.id.et_confirm_password_input);
        confirmButton = (Button) findViewById(R.id.btn_confirm_and_login);
        pageExplain = (TextView) findViewById(R.id.tv_page_explain);
        pageExplainHint = (TextView) findViewById(R.id.tv_page_explain_hint);
        nickInputLayout = (LinearLayout) findViewById(R.id.ll_nick_input_layout);
        nickInputLine = findViewById(R.id.vi_nick_input_line);
        skipButton = (TextView) findViewById(R.id.tv_skip_complete_info);
        quickClearIcon = (ImageView) findViewById(R.id.iv_empty_input);
        nickClearIcon = (ImageView) findViewById(R.id.iv_empty_nick_input);
        passwordClearIcon = (ImageView) findViewById(R.id.iv_empty_password_input);
        confirmClearIcon = (ImageView) findViewById(R.id.iv_empty_confirm_password_input);
    }

    private void bindListeners() {
        verificationCodeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        quickClearIcon.setOnClickListener(this);
        nickClearIcon.setOnClickListener(this);
        passwordClearIcon.setOnClickListener(this);
        confirmClearIcon.setOnClickListener(this);

        // Re-evaluates the next button on every edit, so the phone-number rule (stage 10) or the
        // non-empty code rule (stage 11) applies at once.
        quickInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                updateQuickButton();
            }
        });

        quickInput.setOnFocusChangeListener(this);
        nickInput.addTextChangedListener(nickWatcher);
        nickInput.setOnFocusChangeListener(this);
        passwordInput.addTextChangedListener(passwordWatcher);
        passwordInput.setOnFocusChangeListener(this);
        confirmPasswordInput.addTextChangedListener(passwordWatcher);
        confirmPasswordInput.setOnFocusChangeListener(this);
    }


    private void init() {
        pageMode = getIntent().getIntExtra("page_mode", 0);
        // Modes other than 0 and 1 leave the title text as the layout defines it.
        if (pageMode == 0) {
            pageTitle.setText("快速注册");
        } else if (pageMode == 1) {
            pageTitle.setText("忘记密码");
            pageExplain.setText("设置新密码");
            pageExplainHint.setVisibility(View.GONE);
            // INVISIBLE keeps the nick row's space in the layout, so the password rows below do
            // not shift up.
            nickInputLayout.setVisibility(View.INVISIBLE);
            nickInputLine.setVisibility(View.INVISIBLE);
            skipButton.setVisibility(View.GONE);
        } else if (pageMode == 2) {
            verificationCodeLayout.setVisibility(View.GONE);
            completeInfoLayout.setVisibility(View.VISIBLE);
        }
        // The next button starts unclickable until updateQuickButton sees acceptable input.
        applyButtonStyle(nextButton, false, R.drawable.bg_btn_new_style_light_blue);
        countdownTimer = new TaskTimer();
        countdownTimer.setCountdownListener(this);
        loadingDialog = new SpeechProgressDialog(this);
    }

    /**
     * Stage 10 needs AppUtils.isMobileNumber to accept the text; stage 11 only needs a non-empty
     * code. Clickability and background always change together through applyButtonStyle.
     */
    private void updateQuickButton() {
        if (inputStage == 10 && AppUtils.isMobileNumber(quickInput.getText().toString())) {
            applyButtonStyle(nextButton, true, R.drawable.bg_btn_new_style_blue);
        } else if (inputStage == 11 && !TextUtils.isEmpty(quickInput.getText().toString())) {
            applyButtonStyle(nextButton, true, R.drawable.bg_btn_new_style_blue);
        } else {
            applyButtonStyle(nextButton, false, R.drawable.bg_btn_new_style_light_blue);
        }
        toggleClearIcon(quickInput.isFocused(), quickClearIcon, quickInput);
    }

    /**
     * Both password fields must be non-empty. Mode 1 then enables confirm, and mode 0 also needs a
     * nickname. When the fields are filled but the mode condition fails, the button keeps its
     * previous style. Clear icons are refreshed for all three fields on each call.
     */
    private void updatePasswordButton() {
        if (TextUtils.isEmpty(passwordInput.getText()) || TextUtils.isEmpty(confirmPasswordInput.getText())) {
            applyButtonStyle(confirmButton, false, R.drawable.bg_btn_new_style_light_blue);
        } else {
            if (pageMode == 1) {
                applyButtonStyle(confirmButton, true, R.drawable.bg_btn_new_style_blue);
            } else if (pageMode == 0 && !TextUtils.isEmpty(nickInput.getText())) {
                applyButtonStyle(confirmButton, true, R.drawable.bg_btn_new_style_blue);
            }
        }
        toggleClearIcon(nickInput.isFocused(), nickClearIcon, nickInput);
        toggleClearIcon(passwordInput.isFocused(), passwordClearIcon, passwordInput);
        toggleClearIcon(confirmPasswordInput.isFocused(), confirmClearIcon, confirmPasswordInput);
    }


    /**
     * Sends the stored phone number with the code now typed in quickInput. On success the code
     * section is swapped for the complete-info section with skip shown, and the user is saved, so
     * savedPassword is ready for completeInfo.
     */
    private void registerUser() {
        loadingDialog.showImportMessage("正在注册...");
        ApiFactory.getAppApi().registerBySignCode(phoneNumber, quickInput.getText().toString())
                .enqueue(new ApiCallback<ThsUserInfo>() {
                    @Override
                    public void onSuccess(ResponseEntity<ThsUserInfo> response) {
                        HxLog.error("onSuccess" + response.getData());
                        completeInfoLayout.setVisibility(View.VISIBLE);
                        verificationCodeLayout.setVisibility(View.GONE);
                        skipButton.setVisibility(View.VISIBLE);
                        saveUserInfo(response.getData());
                        loadingDialog.dismiss();
                        CbasReporter.reportSimpleEvent("xx_register.quickregister_success", startTime);
                    }

                    @Override
                    public void onError(int responseCode, String errorMessage, ResponseEntity<ThsUserInfo> data) {
                        HxLog.error("onFailure" + errorMessage);
                        loadingDialog.dismiss();
                        showToast(data.getNote());
                    }
                });
    }

    /**
     * Sets only clickability and background; the view's enabled flag is left untouched.
     */
    private void applyButtonStyle(View v, boolean clickable, int resId) {
        v.setClickable(clickable);
        v.setBackgroundResource(resId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_verification_code_op:
                // The countdown starts before the request so the resend button locks at once; an
                // error response unlocks it again.
                startCountdown();
                requestVerificationCode();
                break;
            case R.id.btn_next_op:
                onNextClick();
                break;
            case R.id.btn_confirm_and_login:
                if (validateInputs()) {
                    if (pageMode == 0) {
                        completeInfo();
                    } else if (pageMode == 1) {
                        changePassword();
                    }
                }
                break;
            case R.id.tv_skip_complete_info:
                goToMain();
                break;
            case R.id.iv_empty_input:
                clearText(quickInput);
                break;
            case R.id.iv_empty_nick_input:
                clearText(nickInput);
                break;
            case R.id.iv_empty_password_input:
                clearText(passwordInput);
                break;
            case R.id.iv_empty_confirm_password_input:
                clearText(confirmPasswordInput);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the phone number, the verification code still held in quickInput (stage 11 in mode 1
     * only hides that section), and the confirmed password. On success it saves the user and opens
     * the main tab.
     */
    private void changePassword() {
        loadingDialog.showImportMessage("正在修改密码...");
        ApiFactory.getAppApi().resetPassword(phoneNumber,
                quickInput.getText().toString(), confirmPasswordInput.getText().toString())
                .enqueue(new ApiCallback<ThsUserInfo>() {
                    @Override
                    public void onSuccess(ResponseEntity<ThsUserInfo> response) {
                        HxLog.error("onSuccess" + response.getData());
                        saveUserAndEnter(response.getData());
                        loadingDialog.dismiss();
                        CbasReporter.reportSimpleEvent("xx_register.forgetpassword_success", startTime);
                    }

                    @Override
                    public void onError(int responseCode, String errorMessage, ResponseEntity<ThsUserInfo> data) {
                        HxLog.error("onFailure" + errorMessage);
                        loadingDialog.dismiss();
                        showToast(data.getNote());
                    }
                });
    }

    /**
     * Deletes every match of the character class in regEx and trims the ends; NickTextWatcher
     * compares the result with the raw text and rewrites the field only when they differ.
     */
    public String filterNickInput(String source) throws PatternSyntaxException {
        String regEx = "[^[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*]"; //定义筛选规则
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(source);
        return m.replaceAll("").trim();
    }

    /**
     * Sends the confirm-field password as the new password, savedPassword from the register
     * response, and the nickname. Success opens the main tab without saving anything new to
     * UserPrefs.
     */
    private void completeInfo() {
        loadingDialog.showImportMessage("正在完善信息...");
        ApiFactory.getAppApi().createPassword(phoneNumber, confirmPasswordInput.getText().toString(), savedPassword,
                nickInput.getText().toString())
                .enqueue(new ApiCallback<ThsUserInfo>() {
                    @Override
                    public void onSuccess(ResponseEntity<ThsUserInfo> response) {
                        HxLog.error("onSuccess" + response.getData());
                        goToMain();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(int responseCode, String errorMessage, ResponseEntity<ThsUserInfo> data) {
                        HxLog.error("onFailure" + errorMessage);
                        loadingDialog.dismiss();
                        showToast(data.getNote());
                    }
                });
    }

    private void saveUserAndEnter(ThsUserInfo thsUserInfo) {
        saveUserInfo(thsUserInfo);
        goToMain();
    }

    /**
     * A null user still sets the login flag and sends the login broadcast. A blank session id
     * leaves any stored one in place, while user id and account are overwritten unconditionally.
     */
    private void saveUserInfo(ThsUserInfo thsUserInfo) {
        if (null != thsUserInfo) {
            UserPrefs.getInstance().setUserId(thsUserInfo.getUserId());
            if (!TextUtils.isEmpty(thsUserInfo.getSessionId())) {
                UserPrefs.getInstance().setSessionId(thsUserInfo.getSessionId());
            }
            UserPrefs.getInstance().setUserAccount(thsUserInfo.getAccount());
            savedPassword = thsUserInfo.getPw();
        }
        UserPrefs.getInstance().setLogin(true);
        HxLog.error("saveUserInfo -> " + thsUserInfo);
        BroadcastHelper.sendLoginBroadcast(activity);
    }

    private void goToMain() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing TabMainActivity in the task, finishing the
        // activities above it, instead of stacking a new copy.
        Intent intent = new Intent(activity, TabMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @SuppressLint("SetTextI18n")
    private void onNextClick() {
        // The phone number is saved before the request because requestVerificationCode reads the
        // phoneNumber field, not quickInput.
        if (inputStage == 10) { //input phone number and next
            phoneNumber = quickInput.getText().toString();
            requestVerificationCode();
            startCountdown();
        } else if (inputStage == 11) { //input verification code and next
            // Stops the countdown. Mode 0 registers now; other modes only reveal the password
            // section and send the code later with the final request.
            countdownTimer.cancelCountdown();
            if (pageMode == 0) {
                registerUser();
            } else {
                completeInfoLayout.setVisibility(View.VISIBLE);
                verificationCodeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Minimum length is checked on trimmed text, so "  abcde  " trims to 5 characters and is
     * rejected. The match check compares the untrimmed fields. The nickname is not checked here.
     */
    private boolean validateInputs() {
        boolean result = false;
        String password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            showToast("请至少输入6位密码");
        } else if (password.length() < 6) {
            showToast("请至少输入6位密码");
        } else if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            showToast("密码不一致，请重新输入");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Locks the resend button. onTick unlocks it at zero, and the error path of
     * requestVerificationCode unlocks it early.
     */
    private void startCountdown() {
        verificationCodeButton.setClickable(false);
        countdownTimer.startCountdown(1000L, 120);
    }

    private void requestVerificationCode() {
        loadingDialog.showImportMessage("正在获取验证码...");
        HxLog.error("requestVerificationCode");
        // Type "1" is sent in forgot-password mode and "2" in every other mode.
        String type = "2";
        if (pageMode == 1) {
            type = "1";
        }

        ApiFactory.getAppApi().requestSignCode(phoneNumber, type)
                .enqueue(new ApiCallback<ThsUserInfo>() {
                    @Override
                    public void onSuccess(ResponseEntity<ThsUserInfo> response) {
                        // Only the first success converts the page to code entry; resends during
                        // stage 11 leave the layout and any typed code alone.
                        if (inputStage == 10) {
                            pageTitle.setVisibility(View.GONE);
                            verificationCodeHintLayout.setVisibility(View.VISIBLE);
                            verificationCodeButton.setVisibility(View.VISIBLE);
                            verificationCodeHint.setText(phoneNumber);
                            // Clearing fires the quickInput watcher while inputStage is still 10.
                            quickInput.setText("");
                            inputTitle.setText("验证码");
                            quickInput.setHint("请输入验证码");
                            nextButton.setText("下一步");
                            inputStage = 11;
                        }
                        HxLog.error("onSuccess" + response.getData());
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(int responseCode, String errorMessage, ResponseEntity<ThsUserInfo> data) {
                        HxLog.error("onFailure" + errorMessage);
                        showToast(data.getNote());
                        // Resets the resend button to the same idle state onTick sets at zero, so
                        // the user can retry at once.
                        countdownTimer.cancelCountdown();
                        verificationCodeButton.setText("获取验证码");
                        verificationCodeButton.setTextColor(getResources().getColor(R.color.white));
                        verificationCodeButton.setClickable(true);
                        setButtonEnabled(verificationCodeButton, true);
                        loadingDialog.dismiss();
                    }
                });
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onTick(int countdown) {
        HxLog.error("onCountdown -> " + countdown);
        // Zero restores the idle label with the white text and the clickable blue style. Any other
        // count is shown on the button, e.g. 45 gives "45S 重发", with the light style and clicks
        // off.
        if (countdown == 0) {
            countdownTimer.cancelCountdown();
            verificationCodeButton.setText("获取验证码");
            verificationCodeButton.setTextColor(getResources().getColor(R.color.white));
            verificationCodeButton.setClickable(true);
            setButtonEnabled(verificationCodeButton, true);
        } else {
            verificationCodeButton.setText(countdown + "S 重发");
            verificationCodeButton.setTextColor(getResources().getColor(R.color.new_blue));
            setButtonEnabled(verificationCodeButton, false);
        }
    }

    /**
     * true maps to clickable with the blue background, false to unclickable with the light blue
     * one.
     */
    private void setButtonEnabled(View button, boolean enabled) {
        applyButtonStyle(button, enabled, enabled ? R.drawable.bg_btn_new_style_blue : R.drawable.bg_btn_new_style_light_blue);
    }

    private void clearText(EditText input) {
        input.setText("");
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        quickClearIcon = (ImageView) findViewById(R.id.iv_empty_input);
        nickClearIcon = (ImageView) findViewById(R.id.iv_empty_nick_input);
        passwordClearIcon = (ImageView) findViewById(R.id.iv_empty_password_input);
        confirmClearIcon = (ImageView) findViewById(R.id.iv_empty_confirm_password_input);
        // A field gaining focus shows its clear icon only if it has text; losing focus hides it.
        switch (v.getId()) {
            case R.id.et_quick_input:
                toggleClearIcon(hasFocus, quickClearIcon, quickInput);
                break;
            case R.id.et_nick_input:
                toggleClearIcon(hasFocus, nickClearIcon, nickInput);
                break;
            case R.id.et_password_input:
                toggleClearIcon(hasFocus, passwordClearIcon, passwordInput);
                break;
            case R.id.et_confirm_password_input:
                toggleClearIcon(hasFocus, confirmClearIcon, confirmPasswordInput);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the icon only when the field is focused and non-empty, so the icon is never visible
     * for an empty or unfocused field.
     */
    private void toggleClearIcon(boolean focus, ImageView icon, EditText editText) {
        if (focus && !TextUtils.isEmpty(editText.getText())) {
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Has the public one-View signature that an android:onClick attribute requires.
     */
    public void finish(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the countdown stops onTick from touching views after destruction.
        nickInput.removeTextChangedListener(nickWatcher);
        passwordInput.removeTextChangedListener(passwordWatcher);
        confirmPasswordInput.removeTextChangedListener(passwordWatcher);
        countdownTimer.cancelCountdown();
        loadingDialog.dismiss();
    }

    private void setStatusBar(int backgroundColor) {
        // Window.setStatusBarColor exists only from API 21, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(backgroundColor);
        }
    }

    /**
     * Setting filtered text re-enters this watcher, but text that is already filtered filters to
     * itself, so the second pass changes nothing. The caret is moved to the end after a rewrite.
     */
    class NickTextWatcher extends SimpleTextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            HxLog.error("afterTextChanged");
            if (!TextUtils.isEmpty(s)) {
                String nick = filterNickInput(s.toString());
                if (!s.toString().equals(nick)) {
                    nickInput.setText(nick);
                    nickInput.setSelection(nick.length());
                    HxLog.error("afterTextChanged setText -> " + nick);
                }
            }
            toggleClearIcon(nickInput.isFocused(), nickClearIcon, nickInput);
        }
    }

    /**
     * Each edit in either password field re-runs updatePasswordButton.
     */
    class PasswordTextWatcher extends SimpleTextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            updatePasswordButton();
        }
    }
}
