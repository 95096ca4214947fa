/*
 * Static helpers that the test classes share: the application, idling and polling the main looper,
 * recording local broadcasts, running started IntentServices to completion, and a loopback HTTP
 * server with fixed bodies that can stall halfway. Tests call resetBroadcasts before record, so
 * that receivers sit on the manager of the current application. Each test creates its own Server
 * and closes it in tearDown.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** What the tests share: the looper, local broadcasts, started services and an HTTP server. */
final class Harness {
    private Harness() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** LocalBroadcastManager's singleton would otherwise outlive the test's application. */
    static void resetBroadcasts() {
        // With mInstance cleared, the next getInstance builds a manager bound to the current
        // application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds, polling every 5 ms and idling the main looper on each pass so
        // broadcasts posted from worker threads are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records the local broadcasts with these actions. */
    static List<Intent> record(String... actions) {
        // The list is copy-on-write, so tests can iterate it while more broadcasts arrive.
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With the default category added, broadcasts that carry it still match; intents with no
        // category match in any case.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new CopyOnWriteArrayList<>();
        for (Intent intent : intents) {
            // Keeps only the text after the last dot, so "x.y.DOWNLOADED" becomes "DOWNLOADED"; an
            // action without a dot is kept whole.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** Runs the IntentService that the app started last, as Android would; false when none was. */
    static boolean runNextService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        try {
            Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // Takes the service through create, handleIntent and destroy on the test thread; the
            // looper is idled afterwards so its broadcasts are delivered.
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle();
        return true;
    }

    static void runStartedServices() {
        // Each pass takes the next queued start, so services started while another runs are
        // handled too.
        while (runNextService()) {
            // each may start another
        }
    }

    /** Serves bodies by path from 127.0.0.1; an unknown path answers 404. */
    static final class Server implements AutoCloseable {
        private final HttpServer http;
        private final Map<String, String[]> routes = new ConcurrentHashMap<>();
        /** While set, a body's second half waits for it. */
        volatile CountDownLatch hold;

        Server() throws IOException {
            // Port 0 lets the system choose a free port, and a backlog of 0 uses the default.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", this::handle);
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        String serve(String path, String contentType, String body) {
            // Serving a path again replaces its content type and body.
            routes.put(path, new String[] {contentType, body});
            return url(path);
        }

        private void handle(HttpExchange exchange) throws IOException {
            String[] route = routes.get(exchange.getRequestURI().getPath());
            // An unknown path gets an empty body and status 404, with no Content-Type set.
            byte[] body = route == null ? new byte[0] : route[1].getBytes("UTF-8");
            if (route != null) {
                exchange.getResponseHeaders().set("Content-Type", route[0]);
            }
            // A length of -1 tells HttpServer that no body follows; a known path with an empty
            // body also sends -1.
            exchange.sendResponseHeaders(route == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first half is written and flushed before any wait, so for the 1000-byte body
                // the client receives 500 bytes; with an odd length such as 5, it receives 2 now
                // and 3 after.
                out.write(body, 0, body.length / 2);
                out.flush();
                // The latch is read once into a local, so a test that clears hold during a
                // response still sees a consistent value.
                CountDownLatch gate = hold;
                if (gate != null) {
                    gate.await();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        }

        @Override
        public void close() {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            http.stop(0);
        }
    }
}
