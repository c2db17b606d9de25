/*
 * Shows the feedback web page by posting a form body to it in a WebView. The body carries the
 * user's nickname, an avatar URL and the user id as openid, all read from UserPrefs.
 */
package com.zenvivo.fininfo.view;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;

public class FeedbackActivity extends BaseAppCompatActivity {

    private WebView feedbackWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        feedbackWebView = (WebView) findViewById(R.id.wvFeedback);
        loadFeedbackPage();
    }

    private void loadFeedbackPage() {
        // The page needs script and DOM storage enabled before it loads.
        feedbackWebView.getSettings().setJavaScriptEnabled(true);
        feedbackWebView.getSettings().setDomStorageEnabled(true);
        StringBuilder sb = new StringBuilder();
        sb.append("nickname=");
        final String QUESTION_USER_ICON_URL = "http://u.avatar.example/avatar/";
        final String AVATAR_FILE_SUFFIX = ".gif";
        // The avatar path uses the user id mod 10000 as a folder and then the full id, so id
        // 1234567 gives ".../4567/1234567.gif". The id must parse as a long, or parseLong throws
        // before the page loads.
        String userIconUrl = QUESTION_USER_ICON_URL + Long.parseLong(UserPrefs.getInstance().getUserId()) % 10000L
                + "/" + UserPrefs.getInstance().getUserId() + AVATAR_FILE_SUFFIX;
        // Only the nickname is percent-encoded, because it may hold spaces or non-ASCII text that
        // would break the form body.
        sb.append(Uri.encode(UserPrefs.getInstance().getUserName()))
                .append("&avatar=").append(userIconUrl)
                .append("&openid=").append(UserPrefs.getInstance().getUserId());
        // getBytes uses the platform default charset to encode the form body.
        feedbackWebView.postUrl("https://support.qq.com/product/YOUR_PRODUCT_ID", sb.toString().getBytes());
    }
}
