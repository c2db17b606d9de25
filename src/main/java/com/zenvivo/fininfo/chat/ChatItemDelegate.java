/*
 * Contract for one chat row type: a delegate inflates its view holder, binds a message to it,
 * reports its view type, and answers type and clickability checks.
 */
package com.zenvivo.fininfo.chat;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenvivo.fininfo.adapter.DelegateViewHolder;

public interface ChatItemDelegate<ViewHolder extends DelegateViewHolder, Message extends ChatMessage> {

    DelegateViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent);

    void onBindViewHolder(ViewHolder holder, Message item, int position);

    boolean matchesType(int position, Message item);

    boolean isClickable(int position, Message item);

    int getViewType();

}
