/*
 * Renders a recognized-text message as a chat row with an avatar, the text and a send-failure
 * icon. bindResult fills the holder and, when the send state is 2, shows the icon and passes its
 * clicks to the listener given to setClickListener. The position passed is the holder's adapter
 * position at click time. matchesType and isClickable always return false, and the view type is 1.
 */
package com.zenvivo.fininfo.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.adapter.DelegateViewHolder;

public class RecognizeResultDelegate implements ChatItemDelegate<RecognizeResultDelegate.ResultViewHolder, TextMessage> {

    private Context context;

    public RecognizeResultDelegate(Context context) {
        this.context = context;
    }

    @Override
    public DelegateViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_recognize_result, parent, false);
        return new ResultViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ResultViewHolder viewHolder, TextMessage item, int position) {
        bindResult(viewHolder, item);
    }

    @Override
    public boolean matchesType(int viewType, TextMessage item) {
        return false;
    }

    @Override
    public boolean isClickable(int position, TextMessage item) {
        return false;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    private void bindResult(final ResultViewHolder holder, final TextMessage item) {
        holder.setContent(item.getContent());
        // state 2: sending failed, show the retry icon
        if (item.getSendState() == 2) {
            holder.failureView.setVisibility(View.VISIBLE);
            // A new listener is attached on every bind because holders are reused; reading
            // getAdapterPosition() at click time keeps the position right after the list changes.
            holder.failureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(v, holder.getAdapterPosition());
                    }
                }
            });
        } else {
            // Hiding the icon here matters because a recycled holder may still show it from a
            // failed message bound earlier.
            holder.failureView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up its views once at creation; setContent also resets the avatar image on every bind.
     */
    public class ResultViewHolder extends DelegateViewHolder {

        ImageView avatarView;
        ImageView failureView;
        TextView contentView;

        ResultViewHolder(View itemView) {
            super(itemView);
            initViews(itemView);
        }

        private void initViews(View itemView) {
            contentView = (TextView) itemView.findViewById(R.id.tvContent);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
            failureView = (ImageView) itemView.findViewById(R.id.imvSendFailure);
        }

        void setContent(String text) {
            contentView.setText(text);
            avatarView.setImageResource(R.drawable.ic_boy_avatar);
        }

    }

    /**
     * Optional; while it is null, taps on the failure icon do nothing.
     */
    private RecognizeResultDelegate.OnItemClickListener clickListener;

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

}
