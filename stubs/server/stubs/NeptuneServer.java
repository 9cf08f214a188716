/*
 * Replacement for the config / referrer / profile server of org.welmero, on 127.0.0.1. It decodes
 * each POST as org.net.RequestSender frames it (type byte, compression byte, length and plain
 * fields, then the FlatBuffers root: device data, device header, referrer item, profile item) and
 * keeps what it read. It answers in the FlatBuffers form the targets parse (app.model.RootRecord
 * with code 0, flag 1 and a nested record):
 *   .../v1/r/ra  referrer: the last referrer the client sent, and the client id and token set here;
 *   .../v2/f/u   config:   "up_intv" and "rc_token" records;
 *   .../v2/c/u   profile:  one group per requested tag with the items set here.
 * The client finds it through the system property "neptune.server" (see RequestSender).
 * Run: java stubs.NeptuneServer [port]  (prints the address to set as neptune.server).
 */
package stubs;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NeptuneServer implements AutoCloseable {
    /** One request as the server read it. */
    public static class Received {
        public String path;
        public int type;
        public String name;
        public String packageName;
        public String deviceId;
        public String language;
        public String referrerType;
        public List<String> referrers = new ArrayList<>();
        public String token;
        public List<String> tags = new ArrayList<>();
    }

    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    public volatile String clientId = "client-1";
    public volatile String token = "token-1";
    public volatile int updateInterval = 7200;
    public final Map<String, String> items = new LinkedHashMap<>();

    public NeptuneServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            Received request = read(exchange.getRequestBody().readAllBytes());
            request.path = exchange.getRequestURI().getPath();
            received.add(request);
            answer = answer(request);
        } catch (Exception e) {
            status = 400;
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(status, answer.length > 0 ? answer.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Received read(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        Received request = new Received();
        request.type = in.readByte();
        in.readByte();
        in.skipBytes(in.readInt());
        ByteBuffer bb = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        Node root = new Node(bb.getInt(0), bb);
        Node data = root.table(0);
        Node header = root.table(1);
        request.deviceId = data.string(1);
        request.language = data.string(5);
        request.name = header.string(0);
        request.packageName = header.string(2);
        Node referrer = root.table(2);
        if (referrer != null) {
            request.referrerType = referrer.string(0);
            for (int i = 0; i < referrer.length(2); i++) {
                request.referrers.add(referrer.stringAt(2, i));
            }
        }
        Node profile = root.table(3);
        if (profile != null) {
            request.token = profile.string(0);
            for (int i = 0; i < profile.length(1); i++) {
                request.tags.add(profile.tableAt(1, i).string(0));
            }
        }
        return request;
    }

    private byte[] answer(Received request) {
        FlatBufferBuilder b = new FlatBufferBuilder();
        int nested;
        if (request.path.endsWith("/v1/r/ra")) {
            String last = request.referrers.isEmpty() ? null : request.referrers.get(request.referrers.size() - 1);
            int referrer = last == null ? 0 : b.createString(last);
            int id = b.createString(clientId);
            int tk = b.createString(token);
            b.startTable(3);
            b.addOffset(0, referrer, 0);
            b.addOffset(1, id, 0);
            b.addOffset(2, tk, 0);
            nested = b.endTable();
        } else if (request.path.endsWith("/v2/f/u")) {
            nested = list(b, new int[]{record(b, "up_intv", String.valueOf(updateInterval), new int[0]),
                    record(b, "rc_token", token, new int[0])});
        } else {
            int[] groups = new int[request.tags.size()];
            for (int i = 0; i < groups.length; i++) {
                int[] entries = new int[items.size()];
                int j = 0;
                for (Map.Entry<String, String> item : items.entrySet()) {
                    entries[j++] = record(b, item.getKey(), item.getValue(), new int[0]);
                }
                groups[i] = record(b, request.tags.get(i), "1", entries);
            }
            nested = list(b, groups);
        }
        int name = b.createString("stub");
        int message = b.createString("ok");
        b.startTable(5);
        b.addInt(0, 0, -1);
        b.addOffset(1, name, 0);
        b.addOffset(2, message, 0);
        b.addInt(3, 1, 0);
        b.addOffset(4, nested, 0);
        b.finish(b.endTable());
        return b.sizedByteArray();
    }

    private static int record(FlatBufferBuilder b, String key, String value, int[] children) {
        int k = b.createString(key);
        int v = b.createString(value);
        int c = b.createVectorOfTables(children);
        b.startTable(3);
        b.addOffset(0, k, 0);
        b.addOffset(1, v, 0);
        b.addOffset(2, c, 0);
        return b.endTable();
    }

    private static int list(FlatBufferBuilder b, int[] records) {
        int vector = b.createVectorOfTables(records);
        b.startTable(1);
        b.addOffset(0, vector, 0);
        return b.endTable();
    }

    /** A FlatBuffers table read by field number. */
    private static class Node extends Table {
        Node(int position, ByteBuffer bb) {
            __reset(position, bb);
        }

        String string(int field) {
            int o = __offset(4 + 2 * field);
            return o != 0 ? __string(o + bb_pos) : null;
        }

        Node table(int field) {
            int o = __offset(4 + 2 * field);
            return o != 0 ? new Node(__indirect(o + bb_pos), bb) : null;
        }

        int length(int field) {
            int o = __offset(4 + 2 * field);
            return o != 0 ? __vector_len(o) : 0;
        }

        String stringAt(int field, int index) {
            return __string(__vector(__offset(4 + 2 * field)) + index * 4);
        }

        Node tableAt(int field, int index) {
            return new Node(__indirect(__vector(__offset(4 + 2 * field)) + index * 4), bb);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request read so far. */
    public List<Received> received() {
        return received;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        NeptuneServer server = new NeptuneServer(args.length > 0 ? Integer.parseInt(args[0]) : 8781);
        System.out.println("neptune.server=" + server.url());
        Thread.currentThread().join();
    }
}
