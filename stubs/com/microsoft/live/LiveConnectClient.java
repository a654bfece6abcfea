// Stand-in for the Live SDK's LiveConnectClient (the SDK is not served): the OneDrive calls the app
// makes, over a folder on this machine named by the system property onedrive.root (default
// <tmpdir>/onedrive). "me/skydrive" is the root folder; other ids are "folder." or "file." and the
// encoded path below the root. The quota is the property onedrive.quota in bytes (default: the size
// of that folder's disk).
package com.microsoft.live;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LiveConnectClient {
    private static final String ROOT = "me/skydrive";
    private final File mRoot;

    /**
     * The session argument is ignored and no request is ever sent, whereas the Live SDK uses the
     * session's access token to call the service.
     */
    public LiveConnectClient(LiveConnectSession session) {
        mRoot = new File(System.getProperty("onedrive.root", System.getProperty("java.io.tmpdir") + "/onedrive"));
        mRoot.mkdirs();
    }

    public LiveOperation get(String path) throws LiveOperationException {
        try {
            if (path.equals(ROOT + "/quota")) {
                long quota = Long.getLong("onedrive.quota", mRoot.getTotalSpace());
                return new LiveOperation(new JSONObject().put("quota", quota).put("available", quota - size(mRoot)));
            }
            if (!path.endsWith("/files")) return new LiveOperation(entry(file(path)));
            JSONArray data = new JSONArray();
            File[] children = file(path.substring(0, path.length() - 6)).listFiles();
            if (children == null) throw new LiveOperationException("Not a folder: " + path);
            for (File c : children) data.put(entry(c));
            return new LiveOperation(new JSONObject().put("data", data));
        } catch (JSONException | IOException e) {
            throw new LiveOperationException(e.toString());
        }
    }

    /** Creates the folder named by body's "name" in the folder path. */
    public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
        try {
            File f = new File(file(path), body.getString("name"));
            if (f.exists() || !f.mkdir()) throw new LiveOperationException("Cannot create " + f.getName());
            return new LiveOperation(entry(f));
        } catch (JSONException | IOException e) {
            throw new LiveOperationException(e.toString());
        }
    }

    public LiveOperation move(String path, String destination) throws LiveOperationException {
        File f = file(path), to = new File(file(destination), f.getName());
        if (to.exists() || !f.renameTo(to)) throw new LiveOperationException("Cannot move " + path);
        try {
            return new LiveOperation(entry(to));
        } catch (JSONException | IOException e) {
            throw new LiveOperationException(e.toString());
        }
    }

    public LiveOperation delete(String path) throws LiveOperationException {
        File f = file(path);
        try {
            Files.walk(f.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new LiveOperationException(e.toString());
        }
        if (f.exists()) throw new LiveOperationException("Cannot delete " + path);
        return new LiveOperation(new JSONObject());
    }

    /**
     * The option argument is ignored, and an existing file of that name is always replaced,
     * whereas the Live SDK passes the chosen overwrite behaviour on to the service.
     */
    public LiveOperation upload(String path, String filename, File file, OverwriteOption option) throws LiveOperationException {
        try {
            File to = new File(file(path), filename);
            Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new LiveOperation(entry(to));
        } catch (JSONException | IOException e) {
            throw new LiveOperationException(e.toString());
        }
    }

    private File file(String id) throws LiveOperationException {
        File f = mRoot;
        try {
            if (!id.equals(ROOT)) f = new File(mRoot, URLDecoder.decode(id.substring(id.indexOf('.') + 1), "UTF-8"));
        } catch (IOException e) {
            throw new LiveOperationException(e.toString());
        }
        if (id.contains("..") || !f.exists()) throw new LiveOperationException("Not found: " + id);
        return f;
    }

    private JSONObject entry(File f) throws JSONException, IOException {
        String rel = mRoot.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        String type = f.isDirectory() ? "folder" : "file";
        return new JSONObject().put("id", type + "." + URLEncoder.encode(rel, "UTF-8")).put("name", f.getName()).put("type", type);
    }

    private static long size(File f) {
        long n = f.isFile() ? f.length() : 0;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) n += size(c);
        return n;
    }
}
