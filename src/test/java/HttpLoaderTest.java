/*
 * Runs HttpLoader against a local HttpServer that echoes each request back. The tests check the
 * GET and POST forms of one request, and check that a 404 or a refused connection leaves the
 * loader failed with no result. Each test binds a fresh server on a free port. The static
 * Settings.usePost switch is reset afterwards, so the next test starts on GET.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** J12: HttpLoader GETs or POSTs a body on its worker thread; the caller polls isBusy. */
public class HttpLoaderTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        Emu.initDevice();
        // Port 0 lets the system choose a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the method, the query and the body it got; /missing answers 404.
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole body is read before answering; a GET sends none, so its echo ends in a
            // bare space.
            for (int b; (b = in.read()) != -1;) body.write(b);
            String text = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body;
            byte[] reply = text.getBytes("UTF-8");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // usePost is static, so without this reset a test that sets it would turn every later
        // request into a POST.
        Settings.usePost = false;
    }

    private static HttpLoader load(String url, String body) throws Exception {
        final HttpLoader loader = new HttpLoader();
        loader.startRequest(url, body);
        assertTrue("request ends", Emu.waitFor(() -> !loader.isBusy(), 5000));
        return loader;
    }

    @Test
    public void getPostAndFailures() throws Exception {
        HttpLoader get = load(base + "/get", "k=1");
        assertFalse(get.isFailed());
        // The body travels as the query, wrapped as b=<body>&v=4: k=1 gives b=k=1&v=4 after GET,
        // then an empty body.
        assertEquals("GET b=k=1&v=4 ", get.result);

        Settings.usePost = true;
        HttpLoader post = load(base + "/post", "k=2");
        assertFalse(post.isFailed());
        assertEquals("POST null b=k=2&v=4", post.result);

        HttpLoader missing = load(base + "/missing", "k=3");
        assertTrue("404 fails", missing.isFailed());
        assertNull(missing.result);

        // Binding a socket on a free port and closing it at once leaves a port with nothing
        // listening, so the connection is refused.
        ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int closed = s.getLocalPort();
        s.close();
        Settings.usePost = false;
        HttpLoader refused = load("http://127.0.0.1:" + closed + "/x", "k=4");
        assertTrue("closed port fails", refused.isFailed());
        assertNull(refused.result);
    }

    /** A request started on the same loader as soon as the last one has failed runs to its own result. */
    @Test(timeout = 20000)
    public void aRequestRightAfterAFailedOneRuns() throws Exception {
        HttpLoader loader = new HttpLoader();
        for (int i = 0; i < 30; i++) {
            loader.startRequest(base + "/missing", "k=" + i);
            while (loader.isBusy()) Thread.yield();
            assertTrue("404 fails", loader.isFailed());
            loader.startRequest(base + "/get", "k=" + i);
            while (loader.isBusy()) Thread.yield();
            assertFalse(loader.isFailed());
            assertEquals("GET b=k=" + i + "&v=4 ", loader.result);
        }
    }
}
