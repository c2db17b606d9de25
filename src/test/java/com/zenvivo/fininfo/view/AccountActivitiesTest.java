/*
 * Drives the account screens with Robolectric against BackendServer, using real HTTP calls. The
 * static helpers are shared in the following ways: newMobile gives each test a fresh number on the
 * shared server; registered creates an account through the API; and type and click act on views by
 * id. waitUntil polls a condition while idling the main looper, and started and next find the
 * screen an activity launched and build it from that intent. Each test ends by checking the state
 * the screens left in UserPrefs or on the server, or the text they show.
 */
package com.zenvivo.fininfo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.backend.BackendServer;

/** Login, SMS login, registration, password reset, pairing and the old register screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivitiesTest {

    @Before
    public void startServer() throws Exception {
        // The server is started before each test; the random numbers from newMobile keep the
        // tests' accounts apart.
        BackendServer.start();
    }

    static String newMobile() {
        // The random number is padded to eight digits, so the result is always eleven characters.
        // For example, 42 gives "13900000042".
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

    static void waitUntil(Callable<Boolean> done) throws Exception {
        // The condition is checked up to 300 times, 20 ms apart, which is about 6 seconds. Each
        // round idles the main looper so network callbacks can update the screen. The final
        // assertTrue fails the test if the condition never became true.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The next start of this screen (the push library may start its own screens in between). */
    static Intent started(final Activity from, final Class<?> expected) throws Exception {
        final Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Each poll takes one intent off the activity's queue of started activities. Intents
            // for other screens are consumed and dropped, and the loop keeps the first match it
            // finds.
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && expected.getName().equals(intent.getComponent().getClassName())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // The screen is built from the intent the app started it with, so it receives the same
        // extras.
        return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
    }

    static boolean toastIs(String text) {
        // Only the most recent toast is compared, so an earlier toast with the same text cannot
        // satisfy a later wait.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** An account with a password, made through the old register API. */
    static String registered(String account, String password) throws Exception {
        // The old register API returns the new user's id as its data, and tests compare it with
        // the id stored after login.
        return ApiFactory.getAppApi().registerUser(account, password).execute().body().getData();
    }

    @Test
    public void loginWithAccountAndWrongPasswordShowsTheServersNote() throws Exception {
        String mobile = newMobile();
        String userId = registered(mobile, "secret1");
        final ThsLoginActivity login = Robolectric.buildActivity(ThsLoginActivity.class).setup().get();
        type(login, R.id.et_ths_account_input, mobile);
        type(login, R.id.et_ths_password_input, "wrong12");
        click(login, R.id.btn_login);
        // The toast text must be the server's note for a wrong password.
        waitUntil(() -> toastIs("账号或密码错误"));
        type(login, R.id.et_ths_password_input, "secret1");
        click(login, R.id.btn_login);
        // A finishing login screen is the sign of success, and UserPrefs must then hold the
        // account's user id and the logged-in flag.
        waitUntil(login::isFinishing);
        assertEquals(userId, UserPrefs.getInstance().getUserId());
        assertTrue(UserPrefs.getInstance().isLogin());
    }

    @Test
    public void loginWithTheSmsCodeTheServerSent() throws Exception {
        final String mobile = newMobile();
        String userId = registered(mobile, "secret1");
        final ThsLoginActivity login = Robolectric.buildActivity(ThsLoginActivity.class).setup().get();
        // Switching the login mode makes the code button and the password field serve for the SMS
        // code.
        click(login, R.id.tv_switch_login_mode);
        type(login, R.id.et_ths_account_input, mobile);
        click(login, R.id.tv_verification_code_op);
        // The wait ends once the server has recorded a code for this number, which shows that the
        // request has reached it.
        waitUntil(() -> BackendServer.lastSignCode(mobile) != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of main-looper time, the code button must show this countdown text.
        assertEquals("119S 重发", ((TextView) login.findViewById(R.id.tv_verification_code_op)).getText().toString());
        // In SMS mode, the code the server sent is typed into the password field.
        type(login, R.id.et_ths_password_input, BackendServer.lastSignCode(mobile));
        click(login, R.id.btn_login);
        waitUntil(login::isFinishing);
        assertEquals(userId, UserPrefs.getInstance().getUserId());
        click(login, R.id.tv_switch_login_mode);
        // Switching back must restore the password input type on the shared field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((TextView) login.findViewById(R.id.et_ths_password_input)).getInputType());
    }

    @Test
    public void quickRegistrationThenTheProfileForm() throws Exception {
        final String mobile = newMobile();
        ThsLoginActivity login = Robolectric.buildActivity(ThsLoginActivity.class).setup().get();
        click(login, R.id.tv_go_register);
        final ThsRegisterActivity register = next(login, ThsRegisterActivity.class);
        type(register, R.id.et_quick_input, mobile);
        click(register, R.id.btn_next_op);
        // The shared input field's title changes to 验证码 once the server has accepted the code
        // request, and only then is the code typed into the same field.
        waitUntil(() -> "验证码".equals(((TextView) register.findViewById(R.id.tv_input_title)).getText().toString()));
        type(register, R.id.et_quick_input, BackendServer.lastSignCode(mobile));
        click(register, R.id.btn_next_op);
        // The profile section appears once the code is accepted. The user id is read at this point
        // because registration has already stored it.
        waitUntil(() -> register.findViewById(R.id.ll_about_complete_info).isShown());
        String userId = UserPrefs.getInstance().getUserId();
        type(register, R.id.et_nick_input, "小象");
        type(register, R.id.et_password_input, "secret1");
        type(register, R.id.et_confirm_password_input, "secret1");
        click(register, R.id.btn_confirm_and_login);
        started(register, TabMainActivity.class);
        // Logging in through the API with the new password must return the id stored during
        // registration, which shows the profile form saved the password.
        assertEquals(userId, ApiFactory.getAppApi().loginThsAccount(mobile, "secret1").execute().body().getData().getUserId());
    }

    @Test
    public void resetPasswordThenLoginWithTheNewOne() throws Exception {
        final String mobile = newMobile();
        String userId = registered(mobile, "secret1");
        ThsLoginActivity login = Robolectric.buildActivity(ThsLoginActivity.class).setup().get();
        click(login, R.id.tv_forget_password);
        // The forgot-password link opens the same ThsRegisterActivity as registration, and the
        // flow again runs through the shared input field.
        final ThsRegisterActivity reset = next(login, ThsRegisterActivity.class);
        type(reset, R.id.et_quick_input, mobile);
        click(reset, R.id.btn_next_op);
        waitUntil(() -> "验证码".equals(((TextView) reset.findViewById(R.id.tv_input_title)).getText().toString()));
        type(reset, R.id.et_quick_input, BackendServer.lastSignCode(mobile));
        click(reset, R.id.btn_next_op);
        type(reset, R.id.et_password_input, "newpass1");
        type(reset, R.id.et_confirm_password_input, "newpass1");
        click(reset, R.id.btn_confirm_and_login);
        started(reset, TabMainActivity.class);
        // A fresh login screen is used so that only the new password is tried.
        final ThsLoginActivity again = Robolectric.buildActivity(ThsLoginActivity.class).setup().get();
        type(again, R.id.et_ths_account_input, mobile);
        type(again, R.id.et_ths_password_input, "newpass1");
        click(again, R.id.btn_login);
        waitUntil(again::isFinishing);
        assertEquals(userId, UserPrefs.getInstance().getUserId());
    }

    @Test
    public void pairingAnOldAccountClosesTheScreenAndAWrongPasswordShowsTheNote() throws Exception {
        // The pairing screen is opened with a logged-in user already in UserPrefs; the old account
        // is a second, separate registration.
        UserPrefs.getInstance().setUserId(registered(newMobile(), "secret1"));
        String old = newMobile();
        registered(old, "oldpass1");
        final LoginActivity pair = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(pair, R.id.etAccount, old);
        type(pair, R.id.etPassword, "wrong12");
        click(pair, R.id.tvLogin);
        waitUntil(() -> toastIs("账号或密码错误"));
        type(pair, R.id.etPassword, "oldpass1");
        click(pair, R.id.tvLogin);
        waitUntil(pair::isFinishing);
    }

    @Test
    public void oldRegisterLogsInAndATakenAccountIsRefused() throws Exception {
        String account = "";
        // Each digit after "139" is mapped to a letter, '0' to 'a' up to '9' to 'j'; for example
        // "07" becomes "ah". This gives an eight-letter account name for the old register screen.
        for (char c : newMobile().substring(3).toCharArray()) {
            account += (char) ('a' + c - '0');
        }
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.etAccount, account);
        type(register, R.id.etPassword, "secret1");
        click(register, R.id.tvRegisterAndLogin);
        started(register, TabMainActivity.class);
        // The id stored after registration must equal the id the login API returns for the same
        // account and password.
        assertEquals(ApiFactory.getAppApi().loginUser(account, "secret1").execute().body().getData(), UserPrefs.getInstance().getUserId());
        // A second click with the same account must be refused, and the server's reply must appear
        // in tvErrorInfo.
        click(register, R.id.tvRegisterAndLogin);
        waitUntil(() -> "账号已存在，请重试！".equals(((TextView) register.findViewById(R.id.tvErrorInfo)).getText().toString()));
    }
}
