/*
 * Tests the book tab of TabMainActivity against the backend: the banner, the shelf grid with its
 * notebooks and add tile, multi-select deletion and search. It relies on helpers from
 * TabMainActivityTest to start the activity, register and log in users, and wait for conditions.
 * grid finds the shown RecyclerView of a page inside ListenBookFragment, and ticked reads the
 * selection state of each tile. Deletions are checked on the server through AppApi as well as on
 * screen.
 */
package com.zenvivo.fininfo.view;

import static com.zenvivo.fininfo.view.TabMainActivityTest.dialogWith;
import static com.zenvivo.fininfo.view.TabMainActivityTest.login;
import static com.zenvivo.fininfo.view.TabMainActivityTest.register;
import static com.zenvivo.fininfo.view.TabMainActivityTest.start;
import static com.zenvivo.fininfo.view.TabMainActivityTest.started;
import static com.zenvivo.fininfo.view.TabMainActivityTest.texts;
import static com.zenvivo.fininfo.view.TabMainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.BookInfo;
import com.zenvivo.fininfo.network.AppApi;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.view.fragment.ListenBookFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** The book tab: banner, the bookshelf grid, multi-select delete and search. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

    @Before
    public void forgetEarlierScreens() throws Exception {
        // Before each test, the screens recorded by earlier tests are cleared through
        // TabMainActivityTest, so that started finds only intents from this test.
        TabMainActivityTest.forgetEarlierScreens();
    }

    private static RecyclerView shelf(TabMainActivity activity) {
        return grid(activity, 1);
    }

    /** The book tab's grid of this type id (1 is the shelf), or null until it is shown. */
    public static RecyclerView grid(TabMainActivity activity, int typeId) {
        // The grid is found by searching the activity's fragments for ListenBookFragment, then its
        // child pages for the matching typeId argument. A page whose view has not been made yet is
        // skipped, so the result stays null until that page is shown.
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (tab instanceof ListenBookFragment) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (page.getArguments().getInt("typeId") == typeId && page.getView() != null) {
                        return (RecyclerView) page.getView().findViewById(R.id.recyclerView);
                    }
                }
            }
        }
        return null;
    }

    /** Whether each tile shows a tick. */
    private static List<Boolean> ticked(RecyclerView shelf) {
        List<Boolean> ticks = new ArrayList<>();
        for (int i = 0; i < shelf.getChildCount(); i++) {
            // A tile counts as ticked only if its checkbox is both shown and checked. Outside
            // selection mode every entry is therefore false.
            CheckBox box = (CheckBox) shelf.getChildAt(i).findViewById(R.id.cbSelected);
            ticks.add(box.isShown() && box.isChecked());
        }
        return ticks;
    }

    @Test
    public void bannerShowsTheServersImagesAndAnHttpBannerOpensTheWebPage() throws Exception {
        TabMainActivity activity = start(null);
        // The banner's first child is taken to be its ViewPager.
        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(R.id.baBookBanner)).getChildAt(0);
        // The wait holds until the adapter reports two pages and both page views exist, so the
        // click below has a view to act on.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2);
        // The second banner page has an http link, so tapping it must open WebViewActivity with
        // that link in the url extra.
        pager.getChildAt(1).performClick();
        assertEquals("http://speech.example:6080/info/book/2001.html", started(WebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void shelfShowsServerBookNotebookAndAddTileRefreshesOnLoginAndDeletesANotebook() throws Exception {
        String userId = register("13711000111", "书友");
        AppApi api = ApiFactory.getAppApi();
        api.addWebSourceBook("网上的书", "http://news.example/book", null, userId, "android_book.jpg").execute();
        api.addMemorandum(userId, "我的笔记", "内容").execute();
        TabMainActivity activity = start(null);
        // Before login the shelf shows only the add tile, even though the server already holds a
        // book and a notebook for this user.
        waitFor(() -> shelf(activity) != null && texts(shelf(activity)).equals(Arrays.asList("+", "")));
        login("13711000111");
        // After login the shelf reloads from the server and lists the notebook, then the book,
        // then the add tile.
        waitFor(() -> texts(shelf(activity)).equals(Arrays.asList("我的笔记", "网上的书", "+", "")));
        // a selection ended with 取消 leaves no tick: the next long press ticks only its tile
        shelf(activity).getChildAt(1).performLongClick();
        waitFor(() -> ticked(shelf(activity)).equals(Arrays.asList(false, true, false)));
        activity.findViewById(R.id.tvCancelDelete).performClick();
        waitFor(() -> ticked(shelf(activity)).equals(Arrays.asList(false, false, false)));
        // After 取消, a new long press on the notebook must tick only the notebook, so the earlier
        // tick must not come back.
        shelf(activity).getChildAt(0).performLongClick();
        waitFor(() -> ticked(shelf(activity)).equals(Arrays.asList(true, false, false)));
        // The delete label counts the ticked tiles, here one.
        assertEquals("移出书架（1）", ((TextView) activity.findViewById(R.id.tvDelBook)).getText().toString());
        // deleting the ticked notebook removes it on the server
        activity.findViewById(R.id.flDelBookLayout).performClick();
        waitFor(() -> dialogWith("是否将选中书籍或备忘录移出书架") != null);
        dialogWith("是否将选中书籍或备忘录移出书架").findViewById(R.id.btn_confirm).performClick();
        // The server's notebook list is polled until it is empty, which shows that confirming the
        // dialog deleted the notebook on the server as well as on screen.
        waitFor(() -> api.getMemorandumList(userId).execute().body().getData().isEmpty());
        waitFor(() -> texts(shelf(activity)).equals(Arrays.asList("网上的书", "+", "")));
    }

    @Test
    public void theBookTabsViewMadeAgainKeepsItsShelfAndRefreshesItOnLogin() throws Exception {
        String userId = register("13711000151", "重建");
        ApiFactory.getAppApi().addWebSourceBook("又一本书", "http://news.example/again", null, userId, "android_book.jpg").execute();
        TabMainActivity activity = start(null);
        waitFor(() -> shelf(activity) != null && texts(shelf(activity)).equals(Arrays.asList("+", "")));
        // the tab pager takes a page's view down and makes it again, keeping the fragment
        FragmentManager tabs = activity.getSupportFragmentManager();
        Fragment bookTab = tabs.getFragments().stream().filter(f -> f instanceof ListenBookFragment).findFirst().get();
        // Detaching and then attaching the fragment destroys its view and makes it again, which is
        // what the tab pager does.
        tabs.beginTransaction().detach(bookTab).commitNow();
        tabs.beginTransaction().attach(bookTab).commitNow();
        waitFor(() -> shelf(activity) != null && texts(shelf(activity)).equals(Arrays.asList("+", "")));
        login("13711000151");
        // The remade view must still refresh on login and show the server's book.
        waitFor(() -> texts(shelf(activity)).equals(Arrays.asList("又一本书", "+", "")));
    }

    @Test
    public void twoSelectedBooksAreDeletedOnTheServerAndAPlainTapOnlyOpensABook() throws Exception {
        String userId = register("13711000131", "删书");
        AppApi api = ApiFactory.getAppApi();
        for (String name : new String[]{"甲书", "乙书", "丙书"}) {
            api.addWebSourceBook(name, "http://news.example/" + name, null, userId, "android_book.jpg").execute();
        }
        login("13711000131");
        TabMainActivity activity = start(null);
        // Four children are expected: the three books plus the add tile.
        waitFor(() -> shelf(activity) != null && shelf(activity).getChildCount() == 4);
        RecyclerView shelf = shelf(activity);
        // Outside selection mode a plain tap only opens the book's URL in BookWebViewActivity.
        shelf.getChildAt(0).performClick();
        assertEquals("http://news.example/甲书", started(BookWebViewActivity.class).getStringExtra("url"));
        shelf.getChildAt(1).performLongClick();
        waitFor(() -> shelf.getChildAt(2).findViewById(R.id.cbSelected).isShown());
        // Once selection has started with the long press on 乙书, a plain tap on 丙书 adds it to the
        // selection instead of opening it.
        shelf.getChildAt(2).performClick();
        activity.findViewById(R.id.flDelBookLayout).performClick();
        waitFor(() -> dialogWith("是否将选中书籍或备忘录移出书架") != null);
        dialogWith("是否将选中书籍或备忘录移出书架").findViewById(R.id.btn_confirm).performClick();
        // Only the untouched first book and the add tile remain, and the server list below must
        // agree.
        waitFor(() -> texts(shelf(activity)).equals(Arrays.asList("甲书", "+", "")));
        List<BookInfo> left = api.getBookList(userId, 1).execute().body().getData();
        assertEquals(1, left.size());
        assertEquals("甲书", left.get(0).getBookName());
    }

    @Test
    public void searchShowsTheHotWordsAndAWordOpensTheSearchPage() throws Exception {
        TabMainActivity activity = start(null);
        activity.findViewById(R.id.tvSearchBook).performClick();
        // The search screen is built from the intent the book tab started, so it gets the same
        // extras.
        SearchBookActivity search = Robolectric.buildActivity(SearchBookActivity.class,
                started(SearchBookActivity.class)).setup().get();
        RecyclerView hotWords = (RecyclerView) search.findViewById(R.id.rvHotWords);
        // The hot words must appear in the order the server returns them.
        waitFor(() -> texts(hotWords).equals(Arrays.asList("小象过河", "声音从哪里来", "会说话的书包", "科普")));
        hotWords.getChildAt(0).performClick();
        String url = started(BookWebViewActivity.class).getStringExtra("url");
        assertTrue(url, url.startsWith("http://speech.example:6080/info/search.html?word="));
        // The search page is fetched over HTTP from the backend. The \A delimiter makes the
        // Scanner return the whole body as one token, and that body must contain a link to book
        // 1001 titled 小象过河.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("/info/book/1001.html\">小象过河</a>"));
        }
    }
}
