/*
 * Runs a local HTTP server whose JSON reply each check sets, and points a Retrofit service built
 * by ApiFactory at it. It then reports which ApiCallback method fired and with what code.
 * errorCodeFor sets the reply field before each call, because the handler reads that field on
 * every request; it then polls the main looper until a callback writes its result. The single test
 * shows how a valid envelope, a server error code and a body that cannot be parsed as an envelope
 * are each routed.
 */
package com.zenvivo.fininfo.network;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.zenvivo.fininfo.model.entities.BookType;
import com.zenvivo.fininfo.model.entities.ResponseEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiCallbackTest {

    private HttpServer server;
    private String reply;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; errorCodeFor reads the real port back when it
        // builds the base URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private int errorCodeFor(String serverReply) throws InterruptedException {
        reply = serverReply;
        // The one-element array lets the anonymous callback write the result. Integer.MIN_VALUE
        // marks "no callback yet" and is what the method returns if neither callback runs in time.
        final int[] code = {Integer.MIN_VALUE};
        AppApi api = ApiFactory.createService("http://localhost:" + server.getAddress().getPort() + "/", AppApi.class);
        api.getBookTypes().enqueue(new ApiCallback<List<BookType>>() {
            @Override
            public void onSuccess(ResponseEntity<List<BookType>> response) {
                // A success is recorded as 1, so it cannot be confused with a negative server
                // error code.
                code[0] = 1;
            }

            @Override
            public void onError(int errorCode, String errorMsg, ResponseEntity<List<BookType>> responseBody) {
                code[0] = errorCode;
            }
        });
        // The loop waits at most 500 rounds of 10 ms, about 5 seconds. Each round idles the main
        // looper, because Retrofit on Android posts callbacks to the main thread, and Robolectric
        // only runs them when the looper is idled.
        for (int i = 0; i < 500 && code[0] == Integer.MIN_VALUE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return code[0];
    }

    @Test
    public void serverErrorCodeAndBadJsonReachOnError() throws Exception {
        // A reply with code 1 and a data list must reach onSuccess.
        assertEquals(1, errorCodeFor("{\"code\":1,\"data\":[{\"typeId\":2,\"typeName\":\"小说\"}]}"));
        // A reply with code -5 must reach onError carrying the server's own code.
        assertEquals(-5, errorCodeFor("{\"code\":-5,\"note\":\"参数错误\"}"));
        // A bare JSON string is not an envelope object, and the callback is expected to report it
        // as -13.
        assertEquals(-13, errorCodeFor("\"not an envelope\""));
    }
}
