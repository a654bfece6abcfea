// Stand-in for the Google Drive server (Drive v2 REST API, which can't be reached from here): a small
// HTTP server on 127.0.0.1, port chosen at run time, answering the calls the app makes through
// google-api-services-drive v2: about, children of a folder (q: title, mimeType, trashed, 'id' in
// parents), file metadata, download (alt=media, Range), folder insert, insert and update with media
// (resumable upload, as the client sends it) and delete (a folder with its content).
// Each item is kept in a folder on this machine: <id>.json holds its metadata, <id> its content.
// start() uses the folder of -Ddvrwebcam.driveDir (default <tmp>/dvrwebcam-drive) and points the
// app's Drive client at the server through the system property dvrwebcam.driveRootUrl.
package com.calretra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStandInServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    // one clause of a q: field = 'value', field != 'value', trashed = false, 'id' in parents
    private static final Pattern CLAUSE = Pattern.compile("\\s*(?:(\\w+)\\s*(!=|=)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(\\w+))"
            + "|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents)\\s*(?:and\\s+|$)");

    private final File mDir;
    private final HttpServer mServer;
    private final Map<String, JsonObject> mUploadMeta = new HashMap<String, JsonObject>();
    private final Map<String, ByteArrayOutputStream> mUploadData = new HashMap<String, ByteArrayOutputStream>();

    private static class Fail extends RuntimeException {
        final int mCode;
        Fail(int code, String msg) { super(msg); mCode = code; }
    }

    public static DriveStandInServer start() throws IOException {
        File dir = new File(System.getProperty("dvrwebcam.driveDir", new File(System.getProperty("java.io.tmpdir"), "dvrwebcam-drive").getPath()));
        DriveStandInServer server = new DriveStandInServer(dir);
        System.setProperty("dvrwebcam.driveRootUrl", server.getRootUrl());
        return server;
    }

    private DriveStandInServer(File dir) throws IOException {
        mDir = dir;
        mDir.mkdirs();
        if (!new File(mDir, "root.json").exists()) {
            JsonObject root = new JsonObject();
            root.addProperty("title", "My Drive");
            root.addProperty("mimeType", FOLDER);
            root.add("parents", new JsonArray());
            save(create(root, "root"));
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any Authorization header of "Bearer " plus at least one more character is accepted
            // without checking the token, whereas Drive answers 401 to a token it did not issue.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) throw new Fail(401, "Login Required");
            Map<String, String> query = new HashMap<String, String>();
            if (ex.getRequestURI().getRawQuery() != null) {
                for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) query.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher m;
            if (query.containsKey("upload_id")) {
                uploadChunk(ex, query.get("upload_id"));
            } else if (path.equals("/drive/v2/about") && method.equals("GET")) {
                long used = 0;
                for (JsonObject item : all()) if (item.has("fileSize")) used += item.get("fileSize").getAsLong();
                JsonObject about = new JsonObject();
                about.addProperty("kind", "drive#about");
                about.addProperty("name", "Drive stand-in");
                // Drive reports the root folder's own id here, not the alias root; this stub uses
                // root as the actual id of its root item, so the two agree only here.
                about.addProperty("rootFolderId", "root");
                // The total is fixed at 15 << 30 bytes (15 GiB, 16106127360), unlike Drive, which
                // reports the account's own quota.
                about.addProperty("quotaBytesTotal", String.valueOf(15L << 30));
                about.addProperty("quotaBytesUsed", String.valueOf(used));
                send(ex, 200, about);
            } else if ((m = Pattern.compile("/drive/v2/files/([^/]+)/children").matcher(path)).matches() && method.equals("GET")) {
                String folderId = load(m.group(1)).get("id").getAsString();
                // The whole list comes back in one answer and maxResults and pageToken are
                // ignored, unlike Drive, which pages children and returns a nextPageToken.
                JsonArray items = new JsonArray();
                for (JsonObject item : all()) {
                    if (isChild(item, folderId) && matches(item, query.get("q"))) {
                        JsonObject ref = new JsonObject();
                        ref.addProperty("kind", "drive#childReference");
                        ref.addProperty("id", item.get("id").getAsString());
                        items.add(ref);
                    }
                }
                JsonObject list = new JsonObject();
                list.addProperty("kind", "drive#childList");
                list.add("items", items);
                send(ex, 200, list);
            } else if ((m = Pattern.compile("/drive/v2/files/([^/]+)").matcher(path)).matches() && method.equals("GET")) {
                JsonObject item = load(m.group(1));
                if (!"media".equals(query.get("alt"))) {
                    send(ex, 200, item);
                } else {
                    download(ex, new File(mDir, item.get("id").getAsString()));
                }
            } else if ((m = Pattern.compile("/drive/v2/files/([^/]+)").matcher(path)).matches() && method.equals("DELETE")) {
                delete(load(m.group(1)).get("id").getAsString());
                ex.sendResponseHeaders(204, -1);
            } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
                JsonObject item = create(body(ex), UUID.randomUUID().toString().replace("-", ""));
                save(item);
                send(ex, 200, item);
            } else if ((m = Pattern.compile("/upload/drive/v2/files(/[^/]+)?").matcher(path)).matches()
                    && "resumable".equals(query.get("uploadType")) && method.equals(m.group(1) == null ? "POST" : "PUT")) {
                // Only uploadType=resumable is served; Drive also takes media and multipart
                // uploads, which here fall through to the 400 answer at the end.
                JsonObject item;
                if (m.group(1) == null) {
                    item = create(body(ex), UUID.randomUUID().toString().replace("-", ""));
                } else {
                    item = load(m.group(1).substring(1));
                    for (Map.Entry<String, JsonElement> e : body(ex).entrySet()) {
                        if (!e.getKey().equals("id")) item.add(e.getKey(), e.getValue());
                    }
                }
                String uploadId = UUID.randomUUID().toString();
                mUploadMeta.put(uploadId, item);
                mUploadData.put(uploadId, new ByteArrayOutputStream());
                ex.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
                ex.sendResponseHeaders(200, -1);
            } else {
                throw new Fail(400, "Not supported by the stand-in: " + method + " " + ex.getRequestURI());
            }
        } catch (Exception e) {
            int code = e instanceof Fail ? ((Fail) e).mCode : 400;
            // The error body holds only code and message, whereas Drive's error also carries an
            // errors array with domain and reason.
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", "" + e.getMessage());
            JsonObject wrapper = new JsonObject();
            wrapper.add("error", error);
            send(ex, code, wrapper);
        } finally {
            ex.close();
        }
    }

    // The bytes of a resumable upload come in chunks with "Content-Range: bytes a-b/total" (total "*"
    // until the last chunk); unfinished, it answers 308 with the range received so far.
    private void uploadChunk(HttpExchange ex, String uploadId) throws IOException {
        ByteArrayOutputStream data = mUploadData.get(uploadId);
        if (data == null) throw new Fail(404, "No such upload: " + uploadId);
        data.write(readAll(ex));
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? "" + data.size() : range.substring(range.lastIndexOf('/') + 1);
        if (total.equals("*") || Long.parseLong(total) > data.size()) {
            if (data.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (data.size() - 1));
            ex.sendResponseHeaders(308, -1);
            return;
        }
        JsonObject item = mUploadMeta.remove(uploadId);
        mUploadData.remove(uploadId);
        String id = item.get("id").getAsString();
        Files.write(new File(mDir, id).toPath(), data.toByteArray());
        item.addProperty("fileSize", String.valueOf(data.size()));
        item.addProperty("webContentLink", getRootUrl() + "drive/v2/files/" + id + "?alt=media");
        save(item);
        send(ex, 200, item);
    }

    private void download(HttpExchange ex, File file) throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        int from = 0, to = content.length - 1, code = 200;
        if (m.matches() && content.length > 0) {
            from = Integer.parseInt(m.group(1));
            if (m.group(2).length() > 0) to = (int) Math.min(to, Long.parseLong(m.group(2)));
            if (from > to) throw new Fail(416, "Requested range not satisfiable");
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
            code = 206;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, to - from + 1 > 0 ? to - from + 1 : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(content, from, to - from + 1);
        }
    }

    // New item from the metadata the client sent; its parents (default: root) must be folders here.
    private JsonObject create(JsonObject item, String id) {
        // Only kind and id are added, plus the mimeType and parents defaults; Drive also fills in
        // fields such as createdDate, modifiedDate and md5Checksum, which items here never get.
        item.addProperty("kind", "drive#file");
        item.addProperty("id", id);
        if (!item.has("mimeType")) item.addProperty("mimeType", "application/octet-stream");
        if (!item.has("parents")) {
            JsonArray parents = new JsonArray();
            JsonObject root = new JsonObject();
            root.addProperty("id", "root");
            parents.add(root);
            item.add("parents", parents);
        }
        for (JsonElement parent : item.getAsJsonArray("parents")) {
            if (!FOLDER.equals(load(parent.getAsJsonObject().get("id").getAsString()).get("mimeType").getAsString())) {
                throw new Fail(400, "Parent is not a folder");
            }
        }
        return item;
    }

    private void delete(String id) {
        for (JsonObject item : all()) {
            if (isChild(item, id)) delete(item.get("id").getAsString());
        }
        new File(mDir, id).delete();
        new File(mDir, id + ".json").delete();
    }

    /**
     * Only and-joined clauses on title, mimeType, trashed and 'id' in parents are understood,
     * anything else giving 400, while Drive also takes or, not, contains and many more fields.
     */
    private boolean matches(JsonObject item, String q) {
        if (q == null) return true;
        Matcher m = CLAUSE.matcher(q);
        for (int at = 0; at < q.length(); at = m.end()) {
            m.region(at, q.length());
            if (!m.lookingAt()) throw new Fail(400, "Invalid query: " + q);
            boolean ok;
            if (m.group(5) != null) {
                ok = isChild(item, unescape(m.group(5)));
            } else {
                String value = m.group(3) != null ? unescape(m.group(3)) : m.group(4);
                String actual;
                if (m.group(1).equals("trashed")) actual = "false"; // nothing is kept in a trash
                else if (m.group(1).equals("title") || m.group(1).equals("mimeType")) actual = item.get(m.group(1)).getAsString();
                else throw new Fail(400, "Query field not supported by the stand-in: " + m.group(1));
                ok = value.equals(actual) != m.group(2).equals("!=");
            }
            if (!ok) return false;
        }
        return true;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static boolean isChild(JsonObject item, String folderId) {
        for (JsonElement parent : item.getAsJsonArray("parents")) {
            if (parent.getAsJsonObject().get("id").getAsString().equals(folderId)) return true;
        }
        return false;
    }

    private JsonObject load(String id) {
        File file = new File(mDir, id + ".json");
        if (id.contains("/") || id.startsWith(".") || !file.isFile()) throw new Fail(404, "File not found: " + id);
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new Fail(500, e.getMessage());
        }
    }

    private java.util.List<JsonObject> all() {
        java.util.List<JsonObject> items = new java.util.ArrayList<JsonObject>();
        for (String name : mDir.list()) {
            if (name.endsWith(".json")) items.add(load(name.substring(0, name.length() - 5)));
        }
        return items;
    }

    private void save(JsonObject item) throws IOException {
        Files.write(new File(mDir, item.get("id").getAsString() + ".json").toPath(), item.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        byte[] bytes = readAll(ex);
        return bytes.length == 0 ? new JsonObject() : JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
