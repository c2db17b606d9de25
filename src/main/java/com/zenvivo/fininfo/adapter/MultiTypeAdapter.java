/*
 * Maps each message to a view type by searching the delegates' message classes, which are found
 * once per delegate at registration by reflecting on its generic interface. delegates and
 * messageClasses share their keys (the view type) and are written together in registerDelegate.
 * Creating and binding rows is forwarded to the delegate for that view type, and clicks report
 * adapter positions. Every message class in the list needs a registered delegate before the list
 * is shown.
 */
package com.zenvivo.fininfo.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivo.fininfo.chat.ChatItemDelegate;
import com.zenvivo.fininfo.chat.ChatMessage;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Shows a list of chat messages; each row is created and bound by the registered delegate whose
 * message class (the second type argument of ChatItemDelegate) the message is an instance of.
 */
public class MultiTypeAdapter extends RecyclerView.Adapter<DelegateViewHolder> {

    /**
     * Held by reference: the caller changes this list and then notifies the adapter.
     */
    private final List<ChatMessage> items;
    private final SparseArray<ChatItemDelegate> delegates = new SparseArray<>();
    private final SparseArray<Class<?>> messageClasses = new SparseArray<>();
    private OnItemClickListener onItemClickListener;

    public MultiTypeAdapter(List<ChatMessage> items) {
        this.items = items;
    }

    public void registerDelegate(ChatItemDelegate delegate) {
        delegates.put(delegate.getViewType(), delegate);
        // A second delegate with the same view type replaces both entries for that key.
        messageClasses.put(delegate.getViewType(), messageClassOf(delegate.getClass()));
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public ChatMessage getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage item = items.get(position);
        // SparseArray keeps its keys sorted, so classes are tried in ascending view type order. A
        // message matching several classes, such as a subclass and ChatMessage itself, goes to the
        // lowest view type, not the most specific class.
        for (int i = 0; i < messageClasses.size(); i++) {
            if (messageClasses.valueAt(i).isInstance(item)) {
                return messageClasses.keyAt(i);
            }
        }
        // A message that matches no registered class fails here, during layout.
        throw new IllegalStateException("No delegate for " + item.getClass().getName());
    }

    @Override
    public DelegateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so a delegate is registered for it.
        final DelegateViewHolder holder = delegates.get(viewType)
                .onCreateViewHolder(LayoutInflater.from(parent.getContext()), parent);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(DelegateViewHolder holder, int position) {
        // getItemViewType repeats the class search on every bind.
        delegates.get(getItemViewType(position)).onBindViewHolder(holder, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static Class<?> messageClassOf(Class<?> delegateClass) {
        // Walks up the superclasses so a delegate can inherit the ChatItemDelegate implements
        // clause from its parent. Only the interfaces each class names directly are checked.
        for (Class<?> c = delegateClass; c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType
                        && ((ParameterizedType) type).getRawType() == ChatItemDelegate.class) {
                    // Index 1 is the message type argument. It must be a plain class for this cast
                    // to succeed.
                    return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[1];
                }
            }
        }
        // If no type argument is found, the delegate falls back to ChatMessage and so matches
        // every message.
        return ChatMessage.class;
    }
}
