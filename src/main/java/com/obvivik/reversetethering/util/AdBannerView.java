/*
 * Wraps one ad network banner. The constructor creates it with the container's context and adds it
 * at full width and wrap-content height, and the owning screen forwards its own pause, resume and
 * destroy steps to the banner.
 */
package com.obvivik.reversetethering.util;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import adnetwork.BannerAd;

/**
 * Places the ad network's banner in a container and passes the activity's lifecycle on to it.
 */
public class AdBannerView {

    private final BannerAd banner;

    public AdBannerView(FrameLayout container) {
        banner = new BannerAd(container.getContext());
        container.addView(banner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void onPause() {
        banner.pause();
    }

    public void onResume() {
        banner.resume();
    }

    /**
     * Removes the banner from its container.
     */
    public void destroy() {
        banner.destroy();
    }
}
