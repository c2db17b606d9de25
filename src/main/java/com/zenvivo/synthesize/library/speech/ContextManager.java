package com.zenvivo.synthesize.library.speech;

import android.content.Context;

/**
 * Holds the application context given to the SDK at init.
 */
public class ContextManager {

    private static ContextManager instance;

    private Context context;

    public static synchronized ContextManager getInstance() {
        if (instance == null) {
            instance = new ContextManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }
}
