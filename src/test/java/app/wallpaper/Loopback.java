/*
 * Uses the JDK's HttpServer on a free loopback port. The answers and hits maps are concurrent
 * because the handler runs on a server thread, not the test thread. To stall one path, a test sets
 * held and locks hold, then unlocks hold to release it. main sets serverUrl between create and
 * start. waitFor runs Robolectric's main looper between checks, so posted work runs while
 * background requests complete.
 */
package app.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: a loopback HTTP server that answers each path as set with on(), counting the
 * requests; unknown paths answer 404, and the held path waits while the test holds hold. Also
 * starts MainActivity against it and waits on the main looper.
 */
class Loopback {
    final HttpServer server;
    final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    final ReentrantLock hold = new ReentrantLock();
    volatile String held;

    Loopback() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the real one back. A backlog of
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before any hold, so a test can wait on hits to know a request has reached
            // the handler and is blocked.
            hits.merge(path, 1, Integer::sum);
            if (path.equals(held)) {
                // Blocks until the test releases hold, then releases it at once so later requests
                // pass straight through.
                hold.lock();
                hold.unlock();
            }
            Object[] answer = answers.getOrDefault(path, new Object[] {404, new byte[0]});
            byte[] body = (byte[]) answer[1];
            // A length of -1 tells HttpServer there is no body. Any other value is sent as
            // Content-Length.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /**
     * A server for the jobs behind the integrity check: it answers the check with neither 200 nor
     * 404, which leaves the app alone, and its index holds one tab listing /list.json.
     */
    static Loopback behindCheck() throws Exception {
        myapp.integrityFailed = false;
        // 503 is neither 200 nor 404, which the HomeTest cases show are the two answers that fail
        // the check.
        Loopback server = new Loopback().on("/up/1-" + myapp.channel + ".html", 503, "");
        return server.on("/index.json", 200, "{\"item\":[{\"name\":\"a\",\"path\":\"" + server.url("/list.json") + "\"}]}");
    }

    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    Loopback on(String path, int status, Object body) {
        // Strings are stored as UTF-8 bytes so the handler only deals with byte arrays. A body of
        // any other type throws ClassCastException here.
        answers.put(path, new Object[] {status, body instanceof byte[] ? body : ((String) body).getBytes(StandardCharsets.UTF_8)});
        return this;
    }

    int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    void stop() {
        server.stop(0);
    }

    /** Starts the launcher with its server setting pointed at this server. */
    ActivityController<MainActivity> main() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Set after create(), because MainActivity.onCreate assigns serverUrl from the resource
        // and would overwrite an earlier value.
        MainActivity.serverUrl = url("");
        return controller.start().postCreate(null).resume().visible();
    }

    MainActivity startMain() {
        return main().get();
    }

    /** Runs the main looper (and the clock) until the condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // The limit is measured in wall-clock time, 10 000 ms from the first check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor advances Robolectric's clock by 10 ms and runs main-looper tasks that are
            // due. The real sleep gives the server and background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs anything posted by the work that satisfied the condition before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
