/*
 * Replacement for the analytics (Alex) upload server, on 127.0.0.1. It accepts the batches that
 * app.net.Uploader POSTs to /alex/upload (gzipped JSON: the app's identity and an "events" array),
 * decodes them, keeps every event with the batch's app key, and answers {"code":0}; a body it
 * can't decode gets {"code":1}. While set unavailable it answers 503, as a server that is down.
 * The client finds it through the system property "alex.server" (see AnalyticsConfig).
 * Run: java stubs.AlexServer [port]  (prints the address to set as alex.server).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlexServer implements AutoCloseable {
    private final HttpServer server;
    private final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();
    private volatile boolean available = true;
    private volatile int batches;

    public AlexServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/alex/upload", exchange -> {
            int status = 503;
            String answer = "";
            if (available) {
                status = 200;
                answer = "{\"code\":" + (accept(exchange.getRequestBody(), exchange.getRequestHeaders().getFirst("Content-Encoding")) ? 0 : 1) + "}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private boolean accept(InputStream body, String encoding) {
        try (InputStream in = "gzip".equals(encoding) ? new GZIPInputStream(body) : body) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            in.transferTo(data);
            JSONObject batch = new JSONObject(data.toString("UTF-8"));
            JSONArray array = batch.getJSONArray("events");
            List<JSONObject> received = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject event = array.getJSONObject(i);
                event.put("app_key", batch.optString("app_key"));
                received.add(event);
            }
            events.addAll(received);
            batches++;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every event received so far, each with "id", "module", "params" and the batch's "app_key". */
    public List<JSONObject> events() {
        return events;
    }

    /** The number of batches accepted. */
    public int batches() {
        return batches;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        AlexServer server = new AlexServer(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
        System.out.println("alex.server=" + server.url());
        Thread.currentThread().join();
    }
}
