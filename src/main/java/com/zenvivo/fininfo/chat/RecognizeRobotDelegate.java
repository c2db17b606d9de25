/*
 * Renders an answer message as a chat row whose HTML content has in-app links, a play icon, and a
 * detail link for long text. On bind, each URLSpan is replaced by a LinkSpan, and each row's
 * length class is cached per position in positionStates so it is measured only on first display.
 * playingPosition, set from outside, decides which row runs the speech animation. Clicks on the
 * play icon and the detail link both go to one OnItemClickListener with the row's adapter
 * position.
 */
package com.zenvivo.fininfo.chat;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.adapter.DelegateViewHolder;
import com.zenvivo.fininfo.view.BookWebViewActivity;

public class RecognizeRobotDelegate implements ChatItemDelegate<RecognizeRobotDelegate.RobotViewHolder, AnswerMessage> {

    private Context context;
    /**
     * Filled by the pre-draw callback in bindRobotItem and read on later binds, so a row's line
     * count is measured only once.
     */
    private SparseArray<Integer> positionStates = new SparseArray<>();
    /**
     * -1 means no row is playing; it is checked only during a bind, so a change shows when a row
     * is next bound.
     */
    private int playingPosition = -1;

    public RecognizeRobotDelegate(Context context) {
        this.context = context;
    }

    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
    }

    @Override
    public DelegateViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_recognize_robot, parent, false);
        return new RobotViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RobotViewHolder viewHolder, AnswerMessage item, int position) {
        bindRobotItem(viewHolder, item, position);
    }

    @Override
    public boolean matchesType(int viewType, AnswerMessage item) {
        return false;
    }

    @Override
    public boolean isClickable(int position, AnswerMessage item) {
        return false;
    }

    @Override
    public int getViewType() {
        return 2;
    }

    private void bindRobotItem(final RobotViewHolder holder, AnswerMessage item, int position) {
        holder.contentView.setText(Html.fromHtml(item.getContent()));
        // LinkMovementMethod is what lets the ClickableSpans in this TextView receive taps.
        holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = holder.contentView.getText();
        // URLSpans can only be read from Spannable text; otherwise the HTML-parsed text stays as
        // it is.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable spannableText = (Spannable) text;
            URLSpan[] urlSpans = spannableText.getSpans(0, end, URLSpan.class);
            // Copies the text, clears every span (including bold and other HTML styling), then
            // re-adds only the links as LinkSpans at the same offsets; a link over characters 4 to
            // 10 keeps 4 to 10.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
            spannableStringBuilder.clearSpans();
            for (URLSpan urlSpan : urlSpans) {
                spannableStringBuilder.setSpan(new RecognizeRobotDelegate.LinkSpan(urlSpan.getURL()), spannableText.getSpanStart(urlSpan), spannableText.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.contentView.setText(spannableStringBuilder);
        }

        // 0: not measured yet, 1: short text, 2: long text with "detail" link
        int state = positionStates.get(position, 0);
        switch (state) {
            case 0:
                // On first display, waits until layout has run so getLineCount() is valid, removes
                // itself so it fires once, and caches the result under the holder's current
                // adapter position.
                holder.contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        holder.contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Fewer than 8 lines counts as short; 8 or more shows the detail link.
                        if (holder.contentView.getLineCount() < 8) {
                            holder.detailView.setVisibility(View.GONE);
                            positionStates.put(holder.getAdapterPosition(), 1);
                        } else {
                            holder.detailView.setVisibility(View.VISIBLE);
                            positionStates.put(holder.getAdapterPosition(), 2);
                        }
                        // Returning true lets the pending frame draw as planned.
                        return true;
                    }
                });
                break;
            case 1:
                holder.detailView.setVisibility(View.GONE);
                break;
            case 2:
                holder.detailView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        holder.showDivider();
        // Every bind either starts or stops the animation, so a recycled holder never keeps
        // another row's playing state.
        if (position == playingPosition) {
            holder.startSpeechAnimation();
        } else {
            holder.stopSpeechAnimation();
        }

        holder.speechIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });

        holder.detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    public class RobotViewHolder extends DelegateViewHolder {

        TextView contentView;
        TextView detailView;
        View dividerView;
        ImageView speechIcon;
        AnimationDrawable speechAnimation;

        RobotViewHolder(View itemView) {
            super(itemView);
            initViews(itemView);
        }

        private void initViews(View itemView) {
            contentView = itemView.findViewById(R.id.tvContent);
            detailView = itemView.findViewById(R.id.tvDetail);
            dividerView = itemView.findViewById(R.id.dividerView);
            speechIcon = itemView.findViewById(R.id.item_speech_iv);
        }

        void showDivider() {
            // The divider and the play icon are shown together, and only when the layout has a
            // divider view.
            if (dividerView != null) {
                dividerView.setVisibility(View.VISIBLE);
                speechIcon.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Resets to the static play drawable; clearing the reference makes the next start load the
         * animation drawable again.
         */
        void stopSpeechAnimation() {
            if (speechAnimation != null) {
                speechAnimation.stop();
                speechAnimation = null;
            }
            speechIcon.setBackgroundResource(R.drawable.ic_conversation_play_3);
        }

        /**
         * The animation resource is set and cast to AnimationDrawable only when no animation is
         * held, so that resource has to be an animation list.
         */
        void startSpeechAnimation() {
            if (speechAnimation == null) {
                speechIcon.setBackgroundResource(R.drawable.speech_play_anim);
                speechAnimation = (AnimationDrawable) speechIcon.getBackground();
            }
            speechAnimation.start();
        }

    }

    /**
     * Replaces URLSpan so a tapped link opens in BookWebViewActivity through this delegate's
     * context, and draws links without an underline.
     */
    private class LinkSpan extends ClickableSpan {

        private String url;

        public LinkSpan(String url) {
            this.url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            BookWebViewActivity.start(context, url, true);
        }
    }

    /**
     * Shared by the play icon and the detail link; the clicked View tells them apart.
     */
    private RecognizeRobotDelegate.OnItemClickListener clickListener;

    public void setClickListener(RecognizeRobotDelegate.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

}
