package com.syvito.common;

import com.syvito.helper.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking file and network helpers. They report failure through their result (null, false or
 * FAILED) instead of throwing; only loadJSONArrayFromInputStream throws.
 */
public class DABIO {
    /** The flag bit of loadFromURLIntoFile that logs each download. */
    static final int FLAG_VERBOSE = 0x1000;

    public enum LoadResult {
        /** The file was written with new content. */
        UPDATED,
        /** The download equals the file already there, which is left untouched. */
        UNCHANGED,
        FAILED
    }

    /**
     * GETs _url and stores the body at _path, creating missing folders. Only an HTTP 200 counts as
     * a download.
     */
    public static LoadResult loadFromURLIntoFile(String _url, String _path, int _flags) {
        boolean verbose = (_flags & FLAG_VERBOSE) != 0;
        try {
            byte[] data = loadFromURL(_url);
            File file = new File(_path);
            if (file.isFile() && Arrays.equals(data, readBytes(new FileInputStream(file)))) {
                LogHelper.debug(verbose, DABIO.class, "loadFromURLIntoFile", "unchanged", "url=", _url, "path=", _path);
                return LoadResult.UNCHANGED;
            }
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            LogHelper.debug(verbose, DABIO.class, "loadFromURLIntoFile", "updated", "url=", _url, "path=", _path, "bytes=", data.length);
            return LoadResult.UPDATED;
        } catch (IOException x) {
            LogHelper.error(true, DABIO.class, "loadFromURLIntoFile", "failed", "url=", _url, "path=", _path, "x=", x);
            return LoadResult.FAILED;
        }
    }

    /** Null when the download fails or is not a JSON object. */
    public static JSONObject loadJSONObjectFromURL(String _url) {
        try {
            return new JSONObject(new String(loadFromURL(_url), StandardCharsets.UTF_8));
        } catch (IOException | JSONException x) {
            LogHelper.error(true, DABIO.class, "loadJSONObjectFromURL", "failed", "url=", _url, "x=", x);
            return null;
        }
    }

    /** Null when the file is missing, unreadable or not a JSON object. */
    public static JSONObject loadJSONObjectFromFile(String _path) {
        try {
            return new JSONObject(readText(new FileInputStream(_path)));
        } catch (IOException | JSONException x) {
            return null;
        }
    }

    /** Null when the file is missing, unreadable or not a JSON array. */
    public static JSONArray loadJSONArrayFromFile(String _path) {
        try {
            return loadJSONArrayFromInputStream(new FileInputStream(_path));
        } catch (IOException | JSONException x) {
            return null;
        }
    }

    /** Reads the stream as UTF-8 and closes it. */
    public static JSONArray loadJSONArrayFromInputStream(InputStream _in) throws IOException, JSONException {
        return new JSONArray(readText(_in));
    }

    /** Replaces the file with the array's JSON text. */
    public static boolean writeToFile(String _path, JSONArray _a) {
        try (OutputStream out = new FileOutputStream(_path)) {
            out.write(_a.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException x) {
            LogHelper.error(true, DABIO.class, "writeToFile", "failed", "path=", _path, "x=", x);
            return false;
        }
    }

    /** Copies the stream into _to, replacing it, and closes the stream. */
    public static boolean copyFile(InputStream _from, File _to) {
        try (InputStream in = _from; OutputStream out = new FileOutputStream(_to)) {
            copy(in, out);
            return true;
        } catch (IOException x) {
            LogHelper.error(true, DABIO.class, "copyFile", "failed", "to=", _to, "x=", x);
            return false;
        }
    }

    public static boolean copyFile(String _from, String _to) {
        try {
            return copyFile(new FileInputStream(_from), new File(_to));
        } catch (IOException x) {
            LogHelper.error(true, DABIO.class, "copyFile", "failed", "from=", _from, "x=", x);
            return false;
        }
    }

    /**
     * Unpacks every entry under _destDir, keeping the folders inside the zip and replacing files
     * that exist.
     */
    public static boolean unzip(String _zip, String _destDir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(_zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                File file = new File(_destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                }
            }
            return true;
        } catch (IOException x) {
            LogHelper.error(true, DABIO.class, "unzip", "failed", "zip=", _zip, "destDir=", _destDir, "x=", x);
            return false;
        }
    }

    /** A missing file just gives false. */
    public static boolean removeFile(String _path) {
        return new File(_path).delete();
    }

    public static boolean isFile(String _path) {
        return new File(_path).isFile();
    }

    /** The full paths of the folder's entries; empty, never null, when the folder is missing. */
    public static String[] listDirectory(String _dir) {
        File[] files = new File(_dir).listFiles();
        String[] paths = new String[files == null ? 0 : files.length];
        for (int fi = 0; fi < paths.length; fi++)
            paths[fi] = files[fi].getPath();
        return paths;
    }

    // internals

    private static byte[] loadFromURL(String _url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            return readBytes(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String readText(InputStream _in) throws IOException {
        return new String(readBytes(_in), StandardCharsets.UTF_8);
    }

    /** Reads to the end and closes the stream. */
    private static byte[] readBytes(InputStream _in) throws IOException {
        try (InputStream in = _in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        }
    }

    private static void copy(InputStream _in, OutputStream _out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = _in.read(buffer)) != -1;)
            _out.write(buffer, 0, n);
    }
}
