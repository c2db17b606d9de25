/*
 * Checks that a listener added to the network receiver singleton hears a disconnect and then a
 * connect. Unlike the recognize library's test, the listener is in place before the first
 * broadcast, and whatever that broadcast produced is cleared.
 */
package com.zenvivo.synthesize.library.network;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.NetworkInfo;

import com.zenvivo.fininfo.testing.SystemServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusReceiverTest {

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
        SystemServices.networkChanges(app, NetworkInfo.State.CONNECTED);
        // Clearing here keeps the assertion independent of whether the first broadcast reached the
        // listener.
        events.clear();
        SystemServices.networkChanges(app, NetworkInfo.State.DISCONNECTED);
        SystemServices.networkChanges(app, NetworkInfo.State.CONNECTED);
        // Expects exactly the two later changes, in the order they were broadcast.
        assertEquals("[disconnected, connected]", events.toString());
    }
}
