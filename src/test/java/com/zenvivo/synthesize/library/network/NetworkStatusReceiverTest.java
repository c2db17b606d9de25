package com.zenvivo.synthesize.library.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusReceiverTest {

    private void networkChanges(Application app, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void receiverRegisteredAtStartTellsItsListenersOfDisconnectAndReconnect() {
        // MyApplication.onCreate registered the receiver through SynthesizerSdk.init.
        Application app = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();
        NetworkStatusReceiver.getInstance().addListener(new NetworkListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
        // Stands for the sticky state that the system hands over at registration, which is ignored.
        networkChanges(app, NetworkInfo.State.CONNECTED);
        events.clear();
        networkChanges(app, NetworkInfo.State.DISCONNECTED);
        networkChanges(app, NetworkInfo.State.CONNECTED);
        assertEquals("[disconnected, connected]", events.toString());
    }
}
