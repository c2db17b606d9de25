/*
 * Shows one chapter of a book as swipeable pages and reads the page on screen aloud with a speech
 * engine. The chapter text comes from the local database by book id, or from intent extras when
 * the id is 0. It is added to BookPageController 200 ms after onCreate and split into pages there.
 * Playback state lives in the isPlaying, isPaused and isLoading flags, which the play button, the
 * speech listener and page changes set before calling updatePlayButton to redraw. When a page has
 * been read, the listener calls loadNextChapter and onPageChange restarts speech on the new page,
 * while a swipe by the user stops speech instead.
 */
package com.zenvivo.fininfo.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.book.data.query.BookQuery;
import com.zenvivo.fininfo.book.widget.page.BookPageController;
import com.zenvivo.fininfo.book.widget.page.Chapter;
import com.zenvivo.fininfo.book.widget.page.PageLoader.PageEventListener;
import com.zenvivo.fininfo.book.widget.page.PageChapter;
import com.zenvivo.fininfo.book.widget.page.PageView;
import com.zenvivo.fininfo.model.db.AppDatabase;
import com.zenvivo.fininfo.model.db.dao.BookInfoDao;
import com.zenvivo.fininfo.model.entities.BookInfo;
import com.zenvivo.fininfo.model.entities.ChapterInfo;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.view.fragment.dialog.SelectVoiceDialog;
import com.zenvivo.fininfo.voice.SynthesizeManager;
import com.zenvivo.synthesize.library.SynthesizeListener;
import com.zenvivo.synthesize.library.SynthesizerConfig;

import java.util.List;

public class WebBookContentActivity extends BaseAppCompatActivity {

    private static final String TAG = WebBookContentActivity.class.getSimpleName();


    /**
     * Created while the activity is built on the main thread, so the delayed chapter load and the
     * restart after a voice change run on that thread.
     */
    private Handler handler = new Handler();
    private ImageView playButton;
    private ImageView loadingImage;
    private PageView pageView;
    /**
     * The controller returned by pageView.attachQuery; it owns the page list that startPlayingFrom
     * and onPageChange index by page position.
     */
    private BookPageController pageController;
    private BookQuery bookModel;
    //默认从第一章开始
    private int chapterPos = 1;
    private boolean chapterLoaded;
    /**
     * Index of the page on screen, kept up to date by onPageChange and 0 before any change. The
     * play button and a voice change start speech from it.
     */
    private int currentPage;


    private SynthesizeManager ttsEngine;
    private TextView voiceNameView;
    private String bookContent;
    private TextView pagePercentView;

    /**
     * Every transition in this class sets at most one of isPlaying, isPaused and isLoading. All
     * three false means idle, and the button then shows the play icon.
     */
    private boolean isPlaying;
    private boolean isPaused;
    /**
     * Set just before loadNextChapter once a page has been fully read. The next onPageChange then
     * continues speech instead of treating the turn as a user swipe.
     */
    private boolean resumeAfterPageTurn;
    /**
     * Nonzero only when the activity is opened by startWithBook. startWithContent passes no
     * BOOK_ID, so the id reads as 0 and the title and chapter come from intent extras instead of
     * the database.
     */
    private int bookId;
    private TextView toolbarTitle;
    private FindAudioListResponse.AudioInfo audioInfo;
    private String bookUrl;
    private boolean isLoading;
    private View loadingLayout;

    /**
     * Opens the reader for a stored book; its chapter text is read from the database by bookId
     * when the chapter is prepared.
     */
    public static void startWithBook(Context context, int bookId, String url) {
        Intent intent = new Intent(context, WebBookContentActivity.class);
        intent.putExtra("BOOK_ID", bookId);
        intent.putExtra("BOOK_URL", url);
        context.startActivity(intent);
    }

    /**
     * Opens the reader with the chapter text carried in the intent. With no BOOK_ID extra the
     * activity takes the non-database path, and bookChapter, stored as CHAPTER_NAME, becomes the
     * chapter title.
     */
    public static void startWithContent(Context context, String bookContent, String bookChapter, String bookName, String bookUrl) {
        Intent intent = new Intent(context, WebBookContentActivity.class);
        intent.putExtra("BOOK_CONTENT", bookContent);
        intent.putExtra("BOOK_NAME", bookName);
        intent.putExtra("CHAPTER_NAME", bookChapter);
        intent.putExtra("BOOK_URL", bookUrl);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_book_content);
        bindViews();
        voiceNameView.setText(UserPrefs.getInstance().getSelectedVoice().getAudioName());
        pageView.setTouchListener(touchListener);


        Intent intent = getIntent();
        bookContent = intent.getStringExtra("BOOK_CONTENT");
        bookUrl = intent.getStringExtra("BOOK_URL");
        bookId = intent.getIntExtra("BOOK_ID", 0);
        Log.d(TAG, "onCreate: mBookId = " + bookId);

        // For a stored book the toolbar title comes from its BookInfo row. If the row is missing,
        // only an error is logged and the title is not set.
        if (bookId != 0) {
            AppDatabase database = AppDatabase.getInstance(this);
            BookInfo bookInfo = database.getBookInfoDao().getBookInfo(bookId);
            if (bookInfo != null) {
                Log.d(TAG, "onCreate: bookInfo.getBookName() = " + bookInfo.getBookName());
                toolbarTitle.setText(bookInfo.getBookName());
            } else {
                Log.e(TAG, "onCreate: bookInfo is null");
            }
        } else {
            String bookName = getIntent().getStringExtra("BOOK_NAME");
            toolbarTitle.setText(bookName);

        }

        // The query carries only the book id; the page content itself arrives later through
        // addChapter in prepareChapter.
        bookModel = new BookQuery();
        bookModel.setId(bookId);


        //绑定阅读控制器
        pageController = (BookPageController) pageView.attachQuery(bookModel);
        pageController.setPageEventListener(chapterListener);
        // This 1 matches the position given to the chapter in prepareChapter. onSpeechComplete and
        // onLastPageReached compare chapterPos with the controller's to detect that the reader is
        // still on that single chapter.
        pageController.setChapterPos(chapterPos);

        //初始化tts
        ttsEngine = new SynthesizeManager(this);
        // The listener must be in place before any speech starts, because only onSpeechStart moves
        // the state from loading to playing.
        ttsEngine.setSynthesizeListener(ttsListener);


        // Keeps the screen on for as long as the activity shows; onDestroy clears it.
        playButton.setKeepScreenOn(true);
        pageController.setTouchEnabled(true);
        pageController.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap on the page opens ZhuanmaXieyiActivity; it does not toggle playback.
                navigateTo(ZhuanmaXieyiActivity.class);
            }
        });
        // The saved voice sets the engine name for all synthesis from here on and is the voice
        // preselected in the picker.
        audioInfo = UserPrefs.getInstance().getSelectedVoice();
        SynthesizerConfig.getInstance().setEngineName(audioInfo.getEngineName());
        voiceNameView.setText(audioInfo.getAudioName());

        findViewById(R.id.imvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebBookContentActivity.this.finish();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three-way toggle: playing pauses, paused resumes the same utterance, and idle or
                // loading starts a new utterance from the page on screen.
                if (isPlaying) {
                    // The flags are set here directly, without waiting for onSpeechPause, so the
                    // updatePlayButton call below already shows the play icon.
                    ttsEngine.pause();
                    isPaused = true;
                    isPlaying = false;
                    isLoading = false;
                } else {
                    showToast("马上朗读，清下嗓子");
                    // The event name embeds the book id, so bookId 42 reports "xx_book.play_42"
                    // and content-only sessions report "xx_book.play_0".
                    CbasReporter.reportEvent(String.format("xx_book.play_%s", bookId), startTime, audioInfo.getEngineName());
                    if (isPaused) {
                        ttsEngine.resume();
                        isPlaying = true;
                        isPaused = false;
                        isLoading = false;
                    } else {
                        startPlayingFrom(currentPage);
                    }
                }

                updatePlayButton();
            }
        });

        findViewById(R.id.flVoiceName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVoicePicker();
            }
        });
        findViewById(R.id.tvGoToWeb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored book opens in BookWebViewActivity by id with the flag false, loose
                // content by url with the flag true. Either way this activity then finishes.
                if (bookId != 0) {
                    BookWebViewActivity.startWithBookId(activity, bookUrl, false, bookId);
                } else {
                    BookWebViewActivity.start(activity, bookUrl, true);
                }
                WebBookContentActivity.this.finish();
            }
        });
        // Chapter loading waits 200 ms after onCreate. Until then the page list is empty, so a
        // play press makes startPlayingFrom return without speaking.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                prepareChapter();
                saveReadMode();
            }
        }, 200);

    }

    /**
     * Sets a stored book's read mode to 1, which the log names READ_MODE_BOOK, and writes the row
     * back through insert. Content-only sessions (bookId 0) and missing rows store nothing.
     */
    private void saveReadMode() {
        if (bookId != 0) {
            AppDatabase database = AppDatabase.getInstance(this);
            BookInfoDao bookInfoDao = database.getBookInfoDao();
            BookInfo bookInfo = bookInfoDao.getBookInfo(bookId);
            if (bookInfo != null) {
                Log.d(TAG, "saveReadMode: 保存阅读模式为 BookInfo.READ_MODE_BOOK ");
                bookInfo.setReadMode(1);
                bookInfoDao.insert(bookInfo);
            }
        }
    }

    private void showVoicePicker() {

        // The current engine name is passed in, presumably so the dialog can mark the voice in
        // use.
        SelectVoiceDialog selectVoiceDialog = SelectVoiceDialog.newInstance(audioInfo.getEngineName());

        selectVoiceDialog.setListener(new SelectVoiceDialog.VoiceSelectListener() {
            @Override
            public void onVoiceSelected(FindAudioListResponse.AudioInfo selectedVoice) {
                CbasReporter.reportEvent("xx_book.voice.voicedialog.change", startTime, selectedVoice.getEngineName());
                //不管有没有播放都停止播放

                stopPlayback();
                updatePlayButton();
                // The engine name is switched only after speech has stopped, so the next utterance
                // is the first to use the new voice.
                SynthesizerConfig.getInstance().setEngineName(selectedVoice.getEngineName());
                voiceNameView.setText(selectedVoice.getAudioName());
                UserPrefs.getInstance().saveSelectedVoice(selectedVoice);
                audioInfo = selectedVoice;
                // Speech always restarts after a voice change, even if nothing was playing before
                // the picker opened. It starts from the page on screen after a 100 ms delay.
                restartPlayback();
            }
        });
        selectVoiceDialog.show(getSupportFragmentManager(), "");
    }

    private void restartPlayback() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showToast("马上朗读，清下嗓子");
                startPlayingFrom(currentPage);
                updatePlayButton();
            }
        }, 100);
    }


    /**
     * 准备章节内容的方法
     */
    private void prepareChapter() {
        // If a stored book has no ChapterInfo row, the chapter is added with no content and no
        // title.
        PageChapter chapter = new PageChapter();
        if (bookId != 0) {
            Log.d(TAG, "prepareTxtChapter: 使用本地缓存");
            AppDatabase db = AppDatabase.getInstance(activity);
            ChapterInfo chapterInfo = db.getChapterInfoDao().getChapterInfo(bookId);
            if (chapterInfo != null) {
                chapter.setContent(chapterInfo.getContent());
                chapter.setTitle(chapterInfo.getTitle());
                chapter.setChapterId(bookId + "");
            }
        } else {
            Log.d(TAG, "prepareTxtChapter: 使用intent content");
            chapter.setContent(bookContent);
            chapter.setTitle(getIntent().getStringExtra("CHAPTER_NAME"));
        }
        // The id is set again for both paths, so an intent chapter gets the id "0". Position 1
        // matches the chapterPos the controller was given in onCreate.
        chapter.setChapterId(bookId + "");
        chapter.setChapterPos(1);

        // buildPages runs after addChapter so that the controller splits this chapter into the
        // pages that onPageChange and startPlayingFrom index.
        pageController.addChapter(chapter);
        chapterLoaded = true;
        pageController.buildPages();
    }


    /**
     * 章节加载完成回调接口
     */
    private PageEventListener chapterListener = new PageEventListener() {

        @Override
        public void onPageCountChanged(int count) {

        }

        @Override
        public void onPageLoaded(int pos) {
            Log.d(TAG, "onChapterChange: pos = " + pos);
            // Clears the page indicator; the next onPageChange fills it again.
            pagePercentView.setText("");
        }

        @Override
        public void onPagesLoaded(List<PageChapter> chapaters) {
            Log.d(TAG, "requestChapters: ");
        }

        @Override
        public void onPageChange(int pos) {
            Log.d(TAG, "onPageChange: pos = " + pos);
            currentPage = pos;
            // resumeAfterPageTurn is set only by onSpeechComplete. It tells a turn made by the reader
            // apart from a swipe by the user, and a swipe while playing stops speech instead.
            if (resumeAfterPageTurn) {
                Log.d(TAG, "onPageChange: 翻页继续阅读");
                resumeAfterPageTurn = false;
                startPlayingFrom(pos);
            } else {
                if (isPlaying) {
                    Log.d(TAG, "onPageChange: 人为翻页停止阅读");
                    stopPlayback();
                    updatePlayButton();
                }
            }


            // Shows a 1-based page number over the page count; for example, pos 2 with 5 pages
            // gives "3/5".
            String pageString = String.format("%s/%s", (pos + 1), pageController.getChapters().size());
            pagePercentView.setText(pageString);
        }
    };

    /**
     * 点击事件
     */
    private PageView.TouchListener touchListener = new PageView.TouchListener() {

        @Override
        public boolean onTouchDown() {
            return true;
        }

        @Override
        public void onTouchMove() {

        }

        @Override
        public void onTouchUp() {

        }

        @Override
        public void onLastPageReached() {
            // Counts as the end only when there is no next chapter and the controller is still on
            // the starting chapter.
            if (!pageController.hasNextChapter() &&
                    chapterPos == pageController.getChapterPos() &&
                    pageController.getNextChapter() == null) {
                // Throttles the end toast to at most one per 1500 ms. For example, a first hit at
                // t shows it, a hit at t+1000 is silent, and a hit at t+1600 shows it again and
                // becomes the new reference time.
                if (lastEndToastTime == 0) {
                    lastEndToastTime = System.currentTimeMillis();
                    showToast("已经是最后一页");
                } else {
                    long currentTimeMills = System.currentTimeMillis();
                    if (currentTimeMills - lastEndToastTime > 1500) {
                        lastEndToastTime = currentTimeMills;
                        showToast("已经是最后一页");
                    }
                }


            }
        }

        @Override
        public void cancel() {

        }
    };

    /**
     * Time in milliseconds of the last end-of-book toast; 0 means none has been shown yet.
     */
    private long lastEndToastTime;

    private SynthesizeListener ttsListener = new SynthesizeListener() {
        @Override
        public void onSpeechStart() {
            // Ends the loading state: the spinner started by startPlayingFrom gives way to the
            // pause icon once audio begins.
            isPlaying = true;
            isLoading = false;
            isPaused = false;
            updatePlayButton();
        }

        @Override
        public void onSpeechResume() {

        }

        @Override
        public void onSpeechPause() {
            // Does not redraw the button; the play click that caused the pause already called
            // updatePlayButton.
            isPlaying = false;
            isPaused = true;
            isLoading = false;
        }

        @Override
        public void onSpeechStop() {

        }

        @Override
        public void onSpeechComplete() {

            //翻到下一页继续阅读
            if (chapterPos == pageController.getChapterPos() && pageController.getNextChapter() == null) {
                isPlaying = false;
                isLoading = false;
                isPaused = false;
                updatePlayButton();
            } else {
                resumeAfterPageTurn = true;
                pageController.loadNextChapter();
            }
        }

        @Override
        public void onTextSent(String s) {

        }

        @Override
        public void onError(int i, String s) {
            // Any engine error returns to idle and shows the engine's own message text.
            isPlaying = false;
            isLoading = false;
            isPaused = false;
            updatePlayButton();
            showToast(s);
        }
    };

    /**
     * Clears the flags before stopping the engine but does not redraw, so every caller follows it
     * with updatePlayButton.
     */
    private void stopPlayback() {
        isPaused = false;
        isLoading = false;
        isPlaying = false;
        ttsEngine.stop();
    }

    /**
     * 绑定View
     */
    private void bindViews() {
        playButton = (ImageView) findViewById(R.id.imvPlay);
        loadingImage = (ImageView) findViewById(R.id.imvLoading);
        voiceNameView = (TextView) findViewById(R.id.tvVoiceName);
        pagePercentView = (TextView) findViewById(R.id.tvPagePercent);
        toolbarTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        pageView = findViewById(R.id.pageView);
        loadingLayout = findViewById(R.id.flLoading);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the reading position each time the activity is paused.
        pageController.savePosition();
    }

    @Override
    protected void onStop() {
        // Speech stops whenever the activity leaves the screen. On return the button shows play,
        // and a press starts fresh from currentPage, not from a resume.
        stopPlayback();
        updatePlayButton();
        super.onStop();
    }

    /**
     * Draws one of three states: pause icon while playing, a spinning loader in place of the
     * button while loading, and the play icon otherwise.
     */
    private void updatePlayButton() {
        if (isPlaying) {
            playButton.setBackgroundResource(R.drawable.ic_pause_blue);
            playButton.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        } else {
            if (isLoading) {
                loadingLayout.setVisibility(View.VISIBLE);

                // Each call made while loading builds and starts a new infinite rotation about the
                // icon's centre.
                RotateAnimation wholeAnimation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                // One full turn every 1200 ms, spinning until the layout is hidden.
                wholeAnimation.setDuration(1200L);
                wholeAnimation.setRepeatCount(Animation.INFINITE);
                wholeAnimation.setInterpolator(new LinearInterpolator());
                loadingImage.setPivotX(0.5F);
                loadingImage.setPivotY(0.5F);
                loadingImage.startAnimation(wholeAnimation);
                playButton.setVisibility(View.GONE);

            } else {
                loadingLayout.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setBackgroundResource(R.drawable.ic_play_blue);
            }
        }
    }

    /**
     * Does nothing while pos is past the current pages, as before the delayed chapter load or for
     * a chapter with no content. Speech text is the visible lines, then
     * "。。。。。。", then the remaining lines. For example, visibleCount 2 of 3 lines gives
     * L0+L1+"。。。。。。"+L2.
     */
    private void startPlayingFrom(int pos) {
        List<Chapter> pages = pageController.getChapters();
        if (pos >= pages.size()) {
            return;
        }
        Chapter currentChapter = pages.get(pos);
        String visibleText = "";
        for (int i = 0; i < currentChapter.visibleCount; i++) {
            visibleText += currentChapter.lines.get(i);
        }
        StringBuilder stringBuilder = new StringBuilder(visibleText + "。。。。。。");
        for (int i = currentChapter.visibleCount; i < currentChapter.lines.size(); i++) {
            stringBuilder.append(currentChapter.lines.get(i));
        }
        Log.d(TAG, "onClick: stringBuilder = " + stringBuilder);


        // Stays in the loading state until onSpeechStart switches to playing or onError resets it.
        // The spinner appears once updatePlayButton runs.
        isLoading = true;
        isPlaying = false;
        isPaused = false;
        ttsEngine.speakDefault(stringBuilder.toString());
    }

    @Override
    protected void onDestroy() {
        playButton.setKeepScreenOn(false);
        // The listener is cleared after stopping, so callbacks that arrive late cannot update the
        // views of a destroyed activity.
        ttsEngine.stop();
        ttsEngine.setSynthesizeListener(null);
        super.onDestroy();
    }
}
