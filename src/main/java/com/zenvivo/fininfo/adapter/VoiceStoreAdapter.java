/*
 * Builds a sectioned voice list for a RecyclerView: a title row, the user's own voices or a
 * placeholder, a second title row, then the remaining voice rows. rebuildItems flattens the lists
 * given to the setters into row objects. Each row object reports its view type; the adapter asks a
 * per-type prototype kept in a SparseArray to inflate a holder, then asks the row at that position
 * to bind it. Rows keep only an index and read the shared list fields when bound, so the setters
 * change nothing shown until rebuildItems runs again. Taps and long presses go to
 * OnItemClickListener with the adapter position, while avatar, share and create-button taps go to
 * ItemActionListener with the tapped view's id.
 */
package com.zenvivo.fininfo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse;
import com.zenvivo.fininfo.widget.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class VoiceStoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The view-type keys. Each row returns one of these from getViewType, and onCreateViewHolder
     * uses it to look up the matching prototype in itemFactories, so every value must be distinct
     * and registered in the constructor.
     */
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_USER_VOICE_ITEM = 2;
    public static final int TYPE_DEFAULT_VOICE_ITEM = 3;
    public static final int TYPE_EMPTY = 4;

    /**
     * Used for resource colors in buildQueueHint and as the Picasso context when loading avatars.
     */
    private Context context;
    // 展示数据的
    private List<VoiceStoreItem> items;
    // 我的音色
    private List<FindAudioListResponse.AudioInfo> userList;
    // 收藏音色
    private List<FindAudioListResponse.AudioInfo> collectionList;
    // 默认音色
    private List<FindAudioListResponse.AudioInfo> defaultList;
    // item类型与对应创建ViewHolder的方法
    private SparseArray<VoiceStoreItem> itemFactories;

    /**
     * Both listeners may be left null. Every callback that uses them checks for null first, so
     * taps are silently ignored until a listener is set.
     */
    private OnItemClickListener clickListener;
    private ItemActionListener itemActionListener;
    private final LayoutInflater inflater;
    /**
     * A single instance is shared by every avatar load, so all avatars get the same circular crop.
     */
    private final CircleTransform circleTransform;
    // 已选音色
    private FindAudioListResponse.AudioInfo selectedAudio;

    /**
     * Set only by rebuildItems. It is true when the user section shows the placeholder row instead
     * of voice rows.
     */
    private boolean userListEmpty;

    /**
     * The prototypes registered here are built with the no-argument constructors. They are only
     * ever asked to create holders and are never bound, because their title or index is unset.
     * items starts empty, so the adapter reports 0 rows until rebuildItems runs.
     */
    public VoiceStoreAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        circleTransform = new CircleTransform();

        // Keys are the TYPE_ constants. A view type with no entry here makes get return null in
        // onCreateViewHolder.
        itemFactories = new SparseArray<>();
        itemFactories.append(TYPE_TITLE, new TitleItem());
        itemFactories.append(TYPE_USER_VOICE_ITEM, new UserVoiceItem());
        itemFactories.append(TYPE_DEFAULT_VOICE_ITEM, new DefaultVoiceItem());
        itemFactories.append(TYPE_EMPTY, new EmptyItem());
        items = new ArrayList<>();
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setUserList(List<FindAudioListResponse.AudioInfo> userList) {
        this.userList = userList;
    }

    public void setDefaultList(List<FindAudioListResponse.AudioInfo> defaultList) {
        this.defaultList = defaultList;
    }

    /**
     * Example: with 2 user voices, 3 default voices and no collection list, the rows are title,
     * user 0, user 1, title, default 0, default 1, default 2, which is 7 rows. With an empty or
     * null user list, the rows are title, placeholder, title, followed by the default rows.
     */
    public void rebuildItems() {
        items.clear();
        // Resets the flag so that a placeholder from an earlier rebuild does not leave it true
        // once the user list has entries.
        userListEmpty = false;

        items.add(new TitleItem("我的声音"));
        if (userList != null && userList.size() > 0) {
            for (int i = 0; i < userList.size(); i++) {
                items.add(new UserVoiceItem(i));
            }
        } else {
            items.add(new EmptyItem());
            userListEmpty = true;
        }

        items.add(new TitleItem("收藏声音"));
        if (collectionList != null && collectionList.size() > 0) {
            for (int i = 0; i < collectionList.size(); i++) {
                items.add(new DefaultVoiceItem(i));
            }
        }
        // These rows sit under the same second title. No placeholder is added when these lists are
        // empty, so that section can be a title alone.
        if (defaultList != null && defaultList.size() > 0) {
            for (int i = 0; i < defaultList.size(); i++) {
                items.add(new DefaultVoiceItem(i));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row object decides its own type, so headers, placeholders and voice rows can be
        // mixed in any order in items.
        return items.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView passes only the type here, not a position, so the holder comes from the
        // registered prototype rather than from a row in items.
        return itemFactories.get(viewType).createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding is delegated to the row at this position, because that row holds the title text
        // or the list index the holder needs.
        items.get(position).bindViewHolder(holder, position);
    }

    /**
     * Meaningful only after rebuildItems has run. Before that it is false.
     */
    public boolean isUserListEmpty() {
        return userListEmpty;
    }

    public void setSelectedAudio(FindAudioListResponse.AudioInfo selectedAudio) {
        this.selectedAudio = selectedAudio;
    }

    /**
     * Colors the count differently from the text around it. For waitNum 12 the text is
     * "前面还有12人在排队" (10 chars): [0,4) text_second, [4,6) colorPrimary, [6,10) text_second. s is
     * used only for its length, and it matches the formatted digits, e.g. "-3" is 2 chars either
     * way.
     */
    private SpannableString buildQueueHint(int waitNum) {
        String s = waitNum + "";
        String resultStr = String.format("前面还有%s人在排队", waitNum);
        SpannableString spannableString = new SpannableString(resultStr);
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_second)), 0, "前面还有".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)), "前面还有".length(), "前面还有".length() + s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_second)), "前面还有".length() + s.length(), resultStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the voice for user and default rows, and null for title and placeholder rows.
     * Position 0 is always a title after rebuildItems, so getAudioAt(0) returns null, and callers
     * must expect null for header positions.
     */
    public FindAudioListResponse.AudioInfo getAudioAt(int position) {
        VoiceStoreItem item = items.get(position);
        if (item instanceof UserVoiceItem) {
            return ((UserVoiceItem) item).getAudio();
        } else if (item instanceof DefaultVoiceItem) {
            return ((DefaultVoiceItem) item).getAudio();
        }
        return null;
    }

    public void setItemActionListener(ItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    /**
     * Each row kind both creates its holder and binds it. The adapter keeps one instance per type
     * as a factory and one instance per displayed row.
     */
    public interface VoiceStoreItem<T> {
        RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

        void bindViewHolder(RecyclerView.ViewHolder holder, int position);

        int getViewType();
    }

    /**
     * A header row. The instance registered as a factory has a null title and is never bound.
     */
    private class TitleItem implements VoiceStoreItem<String> {
        private String title;

        public TitleItem() {
        }

        public TitleItem(String title) {
            this.title = title;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
            return new TitleViewHolder(inflater.inflate(R.layout.item_voice_store_title, parent, false));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TitleViewHolder) holder).titleText.setText(title);
        }

        @Override
        public int getViewType() {
            return TYPE_TITLE;
        }
    }

    /**
     * Looks up the title view once per holder, so rebinding a recycled header only sets the text.
     */
    private class TitleViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView titleText;

        public TitleViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleText = (TextView) findViewById(R.id.tvTitle);
        }

        private View findViewById(int id) {
            return rootView.findViewById(id);
        }
    }

    /**
     * A row for one of the user's own voices. position is an index into userList, not an adapter
     * position.
     */
    private class UserVoiceItem implements VoiceStoreItem<FindAudioListResponse.AudioInfo> {
        private int position;

        public UserVoiceItem() {
        }

        public UserVoiceItem(int position) {
            this.position = position;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
            return new UserVoiceViewHolder(inflater.inflate(R.layout.item_voice_store, parent, false));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final UserVoiceViewHolder viewHolder = (UserVoiceViewHolder) holder;
            // Captured once at bind time, so the click handlers below report the adapter position
            // as it was when the row was bound.
            final int currentPos = viewHolder.getAdapterPosition();
            FindAudioListResponse.AudioInfo audioInfo = getAudio();
            // Loads the avatar asynchronously into the recycled ImageView, cropped to a circle.
            Picasso.with(context).load(audioInfo.getPhotoPath()).transform(circleTransform).into(viewHolder.avatarImage);
            viewHolder.nameText.setText(audioInfo.getAudioName());
            // Each of the four branches sets all five status views and the tap listener. Holders
            // are recycled, so a view left untouched would keep the state of the row it last
            // showed. Only a finished voice gets a tap listener.
            if (audioInfo.getFinishFlag() == FindAudioListResponse.AudioInfo.VOICE_STATUS_FINISHED) {
                // 声音可以使用
                viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            clickListener.onItemClick(currentPos);
                        }
                    }
                });
                viewHolder.doingText.setVisibility(View.GONE);
                viewHolder.coverView.setVisibility(View.GONE);
                viewHolder.hintText.setVisibility(View.GONE);
                viewHolder.arrowImage.setVisibility(View.VISIBLE);
                viewHolder.waitNumText.setVisibility(View.GONE);
            } else if (audioInfo.getFinishFlag() == FindAudioListResponse.AudioInfo.VOICE_STATUS_DOING) {
                // 声音正在制作,无法使用
                viewHolder.doingText.setVisibility(View.VISIBLE);
                viewHolder.coverView.setVisibility(View.GONE);
                viewHolder.hintText.setVisibility(View.GONE);
                viewHolder.arrowImage.setVisibility(View.GONE);
                viewHolder.waitNumText.setVisibility(View.GONE);
                viewHolder.contentLayout.setOnClickListener(null);
            } else if (audioInfo.getFinishFlag() == FindAudioListResponse.AudioInfo.VOICE_STATUS_FAILURE) {
                // 声音制作失败
                viewHolder.coverView.setVisibility(View.VISIBLE);
                viewHolder.doingText.setVisibility(View.GONE);
                viewHolder.arrowImage.setVisibility(View.GONE);
                viewHolder.waitNumText.setVisibility(View.GONE);
                viewHolder.contentLayout.setOnClickListener(null);
                viewHolder.hintText.setText("声音制作失败");
                viewHolder.hintText.setVisibility(View.VISIBLE);
            } else {
                // 声音排队中,无法使用
                viewHolder.doingText.setVisibility(View.GONE);
                viewHolder.coverView.setVisibility(View.GONE);
                viewHolder.hintText.setVisibility(View.GONE);
                viewHolder.arrowImage.setVisibility(View.GONE);
                viewHolder.waitNumText.setVisibility(View.VISIBLE);
                // Any status not matched above is shown as queued, with the waiting count colored
                // by buildQueueHint.
                viewHolder.waitNumText.setText(buildQueueHint(audioInfo.getWaitNum()));
                viewHolder.contentLayout.setOnClickListener(null);
            }

            // The long press is set in every state, unlike the tap. Returning true consumes the
            // event so that a tap does not follow it.
            viewHolder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (clickListener != null) {
                        clickListener.onItemLongClick(currentPos);
                    }
                    return true;
                }
            });
            // Passes the tapped view's id (avatar or share) so the listener can tell these actions
            // apart from each other and from the empty row's create button.
            View.OnClickListener actionClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemActionListener != null) {
                        itemActionListener.onItemAction(view.getId(), currentPos);
                    }
                }
            };
            viewHolder.avatarImage.setOnClickListener(actionClick);
            viewHolder.shareText.setOnClickListener(actionClick);
        }

        @Override
        public int getViewType() {
            return TYPE_USER_VOICE_ITEM;
        }

        /**
         * Reads userList at bind time. If the list shrinks after rebuildItems without another
         * rebuild, this index can fall outside it.
         */
        public FindAudioListResponse.AudioInfo getAudio() {
            return userList.get(position);
        }
    }

    /**
     * Shares the item_voice_store layout with the default rows. Every child is looked up once in
     * the constructor, so binding does no view searches.
     */
    private class UserVoiceViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView avatarImage;
        TextView nameText;
        View contentLayout;
        TextView statusText;
        TextView shareText;
        TextView waitNumText;
        TextView hintText;
        TextView doingText;
        ImageView arrowImage;
        View coverView;

        public UserVoiceViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            bindViews();
        }

        private View findViewById(int id) {
            return rootView.findViewById(id);
        }

        private void bindViews() {
            nameText = (TextView) findViewById(R.id.tvVoiceName);
            statusText = (TextView) findViewById(R.id.tvVoiceStatus);
            shareText = (TextView) findViewById(R.id.tvShareVoice);
            waitNumText = (TextView) findViewById(R.id.tvWaitNum);
            hintText = (TextView) findViewById(R.id.tvHint);
            doingText = (TextView) findViewById(R.id.tvDoing);
            avatarImage = (ImageView) findViewById(R.id.imvVoiceAvatar);
            arrowImage = (ImageView) findViewById(R.id.imvRightArray);
            contentLayout = findViewById(R.id.lltContent);
            coverView = findViewById(R.id.viewCover);
        }
    }

    /**
     * A row for a voice outside the user's own list. position is a list index resolved through
     * getAudio, not an adapter position.
     */
    private class DefaultVoiceItem implements VoiceStoreItem<FindAudioListResponse.AudioInfo> {

        private int position;

        public DefaultVoiceItem() {
        }

        public DefaultVoiceItem(int position) {
            this.position = position;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
            return new DefaultVoiceViewHolder(inflater.inflate(R.layout.item_voice_store, parent, false));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final DefaultVoiceViewHolder viewHolder = (DefaultVoiceViewHolder) holder;
            final int currentPos = viewHolder.getAdapterPosition();
            FindAudioListResponse.AudioInfo audioInfo = getAudio();
            Picasso.with(context).load(audioInfo.getPhotoPath()).transform(circleTransform).into(viewHolder.avatarImage);
            viewHolder.nameText.setText(audioInfo.getAudioName());
            // The status label is hidden for every row of this kind.
            viewHolder.statusText.setVisibility(View.GONE);
            // A deleted voice is covered, gets a hint and loses its tap listener. The other branch
            // restores the same views, so a recycled holder does not keep the deleted look.
            if (audioInfo.isDeleted()) {
                viewHolder.coverView.setVisibility(View.VISIBLE);
                viewHolder.hintText.setVisibility(View.VISIBLE);
                viewHolder.hintText.setText("声音已删除,无法使用");
                viewHolder.arrowImage.setVisibility(View.GONE);
                viewHolder.contentLayout.setOnClickListener(null);
            } else {
                viewHolder.coverView.setVisibility(View.GONE);
                viewHolder.hintText.setVisibility(View.GONE);
                viewHolder.arrowImage.setVisibility(View.VISIBLE);
                viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            clickListener.onItemClick(currentPos);
                        }
                    }
                });
            }
            // Long press is enabled only for collection-type voices. Other rows clear the listener
            // so that a holder recycled from a collection row does not keep it.
            if (audioInfo.getVoiceType() == FindAudioListResponse.AudioInfo.VOICE_TYPE_COLLECTION_LIST) {
                viewHolder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (clickListener != null) {
                            clickListener.onItemLongClick(currentPos);
                        }
                        return true;
                    }
                });
            } else {
                viewHolder.contentLayout.setOnLongClickListener(null);
            }
            // Only the share view reports an action here. The avatar has no listener in these
            // rows, unlike in user rows.
            viewHolder.shareText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemActionListener != null) {
                        itemActionListener.onItemAction(view.getId(), currentPos);
                    }
                }
            });
        }

        @Override
        public int getViewType() {
            return TYPE_DEFAULT_VOICE_ITEM;
        }

        /**
         * Resolves the stored index against defaultList when the row is bound.
         */
        public FindAudioListResponse.AudioInfo getAudio() {
            return defaultList.get(position);
        }
    }

    /**
     * Static, because it needs nothing from the adapter. It uses the same layout as user rows but
     * skips the wait-count and in-progress views.
     */
    static class DefaultVoiceViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView avatarImage;
        TextView nameText;
        View contentLayout;
        TextView statusText;
        TextView shareText;
        TextView hintText;
        ImageView arrowImage;
        View coverView;

        public DefaultVoiceViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            bindViews();
        }

        private View findViewById(int id) {
            return rootView.findViewById(id);
        }

        private void bindViews() {
            nameText = (TextView) findViewById(R.id.tvVoiceName);
            statusText = (TextView) findViewById(R.id.tvVoiceStatus);
            shareText = (TextView) findViewById(R.id.tvShareVoice);
            hintText = (TextView) findViewById(R.id.tvHint);
            avatarImage = (ImageView) findViewById(R.id.imvVoiceAvatar);
            arrowImage = (ImageView) findViewById(R.id.imvRightArray);
            contentLayout = findViewById(R.id.lltContent);
            coverView = findViewById(R.id.viewCover);
        }
    }

    /**
     * The placeholder shown in the user section when there are no user voices. It has no data of
     * its own, so a single class serves both as the factory and as the row.
     */
    private class EmptyItem implements VoiceStoreItem<String> {

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
            return new EmptyViewHolder(inflater.inflate(R.layout.item_voice_store_my_voice_empty, parent, false));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The button reports its own view id with this captured position, so the action
            // listener can tell a create tap from avatar and share taps.
            final int currentPos = holder.getAdapterPosition();

            ((EmptyViewHolder) holder).createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemActionListener != null) {
                        itemActionListener.onItemAction(view.getId(), currentPos);
                    }
                }
            });
        }

        @Override
        public int getViewType() {
            return TYPE_EMPTY;
        }
    }

    /**
     * Holds only the create button of the placeholder layout, looked up once per holder.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        Button createButton;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            createButton = (Button) rootView.findViewById(R.id.btnCreateMyVoice);
        }
    }

    /**
     * actionId is the id of the clicked view (avatar, share or create button). itemPosition is
     * the adapter position.
     */
    public interface ItemActionListener {
        void onItemAction(int actionId, int itemPosition);
    }
}
