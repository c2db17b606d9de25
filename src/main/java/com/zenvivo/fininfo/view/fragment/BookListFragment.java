/*
 * Shows one category of books as a three-column grid, loaded from the app API by `typeId`;
 * `typeId` 1 is the user's own bookshelf. `onCreateView` binds the views, sets up the adapter and
 * its click handling, then calls `refreshBookList`. Each finished book request, success or error,
 * is followed on the bookshelf by a `MemorandumRepository` query, whose callback adds notebooks to
 * the same adapter or posts `EmptyShelfEvent`. The bookshelf also appends an add-book tile,
 * supports long-press multi-selection announced through `EventBus`, and reloads on login, logout
 * and add-book broadcasts. Receivers and the `EventBus` subscription are registered in
 * `onCreateView` and released in `onDestroyView`.
 */
package com.zenvivo.fininfo.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.adapter.BookListAdapter;
import com.zenvivo.fininfo.adapter.OnItemClickListener;
import com.zenvivo.fininfo.event.book.BookActionEvent;
import com.zenvivo.fininfo.event.book.BookRefreshEvent;
import com.zenvivo.fininfo.event.book.EmptyShelfEvent;
import com.zenvivo.fininfo.event.memorandum.MemorandumChangeEvent;
import com.zenvivo.fininfo.memorandum.MemorandumBookContentActivity;
import com.zenvivo.fininfo.memorandum.repository.MemorandumRepository;
import com.zenvivo.fininfo.memorandum.view.MemorandumListView;
import com.zenvivo.fininfo.model.db.AppDatabase;
import com.zenvivo.fininfo.model.db.dao.BookInfoDao;
import com.zenvivo.fininfo.model.entities.BaseInfo;
import com.zenvivo.fininfo.model.entities.BookInfo;
import com.zenvivo.fininfo.model.entities.MemorandumInfo;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.BroadcastHelper;
import com.zenvivo.fininfo.utils.CbasReporter;
import com.zenvivo.fininfo.view.BookContentActivity;
import com.zenvivo.fininfo.view.BookWebViewActivity;
import com.zenvivo.fininfo.view.SearchBookActivity;
import com.zenvivo.fininfo.view.WebBookContentActivity;
import com.zenvivo.fininfo.view.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookListFragment extends BaseFragment {
    private static final String TAG = BookListFragment.class.getSimpleName();
    /**
     * Bundle key written by `newInstance` and read back in `onCreateView`.
     */
    private static final String ARG_TYPE_ID = "typeId";

    private View rootView;
    private FrameLayout loadingLayout;
    private ProgressBar progressBar;
    private LinearLayout retryLayout;

    private TextView errorInfoView;
    private TextView retryButton;

    private RecyclerView recyclerView;
    private TextView emptyHintView;
    private BookListAdapter adapter;
    /**
     * Set from `typeId == 1`; it gates the extra receivers, the `EventBus` subscription, the
     * notebook repository, the add-book tile and long-press selection.
     */
    private boolean isMyBookshelf;
    // True once the list has loaded; before that a failed request shows the retry layout.
    private boolean dataLoaded;

    /**
     * Sent with every book-list request and embedded in the report event keys, e.g.
     * `"xx_book.3.book_12"`.
     */
    private int typeId;
    /**
     * Created on first use in `openBook`, not in `onCreateView`.
     */
    private BookInfoDao bookDao;

    /**
     * Both stay null outside the bookshelf, so the null checks before `queryMemorandums` skip
     * notebook loading there.
     */
    private MemorandumListView memorandumCallback;
    private MemorandumRepository memorandumPresenter;
    /**
     * Cleared by a failed book request or the first notebook callback; `showError` posts
     * `EmptyShelfEvent` only while it is still true.
     */
    private boolean awaitingFirstLoad = true;

    /**
     * The id travels in the arguments bundle rather than a field, so `onCreateView` can read it
     * back from there.
     */
    public static BookListFragment newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE_ID, id);
        BookListFragment fragment = new BookListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_book_list, container, false);

        bindViews(rootView);
        typeId = getArguments().getInt(ARG_TYPE_ID);
        isMyBookshelf = (typeId == 1);
        if (isMyBookshelf) {
            // 我的书架监听添加书籍事件
            BroadcastHelper.registerAddBookReceiver(getActivity(), loginReceiver);
            // 我的书架查询笔记本数据
            initMemorandumPresenter();
        }

        // Tapping the retry area repeats the whole request, including the loading overlay while
        // `dataLoaded` is still false.
        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshBookList();
            }
        });

        adapter = new BookListAdapter(getActivity());
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Items are either notebooks or books; in selection mode both toggle their flag,
                // posting action 2 when selected and action 3 when deselected, then redraw just
                // that tile.
                BaseInfo baseInfo = adapter.getItem(position);
                if (baseInfo instanceof MemorandumInfo) {
                    if (adapter.isSelectionMode()) {
                        if (baseInfo.isSelected()) {
                            baseInfo.setSelected(false);
                            EventBus.getDefault().post(new BookActionEvent(3, baseInfo));
                        } else {
                            baseInfo.setSelected(true);
                            EventBus.getDefault().post(new BookActionEvent(2, baseInfo));
                        }
                        adapter.notifyItemChanged(position);
                    } else {
                        // 点击了某个笔记本
                        MemorandumInfo memorandum = (MemorandumInfo) baseInfo;
                        // Outside selection mode a notebook opens with its name, content and id
                        // passed as extras.
                        Intent intent = new Intent(getContext(), MemorandumBookContentActivity.class);
                        intent.putExtra("BOOK_NAME", memorandum.getName());
                        intent.putExtra("BOOK_CONTENT", memorandum.getContent());
                        intent.putExtra("MEMID", memorandum.getMemId());
                        startActivity(intent);

                        // Report key example: `typeId` 1 and memId 7 give
                        // `"xx_book.1.memorandum_7"`.
                        CbasReporter.reportSimpleEvent(String.format("xx_book.%s.memorandum_%s", typeId, memorandum.getMemId()), startTime);
                    }
                } else {
                    // Any item that is not a `MemorandumInfo` is cast to `BookInfo`.
                    BookInfo bookInfo = (BookInfo) baseInfo;
                    if (adapter.isSelectionMode()) {
                        if (bookInfo.isSelected()) {
                            bookInfo.setSelected(false);
                            EventBus.getDefault().post(new BookActionEvent(3, bookInfo));
                        } else {
                            bookInfo.setSelected(true);
                            EventBus.getDefault().post(new BookActionEvent(2, bookInfo));
                        }
                        adapter.notifyItemChanged(position);
                    } else {
                        // Id -1 marks the add-book tile that `refreshBookList` appends on the
                        // bookshelf; it opens search instead of a book.
                        if (bookInfo.getBookId() == -1) {
                            navigateTo(SearchBookActivity.class);
                            CbasReporter.reportSimpleEvent("xx_book.1.book_addbook", startTime);
                        } else {
                            openBook(bookInfo);
                        }
                    }
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onItemLongClick(int position) {
                // 进入删除模式
                if (isMyBookshelf && !adapter.isSelectionMode() && adapter.getItem(position).getBookId() != -1) {
                    Log.d(TAG, "bookListAdapter onLongClick: 进入多选删除状态");
                    // Action 0 goes out first, then the pressed item is marked, and the whole grid
                    // is redrawn because every tile now shows selection state. Action 2 then
                    // reports that first selected item.
                    EventBus.getDefault().post(new BookActionEvent(0));
                    BaseInfo book = adapter.getItem(position);
                    book.setSelected(true);
                    adapter.setSelectionMode(true);
                    adapter.notifyDataSetChanged();
                    EventBus.getDefault().post(new BookActionEvent(2, book));
                }
            }
        });

        // A fixed size with nested scrolling off lets the grid scroll with its parent; three items
        // fill each row.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        // The first load starts before the receivers are registered; any broadcast afterwards
        // triggers another `refreshBookList`.
        refreshBookList();
        // 监听登录登出事件
        BroadcastHelper.registerLoginReceiver(getActivity(), loginReceiver);

        // EventBus registration is limited to the bookshelf, and onDestroyView unregisters under
        // the same condition; the two checks must stay in step.
        if (isMyBookshelf) {
            // 监听笔记本保存事件
            EventBus.getDefault().register(this);
            // 我的书架监听登录登出事件
            BroadcastHelper.registerLogOutReceiver(getActivity(), loginReceiver);
        }
        return rootView;
    }


    /**
     * 打开书籍
     *
     * @param bookInfo
     */
    private void openBook(BookInfo bookInfo) {
        // Obtained here lazily because only `openBook` uses the DAO.
        if (bookDao == null) {
            bookDao = AppDatabase.getInstance(getActivity()).getBookInfoDao();
        }
        int bookId = bookInfo.getBookId();
        // On the bookshelf the locally stored `readMode` picks the reader; a book with no local
        // row defaults to 0 and opens in `BookWebViewActivity`, any other value in
        // `WebBookContentActivity`.
        if (isMyBookshelf) {
            int readMode = 0;
            BookInfo dbBook = bookDao.getBookInfo(bookInfo.getBookId());
            if (dbBook != null) {
                readMode = dbBook.getReadMode();
            }
            Log.d(TAG, "openBook: readMode =" + readMode);
            if (readMode == 0) {
                BookWebViewActivity.startWithBookId(getActivity(), bookInfo.getBookUrl(), false, bookId);
            } else {
                WebBookContentActivity.startWithBook(getActivity(), bookInfo.getBookId(), bookInfo.getBookUrl());
            }
        } else {
            // 本地查询阅读记录
            if (UserPrefs.getInstance().isLogin()) {
                BookInfo localBook = bookDao.getBookInfo(bookId);
                if (localBook == null
                        || (localBook.getChapterPosition() == 1 && localBook.getPagePosition() == 0)) {
                    if (bookInfo.getReadPosition() > 0) {
                        BookInfo newBook = new BookInfo();
                        newBook.setBookId(bookId);
                        newBook.setChapterPosition(bookInfo.getReadPosition());
                        bookDao.insert(newBook);
                        Log.d(TAG, "openBook: 保存远程进度");
                    }
                }
            }
            BookContentActivity.launch(getActivity(), bookId, bookInfo.getBookName());
        }

        // Every opened book is reported under a key built from the category and book id.
        CbasReporter.reportSimpleEvent(String.format("xx_book.%s.book_%s", typeId, bookInfo.getBookId()), startTime);
    }

    /**
     * 删除事件发送时执行
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteBookEvent(BookActionEvent event) {
        // Action 1 ends selection mode and redraws every tile without selection marks; other
        // actions are ignored here.
        if (event.getAction() == 1) {
            adapter.setSelectionMode(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 我的书架增加书籍时执行
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBookRefreshEvent(BookRefreshEvent event) {
        // Another screen's book change reloads the list; only the bookshelf subscribes.
        refreshBookList();
    }

    /**
     * 更新笔记
     *
     * @param memorandumSavedEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateMemorandumData(MemorandumChangeEvent memorandumSavedEvent) {
        // A changed notebook re-queries the notebooks only; the book list is left as is.
        if (memorandumPresenter != null) {
            memorandumPresenter.queryMemorandums(UserPrefs.getInstance().getUserId());
        }
    }

    @Override
    public void onDestroyView() {
        // 取消监听登录登出事件
        BroadcastHelper.unregisterReceivers(getActivity(), loginReceiver);
        // Mirrors the registration condition in `onCreateView`.
        if (isMyBookshelf) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    /**
     * 刷新书籍列表
     */
    private void refreshBookList() {
        //refresh begin
        if (!dataLoaded) {
            // The overlay appears only before the first success; later refreshes keep the current
            // grid on screen while the request runs.
            loadingLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
        }

        // The request is asynchronous; its callbacks update views and adapter state.
        ApiFactory.getAppApi().getBookList(UserPrefs.getInstance().getUserId(), typeId)
                .enqueue(new ApiCallback<List<BookInfo>>() {
                    @Override
                    public void onSuccess(ResponseEntity<List<BookInfo>> response) {
                        dataLoaded = true;
                        loadingLayout.setVisibility(View.GONE);

                        List<BookInfo> bookInfoList = response.getData();
                        // An empty or null result leaves the store grid unchanged, while the
                        // bookshelf gets a list holding just the add-book tile.
                        if (bookInfoList == null || bookInfoList.size() == 0) {
                            if (isMyBookshelf) {
                                // 我的书架为空，直接显示添加书籍item
                                emptyHintView.setVisibility(View.GONE);
                                bookInfoList = new ArrayList<>();
                                BookInfo addBook = new BookInfo();
                                addBook.setBookId(-1);
                                bookInfoList.add(addBook);
                                adapter.setBooks(bookInfoList);
                                adapter.notifyDataSetChanged();

                                recyclerView.setVisibility(View.VISIBLE);
                            } else {
                                // 查询书城为空
                                emptyHintView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            emptyHintView.setVisibility(View.GONE);
                            // The add-book tile goes at the end, so four books become five tiles.
                            if (isMyBookshelf) {
                                BookInfo addBook = new BookInfo();
                                addBook.setBookId(-1);
                                bookInfoList.add(addBook);
                            }
                            adapter.setBooks(bookInfoList);
                            adapter.notifyDataSetChanged();

                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        // Notebooks are queried only after the book request finishes, on both the
                        // success and error paths.
                        if (memorandumPresenter != null) {
                            memorandumPresenter.queryMemorandums(UserPrefs.getInstance().getUserId());
                        }
                    }

                    @Override
                    public void onError(int code, String errorMessage, ResponseEntity<List<BookInfo>> response) {
                        // Before any success a failure swaps the spinner for the retry layout;
                        // after one, the grid stays and the response note is shown as a toast.
                        if (!dataLoaded) {
                            progressBar.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.VISIBLE);
                        } else {
                            showToast(response.getNote());
                        }
                        if (memorandumPresenter != null) {
                            memorandumPresenter.queryMemorandums(UserPrefs.getInstance().getUserId());
                        }
                        // Clearing this here means a later notebook error no longer posts
                        // `EmptyShelfEvent`.
                        awaitingFirstLoad = false;
                    }
                });

    }

    /**
     * One receiver serves three actions, all of which reload the list.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BROADCAST_ACTION_LOGIN".equals(intent.getAction())
                    || "BROADCAST_ACTION_LOG_OUT".equals(intent.getAction())
                    || "BROADCAST_ACTION_ADD_BOOK".equals(intent.getAction())) {
                refreshBookList();
            }
        }
    };

    /**
     * `retryButton` and `errorInfoView` are looked up here.
     */
    private void bindViews(View view) {
        loadingLayout = view.findViewById(R.id.flLoading);
        progressBar = view.findViewById(R.id.progressBar);
        retryLayout = view.findViewById(R.id.lltRetry);
        errorInfoView = view.findViewById(R.id.tvErrorInfo);
        emptyHintView = view.findViewById(R.id.tvEmptyHint);
        retryButton = view.findViewById(R.id.tvRetry);
        recyclerView = view.findViewById(R.id.recyclerView);
    }

    private void initMemorandumPresenter() {
        // Notebooks go into the same adapter as the books, followed by a full redraw.
        memorandumCallback = new MemorandumListView() {

            @Override
            public void showMemorandums(List<MemorandumInfo> memorandums) {
                adapter.prependMemorandums(memorandums);
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                emptyHintView.setVisibility(View.GONE);
                awaitingFirstLoad = false;
            }

            @Override
            public void showError(String message) {
                // Posts `EmptyShelfEvent` only while `awaitingFirstLoad` is still true, so the
                // empty-shelf notice goes out at most once.
                if (isMyBookshelf && awaitingFirstLoad) {
                    Log.d(TAG, "requestGetBookList onSuccess: 我的书架为空");
                    EventBus.getDefault().post(new EmptyShelfEvent());
                }
                awaitingFirstLoad = false;
                // An empty notebook list comes here too: the last notebook deleted leaves the shelf.
                adapter.prependMemorandums(null);
                adapter.notifyDataSetChanged();
            }
        };
        // The repository reports back only through `memorandumCallback`, so both methods run after
        // `queryMemorandums` calls.
        memorandumPresenter = new MemorandumRepository(memorandumCallback);
    }

}
