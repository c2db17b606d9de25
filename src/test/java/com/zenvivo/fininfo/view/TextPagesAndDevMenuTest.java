/*
 * Robolectric tests for the two text pages, the developer menu and WebViewActivity, using the
 * click, next, started and type helpers of AccountActivitiesTest and text of
 * ProfileActivitiesTest. Text pages are compared with the asset files, each read in the charset it
 * is stored in. ShadowWebView records loadUrl but fetches nothing, so the web test fetches the
 * page with jsoup and hands its title to the chrome client.
 */
package com.zenvivo.fininfo.view;

import static com.zenvivo.fininfo.view.AccountActivitiesTest.click;
import static com.zenvivo.fininfo.view.AccountActivitiesTest.next;
import static com.zenvivo.fininfo.view.AccountActivitiesTest.started;
import static com.zenvivo.fininfo.view.AccountActivitiesTest.type;
import static com.zenvivo.fininfo.view.ProfileActivitiesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.view.fragment.dialog.ShareDialog;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import standin.backend.BackendServer;

/** The text pages, the developer menu and the simple web page. */
@RunWith(RobolectricTestRunner.class)
public class TextPagesAndDevMenuTest {

    /**
     * The path is relative to the working directory, so the tests must run from the module
     * directory for the asset files to be found.
     */
    static String asset(String name, String charset) throws Exception {
        return new String(Files.readAllBytes(new File("src/main/assets/" + name).toPath()), charset);
    }

    @Test
    public void eachTextPageShowsItsAsset() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_agree_user_protocol);
        UserProtocolActivity agreement = next(login, UserProtocolActivity.class);
        // The agreement is decoded as GBK and the statement as UTF-8. The startsWith check pins
        // the decoding: if screen and test decoded wrongly in the same way, the equality alone
        // would still pass.
        assertEquals(asset("User_Protocol.txt", "GBK"), text(agreement, R.id.tvContent));
        assertTrue(text(agreement, R.id.tvContent).startsWith("用户协议"));
        ZhuanmaXieyiActivity statement = Robolectric.buildActivity(ZhuanmaXieyiActivity.class).setup().get();
        assertEquals(asset("zhuan_ma_xie_yi.txt", "UTF-8"), text(statement, R.id.tvContent));
    }

    @Test
    public void eachDeveloperMenuEntryOpensItsScreen() throws Exception {
        DevActivity dev = Robolectric.buildActivity(DevActivity.class).setup().get();
        click(dev, R.id.tvDevGetDecibels);
        next(dev, DecibelCheckActivity.class);
        click(dev, R.id.tvDevGetThsLogin);
        next(dev, ThsLoginActivity.class);
        click(dev, R.id.tvDevOldLogin);
        next(dev, LoginActivity.class);
        click(dev, R.id.tvModifyNick);
        next(dev, ModifyNickActivity.class);
        click(dev, R.id.tvShare);
        // The share entry adds a ShareDialog fragment, and idling commits that transaction before
        // the fragment list is read.
        ShadowLooper.idleMainLooper();
        assertTrue(dev.getSupportFragmentManager().getFragments().get(0) instanceof ShareDialog);
        click(dev, R.id.tvDevBookWebView);
        DevInputUrlActivity input = next(dev, DevInputUrlActivity.class);
        type(input, R.id.etInput, "http://speech.example:6080/info/book/1001.html");
        // The confirm handler is called directly, and the typed URL must reach BookWebViewActivity
        // unchanged in its "url" extra.
        input.onConfirmClick(null);
        assertEquals("http://speech.example:6080/info/book/1001.html", started(input, BookWebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void webPageShowsItsTitle() throws Exception {
        BackendServer.start();
        String url = "http://speech.example:6080/info/book/1001.html";
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.launch(from, url);
        WebViewActivity page = next(from, WebViewActivity.class);
        WebView webView = page.findViewById(R.id.webview);
        ShadowWebView engine = shadowOf(webView);
        assertEquals(url, engine.getLastLoadedUrl());
        // The engine reports the title of the page it fetched.
        engine.getWebChromeClient().onReceivedTitle(webView, Jsoup.connect(url).get().title());
        assertEquals("小象过河", text(page, R.id.tvToolbarTitle));
    }
}
