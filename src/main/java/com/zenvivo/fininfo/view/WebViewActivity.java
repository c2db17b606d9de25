/*
 * Displays the web page given in the "url" extra with JavaScript and zoom enabled, and sets the
 * toolbar title from the page's title as it loads. launch is the entry point that adds the extra.
 * The back button finishes the activity, and onDestroy empties and destroys the WebView.
 */
package com.zenvivo.fininfo.view;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;

public class WebViewActivity extends BaseAppCompatActivity {

    private static final String TAG = WebViewActivity.class.getSimpleName();
    private WebView webView;
    private ImageView backButton;
    private TextView titleView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.webview);
        backButton = findViewById(R.id.imvBack);
        titleView = findViewById(R.id.tvToolbarTitle);
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled so that script-driven pages work inside the view.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        // This key must match the one launch uses.
        String url = getIntent().getStringExtra("url");
        Log.d(TAG, "onCreate: url = " + url);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.d(TAG, "onReceivedTitle: title = " + title);
                // Called by the WebView each time the loaded page reports its title, so the
                // toolbar follows redirects and in-page navigation.
                titleView.setText(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Do not load pages whose certificate failed validation
                handler.cancel();
            }
        });
        webView.loadUrl(url);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Loading an empty document first stops the current page and its scripts; then history is
        // cleared and the view is destroyed.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        webView.clearHistory();
        webView.destroy();
        // Dropping the reference after destroy means no later code can use the dead WebView.
        webView = null;
        super.onDestroy();
    }

    /**
     * Puts the url under the same "url" key that onCreate reads.
     */
    public static void launch(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
