/*
 * Shows a three-page ViewPager switched by bottom tab buttons, and runs start-up work once the
 * activity is created. onCreate binds views, then initTabs builds the pages and wires tab clicks.
 * It also starts the audio, update and session network calls, reads any deep-link URI and
 * registers with EventBus; login and download broadcasts later feed back into the same helpers. A
 * shelf delete mode is driven by BookActionEvent messages, which fill the shared selectedItems
 * list that the bottom delete bar sends to the server. Update checking is a two-step chain in
 * which a force-update query picks between a blocking install dialog and an optional one.
 */
package com.zenvivo.fininfo.view;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.event.book.BookActionEvent;
import com.zenvivo.fininfo.event.book.BookRefreshEvent;
import com.zenvivo.fininfo.model.db.AppDatabase;
import com.zenvivo.fininfo.model.db.dao.MemorandumInfoDao;
import com.zenvivo.fininfo.model.entities.BaseInfo;
import com.zenvivo.fininfo.model.entities.BookInfo;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse;
import com.zenvivo.fininfo.model.entities.ForceVersionInfo;
import com.zenvivo.fininfo.model.entities.MemorandumInfo;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.memorandum.repository.MemorandumRepository;
import com.zenvivo.fininfo.memorandum.view.MemorandumListView;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.prefs.VoicePrefs;
import com.zenvivo.fininfo.update.VersionInfoResult;
import com.zenvivo.fininfo.update.VersionInfoUtil;
import com.zenvivo.fininfo.utils.AudioInfoUtils;
import com.zenvivo.fininfo.utils.BroadcastHelper;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.DateUtils;
import com.zenvivo.fininfo.utils.DialogHelper;
import com.zenvivo.fininfo.utils.DownLoadService;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.utils.ThreadPoolUtils;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.view.base.BaseDialogFragment;
import com.zenvivo.fininfo.view.fragment.ConversationFragment;
import com.zenvivo.fininfo.view.fragment.ListenBookFragment;
import com.zenvivo.fininfo.view.fragment.UserInfoFragment;
import com.zenvivo.fininfo.view.fragment.dialog.CommonHintDialog;
import com.zenvivo.fininfo.view.fragment.dialog.UpdateConfirmDialog;
import com.zenvivo.fininfo.view.fragment.dialog.UpdateHintDialog;
import com.zenvivo.fininfo.voice.SynthesizeManager;
import com.zenvivo.fininfo.widget.CheckableButton;
import com.zenvivo.fininfo.widget.NoScrollViewPager;
import com.zenvivo.fininfo.widget.SpeechProgressDialog;
import com.zenvivo.voicebox.pushlibrary.config.PushManager;
import com.zenvivo.voicebox.pushlibrary.view.PermissionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 整个应用的主界面，包含底部 Tab
 */
public class TabMainActivity extends BaseAppCompatActivity {
    private static final String TAG = TabMainActivity.class.getSimpleName();

    /**
     * Returned by the pager adapter as page titles; the order must match the fragments list and
     * tabButtons, positions 0 to 2.
     */
    private String[] tabTitles = {"听书", "聊天", "我的"};
    private LinearLayout tabsLayout;
    /**
     * Pages backing the ViewPager, filled once in initTabs; the adapter reads this list directly,
     * so its positions are the tab indexes used by setCurrentTab.
     */
    private List<Fragment> fragments;
    /**
     * Index-aligned with fragments so setCurrentTab can check the button that belongs to the shown
     * page.
     */
    private CheckableButton[] tabButtons;
    private NoScrollViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private CheckableButton bookTabButton;
    private CheckableButton chatTabButton;
    private CheckableButton meTabButton;
    private FrameLayout delBookLayout;
    private TextView deleteTipView;
    /**
     * Created on the main thread with the activity; the delayed login setup and update dialog run
     * on it, and onDestroy drops anything still pending.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by apkReceiver when a download finishes; while it is empty, the force-update dialog's
     * action starts a download instead of installing.
     */
    private String apkName;
    /**
     * Kept so a repeated force-update prompt reuses the same dialog instance.
     */
    private UpdateHintDialog updateDialog;
    /**
     * Assigned on each collect request and dismissed from that request's callbacks.
     */
    private SpeechProgressDialog loadingDialog;
    /**
     * True between BookActionEvent actions 0 and 1; while set, Back leaves delete mode instead of
     * closing the activity.
     */
    private boolean isDeleteMode;
    /**
     * Books and memos ticked in delete mode; null until the first action 2 event and set back to
     * null on action 1.
     */
    private List<BaseInfo> selectedItems;


    /**
     * Reports the open event again when a login or logout broadcast arrives; registered at the end
     * of onCreate.
     */
    private BroadcastReceiver openReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CbasReporter.reportSimpleEvent("xx_app.open", startTime);
        }
    };

    /**
     * On a later login, repeats the start-up work that initLoginState does for an
     * already-logged-in user: voice model, push registration under the user id, then a session
     * check.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadVoiceModel();
            HxLog.error("getUserId() -> " + UserPrefs.getInstance().getUserId());
            PushManager.getInstance().register(UserPrefs.getInstance().getUserId());
            validateSession();
        }
    };
    /**
     * Registered only when a force update is needed; stores the file name that installApk later
     * looks up in the public Downloads folder.
     */
    private BroadcastReceiver apkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            apkName = intent.getStringExtra("apkName");
            HxLog.error(apkName);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HxLog.error("TabMainActivity onCreate");
        // 不是任务根且由桌面图标启动时直接结束，避免重复打开
        if (!isTaskRoot()) {
            HxLog.error("TabMainActivity !isTaskRoot");
            Intent intent = getIntent();
            String action = intent.getAction();
            // Only a launcher MAIN intent is dropped; any other intent still reaches a non-root
            // instance and builds the full screen.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equals(action)) {
                // Returning before setContentView means none of the view fields are bound for this
                // instance.
                finish();
                HxLog.error("TabMainActivity finish");
                return;
            }
        }
        // bindViews must run before initTabs, which uses the viewPager and tab buttons it fills.
        setContentView(R.layout.activity_tab_main);
        bindViews();
        initTabs();
        initLoginState();
        CbasReporter.reportSimpleEvent("xx_app.open", startTime);
        // requestPermissions is annotated for KitKat and above, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            requestPermissions();
        }
        // Session check at start-up only for a stored login; logins made later trigger it through
        // loginReceiver.
        if (UserPrefs.getInstance().isLogin()) {
            validateSession();
        }
        BroadcastHelper.registerLoginReceiver(this, openReceiver);
        BroadcastHelper.registerLogOutReceiver(this, openReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets handleIntentData read the new URI through getIntent().
        setIntent(intent);
        // Without a select_page extra the current page is kept (page 2 if the pager was never
        // bound); an extra of 0, for example, switches to the book tab.
        int currSelectTab = viewPager == null ? 2 : viewPager.getCurrentItem();
        currSelectTab = intent.getIntExtra("select_page", currSelectTab);
        HxLog.error("onNewIntent currSelectTab - ? " + currSelectTab);
        setCurrentTab(currSelectTab);
        handleIntentData();
    }

    /**
     * Builds the three pages, wires tab clicks and page-change colours, then starts the start-up
     * network calls and EventBus registration; runs once from onCreate after bindViews.
     */
    private void initTabs() {
        tabButtons = new CheckableButton[3];
        tabButtons[0] = bookTabButton;
        tabButtons[1] = chatTabButton;
        tabButtons[2] = meTabButton;

        // 创建并添加Tab页,第二个为占位
        fragments = new ArrayList<>();
        fragments.add(ListenBookFragment.newInstance());
        // Position 1 holds a bare Fragment; the chat button opens ChatActivity instead of
        // selecting this page.
        fragments.add(new Fragment());
        fragments.add(UserInfoFragment.newInstance());

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 on each side keeps every page alive, so switching tabs
        // does not recreate fragments.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only pages 0 and 2 set a colour; selecting page 1 keeps whatever colour was set
                // last.
                if (position == 0) {
                    setStatusBarColor(getResources().getColor(R.color.status_bar_color_grey));
                } else if (position == 2) {
                    setStatusBarColor(getResources().getColor(R.color.colorPrimary));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Starts on the book page with only its button checked.
        setCurrentTab(0);
        bookTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(0);
                CbasReporter.reportSimpleEvent("xx_tab.book", startTime);
            }
        });

        chatTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a separate activity rather than switching pages, so the checked tab and
                // shown page stay as they were.
                navigateTo(ChatActivity.class);
                CbasReporter.reportSimpleEvent("xx_tab.chat", startTime);
            }
        });

        meTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(2);
                CbasReporter.reportSimpleEvent("xx_tab.me", startTime);
            }
        });

        // A default voice is fetched only when none is stored yet.
        if (VoicePrefs.getInstance().getDefaultVoice() == null) {
            loadDefaultAudio();
        }
        checkForceUpdate();

        if (UserPrefs.getInstance().isLogin()) {
            checkFinishedVoices();
        }
        handleIntentData();
        // Subscribes onDeleteBookEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        delBookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the delete bar with nothing selected does nothing; otherwise the user
                // confirms first.
                if (selectedItems == null || selectedItems.size() == 0) {
                    return;
                }
                showDeleteConfirm();
            }
        });
    }

    /**
     * Reads the engineName query parameter from a deep-link URI and starts a voice collect;
     * intents without data are ignored. Called from initTabs and from onNewIntent.
     */
    private void handleIntentData() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            Log.d(TAG, "handleCollectVoice: uri = " + uri);
            collectVoice(uri.getQueryParameter("engineName"));
        }
    }

    @Override
    public void onBackPressed() {
        if (isDeleteMode) {
            // Posting action 1 makes onDeleteBookEvent clear the selection and hide the delete
            // bar; the activity stays open.
            EventBus.getDefault().post(new BookActionEvent(1));
        } else {
            super.onBackPressed();
        }
    }

    private void showDeleteConfirm() {
        CommonHintDialog dialog = new CommonHintDialog.Builder()
                .setContent("是否将选中书籍或备忘录移出书架")
                .setRightButtonText("删除")
                .build();
        // deleteSelectedItems reads selectedItems synchronously before action 1 is posted, because
        // that event sets the list to null.
        dialog.setActionListener(new BaseDialogFragment.ActionListener() {
            @Override
            public void onAction(String actionName, String extraData) {
                deleteSelectedItems();
                EventBus.getDefault().post(new BookActionEvent(1));
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Splits the selection into comma-joined book ids and memo ids, then sends each non-empty
     * group to its own delete call; a mixed selection triggers both calls.
     */
    private void deleteSelectedItems() {
        StringBuilder bookIds = new StringBuilder();
        StringBuilder memorandumIds = new StringBuilder();
        for (BaseInfo item : selectedItems) {
            if (item instanceof BookInfo) {
                // A comma goes only between entries: ids 5 and 9 give "5,9".
                bookIds.append(bookIds.length() > 0 ? "," + item.getBookId() : item.getBookId());
            } else if (item instanceof MemorandumInfo) {
                MemorandumInfo memorandumInfo = (MemorandumInfo) item;
                memorandumIds.append(memorandumIds.length() > 0 ? "," + memorandumInfo.getMemId() :
                        memorandumInfo.getMemId());
            }
        }
        if (bookIds.length() > 0) {
            CbasReporter.reportSimpleEvent("xx_book.1.book_deletebook", startTime);
            String delBookList = bookIds.toString().replaceFirst(";", "");
            Log.d(TAG, "requestDelBookOrMemorandumData: bookIdStr = " + bookIds);
            ApiFactory.getAppApi().deleteBooks(delBookList, UserPrefs.getInstance().getUserId())
                    .enqueue(new ApiCallback<String>() {
                        @Override
                        public void onSuccess(ResponseEntity<String> responseInfo) {
                            // The refresh event lets the shelf reload after the server confirms
                            // the delete.
                            EventBus.getDefault().post(new BookRefreshEvent(1));
                        }

                        @Override
                        public void onError(int errorCode, String message, ResponseEntity<String> responseInfo) {
                            showToast(responseInfo.getNote());
                        }
                    });
        }

        if (memorandumIds.length() > 0) {
            // The repository reports through a MemorandumListView; its showMemorandums callback is
            // used here as the signal that the delete succeeded.
            MemorandumRepository memorandumRepository = new MemorandumRepository(new MemorandumListView() {
                @Override
                public void showMemorandums(List<MemorandumInfo> list) {
                    EventBus.getDefault().post(new BookRefreshEvent(1));
                    // Database access runs on the pool, off the main thread.
                    ThreadPoolUtils.executeOnPool(new Runnable() {
                        @Override
                        public void run() {
                            AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                            MemorandumInfoDao memorandumInfoDao = db.getMemorandumInfoDao();
                            MemorandumInfo defaultInfo = memorandumInfoDao.getMemorandumInfo(MemorandumInfo.DEFAULT_ID);
                            // When the joined id string contains the stored default memo's id (a
                            // substring test), the whole local memo table is cleared.
                            if (defaultInfo != null && defaultInfo.getMemId() != null && memorandumIds.toString().contains(defaultInfo.getMemId())) {
                                memorandumInfoDao.deleteAll();
                            }
                        }
                    });
                }

                @Override
                public void showError(String msg) {
                    showToast(msg);
                }
            });
            memorandumRepository.deleteMemorandum(UserPrefs.getInstance().getUserId(), memorandumIds.toString());
        }
    }

    /**
     * An empty engine name is only logged; a logged-out user gets a login prompt instead of a
     * request.
     */
    private void collectVoice(String engineName) {
        if (TextUtils.isEmpty(engineName)) {
            Log.e(TAG, "collectVoice: engineName is empty");
        } else if (UserPrefs.getInstance().isLogin()) {
            requestCollectVoice(engineName);
        } else {
            Log.d(TAG, "collectVoice: 未登录无法领取声音");
            showLoginPrompt();
        }
    }

    private void requestCollectVoice(String engineName) {
        // A new progress dialog is created per request; both callbacks dismiss it.
        loadingDialog = new SpeechProgressDialog(activity);
        loadingDialog.showImportMessage("请稍等...");
        ApiFactory.getAppApi().saveAudioCollection(UserPrefs.getInstance().getUserId(), engineName).enqueue(new ApiCallback<String>() {
            @Override
            public void onSuccess(ResponseEntity<String> responseInfo) {
                showToast("添加成功");
                loadingDialog.dismiss();
            }

            @Override
            public void onError(int errorCode, String message, ResponseEntity<String> responseInfo) {
                loadingDialog.dismiss();
                // Only when the request itself succeeded are codes -2 (own voice) and -3 (already
                // in the voice library) shown as dialogs; every other failure shows the server
                // note as a toast.
                if (responseInfo.isRequestSuccessful()) {
                    if (errorCode == -2) {
                        showMessageDialog("不能领取自己的声音哦");
                    } else if (errorCode == -3) {
                        showMessageDialog("该声音已经在声库里啦");
                    } else {
                        showToast(responseInfo.getNote());
                    }
                } else {
                    showToast(responseInfo.getNote());
                }
            }
        });
    }

    /**
     * A buttonless hint dialog for messages that need no choice.
     */
    private void showMessageDialog(String message) {
        new CommonHintDialog.Builder()
                .setContent(message)
                .setHideButtons(true)
                .build()
                .show(getSupportFragmentManager(), "");
    }

    private void showLoginPrompt() {
        CommonHintDialog dialog = new CommonHintDialog.Builder()
                .setContent("登录账号才能领取声音")
                .setRightButtonText("去登录")
                .build();
        // The dialog's action opens the login activity.
        dialog.setActionListener(new BaseDialogFragment.ActionListener() {
            @Override
            public void onAction(String actionName, String extraData) {
                navigateTo(ThsLoginActivity.class);
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    private void setStatusBarColor(int statusColor) {
        // Below Lollipop this does nothing. The system-bar-backgrounds flag is what lets
        // setStatusBarColor take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
        }
    }

    /**
     * Fetches the user's audio list; if any entry is finished a notice dialog shows, then the
     * unfinished entries are saved through AudioInfoUtils. Errors are ignored.
     */
    private void checkFinishedVoices() {
        String userId = UserPrefs.getInstance().getUserId();
        ApiFactory.getAppApi()
                .getAudioList(userId)
                .enqueue(new ApiCallback<FindAudioListResponse>() {
                    @Override
                    public void onSuccess(ResponseEntity<FindAudioListResponse> responseInfo) {
                        FindAudioListResponse data = responseInfo.getData();
                        if (AudioInfoUtils.hasFinishedAudio(data.getUserList())) {
                            DialogHelper.showVoiceFinishDialog(getSupportFragmentManager());
                        }
                        AudioInfoUtils.saveUnfinishedAudios(data.getUserList());
                    }

                    @Override
                    public void onError(int errorCode, String message, ResponseEntity<FindAudioListResponse> responseInfo) {
                    }
                });
    }

    /**
     * Stores the first entry of the server's default list as the default voice; an empty or
     * missing list leaves the preference unset, so the next start tries again.
     */
    private void loadDefaultAudio() {
        String userId = UserPrefs.getInstance().getUserId();
        ApiFactory.getAppApi()
                .getAudioList(userId)
                .enqueue(new ApiCallback<FindAudioListResponse>() {
                    @Override
                    public void onSuccess(ResponseEntity<FindAudioListResponse> responseInfo) {
                        FindAudioListResponse data = responseInfo.getData();
                        List<FindAudioListResponse.AudioInfo> defaultList = data.getDefaultList();
                        if (defaultList != null && defaultList.size() != 0) {
                            VoicePrefs.getInstance().saveDefaultVoice(defaultList.get(0));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message, ResponseEntity<FindAudioListResponse> responseInfo) {
                    }
                });
    }

    private void setCurrentTab(int index) {
        // Switches without animation, then leaves exactly one button checked; an index outside 0
        // to 2 makes the array access throw.
        viewPager.setCurrentItem(index, false);
        for (CheckableButton everyTabButton : tabButtons) {
            everyTabButton.setChecked(false);
        }
        tabButtons[index].setChecked(true);
    }

    /**
     * Must run after setContentView; each cast assumes the view type in activity_tab_main.
     */
    private void bindViews() {
        viewPager = (NoScrollViewPager) findViewById(R.id.viewPager);
        tabsLayout = (LinearLayout) findViewById(R.id.lltTabs);
        bookTabButton = (CheckableButton) findViewById(R.id.btnTabBook);
        chatTabButton = (CheckableButton) findViewById(R.id.btnTabChat);
        meTabButton = (CheckableButton) findViewById(R.id.btnTabMe);
        delBookLayout = (FrameLayout) findViewById(R.id.flDelBookLayout);
        deleteTipView = (TextView) findViewById(R.id.tvDelBook);
    }

    /**
     * First step of the update chain: a server Android version newer than "2.2.0" registers the
     * download receiver and calls checkVersionUpdate(true); otherwise checkVersionUpdate(false)
     * runs. Any exception here, such as a null body or a non-numeric version part, is caught and
     * logged, which ends the chain.
     */
    private void checkForceUpdate() {
        VersionInfoUtil.getInstance().getForceUpdateInfo(new Callback<ForceVersionInfo>() {
            @Override
            public void onResponse(Call<ForceVersionInfo> call, Response<ForceVersionInfo> response) {
                try {
                    if (response.isSuccessful()) {
                        // A server value of "2.3.0" gives -1 and takes the forced path; "2.2.0"
                        // gives 0 and takes the optional path.
                        if (compareVersions("2.2.0", response.body().getVersion().getAndriod()) < 0) {
                            BroadcastHelper.registerDownloadFinishReceiver(TabMainActivity.this, apkReceiver);
                            HxLog.error("需要强制更新");
                            checkVersionUpdate(true);
                        } else {
                            HxLog.error("不需要强制更新");
                            checkVersionUpdate(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ForceVersionInfo> call, Throwable t) {
                // A network failure is only logged, and no version check follows.
                HxLog.error("t -> " + t.getMessage());
            }
        });
    }

    /**
     * Second step: stores the download URL and version in VersionInfoUtil for the download
     * actions, then shows either the force dialog or, when the latest version is above "2.2.0",
     * the optional one. A body with a non-zero code or no data leaves the hasUpdate flag
     * untouched; a network failure sets it to false.
     */
    private void checkVersionUpdate(final boolean isForceUpdate) {
        VersionInfoUtil.getInstance().getVersionInfo(new Callback<ResponseEntity<VersionInfoResult>>() {
            @Override
            public void onResponse(Call<ResponseEntity<VersionInfoResult>> call, Response<ResponseEntity<VersionInfoResult>> response) {
                if (response.isSuccessful()) {
                    ResponseEntity<VersionInfoResult> result = response.body();
                    if (result != null && result.getCode() == 0 && result.getData() != null) {
                        VersionInfoResult versionInfo = result.getData();
                        HxLog.error("getVersionContent() -> " + versionInfo.getVersionContent());
                        HxLog.error("getDownLoadUrl() -> " + versionInfo.getDownLoadUrl());
                        HxLog.error("getVersion() -> " + versionInfo.getVersion());
                        VersionInfoUtil.getInstance().setDownLoadUrl(versionInfo.getDownLoadUrl());
                        VersionInfoUtil.getInstance().setVersionStr(versionInfo.getVersion());
                        if (isForceUpdate) {
                            HxLog.error("需要强制更新 isForceUpdate");
                            showForceUpdateDialog(versionInfo.getVersionContent());
                        } else {
                            if (compareVersions(result.getData().getVersion(), "2.2.0") > 0) {
                                HxLog.error("不需要强制更新 线上的版本大");
                                VersionInfoUtil.getInstance().setHasUpdate(true);
                                showUpdateDialog(versionInfo);
                            } else {
                                HxLog.error("不需要强制更新 线上的版本小");
                                VersionInfoUtil.getInstance().setHasUpdate(false);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseEntity<VersionInfoResult>> call, Throwable t) {
                VersionInfoUtil.getInstance().setHasUpdate(false);
            }
        });
    }

    /**
     * Compares dotted versions part by part as numbers, so "2.10.0" is newer than "2.2.0".
     */
    private static int compareVersions(String first, String second) {
        // The split is on a literal dot, and a missing part counts as 0, so "2.2" equals "2.2.0";
        // a non-numeric part makes Integer.parseInt throw.
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int a = i < firstParts.length ? Integer.parseInt(firstParts[i]) : 0;
            int b = i < secondParts.length ? Integer.parseInt(secondParts[i]) : 0;
            if (a != b) {
                // Returns at the first differing part: "2.3.1" against "2.2.9" returns 1 at index
                // 1.
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    private void showForceUpdateDialog(String responseInfoContent) {
        // Only the first call creates the dialog, so its content text is fixed by that call; the
        // listener is replaced on every call.
        if (updateDialog == null) {
            updateDialog = UpdateHintDialog.newInstance(responseInfoContent);
        }
        updateDialog.setActionListener(new BaseDialogFragment.ActionListener() {
            @Override
            public void onAction(String actionName, String extraData) {
                // Before the download broadcast supplies a file name, the action starts
                // DownLoadService with the stored URL; after it, the same action installs the
                // file.
                if (TextUtils.isEmpty(apkName)) {
                    Intent intent = new Intent(TabMainActivity.this, DownLoadService.class);
                    intent.putExtra("download_url", VersionInfoUtil.getInstance().getDownLoadUrl());
                    startService(intent);
                } else {
                    installApk(TabMainActivity.this);
                }
            }

            // Views the named file in the public Downloads folder with the package-archive MIME
            // type, in a new task.
            public void installApk(Context context) {
                Intent intents = new Intent(Intent.ACTION_VIEW);
                intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intents.setDataAndType(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), apkName)), "application/vnd.android.package-archive");
                context.startActivity(intents);
            }
        });
        updateDialog.show(getSupportFragmentManager(), "");
    }

    private void showUpdateDialog(final VersionInfoResult versionInfo) {
        // Shown after a one-second delay on the main Handler; onDestroy removes the post if the
        // activity goes first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UpdateConfirmDialog updateDialog = UpdateConfirmDialog.newInstance(versionInfo.getVersionContent());
                updateDialog.show(getSupportFragmentManager(), "");
                // Each action starts DownLoadService with the URL stored earlier in
                // checkVersionUpdate.
                updateDialog.setActionListener(new BaseDialogFragment.ActionListener() {
                    @Override
                    public void onAction(String actionName, String extraData) {
                        HxLog.error("开始下载");
                        Intent intent = new Intent(activity, DownLoadService.class);
                        intent.putExtra("download_url", VersionInfoUtil.getInstance().getDownLoadUrl());
                        startService(intent);
                    }
                });
            }
        }, 1000);
    }

    private void initLoginState() {
        if (UserPrefs.getInstance().isLogin()) {
            // For an already-logged-in user, voice model loading and push registration are
            // deferred by 233 ms on the main Handler.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadVoiceModel();
                    PushManager.getInstance().register(UserPrefs.getInstance().getUserId());
                }
            }, 233);
        }
        // loginReceiver covers logins that happen after start-up.
        BroadcastHelper.registerLoginReceiver(this, loginReceiver);
    }

    private void loadVoiceModel() {
        SynthesizeManager.loadVoiceModel(this);
    }

    private void validateSession() {
        String userId = UserPrefs.getInstance().getUserId();
        String sessionId = UserPrefs.getInstance().getSessionId();
        String date = DateUtils.getNextMonthDate().concat("11");
        // Any HTTP response, success or error status, triggers the cookie broadcast; only a
        // network failure is ignored.
        ApiFactory.getPassportApi().validateSession(userId, sessionId, date).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                BroadcastHelper.sendUpassCookieBroadcast(TabMainActivity.this);
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
            }
        });
    }

    /**
     * Action codes: 0 enters delete mode and shows the bar, 2 adds an item and updates the count,
     * 3 removes it and updates the count, 1 leaves delete mode and drops the selection. Delivered
     * on the main thread, so the view changes are allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteBookEvent(BookActionEvent event) {
        Log.d(TAG, "onDeleteBookEvent: ");
        if (event.getAction() == 0) {
            isDeleteMode = true;
            delBookLayout.setVisibility(View.VISIBLE);
        } else if (event.getAction() == 2) {
            BaseInfo info = event.getBaseInfo();
            if (selectedItems == null) {
                // Created lazily on the first selection, since action 1 sets it back to null.
                selectedItems = new ArrayList<BaseInfo>();
            }
            selectedItems.add(info);
            deleteTipView.setText(buildDeleteTitle(selectedItems.size()));
        } else if (event.getAction() == 3) {
            BaseInfo info = event.getBaseInfo();
            selectedItems.remove(info);
            selectedItems.remove(info);
            deleteTipView.setText(buildDeleteTitle(selectedItems.size()));
        } else if (event.getAction() == 1) {
            selectedItems = null;
            isDeleteMode = false;
            delBookLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Colours the four-character label with text_main and the bracketed count with colorPrimary.
     * For size 12, sizeStr has length 2, so the second span covers indexes 4 to 7: the full-width
     * open bracket, "12" and the close bracket, ending at the string's length of 8.
     */
    private SpannableString buildDeleteTitle(int size) {
        String sizeStr = "" + size;
        String deletePrefix = "移出书架（" + size + "）";
        SpannableString spannableString = new SpannableString(deletePrefix);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_main)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 4, 4 + sizeStr.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every callback cancels the delayed login setup and update dialog if they have
        // not run yet.
        mHandler.removeCallbacksAndMessages(null);
        // Clears the chat messages held in ConversationFragment's static field.
        ConversationFragment.chatMessages = null;
        BroadcastHelper.unregisterReceivers(this, loginReceiver, apkReceiver, openReceiver);
        EventBus.getDefault().unregister(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void requestPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS};
        ArrayList<String> toApplyList = new ArrayList<String>();

        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                toApplyList.add(perm);
                //进入到这里代表没有权限.
            }
        }
        // When everything is already granted the list is empty, and neither the system request nor
        // PermissionActivity is started.
        String[] tmpList = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
            //打开申请权限的弹窗.
            Intent intent = new Intent();
            intent.putExtra("permissions", permissions);
            intent.setComponent(new ComponentName(getPackageName(), Objects.requireNonNull(PermissionActivity.class.getCanonicalName())));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for positions it holds no fragment for yet, so the
     * list built in initTabs supplies each page instance.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Reports zero pages until initTabs fills the list.
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
