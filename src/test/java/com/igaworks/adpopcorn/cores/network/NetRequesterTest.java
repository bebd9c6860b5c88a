/*
 * Checks the request helper against each test's server. request starts one call, keeps the
 * response the listener hands back and pumps the main looper through waitFor until it arrives. The
 * tests expect GET and POST bodies, an empty but successful response for a missing file, and a
 * failure when the server never answers.
 */
package com.igaworks.adpopcorn.cores.network;

import static org.junit.Assert.*;

import com.igaworks.adpopcorn.cores.model.NetResponse;

import net.valrivio.sail.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

public class NetRequesterTest extends AppTestBase {
    private final NetRequester net = new NetRequester(RuntimeEnvironment.getApplication());

    private NetResponse request(int type, String first, String second) {
        AtomicReference<NetResponse> answer = new AtomicReference<>();
        // Only the response is kept, and its arrival ends the wait.
        net.request(type, first, second, (requestType, response) -> answer.set(response));
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void getAndPostAnswerOnTheMainThread() {
        server.config.put("notice", "hello");
        // The body is the JSON the server built from server.config.
        assertEquals("{\"notice\":\"hello\"}", request(0, server.url(), "/config/properties_android3.html").getBody());

        // POST: the first argument is the URL, the second the query sent as q=
        assertEquals("{\"result\":\"no user\"}", request(12, server.url() + "/request", "func").getBody());

        // a failed request still answers, with an empty result
        NetResponse missing = request(10, server.url(), "/files/none.png");
        assertTrue(missing.isSuccess());
        assertEquals("", missing.getBody());
    }

    @Test
    public void aServerThatNeverAnswersTimesOut() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket queues connections but nothing reads or answers them, so only the
            // request's timeout can end it. waitFor allows 15 seconds.
            assertFalse(request(10, "http://127.0.0.1:" + silent.getLocalPort(), "/").isSuccess());
        }
    }
}
