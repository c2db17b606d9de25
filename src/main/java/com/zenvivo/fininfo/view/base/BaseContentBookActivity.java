/*
 * Base reading screen that shows a book's pages in a PageView and reads the current page aloud
 * through a speech synthesizer. onCreate binds the views, builds a query from the BOOK_ID extra,
 * gets a page controller from the view, and applies the saved voice's engine to the synthesizer
 * config. Playback state is held in three flags (playing, loading, paused). Click, page and speech
 * callbacks set these flags, then updatePlayButton shows them on the play button. When speech ends
 * and the controller's chapter position differs from lastChapterPos, the next chapter is loaded,
 * and pendingChapterLoad makes the following page change start reading on its own.
 */
package com.zenvivo.fininfo.view.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.book.data.query.BookQuery;
import com.zenvivo.fininfo.book.widget.page.BookPageController;
import com.zenvivo.fininfo.book.widget.page.Chapter;
import com.zenvivo.fininfo.book.widget.page.PageChapter;
import com.zenvivo.fininfo.book.widget.page.PageLoader;
import com.zenvivo.fininfo.book.widget.page.PageView;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse.AudioInfo;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.view.fragment.dialog.SelectVoiceDialog;
import com.zenvivo.fininfo.voice.SynthesizeManager;
import com.zenvivo.synthesize.library.SynthesizeListener;
import com.zenvivo.synthesize.library.SynthesizerConfig;
import android.util.Log;

import java.util.List;

/**
 * Abstract; subclasses can override the empty onMemorandumClick and read or change the protected
 * state fields.
 */
public abstract class BaseContentBookActivity extends BaseAppCompatActivity
        implements View.OnClickListener, PageLoader.PageEventListener, PageView.TouchListener, SynthesizeListener {

    private static final String TAG = BaseContentBookActivity.class.getSimpleName();

    /**
     * control views
     */
    protected LinearLayout rootLayout;
    protected PageView pageView;
    protected TextView toolbarTitleView;
    protected TextView pagePercentView;
    protected TextView voiceNameView;
    protected ImageView playButton; // 播放按钮
    protected ImageView loadingView; // 加载动画
    protected View loadingContainer; // 加载时的背景
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    protected Handler handler = new Handler();
    protected AppCompatTextView memorandumView; // 跳转到备忘录

    /**
     * data
     */
    protected BookPageController chapterManager;
    /**
     * Stays -1 when the intent has no BOOK_ID extra, and that value goes into the query unchanged.
     */
    protected int bookId = -1;
    protected SynthesizeManager audioPlayer; // language text player
    /**
     * Every method in this class that writes these three flags leaves at most one of them true.
     */
    protected boolean paused;
    protected boolean loading;
    protected boolean playing;
    protected AudioInfo audioInfo;
    /**
     * Compared with the controller's current chapter position in onLastPageReached and
     * onSpeechComplete.
     */
    protected int lastChapterPos = -1;
    protected String bookKey;
    /**
     * Last position reported by onPageChange, starting at 0. togglePlayback and restartPlayback
     * start speech from it.
     */
    protected int currentPageIndex;
    /**
     * Time of the last end-of-book toast in milliseconds; 0 means none has been shown yet.
     */
    protected long lastToastTime;
    /**
     * Set by onSpeechComplete when it asks for the next chapter. The next onPageChange clears it
     * and starts speech instead of stopping.
     */
    protected boolean pendingChapterLoad;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_content);
        bindViews();
        pageView.setTouchListener(this);
        bookId = getIntent().getIntExtra("BOOK_ID", -1);
        BookQuery query = new BookQuery();
        query.setId(bookId);
        // Assumes attachQuery returns a BookPageController. The listener is registered right away
        // so page events reach this activity.
        chapterManager = (BookPageController) pageView.attachQuery(query);
        chapterManager.setPageEventListener(this);
        voiceNameView.setText(UserPrefs.getInstance().getSelectedVoice().getAudioName());
        audioPlayer = new SynthesizeManager(getApplicationContext());
        audioPlayer.setSynthesizeListener(this);
        // A view with keep-screen-on holds the display awake while it is visible; onDestroy turns
        // this off.
        playButton.setKeepScreenOn(true);

        audioInfo = UserPrefs.getInstance().getSelectedVoice();
        // The config singleton gets the saved voice's engine before any speech can start.
        SynthesizerConfig.getInstance().setEngineName(audioInfo.getEngineName());
        voiceNameView.setText(audioInfo.getAudioName());

        // 绑定事件
        findViewById(R.id.imvBack).setOnClickListener(this);
        playButton.setOnClickListener(this);
        findViewById(R.id.flVoiceName).setOnClickListener(this);
        memorandumView.setOnClickListener(this);
    }

    @Override
    public boolean onTouchDown() {
        return true;
    }

    private void showVoicePicker() {
        // The dialog is opened with the current engine name.
        SelectVoiceDialog selectVoiceDialog = SelectVoiceDialog.newInstance(audioInfo.getEngineName());
        selectVoiceDialog.setListener(new SelectVoiceDialog.VoiceSelectListener() {
            @Override
            public void onVoiceSelected(AudioInfo audio) {
                // Reports the change with this screen's start time and the newly chosen engine.
                CbasReporter.reportEvent("xx_book.voice.voicedialog.change", startTime, audio.getEngineName());
                // Order matters: the current speech is stopped and the button reset before the
                // engine is switched and saved. Only then does restartPlayback read the page
                // again.
                stopPlayback();
                updatePlayButton();
                SynthesizerConfig.getInstance().setEngineName(audio.getEngineName());
                voiceNameView.setText(audio.getAudioName());
                UserPrefs.getInstance().saveSelectedVoice(audio);
                audioInfo = audio;
                restartPlayback();
            }
        });
        selectVoiceDialog.show(getSupportFragmentManager(), "123");
    }

    private void restartPlayback() {
        // Runs 100 ms later on the main thread. It reads currentPageIndex at that moment, not at
        // the time the voice was chosen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showToast("马上朗读，清下嗓子");
                startPlayingFrom(currentPageIndex);
                updatePlayButton();
            }
        }, 100);
    }

    protected void stopPlayback() {
        // Clears all three flags but leaves the button alone; callers follow with
        // updatePlayButton.
        paused = false;
        loading = false;
        playing = false;
        audioPlayer.stop();
    }

    /**
     * 绑定
     */
    private void bindViews() {
        rootLayout = (LinearLayout) findViewById(R.id.base_content_book);
        playButton = (ImageView) findViewById(R.id.imvPlay);
        loadingView = (ImageView) findViewById(R.id.imvLoading);
        voiceNameView = (TextView) findViewById(R.id.tvVoiceName);
        pagePercentView = (TextView) findViewById(R.id.tvPagePercent);
        toolbarTitleView = (TextView) findViewById(R.id.tvToolbarTitle);
        loadingContainer = findViewById(R.id.flLoading);
        memorandumView = (AppCompatTextView) findViewById(R.id.jump_to_memorandum);
        pageView = (PageView) findViewById(R.id.pageView);
    }

    /**
     * 更新播放按钮
     */
    protected void updatePlayButton() {
        // Playing wins over loading, and loading wins over the rest. A paused state falls to the
        // last branch and shows the play icon.
        if (playing) { // 正在播放
            playButton.setBackgroundResource(R.drawable.ic_pause_blue);
            playButton.setVisibility(View.VISIBLE);
            loadingContainer.setVisibility(View.GONE);
        } else if (loading) { // 正在加载
            loadingContainer.setVisibility(View.VISIBLE);
            // Spins the spinner 0 to 360 degrees about its own center, one turn per 1200 ms,
            // linearly and without end.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            rotateAnimation.setDuration(1200);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            loadingView.setPivotX(0.5f);
            loadingView.setPivotY(0.5f);
            loadingView.startAnimation(rotateAnimation);
            // While loading, only the spinner is shown; the play button is gone.
            playButton.setVisibility(View.GONE);
        } else { // 停止状态
            loadingContainer.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            playButton.setBackgroundResource(R.drawable.ic_play_blue);
        }
    }

    /**
     * 开始播放音频
     *
     * @param position 播放第几页
     */
    protected void startPlayingFrom(int position) {
        // Stays in the loading state until the synthesizer's onSpeechStart switches it to playing.
        loading = true;
        playing = false;
        paused = false;
        String input = getPageText(position);
        audioPlayer.speakDefault(input);
    }

    /**
     * 获取指定页的文本
     *
     * @param position 索引
     */
    protected String getPageText(int position) {
        List<Chapter> chapters = chapterManager.getChapters();
        // position must be a valid index into the controller's list, or List.get throws
        // IndexOutOfBoundsException. The same list gives the page count in onPageChange.
        Chapter chapter = chapters.get(position);
        String text = "";
        // Lines before visibleCount and from visibleCount on are joined with a run of full stops
        // between. For example, lines [A, B, C] with visibleCount 1 give "A。。。。。。BC", and
        // visibleCount 0 puts the marks first.
        for (int i = 0; i < chapter.visibleCount; i++) {
            text += chapter.lines.get(i);
        }
        text += "。。。。。。";
        StringBuilder builder = new StringBuilder(text);
        for (int i = chapter.visibleCount; i < chapter.lines.size(); i++) {
            builder.append(chapter.lines.get(i));
        }
        Log.d(TAG, "onClick: stringBuilder = " + builder);
        return builder.toString();
    }

    /**
     * 切换播放状态或暂停
     */
    protected void togglePlayback() {
        if (playing) { // 当前播放中，触发暂停
            // Pausing keeps the synthesizer's current utterance so resume can continue it.
            audioPlayer.pause();
            paused = true;
            playing = false;
            loading = false;
        } else {
            // The toast shows both when resuming and when starting fresh.
            showToast("马上朗读，清下嗓子");
            // paused is set here or by onPageTurnEnd. Resume sets playing at once, because
            // onSpeechResume does nothing.
            if (paused) { // 当前暂停，开始播放
                audioPlayer.resume();
                playing = true;
                paused = false;
                loading = false;
            } else { // 默认为停止状态，触发开始播放
                // When stopped, speech starts from the current page and stays loading until
                // onSpeechStart.
                startPlayingFrom(currentPageIndex);
            }
        }
        updatePlayButton();
    }

    /**
     * 跳转到备忘录
     */
    protected void onMemorandumClick() {

    }

    @Override
    protected void onStop() {
        // Speech stops whenever the screen leaves view, and the flags reset so the play icon shows
        // on return.
        stopPlayback();
        updatePlayButton();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the keep-screen-on from onCreate, stops speech, and unregisters this activity as
        // the synthesizer's listener.
        playButton.setKeepScreenOn(false);
        audioPlayer.stop();
        audioPlayer.setSynthesizeListener(null);
        super.onDestroy();
    }

    @Override
    public void onTouchMove() {

    }

    /**
     * Leaves the state paused, so a later togglePlayback resumes rather than restarting, unless
     * onPageChange resets it first.
     */
    public void onPageTurnEnd() {
        playing = false;
        paused = true;
        loading = false;
    }

    @Override
    public void onTouchUp() {

    }

    @Override
    public void onLastPageReached() {
        // Warns only when there is no next chapter, the controller's position equals
        // lastChapterPos, and getNextChapter returns null.
        if (!chapterManager.hasNextChapter() && lastChapterPos == chapterManager.getChapterPos()
                && chapterManager.getNextChapter() == null) {
            // Throttles the toast to one per 1500 ms. For example, calls at T, T+1000 and T+1600
            // toast at T and T+1600 only.
            if (lastToastTime == 0) {
                lastToastTime = System.currentTimeMillis();
                showToast("已经是最后一页");
            } else {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastToastTime > 1500) {
                    lastToastTime = currentTimeMillis;
                    showToast("已经是最后一页");
                }
            }
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onPageLoaded(int pos) {

    }

    @Override
    public void onPagesLoaded(List<PageChapter> chapters) {

    }

    @Override
    public void onPageCountChanged(int count) {

    }

    @Override
    public void onPageChange(int pos) {
        Log.d(TAG, "onPageChange: pos = " + pos);
        currentPageIndex = pos;
        // After an automatic chapter load, the first page change starts reading at the new
        // position.
        if (pendingChapterLoad) { // 加载了下一个章节了
            pendingChapterLoad = false;
            startPlayingFrom(pos);
        } else {
            // Any other page change, such as a turn by the user, stops speech.
            stopPlayback();
            updatePlayButton();
        }
        // Shows a one-based position over the total; pos 0 of 12 pages shows "1/12".
        pagePercentView.setText(String.format("%s/%s", pos + 1, chapterManager.getChapters().size()));
    }

    @Override
    public void onSpeechStart() {
        // The synthesizer has begun, so the spinner gives way to the pause icon.
        playing = true;
        loading = false;
        paused = false;
        updatePlayButton();
    }

    @Override
    public void onSpeechPause() {

    }

    @Override
    public void onSpeechResume() {

    }

    @Override
    public void onSpeechComplete() {
        List<Chapter> chapters = chapterManager.getChapters();
        // A list holding a single chapter with this literal title is treated as the end, and
        // playback goes back to stopped.
        if (chapters.size() == 1 && "完".equals(chapters.get(0).title)) { // 最后一页
            playing = false;
            loading = false;
            paused = false;
            updatePlayButton();
            return;
        }
        // The flags are left as they are while the next chapter loads; onPageChange then calls
        // startPlayingFrom, which switches them to loading.
        if (lastChapterPos != chapterManager.getChapterPos()) { // 到了下一章节
            pendingChapterLoad = true;
            chapterManager.loadNextChapter();
        } else {
            playing = false;
            loading = false;
            paused = false;
            updatePlayButton();
        }
    }

    @Override
    public void onSpeechStop() {

    }

    @Override
    public void onTextSent(String text) {

    }

    @Override
    public void onError(int errorCode, String description) {
        // Any synthesizer error resets playback to stopped and shows the error description as a
        // toast.
        playing = false;
        loading = false;
        paused = false;
        updatePlayButton();
        showToast(description);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.jump_to_memorandum:
                onMemorandumClick();
                break;
            case R.id.imvBack: // 关闭
                finish();
                break;
            case R.id.flVoiceName: // 选择朗读人
                showVoicePicker();
                break;
            case R.id.imvPlay: // 切换播放/暂停
                togglePlayback();
                break;
        }
    }
}
