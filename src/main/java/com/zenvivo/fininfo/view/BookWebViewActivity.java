/*
 * Shows a web page in a WebView and lets the user keep it as a book. After each page finishes
 * loading, injected JavaScript passes the page HTML back through JsBridge, and requestParsedBook
 * sends it to the server for parsing; the read-mode button appears only when the parsed content is
 * non-empty. Adding to the shelf uploads a screenshot with the page title and URL, then
 * saveBookContent stores the returned id, the title and the parsed content in the local database.
 * The WebViewClient callbacks keep firstUrl and currentUrl up to date, and these decide which
 * buttons show, whether cached or freshly parsed content is opened, and where the back key stops
 * stepping back.
 */
package com.zenvivo.fininfo.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.model.db.AppDatabase;
import com.zenvivo.fininfo.model.db.dao.BookInfoDao;
import com.zenvivo.fininfo.model.entities.BookInfo;
import com.zenvivo.fininfo.model.entities.ChapterInfo;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.utils.BitmapBase64Util;
import com.zenvivo.fininfo.utils.BroadcastHelper;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.DialogHelper;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.view.base.BaseDialogFragment;
import com.zenvivo.fininfo.view.fragment.dialog.CommonHintDialog;

public class BookWebViewActivity extends BaseAppCompatActivity {

    private static final String TAG = BookWebViewActivity.class.getSimpleName();
    private WebView webView;
    private ImageView closeButton;
    private TextView titleView;
    private TextView addBookView;
    private ImageView backButton;
    private TextView readModeView;

    private ProgressBar progressBar;

    /**
     * 打开首页面的链接，有可能发生跳转
     */
    private String firstUrl;

    /**
     * 当前页面的链接，每次跳转的时候改变
     */
    private String currentUrl;

    /**
     * 加载的原始 url
     */
    private String originalUrl;

    /**
     * 网页的标题
     */
    private String pageTitle;
    /**
     * 解析出来的网页内容
     */
    private ParserResponse parsedBook;
    /**
     * 网页内容是否有本地缓存
     */
    private boolean hasLocalCache;
    /**
     * 图书的 id
     */
    private int bookId;
    /**
     * 是否显示加入书架按钮
     */
    private boolean showAddBook;


    /**
     * bindViews must run before setupWebView, which uses every view field it fills.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_webview);
        bindViews();
        setupWebView();
    }

    /**
     * The nonzero-bookId block sets hasLocalCache after loadUrl is issued, but this method runs on
     * the UI thread where WebView callbacks are delivered, so onPageFinished cannot run before it
     * returns and sees the flag.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        //设置 webview 支持 js 交互
        settings.setJavaScriptEnabled(true);
        //支持缩放
        settings.setSupportZoom(true);
        //设置缓存模式
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //注册 JS 与 Java 交互对象！为JS提供访问本地资源的接口
        webView.addJavascriptInterface(new JsBridge(), "java_obj");
        // addBookToShelf reads the screenshot through getDrawingCache, which depends on this flag.
        webView.setDrawingCacheEnabled(true);//用于截图

        originalUrl = getIntent().getStringExtra("url");
        // start() puts no bookId, so that path gets 0, which every check here treats as "no stored
        // book".
        bookId = getIntent().getIntExtra("bookId", 0);
        // Defaults to true when the extra is absent.
        showAddBook = getIntent().getBooleanExtra("showAddBook", true);

        Log.d(TAG, "initViews: bookId = " + bookId);

        // Seeds currentUrl so the read-mode and parse paths compare correctly before any
        // navigation callback fires.
        currentUrl = originalUrl;

        // The URL stands in as the title until onReceivedTitle replaces it.
        titleView.setText(originalUrl);
        Log.d(TAG, "onCreate: intent url = " + originalUrl);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.d(TAG, "网页标题 = " + title);
                // pageTitle is later used as the uploaded title, the stored book name and the
                // title passed to the content screen.
                pageTitle = title;
                titleView.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any value below 100 makes the bar visible again, so each new navigation shows it
                // anew.
                if (newProgress == 100) {//显示进度
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();//证书校验失败时取消加载
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "WebViewClient shouldOverrideUrlLoading: url = " + url);
                currentUrl = url;
                // firstUrl is set once, by whichever of this callback or onPageFinished sees a URL
                // first, and never moves afterwards; the close button shows only while away from
                // it.
                if (firstUrl == null) {
                    firstUrl = url;
                }
                if (url.equals(firstUrl)) {
                    closeButton.setVisibility(View.GONE);
                } else {
                    closeButton.setVisibility(View.VISIBLE);
                }
                // parsedBook still belongs to the previous page, so read mode is hidden until the
                // parse for the new page succeeds.
                readModeView.setVisibility(View.GONE);
                // Returning false lets the WebView load the URL itself instead of cancelling it.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //页面加载完成
                Log.d(TAG, "WebViewClient onPageFinished : 网页加载完成");
                // A page reached by the back key comes through here only, not through
                // shouldOverrideUrlLoading. The first page finished is firstUrl unless a redirect
                // already set it.
                currentUrl = url;
                if (firstUrl == null) {
                    firstUrl = url;
                }
                // Only the original URL with cached chapter content skips the injection; in that
                // case the add-book button's visibility is left as it was.
                if (url.equals(originalUrl) && hasLocalCache) {
                    Log.d(TAG, "WebViewClient onPageFinished : 初始页面有本地缓存，不用解析");
                } else {
                    // The script calls JsBridge.getSource with the inner HTML of the root html
                    // element, which then starts requestParsedBook.
                    view.loadUrl("javascript:window.java_obj.getSource(document.getElementsByTagName('html')[0].innerHTML);");
                    Log.d(TAG, "WebViewClient onPageFinished : 注入js");
                    // Visibility follows the showAddBook extra each time a page is parsed, so it
                    // undoes the hiding done after a successful add.
                    if (showAddBook) {
                        addBookView.setVisibility(View.VISIBLE);
                    } else {
                        addBookView.setVisibility(View.GONE);
                    }
                    super.onPageFinished(view, url);
                }
            }
        });
        //加载需要显示的网页
        webView.loadUrl(originalUrl);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        readModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cached path applies only with a stored book id while still on the original
                // URL, and only it finishes this screen; otherwise the latest parse result is
                // opened and the web page stays underneath.
                if (bookId != 0 && currentUrl.equals(originalUrl)) {
                    //已有图书 id，并且网页地址没变化，直接使用缓存
                    Log.d(TAG, "tvReadMode onClick 使用缓存中的内容");
                    WebBookContentActivity.startWithBook(activity, bookId, originalUrl);
                    finish();
                } else {
                    Log.d(TAG, "tvReadMode onClick 使用解析出的内容");
                    WebBookContentActivity.startWithContent(activity, parsedBook.getContent(), parsedBook.getTitle(), pageTitle, currentUrl);
                }
                CbasReporter.reportSimpleEvent("xx_bookwebcontent_txtconetnt_" + currentUrl, startTime);
            }
        });
        addBookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user gets the login dialog and nothing is uploaded.
                if (UserPrefs.getInstance().isLogin()) {
                    addBookToShelf(false);
                } else {
                    DialogHelper.showLoginDialog(getSupportFragmentManager(), "加入书架需要先登录账号");
                }
            }
        });
        if (bookId != 0) {
            //加载本地缓存的网页内容
            ChapterInfo chapterInfo = AppDatabase.getInstance(activity).getChapterInfoDao()
                    .getChapterInfo(bookId);
            // hasLocalCache and the read-mode button are set only when the chapter row exists and
            // its content is non-empty.
            if (chapterInfo != null && !TextUtils.isEmpty(chapterInfo.getContent())) {
                Log.d(TAG, "initViews: 本地有内容缓存");
                hasLocalCache = true;
                readModeView.setVisibility(View.VISIBLE);

            }
            //更新本地书籍的阅读模式为 web
            BookInfoDao bookInfoDao = AppDatabase.getInstance(activity).getBookInfoDao();
            BookInfo bookInfo = bookInfoDao.getBookInfo(bookId);
            if (bookInfo != null) {
                Log.d(TAG, "保存阅读模式为 BookInfo.READ_MODE_WEB ");
                // Sets the same read mode 0 that saveBookContent stores, and writes the changed
                // row back through insert.
                bookInfo.setReadMode(0);
                bookInfoDao.insert(bookInfo);
            }


        }
    }


    /**
     * Both listeners can end the screen: the action listener adds the book and finishes only after
     * the upload succeeds, while the result listener finishes right away.
     */
    private void showAddBookDialog() {
        CommonHintDialog dialog = new CommonHintDialog.Builder()
                .setContent("将本网页加入书架后，可以直接从书架进入并继续阅读，是否加入书架？").setRightButtonText("加入书架")
                .setLeftButtonText("不加入").build();
        dialog.setActionListener(new BaseDialogFragment.ActionListener() {
            @Override
            public void onAction(String actionTag, String what) {
                if (UserPrefs.getInstance().isLogin()) {
                    addBookToShelf(true);
                } else {
                    DialogHelper.showLoginDialog(getSupportFragmentManager(), "加入书架需要先登录账号");
                }
            }
        });
        dialog.setResultListener(new BaseDialogFragment.ResultListener() {
            @Override
            public void onResult(String resultTag, String result) {
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * finishAfterAdd is true only from the back-key dialog. The screenshot comes from the drawing
     * cache, compressed at quality 30 to Base64; a null bitmap sends a null image. The success
     * data is the new book id as a string, which is handed to saveBookContent.
     */
    private void addBookToShelf(final boolean finishAfterAdd) {
        CbasReporter.reportSimpleEvent("xx_bookwebcontent_addbook_" + currentUrl, startTime);

        Bitmap bitmap = webView.getDrawingCache(); //获取截图
        String imageBase64 = null;
        if (bitmap != null) {
            //压缩质量设置为30
            imageBase64 = BitmapBase64Util.toBase64(bitmap, 30);
        }

        ApiFactory.getAppApi().addWebSourceBook(pageTitle, currentUrl, imageBase64,
                UserPrefs.getInstance().getUserId(),
                "android_book.jpg")
                .enqueue(new ApiCallback<String>() {
                    @Override
                    public void onSuccess(ResponseEntity<String> response) {
                        showToast("添加成功");
                        BroadcastHelper.sendAddBookBroadcast(activity);
                        // Hiding the button keeps this page from being added again; the next
                        // parsed page shows it again according to showAddBook.
                        addBookView.setVisibility(View.GONE);
                        saveBookContent(response.getData());
                        if (finishAfterAdd) {
                            finish();
                        }
                    }

                    @Override
                    public void onError(int code, String note, ResponseEntity<String> response) {
                        // On failure the server's note is shown and nothing is stored locally.
                        showToast(response.getNote());
                    }
                });

    }


    /**
     * 缓存解析出来的内容到本地数据库
     */
    private void saveBookContent(String bookId) {
        // A non-numeric id lands in the catch and stores nothing. The book is inserted before the
        // chapter, so a missing parse result still leaves the book row.
        try {
            ChapterInfo chapterInfo = new ChapterInfo();
            int id = Integer.parseInt(bookId);
            BookInfo bookInfo = new BookInfo();
            // The same parsed id keys both the book row and its single chapter row.
            bookInfo.setBookId(id);
            bookInfo.setReadMode(0);
            bookInfo.setBookName(pageTitle);
            AppDatabase.getInstance(activity).getBookInfoDao().insert(bookInfo);
            chapterInfo.setBookId(id);
            chapterInfo.setContent(parsedBook.getContent());
            //这里网页只有一部分，直接设为1
            chapterInfo.setChapterPos(1);
            chapterInfo.setTitle(parsedBook.getTitle());
            AppDatabase.getInstance(activity).getChapterInfoDao().insert(chapterInfo);
            Log.d(TAG, "save book success ");
        } catch (Exception e) {
            Log.e(TAG, "save book failure : " + e.getMessage());
        }
    }

    /**
     * While history remains, back steps through pages until the shown page is firstUrl. For
     * example, with A then B then C, back from C goes to B and from B to A. At A, or with no
     * history at all, a visible add-book button opens the dialog instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            //返回上一页面
            if (webView.getUrl().equals(firstUrl)) {
                //返回到首页，可以弹框
                if (addBookView.getVisibility() == View.VISIBLE) {
                    showAddBookDialog();
                } else {
                    super.onBackPressed();
                }
            } else {
                webView.goBack();
            }
        } else {
            //没有返回页面
            if (addBookView.getVisibility() == View.VISIBLE) {
                showAddBookDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * response.getData() can be null; the null check covers the content test, and read mode stays
     * hidden for null or empty content.
     */
    private void requestParsedBook(String url, String html) {
        ApiFactory.getAppApi().getWebSource(url, html).enqueue(new ApiCallback<ParserResponse>() {

            @Override
            public void onSuccess(ResponseEntity<ParserResponse> response) {
                parsedBook = response.getData();
                String content = parsedBook != null ? parsedBook.getContent() : null;
                if (!TextUtils.isEmpty(content)) {
                    Log.d(TAG, "requestReadWebBook onSuccess: 获得解析内容");
                    readModeView.setVisibility(View.VISIBLE);
                } else {
                    Log.d(TAG, "requestReadWebBook onSuccess: 解析内容失败 " + parsedBook);
                    readModeView.setVisibility(View.GONE);
                }
                // For a book already on the shelf viewed at its original URL, the fresh parse
                // overwrites the cached chapter so both stay the same; bookId is turned into a
                // string because saveBookContent parses it.
                if (bookId != 0 && originalUrl.equals(currentUrl)) {
                    //如果是已经加入书架的解析网页，将分析出来的内容也同步到网页内容的缓存中，保证解析内容一致
                    saveBookContent(bookId + "");
                }

            }

            @Override
            public void onError(int code, String note, ResponseEntity<ParserResponse> response) {
                Log.e(TAG, "requestReadWebBook onFailure: 解析失败 " + note);

            }
        });
    }


    final class JsBridge {
        @JavascriptInterface
        public void getSource(String html) {
            Log.d(TAG, "InJsLocalObj getSource: 获得网页源码");
            // Uses currentUrl at the time of the call, not a URL carried with the HTML.
            requestParsedBook(currentUrl, html);
        }
    }

    private void bindViews() {
        closeButton = (ImageView) findViewById(R.id.imvClose);
        backButton = (ImageView) findViewById(R.id.imvBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        addBookView = (TextView) findViewById(R.id.tvAddBook);
        readModeView = (TextView) findViewById(R.id.tvReadMode);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.pbWebView);
    }

    @Override
    protected void onDestroy() {
        // Loads empty content and clears history before destroy, so no page keeps running while
        // the view is torn down.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        webView.clearHistory();
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an instance already at the top instead of stacking a new
     * one; no bookId is passed.
     */
    public static void start(Context context, String url, boolean showAddBook) {
        Intent intent = new Intent(context, BookWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", url);
        intent.putExtra("showAddBook", showAddBook);
        context.startActivity(intent);
    }

    /**
     * Adds no flags, so each call starts a new instance, and the bookId turns on the cache check
     * and the read-mode reset.
     */
    public static void startWithBookId(Context context, String url, boolean showAddBook, int bookId) {
        Intent intent = new Intent(context, BookWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("showAddBook", showAddBook);
        intent.putExtra("bookId", bookId);
        context.startActivity(intent);
    }
}
