/*
 * Checks that NetworkStatusReceiver forwards real connectivity changes to its listeners and
 * ignores the sticky connectivity broadcast that arrives when it registers. It also checks that a
 * listener may remove itself while it is being called. SystemServices.networkChanges sets the
 * active Wi-Fi state and broadcasts the change, and the looper is idled so that each broadcast is
 * delivered before the next step.
 */
package com.zenvivo.fininfo.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvivo.fininfo.testing.SystemServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusReceiverTest {

    @Test
    public void listenersHearDisconnectAndReconnectButNotTheStickyState() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();
        NetworkStatusReceiver.getInstance().addListener(new NetworkStatusReceiver.NetworkStateListener() {
            @Override
            public void onNetworkConnected() {
                events.add("connected");
            }

            @Override
            public void onNetworkDisconnected() {
                events.add("disconnected");
            }
        });
        // A listener that removes itself in its callback.
        NetworkStatusReceiver.getInstance().addListener(new NetworkStatusReceiver.NetworkStateListener() {
            @Override
            public void onNetworkConnected() {
            }

            @Override
            public void onNetworkDisconnected() {
                events.add("left");
                // The listener removes itself during dispatch, so the receiver must allow its
                // listener list to change while it is notifying. After this the listener gets no
                // further calls.
                NetworkStatusReceiver.getInstance().removeListener(this);
            }
        });
        // The sticky broadcast is sent before register. Android delivers a matching sticky
        // broadcast to a receiver as soon as it registers, and the expected list shows that this
        // delivery must produce no event.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NetworkStatusReceiver.getInstance().register(app);
        ShadowLooper.idleMainLooper();
        SystemServices.networkChanges(app, NetworkInfo.State.DISCONNECTED);
        SystemServices.networkChanges(app, NetworkInfo.State.CONNECTED);
        // The first listener's "disconnected" comes before "left", so listeners are expected to be
        // called in the order they were added. Only one "left" appears because that listener
        // removed itself.
        assertEquals("[disconnected, left, connected]", events.toString());
        // The receiver is a singleton, and it is unregistered so it does not stay registered with
        // the application.
        NetworkStatusReceiver.getInstance().unregister(app);
    }
}
