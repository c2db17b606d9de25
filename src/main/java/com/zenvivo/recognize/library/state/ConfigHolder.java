package com.zenvivo.recognize.library.state;

import com.zenvivo.recognize.library.AsrConfig;

/**
 * The recognition settings as the wake-up parts hold them; the one instance is AsrConfig.
 */
public abstract class ConfigHolder {

    public static ConfigHolder getInstance() {
        return AsrConfig.getInstance();
    }
}
