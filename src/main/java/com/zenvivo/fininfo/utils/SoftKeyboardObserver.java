package com.zenvivo.fininfo.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a window's root layout and tells when the soft keyboard opens, changes height or
 * closes. The keyboard counts as open when it hides more than a quarter of the window.
 */
public class SoftKeyboardObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardListener {
        void onKeyboardShown(int heightPx);

        void onKeyboardChanged(int heightPx);

        void onKeyboardHidden();
    }

    private final View rootView;
    private final List<KeyboardListener> listeners = new ArrayList<>();
    private boolean keyboardShown;
    private int keyboardHeight;

    public SoftKeyboardObserver(View rootView) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    public void removeListener(KeyboardListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int windowHeight = rootView.getRootView().getHeight();
        int heightPx = windowHeight - visible.bottom;
        if (heightPx > windowHeight / 4) {
            if (!keyboardShown) {
                keyboardShown = true;
                keyboardHeight = heightPx;
                for (KeyboardListener listener : new ArrayList<>(listeners)) {
                    listener.onKeyboardShown(heightPx);
                }
            } else if (heightPx != keyboardHeight) {
                keyboardHeight = heightPx;
                for (KeyboardListener listener : new ArrayList<>(listeners)) {
                    listener.onKeyboardChanged(heightPx);
                }
            }
        } else if (keyboardShown) {
            notifyKeyboardHidden();
        }
    }

    /**
     * Marks the keyboard closed and tells the listeners, e.g. after it was hidden by code.
     */
    public void notifyKeyboardHidden() {
        keyboardShown = false;
        for (KeyboardListener listener : new ArrayList<>(listeners)) {
            listener.onKeyboardHidden();
        }
    }
}
