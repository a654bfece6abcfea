// Stand-in for the Dropbox Core (v1) SDK's DropboxAPI (the SDK is not served): the calls the app makes,
// over a folder on this machine named by the system property dropbox.root (default <tmpdir>/dropbox).
// The account quota is the property dropbox.quota in bytes (default: the size of that folder's disk).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<SESS_T> {
    private final File mRoot;

    public static class Account {
        public long quota, quotaNormal, quotaShared;
    }

    public static class Entry {
        public String path;
        public boolean isDir, isDeleted;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public DropboxAPI(SESS_T session) {
        mRoot = new File(System.getProperty("dropbox.root", System.getProperty("java.io.tmpdir") + "/dropbox"));
        mRoot.mkdirs();
    }

    public Account accountInfo() throws DropboxException {
        Account a = new Account();
        a.quota = Long.getLong("dropbox.quota", mRoot.getTotalSpace());
        a.quotaNormal = size(mRoot);
        return a;
    }

    /**
     * fileLimit, hash and rev are ignored here, whereas the SDK can fail on a listing above
     * fileLimit or on an unchanged hash.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File f = existing(path);
        Entry e = entry(f);
        if (list && e.isDir) {
            e.contents = new ArrayList<>();
            File[] children = f.listFiles();
            for (File c : children) e.contents.add(entry(c));
        }
        return e;
    }

    public Entry createFolder(String path) throws DropboxException {
        File f = file(path);
        if (f.exists() || !f.getParentFile().isDirectory() || !f.mkdir()) throw new DropboxException("Cannot create folder " + path);
        return entry(f);
    }

    public Entry move(String fromPath, String toPath) throws DropboxException {
        File from = existing(fromPath), to = file(toPath);
        if (to.exists() || !to.getParentFile().isDirectory() || !from.renameTo(to)) throw new DropboxException("Cannot move " + fromPath + " to " + toPath);
        return entry(to);
    }

    public void delete(String path) throws DropboxException {
        File f = existing(path);
        try {
            Files.walk(f.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new DropboxException(e.toString());
        }
        if (f.exists()) throw new DropboxException("Cannot delete " + path);
    }

    /**
     * parentRev is ignored and an existing file is overwritten, whereas the SDK's putFile keeps
     * the existing file and stores the upload under a renamed path.
     */
    public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener) throws DropboxException {
        File f = file(path);
        if (!f.getParentFile().isDirectory()) throw new DropboxException("No folder for " + path);
        byte[] buf = new byte[65536];
        long done = 0;
        try (OutputStream os = Files.newOutputStream(f.toPath())) {
            for (int n; (n = is.read(buf)) > 0; ) {
                os.write(buf, 0, n);
                done += n;
                if (listener != null) listener.onProgress(done, length);
            }
        } catch (IOException e) {
            throw new DropboxException(e.toString());
        }
        return entry(f);
    }

    private File file(String path) throws DropboxException {
        if (path.contains("..")) throw new DropboxException("Bad path " + path);
        return new File(mRoot, path);
    }

    private File existing(String path) throws DropboxException {
        File f = file(path);
        if (!f.exists()) throw new DropboxException("Not found: " + path);
        return f;
    }

    /**
     * Only path and isDir are set; the SDK also fills size, bytes, rev and modified, which this
     * stub's Entry lacks.
     */
    private Entry entry(File f) {
        Entry e = new Entry();
        e.path = "/" + mRoot.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        e.isDir = f.isDirectory();
        return e;
    }

    private static long size(File f) {
        long n = f.isFile() ? f.length() : 0;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) n += size(c);
        return n;
    }
}
