/*
 * Lets the user write a memo with a title and body, by voice or by soft keyboard, and submit it to
 * the server through MemorandumPresenter as a new memo or as an update. A local draft is stored
 * under MemorandumInfo.DEFAULT_ID. It is saved on a pool thread when the screen is left by back or
 * close, restored on open when no MEMID extra arrives, and wiped after a successful submit.
 * mFocusedEdit tracks which field receives panel symbols and recognized speech. mInputMode decides
 * whether the system soft keyboard is shown or suppressed. mMemId switches submit between add and
 * update and also tags the analytics events.
 */
package com.zenvivo.fininfo.memorandum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.memorandum.view.MemorandumEditView;
import com.zenvivo.fininfo.memorandum.view.keyboard.KeyboardMenuListener;
import com.zenvivo.fininfo.memorandum.view.keyboard.VoiceRecognitionListener;
import com.zenvivo.fininfo.memorandum.view.keyboard.XXKeyBoardWidget;
import com.zenvivo.fininfo.memorandum.view.keyboard.XXKeyboardMenuOperate;
import com.zenvivo.fininfo.model.db.AppDatabase;
import com.zenvivo.fininfo.model.entities.MemorandumInfo;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.utils.DateUtils;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.utils.PrefsUtils;
import com.zenvivo.fininfo.utils.ThreadPoolUtils;
import com.zenvivo.fininfo.view.ThsLoginActivity;
import com.zenvivo.fininfo.view.base.BaseActivity;
import com.zenvivo.fininfo.event.memorandum.MemorandumChangeEvent;
import com.zenvivo.recognize.library.result.RecognizeResult;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class MemorandumActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
        View.OnFocusChangeListener, MemorandumEditView, KeyboardMenuListener, VoiceRecognitionListener {

    private AppCompatEditText mTitleEdit;
    private AppCompatEditText mContentEdit;
    /**
     * Target of the input panel's menu operations and of recognized speech; it starts as the title
     * and follows clicks and focus changes.
     */
    private AppCompatEditText mFocusedEdit;
    private ImageView mCloseButton;
    private AppCompatTextView mAddToBookshelfView;
    private AppCompatTextView mJumpToReadView;
    private XXKeyBoardWidget mInputPanel;

    /**
     * Enabled and disabled text colours for the two action buttons, read in initViews and applied
     * by updateButtonsState.
     */
    private int mJumpReadTextColor;
    private int mInvisibleColor;
    /**
     * 保存备忘录时使用的 presenter。
     */
    private MemorandumPresenter mPresenter;

    /**
     * Server id of the memo being edited; null means a new memo, so submit adds instead of
     * updating. It comes from the MEMID extra or from the restored draft.
     */
    private String mMemId;

    /**
     * VOICE by default, so the soft keyboard stays hidden until the panel switches to KEYBOARD.
     */
    private XXKeyboardMenuOperate mInputMode = XXKeyboardMenuOperate.VOICE;
    private InputMethodManager mInputMethodManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Obtained before anything else because updateSoftInput, which initViews calls, uses it.
        mInputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(
        Context.INPUT_METHOD_SERVICE);
        super.onCreate(savedInstanceState);

        setStatusBarColor(getResources().getColor(R.color.status_bar_color_grey));

        // Writes straight into the two edit fields, so it relies on initViews having already bound
        // them.
        readIntentExtras();

        // Without a MEMID extra the saved draft is loaded instead; with one, the submit button is
        // relabelled as an update.
        if (mMemId == null) {
            // Add default content to MemorandumActivity.
            loadDefaultMemorandum();
        } else {
            mAddToBookshelfView.setText(R.string.update_memorandum);
        }
    }

    @Override
    protected void initViews() {

        mCloseButton = findView(R.id.memorandum_close);
        mAddToBookshelfView = findView(R.id.add_to_bookshelf);
        mJumpToReadView = findView(R.id.jump_to_read);
        mTitleEdit = findView(R.id.memorandum_title);
        mContentEdit = findView(R.id.memorandum_content);
        mInputPanel = findView(R.id.memorandum_input_panel);

        mCloseButton.setOnClickListener(this);
        mAddToBookshelfView.setOnClickListener(this);
        mJumpToReadView.setOnClickListener(this);
        mTitleEdit.setOnClickListener(this);
        mContentEdit.setOnClickListener(this);
        mTitleEdit.addTextChangedListener(this);
        mContentEdit.addTextChangedListener(this);
        mTitleEdit.setOnFocusChangeListener(this);
        mContentEdit.setOnFocusChangeListener(this);
        mInputPanel.setOnMenuClickListener(this);
        mInputPanel.setVoiceListener(this);
        updateSoftInput(mTitleEdit);
        updateSoftInput(mContentEdit);

        mFocusedEdit = mTitleEdit;
        mJumpReadTextColor = getResources().getColor(R.color.memorandum_jump_read_text_color);
        mInvisibleColor = getResources().getColor(R.color.memorandum_invisible_color);
    }

    /**
     * Fills the fields from the BOOK_NAME and BOOK_CONTENT extras, the same keys openBookContent
     * sends, and takes MEMID; a missing extra leaves that field untouched.
     */
    private void readIntentExtras() {

        Intent intent = getIntent();
        String name = intent.getStringExtra("BOOK_NAME");
        String content = intent.getStringExtra("BOOK_CONTENT");
        mMemId = intent.getStringExtra("MEMID");
        if (name != null) mTitleEdit.setText(name);
        if (content != null) mContentEdit.setText(content);
    }

    /**
     * Reads the draft from the database on a pool thread and hands it back to the UI thread,
     * because views may only be touched there; if no draft exists nothing changes. A draft
     * carrying a memo id turns later submits into updates.
     */
    private void loadDefaultMemorandum() {
        ThreadPoolUtils.executeOnPool(new Runnable() {
            @Override
            public void run() {
                final MemorandumInfo memorandumInfo = AppDatabase.getInstance(getApplicationContext()).getMemorandumInfoDao().getMemorandumInfo(MemorandumInfo.DEFAULT_ID);
                if (memorandumInfo != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (memorandumInfo.getBookName() != null)
                                mTitleEdit.setText(memorandumInfo.getBookName());
                            if (memorandumInfo.getContent() != null)
                                mContentEdit.setText(memorandumInfo.getContent());
                            mMemId = memorandumInfo.getMemId();
                            if (mMemId != null) {
                                mAddToBookshelfView.setText(R.string.update_memorandum);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes the current title, content and memo id as a draft under DEFAULT_ID, the id
     * loadDefaultMemorandum reads back; null text is stored as an empty string.
     */
    public void saveMemorandum() {

        ThreadPoolUtils.executeOnPool(new Runnable() {
            @Override
            public void run() {
                MemorandumInfo memorandumInfo = new MemorandumInfo();
                memorandumInfo.setId(MemorandumInfo.DEFAULT_ID);

                Editable title = mTitleEdit.getText();
                memorandumInfo.setName((title != null) ? title.toString() : "");

                Editable content = mContentEdit.getEditableText();
                memorandumInfo.setContent((content != null) ? content.toString() : "");

                memorandumInfo.setMemId(mMemId);

                AppDatabase.getInstance(MemorandumActivity.this.getApplicationContext()).getMemorandumInfoDao().insert(memorandumInfo);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_memorandum;
    }

    /**
     * Reapplies the keyboard mode to both fields whenever window focus changes, so both follow
     * mInputMode again when the window returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateSoftInput(mTitleEdit);
        updateSoftInput(mContentEdit);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.add_to_bookshelf:
                submitMemorandum();
                break;
            case R.id.jump_to_read:
                openBookContent();
                break;
            case R.id.memorandum_close:
                saveMemorandum(); // save before close
                finish();
                break;
            case R.id.memorandum_content:
                mFocusedEdit = mContentEdit;
                updateSoftInput(mContentEdit);
                break;
            case R.id.memorandum_title:
                mFocusedEdit = mTitleEdit;
                updateSoftInput(mTitleEdit);
                break;
        }
    }

    /**
     * Any edit field that gains or loses focus becomes the target, but the keyboard mode is
     * reapplied only when focus is gained.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (v instanceof AppCompatEditText) {

            mFocusedEdit = (AppCompatEditText) v;
            if (hasFocus) {
                updateSoftInput(mFocusedEdit);
            }
        }
    }

    @Override
    public void onSuccess() {
        // Clearing mPresenter marks the save as finished. showError does the same.
        mPresenter = null;
        // Tells other screens that memos changed, then deletes every local draft on a pool thread,
        // since the submitted text no longer needs restoring.
        EventBus.getDefault().post(new MemorandumChangeEvent(1));
        ThreadPoolUtils.executeOnPool(new Runnable() {
            @Override
            public void run() {
                AppDatabase.getInstance(getApplicationContext()).getMemorandumInfoDao().deleteAll();
            }
        });
        finish();
    }

    /**
     * 显示错误信息
     *
     * @param error 错误回调信息
     */
    @Override
    public void showError(String error) {
        Toast.makeText(MemorandumActivity.this, error, Toast.LENGTH_LONG).show();
        mPresenter = null;
    }

    /**
     * 菜单栏点击事件回调，点击时，根据XXKeyboardMenuOperate的值，菜单做相应的操作。
     *
     * @param operate 实现后面功能操作的值
     */
    @Override
    public void onMenuOperate(XXKeyboardMenuOperate operate) {

        // The cursor position is read once before the switch, so each insert below lands where the
        // cursor was when the menu was tapped.
        int selectionStart = mFocusedEdit.getSelectionStart();//获取光标位置
        Editable editableText = mFocusedEdit.getEditableText();
        switch (operate) {
            case VOICE:
                mInputMode = XXKeyboardMenuOperate.VOICE;
                updateSoftInput(mFocusedEdit);
                break;
            case KEYBOARD:
                mInputMode = XXKeyboardMenuOperate.KEYBOARD;
                updateSoftInput(mFocusedEdit);
                break;
            case COMMA:
                // Each punctuation case inserts one character at the cursor without replacing any
                // selected text.
                editableText.insert(selectionStart, "\uff0c");
                break;
            case STOP:
                editableText.insert(selectionStart, "\u3002");
                break;
            case ENTER:
                if (mFocusedEdit == mTitleEdit) {    //当前焦点在标题时，按下enter按键，会将焦点移动至内容
                    mTitleEdit.setNextFocusDownId(mContentEdit.getId()); //将标题的下一个焦点设置为内容区
                    // Set directly as well, so the target is already the content before the focus
                    // callbacks run.
                    mFocusedEdit = mContentEdit;
                    mTitleEdit.requestFocus();//请求输入焦点
                    mContentEdit.requestFocus();
                } else {
                    editableText.insert(selectionStart, "\n");
                }
                break;
            case SPACE:
                editableText.insert(selectionStart, "\t");
                break;
            case COLON:
                editableText.insert(selectionStart, "\uff1a");
                break;
            case DELETE:
                // Deletes the single character before the cursor; at position 0 there is nothing
                // to delete. Example: with the cursor at 3, the range 2 to 3 is removed, which is
                // the third character.
                if (selectionStart > 0) {
                    editableText.delete(selectionStart - 1, selectionStart);
                }
                break;
        }
    }

    /**
     * Checks in order: login first, then a non-empty title, then non-empty content. Only when all
     * three pass does it create a presenter and send the trimmed text. Emptiness is tested before
     * trimming.
     */
    private void submitMemorandum() {

        UserPrefs userPrefsManager = UserPrefs.getInstance();
        // 获取标题及内容
        Editable title = mTitleEdit.getText();
        Editable content = mContentEdit.getText();

        if (!userPrefsManager.isLogin()) {
            // 判断用户是否已经登录,如果未登录弹出登录界面
            startActivity(new Intent(getApplicationContext(), ThsLoginActivity.class));
        } else if (title == null || (TextUtils.isEmpty(title.toString()))) {
            // 如果标题为空弹框提示 标题不能为空
            Toast.makeText(MemorandumActivity.this, "标题不能为空", Toast.LENGTH_LONG).show();
        } else if (content == null || TextUtils.isEmpty(content.toString())) {
            // 如果内容为空弹框提示 内容不能为空
            Toast.makeText(MemorandumActivity.this, "内容不能为空", Toast.LENGTH_LONG).show();
        } else {
            mPresenter = new MemorandumPresenter(this);
            // A known memo id sends an update for that memo; otherwise a new memo is added with
            // the same user id and trimmed text.
            if (mMemId != null) {
                mPresenter.updateMemorandum(userPrefsManager.getUserId(), mMemId, title.toString().trim(), content.toString().trim());
            } else {
                mPresenter.addMemorandum(userPrefsManager.getUserId(), title.toString().trim(), content.toString().trim());
            }
            reportAddBook();
            // The activity stays open until the answer: onSuccess closes it, showError keeps the
            // text for another try.
        }
    }

    /**
     * Appends the memo id when editing. For example, id 42 reports "xx_memorandum.addbook_42",
     * while a new memo reports plain "xx_memorandum.addbook"; startTime comes from the base
     * activity.
     */
    private void reportAddBook() {
        CbasReporter.reportSimpleEvent("xx_memorandum.addbook" + (mMemId == null ? "" : ("_" + mMemId)), startTime);
    }

    /**
     * Passes the current text and memo id to the reader screen under the same keys
     * readIntentExtras reads, plus a flag marking this screen as the source; this activity stays
     * open underneath.
     */
    private void openBookContent() {
        reportRead();

        Editable title = mTitleEdit.getText();
        Editable content = mContentEdit.getText();

        Intent intent = new Intent(this, MemorandumBookContentActivity.class);
        intent.putExtra("BOOK_NAME", title.toString());
        intent.putExtra("BOOK_CONTENT", content.toString());
        intent.putExtra("FROM_MEMORANDUM", true);
        intent.putExtra("MEMID", mMemId);
        startActivity(intent);
    }

    private void reportRead() {
        CbasReporter.reportSimpleEvent("xx_memorandum.read" + (mMemId == null ? "" : ("_" + mMemId)), startTime);
    }

    /**
     * In KEYBOARD mode the field opens the soft keyboard on focus, and the keyboard is shown now.
     * In VOICE mode focus no longer opens it, and any open keyboard is hidden.
     */
    private void updateSoftInput(final AppCompatEditText editText) {

        boolean showSoftInput = mInputMode == XXKeyboardMenuOperate.KEYBOARD;
        editText.setShowSoftInputOnFocus(showSoftInput);
        Log.i("hideOrShowSoftInput", mInputMode + "," + XXKeyboardMenuOperate.KEYBOARD);
        if (mInputMode == XXKeyboardMenuOperate.KEYBOARD) {
            mInputMethodManager.showSoftInput(editText, 0);
        } else {
            mInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Both buttons are disabled only when the focused field and the title are both empty. With the
     * title empty and the body holding text, the buttons are enabled while the body has focus, but
     * disabled once the title takes focus.
     */
    public void updateButtonsState() {

        if (TextUtils.isEmpty(mFocusedEdit.getText()) && TextUtils.isEmpty(mTitleEdit.getText())) {
            mJumpToReadView.setTextColor(mInvisibleColor);
            mJumpToReadView.setEnabled(false);
            mAddToBookshelfView.setTextColor(mInvisibleColor);
            mAddToBookshelfView.setEnabled(false);
        } else {
            mJumpToReadView.setTextColor(mJumpReadTextColor);
            mJumpToReadView.setEnabled(true);
            mAddToBookshelfView.setTextColor(mJumpReadTextColor);
            mAddToBookshelfView.setEnabled(true);
        }
    }

    @Override
    public void onCurrentResult(String s) {

    }

    @Override
    public void onEndOfSpeech(int eventType) {

    }

    /**
     * Every result is reported first. A non-empty result is inserted at the focused field's
     * cursor, and an empty one inserts nothing. The log line records which thread delivered the
     * result.
     */
    @Override
    public void onResult(RecognizeResult recognizeResult) {
        CbasReporter.reportSimpleEvent("xx_memorandum.voice", startTime);
        if (mFocusedEdit != null && !TextUtils.isEmpty(recognizeResult.getResult())) {
            int selectionStart = mFocusedEdit.getSelectionStart();//获取光标位置
            mFocusedEdit.getEditableText().insert(selectionStart, recognizeResult.getResult());
        }

        HxLog.infoWithTag("MemorandumActivity", "MemorandumActivity--onResult: currentThread = " + Thread.currentThread() + ", main Thread = " + Looper.getMainLooper().getThread());
    }

    /**
     * Runs before the edit lands, so it sees the old text; afterTextChanged runs it again with the
     * new text, and that is the state that sticks.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        updateButtonsState();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateButtonsState();
        reportKeyboardInput();
    }

    /**
     * Saves the draft before leaving, just as the close button does.
     */
    @Override
    public void onBackPressed() {
        saveMemorandum();
        super.onBackPressed();
    }

    /**
     * Reports keyboard typing at most once per formatted date: the last reported date is kept in
     * preferences and compared with today's. Example: the first keystroke of a day stores that
     * date and reports, and later keystrokes that day find the dates equal and skip. Nothing is
     * reported while the mode is VOICE.
     */
    private void reportKeyboardInput() {
        if (mInputMode == XXKeyboardMenuOperate.KEYBOARD) {
            final String KEYBOARD_KEY = "MEMORANDUM_KEYBOARD_INPUT_DATE";
            String storedDate = PrefsUtils.getAppString("MEMORANDUM", KEYBOARD_KEY);
            String date = DateUtils.formatDate(new Date());

            if (TextUtils.isEmpty(storedDate) || !date.equals(storedDate)) {
                PrefsUtils.putAppString("MEMORANDUM", KEYBOARD_KEY, date);
                CbasReporter.reportSimpleEvent("xx_memorandum.keyboard", startTime);
            }
        }
    }
}
