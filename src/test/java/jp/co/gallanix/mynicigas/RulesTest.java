/*
 * Tests two pieces outside the activity: the JSON wrappers that parse bridge payloads, and
 * GetContentsAsyncTask's HTTP read. Missing keys leave fields at their defaults (null objects,
 * false flags), and truncated JSON throws JsonSyntaxException. The task's doInBackground is called
 * directly against a local server. Body lines are joined without newlines, while an error status,
 * a broken response or a port with nothing listening all give an empty string.
 */
package jp.co.gallanix.mynicigas;

import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpServer;

import jp.co.gallanix.mynicigas.json.BackButtonJson;
import jp.co.gallanix.mynicigas.json.LoadingCloseJson;
import jp.co.gallanix.mynicigas.json.NotificationBadgeJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void jsonMissingKeysKeepDefaultsAndMalformedThrows() {
        // Each missing level stays null, and a present object with no keys keeps its boolean
        // false.
        assertNull(BackButtonJson.fromJson("{}").mBackButton);
        assertFalse(BackButtonJson.fromJson("{\"back_btn\":{}}").mBackButton.isView);
        assertNull(BackButtonJson.fromJson("{\"back_btn\":{\"view\":true}}").mBackButton.mReturnUrl);
        assertNull(LoadingCloseJson.fromJson("{}").mLoadingView);
        assertFalse(LoadingCloseJson.fromJson("{\"loading_view\":{}}").mLoadingView.isClose);
        assertNull(NotificationBadgeJson.fromJson("{}").mNotifications);
        assertThrows(JsonSyntaxException.class, () -> BackButtonJson.fromJson("{\"back_btn\":"));
        assertThrows(JsonSyntaxException.class, () -> LoadingCloseJson.fromJson("{\"loading_view\":["));
        assertThrows(JsonSyntaxException.class, () -> NotificationBadgeJson.fromJson("{\"notifications\":{\"badge_view\":[}}"));
    }

    @Test
    public void contentsRequestJoinsLinesAndGivesEmptyOnFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\n\"contents_ver\":\n\"1.2\"}\n".getBytes(StandardCharsets.UTF_8);
            boolean cut = exchange.getRequestURI().getPath().equals("/cut");
            // /error answers 500. /cut announces a chunked body (length 0), writes it, then throws
            // before the chunked stream is closed, so the client's read fails partway.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/error") ? 500 : 200, cut ? 0 : body.length);
            exchange.getResponseBody().write(body);
            if (cut) {
                exchange.getResponseBody().flush();
                throw new IOException("connection lost");
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // doInBackground runs synchronously on the test thread, so onPostExecute is never
            // invoked.
            GetContentsAsyncTask task = new GetContentsAsyncTask(null);
            // The multi-line body comes back as one line with its newlines removed.
            assertEquals("{\"contents_ver\":\"1.2\"}", task.doInBackground(new URL(base + "/ok")));
            assertEquals("", task.doInBackground(new URL(base + "/error")));
            assertEquals("", task.doInBackground(new URL(base + "/cut")));
        } finally {
            server.stop(0);
        }
        // Binding and then closing a socket leaves a free port with nothing listening, so the
        // request below fails to connect.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals("", new GetContentsAsyncTask(null).doInBackground(new URL("http://127.0.0.1:" + closed + "/")));
    }
}
