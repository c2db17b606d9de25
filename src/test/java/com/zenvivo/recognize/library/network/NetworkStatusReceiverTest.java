/*
 * Checks that the network receiver singleton reports a broadcast disconnect, and then the
 * reconnect after it, to a listener added through addListener. The listener is added only after
 * one change has already been broadcast.
 */
package com.zenvivo.recognize.library.network;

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
    public void receiverRegisteredAtStartReportsDisconnectAndConnect() {
        Application app = RuntimeEnvironment.getApplication();
        // the first broadcast after registering is skipped, if no earlier one was
        SystemServices.networkChanges(app, NetworkInfo.State.CONNECTED);
        // Callbacks are kept as strings in arrival order, so one comparison checks both which ones
        // came and their order.
        final List<String> events = new ArrayList<>();
        NetworkStatusReceiver.getInstance().addListener(new NetworkChangeListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
        SystemServices.networkChanges(app, NetworkInfo.State.DISCONNECTED);
        SystemServices.networkChanges(app, NetworkInfo.State.CONNECTED);
        // A missing, repeated or swapped callback changes the list's toString and fails the test.
        assertEquals("[disconnected, connected]", events.toString());
    }
}
