/*
 * Builds a search screen: a query box, a search button, the keyboard's search action and a list of
 * hot words laid out by FlowLayoutManager. Each way into search goes through search(), which drops
 * empty words and opens BookWebViewActivity on SEARCH_URL with the word URL-encoded. The hot words
 * load once from the server in onCreate, and the adapter reads the shared hotWords list, which the
 * reply replaces.
 */
package com.zenvivo.fininfo.view;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.network.ApiCallback;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.view.base.BaseAppCompatActivity;
import com.zenvivo.fininfo.widget.FlowLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Book search: a query box and the server's hot words laid out in rows. A typed query or a tapped
 * hot word opens the server's search page for it, where a found page can be read or added to the
 * shelf.
 */
public class SearchBookActivity extends BaseAppCompatActivity {

    /**
     * The query is appended after Uri.encode, so spaces and non-ASCII text become percent escapes,
     * e.g. "a b" gives word=a%20b.
     */
    private static final String SEARCH_URL = "http://speech.example:6080/info/search.html?word=";

    private EditText queryInput;
    /**
     * Starts empty so the list shows nothing until the server's words arrive; the reply replaces
     * this list rather than filling it.
     */
    private List<String> hotWords = new ArrayList<>();
    private HotWordAdapter hotWordAdapter = new HotWordAdapter();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_book);
        queryInput = (EditText) findViewById(R.id.etSearchInput);
        findViewById(R.id.imvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tvSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so a query of only spaces counts as empty and search() ignores it.
                search(queryInput.getText().toString().trim());
            }
        });
        queryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves any other editor action to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                search(queryInput.getText().toString().trim());
                return true;
            }
        });
        RecyclerView hotWordList = (RecyclerView) findViewById(R.id.rvHotWords);
        hotWordList.setLayoutManager(new FlowLayoutManager());
        hotWordList.setAdapter(hotWordAdapter);
        loadHotWords();
    }

    private void search(String word) {
        // A null or empty word opens no page.
        if (TextUtils.isEmpty(word)) {
            return;
        }
        BookWebViewActivity.start(activity, SEARCH_URL + Uri.encode(word), true);
    }

    private void loadHotWords() {
        ApiFactory.getAppApi().getHotWords().enqueue(new ApiCallback<List<String>>() {
            @Override
            public void onSuccess(ResponseEntity<List<String>> response) {
                // A null data list keeps the current words rather than clearing them.
                if (response.getData() != null) {
                    // The list is swapped and the adapter redraws every row, since the old and new
                    // lists can differ in size.
                    hotWords = response.getData();
                    hotWordAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int code, String errorMsg, ResponseEntity<List<String>> response) {
                showToast(response.getNote());
            }
        });
    }

    private class HotWordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself; the layout's
            // root must be a TextView, as onBindViewHolder casts it to one.
            View itemView = getLayoutInflater().inflate(R.layout.item_search_hot_word, parent, false);
            // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(itemView) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String word = hotWords.get(position);
            ((TextView) holder.itemView).setText(word);
            // The listener is set again on each bind because rows are recycled, and each must
            // search for its current word.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Puts the tapped word into the box before searching, so the box shows the
                    // query that was run.
                    queryInput.setText(word);
                    search(word);
                }
            });
        }

        @Override
        public int getItemCount() {
            return hotWords.size();
        }
    }
}
