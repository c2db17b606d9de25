/*
 * Builds a listen-book screen that loads book categories into a tabbed pager and carousel images
 * into a banner. onCreateView binds the views, wires the listeners and registers with EventBus,
 * then starts two asynchronous requests. The category callback fills the shared fields fragments
 * and bookTypes, which the pager adapter reads, and adds one custom tab per category in the same
 * order. EventBus events switch the toolbar between delete mode and normal mode, or jump to the
 * second category. The loaded flag decides whether a category failure shows the full-screen retry
 * or only a toast.
 */
package com.zenvivo.fininfo.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.event.book.BookActionEvent;
import com.zenvivo.fininfo.event.book.EmptyShelfEvent;
import com.zenvivo.fininfo.memorandum.MemorandumActivity;
import com.zenvivo.fininfo.model.entities.BannerImg;
import com.zenvivo.fininfo.model.entities.BookType;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.DialogHelper;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.view.SearchBookActivity;
import com.zenvivo.fininfo.view.WebViewActivity;
import com.zenvivo.fininfo.view.base.BaseFragment;
import com.zenvivo.fininfo.widget.ListenBookViewPager;
import com.squareup.picasso.Picasso;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 听书页：分类标签、Banner 与各分类书籍列表
 */
public class ListenBookFragment extends BaseFragment {
    private static final String TAG = ListenBookFragment.class.getSimpleName();

    private TextView searchBookText;
    private TextView emptyHintText;
    private Banner banner;
    private FrameLayout loadingLayout;
    private ProgressBar progressBar;
    private LinearLayout retryLayout;
    private TextView errorInfoText;
    private TextView retryText;

    private TabLayout tabLayout;
    private ListenBookViewPager viewPager;
    /**
     * Set to true on the first successful category response, even one with null data, and never
     * reset. It hides the loading overlay from then on and turns later errors into toasts.
     */
    private boolean loaded;
    private TextView cancelDeleteText;
    private ImageView memorandumImage;

    /**
     * Fragment 集合
     */
    private ArrayList<BookListFragment> fragments;
    /**
     * Adapter
     */
    private BookTypePagerAdapter adapter;
    /**
     * BookType 集合
     */
    private List<BookType> bookTypes;



    public ListenBookFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is empty; the fragment takes no parameters.
     */
    public static ListenBookFragment newInstance() {
        Bundle args = new Bundle();
        ListenBookFragment fragment = new ListenBookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The order matters: findViews fills the fields that initListeners dereferences, and
        // initListeners creates the fragments list that the category callback appends to.
        View view = inflater.inflate(R.layout.fragment_listen_book, container, false);
        findViews(view);
        initListeners();
        loadBookTypes();
        loadBanner();
        return view;
    }

    private void initListeners() {
        fragments = new ArrayList<>();
        adapter = new BookTypePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive instead of destroying them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Asks the custom pager to measure and lay out again each time a new page becomes
                // current.
                viewPager.requestLayout();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        searchBookText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports a named event with startTime from the base class before opening the
                // search screen.
                com.zenvivo.fininfo.utils.CbasReporter.reportSimpleEvent("xx_book.search", startTime);
                navigateTo(SearchBookActivity.class);
            }
        });

        memorandumImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.zenvivo.fininfo.utils.CbasReporter.reportSimpleEvent("xx_book.memorandum", startTime);
                navigateTo(MemorandumActivity.class);
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTabStyle(tab, true);
                // Tab position maps directly to pager index because tabs and fragments are created
                // in the same order from bookTypes.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTabStyle(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        cancelDeleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action 1 is the exit-delete-mode event. This fragment also receives it in
                // onDeleteBookEvent, which restores the search text and memorandum icon.
                EventBus.getDefault().post(new BookActionEvent(1));
            }
        });

        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loaded is still false here, because the retry layout only appears before the
                // first success. So loadBookTypes shows the overlay and spinner again.
                loadBookTypes();
            }
        });

        // Starts the banner before any images arrive; showBanner sets the images and calls start
        // again.
        banner.start();
        // Registered here and unregistered in onDestroyView, so a recreated view registers again;
        // both event handlers touch views, so they rely on this pairing.
        EventBus.getDefault().register(this);
    }

    /**
     * Action 0 enters delete mode: it shows the cancel text and hides search and memorandum.
     * Action 1 reverses that, and any other action value changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteBookEvent(BookActionEvent event) {
        Log.d(TAG, "onDeleteBookEvent: ");
        if(event.getAction() == 0){
            cancelDeleteText.setVisibility(View.VISIBLE);
            searchBookText.setVisibility(View.GONE);
            memorandumImage.setVisibility(View.GONE);
        }else if(event.getAction() == 1){
            cancelDeleteText.setVisibility(View.GONE);
            searchBookText.setVisibility(View.VISIBLE);
            memorandumImage.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmptyShelfEvent(EmptyShelfEvent event) {
        Log.d(TAG, "onEmptyShelfEvent: ");
        // Index 1 must exist. For example, with no categories loaded or only one, the handler
        // returns without moving.
        if (bookTypes == null || bookTypes.size() <= 1) {
            return;
        }
        viewPager.setCurrentItem(1);
        // Selecting the tab fires onTabSelected, which restyles both tabs and sets the pager to
        // item 1 again.
        tabLayout.getTabAt(1).select();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before super, so no event reaches the handlers once the views are being torn
        // down.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    //改变选中 tab 的样式
    private void updateTabStyle(TabLayout.Tab tab, boolean selected) {
        // The tab must carry a custom view containing tvTab, as every tab built in loadBookTypes
        // does.
        View customView = tab.getCustomView();
        TextView tv = customView.findViewById(R.id.tvTab);
        if (selected) {
            tv.setSelected(true);
            // The selected style is 18sp, bold and text_main; the unselected style is 14sp, normal
            // and text_third.
            tv.setTextSize(18);
            tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tv.setTextColor(getResources().getColor(R.color.text_main));
        } else {
            tv.setSelected(false);
            tv.setTextSize(14);
            tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            tv.setTextColor(getResources().getColor(R.color.text_third));
        }
    }

    /**
     * 加载分类数据；首次加载失败时显示重试
     */
    private void loadBookTypes() {
        // The overlay is shown only before the first success; later calls run quietly in the
        // background.
        if (!loaded) {
            loadingLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
        }
        ApiFactory.getAppApi().getBookTypes().enqueue(new ApiCallback<List<BookType>>() {
            @Override
            public void onSuccess(ResponseEntity<List<BookType>> responseEntity) {
                loaded = true;
                loadingLayout.setVisibility(View.GONE);
                List<BookType> list = responseEntity.getData();
                if (list != null) {
                    // Fragments are created in list order, so fragment i, tab i and bookTypes
                    // entry i all describe the same category.
                    bookTypes = list;
                    for (BookType bookType : bookTypes) {
                        fragments.add(BookListFragment.newInstance(bookType.getTypeId()));
                    }
                    // The adapter is notified before the tabs are built, so getCount below already
                    // reflects the new fragments.
                    adapter.notifyDataSetChanged();
                    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                    // Loops over adapter.getCount(), which is fragments.size(), while indexing
                    // bookTypes with the same i.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        TabLayout.Tab tab = tabLayout.newTab();
                        View tabView = layoutInflater.inflate(R.layout.tab_book_type_name, null);
                        tab.setCustomView(tabView);
                        TextView textView = tabView.findViewById(R.id.tvTab);
                        // Only the first tab is pre-marked as selected, at 16sp, when it is
                        // created.
                        if (i == 0) {
                            textView.setSelected(true);
                            textView.setTextSize(16);
                        }
                        textView.setText(bookTypes.get(i).getTypeName());
                        tabLayout.addTab(tab);
                    }
                }
            }

            @Override
            public void onError(int code, String msg, ResponseEntity<List<BookType>> responseEntity) {
                // Before any success, this swaps the spinner for the retry layout inside the
                // still-visible overlay. After a success, it only shows the response's note as a
                // toast.
                if (!loaded) {
                    progressBar.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                } else {
                    showToast(responseEntity.getNote());
                }
            }
        });
    }

    /**
     * 获取 Banner 图片
     */
    private void loadBanner() {
        ApiFactory.getAppApi().getCarouselImages().enqueue(new ApiCallback<List<BannerImg>>() {
            @Override
            public void onSuccess(ResponseEntity<List<BannerImg>> responseEntity) {
                HxLog.error("onSuccess");
                // Both outcomes go through showBanner; the error path passes null so that the
                // banner gets hidden.
                showBanner(responseEntity.getData());
            }

            @Override
            public void onError(int code, String msg, ResponseEntity<List<BannerImg>> responseEntity) {
                HxLog.error(msg);
                showBanner(null);
            }

            private void showBanner(final List<BannerImg> images) {
                // Null or empty data hides the banner after an 800 ms delay and skips the loader,
                // listener and image setup.
                if (images == null || images.isEmpty()) {
                    banner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            banner.setVisibility(View.GONE);
                        }
                    }, 800);
                    return;
                }

                banner.setImageLoader(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, Object path, ImageView imageView) {
                        HxLog.error(path.toString());
                        // path is cast to BannerImg because setImages below receives the BannerImg
                        // list itself. The default banner drawable covers both loading and
                        // failure.
                        Picasso.with(context).load(((BannerImg) path).getImgPath())
                                .placeholder(getResources().getDrawable(R.drawable.ic_banner_default))
                                .error(getResources().getDrawable(R.drawable.ic_banner_default)).into(imageView);
                    }
                });
                banner.setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(int position) {
                        // position indexes the captured images list, the same list handed to
                        // setImages.
                        parseUrl(images.get(position).getImgUrl());
                    }

                    private void parseUrl(String url) {
                        if (!TextUtils.isEmpty(url)) {
                            Log.d(TAG, "url -> " + url);
                            // Checks run in order, so the exact voice-collection URL is caught
                            // before the general scheme prefix. A URL with the booksheif prefix
                            // does nothing. Other URLs with the same scheme fire an implicit VIEW
                            // intent, and any URL starting with http, including https, opens the
                            // web view. Anything else is ignored apart from the report below.
                            if ("xiaoxiang://soundc_collection".equals(url)) {
                                //声音定制
                                openVoiceCollection();
                            } else if (url.startsWith("xiaoxiang://booksheif")) {
                                // 书架链接在此不做跳转
                            } else if (url.startsWith("xiaoxiang://")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // getActivity() is null when the fragment is detached; the intent
                                // is then dropped silently.
                                if (getActivity() != null) {
                                    //寻找可以启动  Activity 来处理 Intent
                                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                        startActivity(intent);
                                    } else {
                                        Log.d(TAG, "当前 Intent 不可用");
                                    }
                                }
                            } else if (url.startsWith("http")) {
                                WebViewActivity.launch(getActivity(), url);
                            }
                            // Reports every non-empty URL, with the URL appended to the event
                            // name, including URLs that caused no navigation.
                            com.zenvivo.fininfo.utils.CbasReporter.reportSimpleEvent("xx_book.images_" + url, startTime);
                        }
                    }
                });
                // The images must be set before start so the banner has pages to display.
                banner.setImages(images);
                banner.start();
            }
        });
    }

    /**
     * Each ID must exist in fragment_listen_book; every later step uses these fields without null
     * checks.
     */
    private void findViews(View view) {
        searchBookText = view.findViewById(R.id.tvSearchBook);
        emptyHintText = view.findViewById(R.id.tvEmptyHint);
        banner = view.findViewById(R.id.baBookBanner);
        loadingLayout = view.findViewById(R.id.flLoading);
        progressBar = view.findViewById(R.id.progressBar);
        retryLayout = view.findViewById(R.id.lltRetry);
        errorInfoText = view.findViewById(R.id.tvErrorInfo);
        retryText = view.findViewById(R.id.tvRetry);
        cancelDeleteText = view.findViewById(R.id.tvCancelDelete);
        memorandumImage = view.findViewById(R.id.listen_memorandum);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
    }

    private void openVoiceCollection() {
        // A logged-in user goes straight to the progress check. Anyone else sees a login dialog
        // with an explanatory message.
        if (UserPrefs.getInstance().isLogin()) {
            com.zenvivo.fininfo.vioceCollection.VoiceCollectionManager.VoiceCollectionRequests.checkProgress(getContext());
        } else {
            DialogHelper.showLoginDialog(getFragmentManager(), "声音定制需要先登录账号");
        }
    }

    /**
     * Returns the prebuilt category fragments instead of creating them, so pages are exactly the
     * objects added in loadBookTypes.
     */
    private class BookTypePagerAdapter extends FragmentPagerAdapter {
        public BookTypePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "getItem: position = " + position);
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Guards against null and reports no pages in that case; once the list exists, the
            // count follows fragments.size().
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Read only for valid positions, which exist only after bookTypes has been set
            // alongside the fragments.
            return bookTypes.get(position).getTypeName();
        }
    }
}
