package com.zenvivo.fininfo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.Function;

/** Plays the system's part in tests. */
public final class SystemServices {

    private SystemServices() {
    }

    /** Starts the services that the code asked for: each intent goes to the service serve gives for it (null: dropped). */
    public static void deliverStartedServices(Application app, Function<Intent, Service> serve) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = serve.apply(intent);
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** For an intent to type: running, or a new one created if that is null; null for an intent to another service. */
    public static <S extends Service> S service(Intent intent, Class<S> type, S running) {
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            return null;
        }
        return running != null ? running : Robolectric.buildService(type, intent).create().get();
    }

    /** The Wi-Fi network goes to state, and the system broadcasts the change. */
    public static void networkChanges(Application app, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }
}
