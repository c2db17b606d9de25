package com.zenvivo.fininfo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * View holder of the chat delegates that MultiTypeAdapter hosts.
 */
public class DelegateViewHolder extends RecyclerView.ViewHolder {
    public DelegateViewHolder(View itemView) {
        super(itemView);
    }
}
