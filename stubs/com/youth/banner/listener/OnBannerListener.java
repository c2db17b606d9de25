package com.youth.banner.listener;

/**
 * Stand-in (see Banner): told the position of a tapped carousel image.
 */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
