/*
 * Drives the app's Retrofit APIs (app, passport, SNS and chat) against BackendServer, a local
 * backend started before each test. The first test shows the order the account flow needs: ask for
 * an SMS code, register with it, set a password, and log in to get a user id. That user id is then
 * used for web books and notebooks, and the passport session is used for the cookies the SNS call
 * sends. Other tests check chat answers, the audio list, the version checks together with a stats
 * report, and how the shared cookie jar merges cookies of one host.
 */
package com.zenvivo.fininfo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvivo.fininfo.model.entities.BookInfo;
import com.zenvivo.fininfo.model.entities.ForceVersionInfo;
import com.zenvivo.fininfo.model.entities.MemorandumInfo;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.model.entities.SNSMessage;
import com.zenvivo.fininfo.model.entities.SNSUserInfo;
import com.zenvivo.fininfo.model.entities.ThsUserInfo;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.update.VersionInfoResult;
import com.zenvivo.fininfo.update.VersionInfoUtil;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.view.ParserResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import standin.backend.BackendServer;

/** The app's HTTP clients against the backend stand-in (stubs/standin/backend). */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    @Before
    public void startServer() throws Exception {
        // BackendServer.start runs before every test. Each test can therefore call the APIs
        // directly and read back values such as the last SMS code sent to a number.
        BackendServer.start();
    }

    @Test
    public void registerLoginAddWebBookNotebookAndSnsNickname() throws Exception {
        AppApi api = ApiFactory.getAppApi();
        String mobile = "13800000001";
        assertEquals(1, api.requestSignCode(mobile, "2").execute().body().getCode());
        String code = BackendServer.lastSignCode(mobile);
        // The wrong code is chosen so that it always differs from the real one: "111111" if the
        // server sent "000000", otherwise "000000". The server must answer -1 with the note 验证码错误.
        ResponseEntity<ThsUserInfo> refused = api.registerBySignCode(mobile, code.equals("000000") ? "111111" : "000000").execute().body();
        assertEquals(-1, refused.getCode());
        assertEquals("验证码错误", refused.getNote());
        // The registration reply carries a pw value, and createPassword takes it as its third
        // argument when the password and nickname are set.
        ThsUserInfo registered = api.registerBySignCode(mobile, code).execute().body().getData();
        assertEquals(1, api.createPassword(mobile, "secret1", registered.getPw(), "小明").execute().body().getCode());
        ThsUserInfo user = api.loginThsAccount(mobile, "secret1").execute().body().getData();

        String url = "http://news.example/a";
        // The server turns the posted HTML into a page. Here the two paragraphs come back joined
        // by a newline as "一\n二", and the title comes from the title element.
        ParserResponse page = api.getWebSource(url, "<head><title>标题</title></head><body><p>一</p><p>二</p></body>").execute().body().getData();
        assertEquals("一\n二", page.getContent());
        // addWebSourceBook returns the new book id as a string, which is why it is parsed to an
        // int before being compared with the shelf entry.
        String bookId = api.addWebSourceBook(page.getTitle(), url, null, user.getUserId(), "android_book.jpg").execute().body().getData();
        // Type 1 is the bookshelf list, which must then hold exactly the one web book just added.
        List<BookInfo> shelf = api.getBookList(user.getUserId(), 1).execute().body().getData();
        assertEquals(1, shelf.size());
        assertEquals(Integer.parseInt(bookId), shelf.get(0).getBookId());
        assertEquals("标题", shelf.get(0).getBookName());

        api.addMemorandum(user.getUserId(), "购物", "牛奶").execute();
        List<MemorandumInfo> notebooks = api.getMemorandumList(user.getUserId()).execute().body().getData();
        assertEquals("牛奶", notebooks.get(0).getContent());

        // validateSession is called only for its side effect. The cookies it sets are stored in
        // UserPrefs under the passport host, and cookiesToString turns them into the string the
        // SNS call sends.
        ApiFactory.getPassportApi().validateSession(user.getUserId(), user.getSessionId(), "2099010111").execute();
        String cookies = ApiFactory.cookiesToString(UserPrefs.getInstance().getCookies().get("passport.example"));
        SNSMessage<SNSUserInfo> menu = ApiFactory.getSnsApi().getUserMenuInfo(cookies).execute().body();
        // The SNS menu must report the nickname given in createPassword, which shows that the
        // passport cookies identify the registered user.
        assertEquals("小明", menu.getResult().getNickname());
    }

    @Test
    public void chatAnswerDependsOnTheQuestionAndVoiceListHasTheDefaults() throws Exception {
        ChatApi chat = ApiFactory.getChatApi();
        // The two questions differ only in wording, so matching answers show that the answer text
        // is computed from the question rather than fixed.
        assertEquals("12加30等于42。", chat.askQuestion("d1", "d1", "question", "12加30等于几").execute().body().getData().getAnswer().getTextAnswer());
        assertEquals("7*6等于42。", chat.askQuestion("d1", "d1", "question", "7*6").execute().body().getData().getAnswer().getTextAnswer());
        // The audio list asked for with "-1" must have voice_biaobei as the first engine of its
        // default list.
        assertEquals("voice_biaobei", ApiFactory.getAppApi().getAudioList("-1").execute().body().getData().getDefaultList().get(0).getEngineName());
    }

    @Test
    public void versionCheckAndStatsEventReachTheirServers() throws Exception {
        // The slots hold the two reply bodies. The latch counts down in both onResponse and
        // onFailure, so a failed call still ends the wait, but then leaves its slot null and the
        // casts below fail the test.
        final Object[] replies = new Object[2];
        final CountDownLatch done = new CountDownLatch(2);
        VersionInfoUtil.getInstance().getVersionInfo(new Callback<ResponseEntity<VersionInfoResult>>() {
            @Override
            public void onResponse(Call<ResponseEntity<VersionInfoResult>> call, Response<ResponseEntity<VersionInfoResult>> response) {
                replies[0] = response.body();
                done.countDown();
            }

            @Override
            public void onFailure(Call<ResponseEntity<VersionInfoResult>> call, Throwable t) {
                done.countDown();
            }
        });
        VersionInfoUtil.getInstance().getForceUpdateInfo(new Callback<ForceVersionInfo>() {
            @Override
            public void onResponse(Call<ForceVersionInfo> call, Response<ForceVersionInfo> response) {
                replies[1] = response.body();
                done.countDown();
            }

            @Override
            public void onFailure(Call<ForceVersionInfo> call, Throwable t) {
                done.countDown();
            }
        });
        CbasReporter.reportSimpleEvent("xx_test.stats", System.currentTimeMillis());
        // The loop ends once both callbacks have run and the stats line appears in the server log,
        // or after 10 seconds. Each round idles the main looper so the callbacks can run, then
        // waits up to 50 ms on the latch.
        long deadline = System.currentTimeMillis() + 10000;
        while ((done.getCount() > 0 || !BackendServer.logLines().toString().contains("stats id=xx_test.stats"))
                && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            done.await(50, TimeUnit.MILLISECONDS);
        }
        ResponseEntity<VersionInfoResult> latest = (ResponseEntity<VersionInfoResult>) replies[0];
        assertEquals(0, latest.getCode());
        // The version strings are compared as text, character by character. For example,
        // "2.3.0".compareTo("2.2.0") is positive because '3' is greater than '2' at the first
        // difference.
        assertTrue(latest.getData().getVersion().compareTo("2.2.0") > 0);
        assertEquals("2.0.0", ((ForceVersionInfo) replies[1]).getVersion().getAndriod());
        // The stats line must carry a user id beginning with visitor_ in addition to the event id.
        assertTrue(BackendServer.logLines().toString().contains("stats id=xx_test.stats xx_userid=visitor_"));
    }

    @Test
    public void aLaterCookieOfTheSameHostKeepsTheOthers() {
        // The jar comes from the shared OkHttp client, so cookies saved here are the same ones the
        // app's requests would load.
        CookieJar jar = ApiFactory.getHttpClient().cookieJar();
        HttpUrl url = HttpUrl.get("http://passport.example/docookie2.php");
        jar.saveFromResponse(url, Arrays.asList(Cookie.parse(url, "userid=7"), Cookie.parse(url, "ticket=ab")));
        // The second response sets only ticket. The expected result keeps userid=7 from the first
        // save and replaces ab with cd, instead of dropping the host's earlier cookies. It also
        // fixes the order of the output string, with ticket listed before userid.
        jar.saveFromResponse(url, Arrays.asList(Cookie.parse(url, "ticket=cd")));
        assertEquals("ticket=cd; userid=7", ApiFactory.cookiesToString(jar.loadForRequest(url)));
    }
}
