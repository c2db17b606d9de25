package com.huawei.android.hms.agent;

import android.app.Application;
import android.os.Bundle;

import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

import standin.push.PushService;

/**
 * Stand-in for Huawei's HMSAgent: a token request hands the app's PushReceiver a token made from
 * the app and the device (standin.push.PushService), once init has been given the application.
 */
public final class HMSAgent {
    /** Result codes handed to GetTokenHandler. */
    private static final int SUCCESS = 0;
    private static final int NOT_INITIALISED = -1;

    private static Application application;

    private HMSAgent() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static final class Push {
        private Push() {
        }

        public static void getToken(GetTokenHandler handler) {
            if (application == null) {
                handler.onResult(NOT_INITIALISED);
                return;
            }
            Bundle extras = new Bundle();
            extras.putString(PushService.EXTRA_TOKEN, PushService.token(application, "hw"));
            PushService.send(application, PushService.HW_REGISTRATION, extras);
            handler.onResult(SUCCESS);
        }
    }
}
