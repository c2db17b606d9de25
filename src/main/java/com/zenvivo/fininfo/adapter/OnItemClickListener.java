package com.zenvivo.fininfo.adapter;

/**
 * Row taps reported by the adapters, with the adapter position.
 */
public interface OnItemClickListener {
    void onItemClick(int position);

    void onItemLongClick(int position);
}
