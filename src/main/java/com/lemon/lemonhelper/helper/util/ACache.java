/*
 * Stores strings and Serializable objects as files under the app cache's "ACache" folder, with one
 * file per URL-encoded key. write lays down an 8-byte expiry time and then the value bytes. read
 * checks that time, deletes a stale file and returns the rest, which getAsString decodes as UTF-8
 * and getAsObject deserializes. Write errors are only printed; read errors come back as null.
 */
package com.lemon.lemonhelper.helper.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * File cache in the app's cache directory: one file per key, holding the time it expires at (ms,
 * 0 for never) and then the value, as UTF-8 text or a serialized object. An entry read after its
 * time is deleted and reads as null.
 */
public class ACache {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final File mDir;

    private ACache(File dir) {
        mDir = dir;
        // Each get builds a new instance over the same folder, so separate instances share entries
        // through the files.
        mDir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    public void put(String key, String value) {
        // A saveTime of 0 or below makes write store 0, which read treats as never expiring.
        put(key, value, 0);
    }

    /** saveTime in seconds. */
    public void put(String key, String value, int saveTime) {
        write(key, value.getBytes(UTF8), saveTime);
    }

    public void put(String key, Serializable value, int saveTime) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // The object is serialized fully in memory first, so nothing is written when
            // serialization throws.
            write(key, bytes.toByteArray(), saveTime);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getAsString(String key) {
        byte[] value = read(key);
        return value == null ? null : new String(value, UTF8);
    }

    /** Null when the entry is gone, expired, or not an object. */
    public Object getAsObject(String key) {
        byte[] value = read(key);
        if (value == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public boolean remove(String key) {
        return file(key).delete();
    }

    /** Whether the cache holds any entry. */
    public boolean isNotNull() {
        String[] names = mDir.list();
        return names != null && names.length > 0;
    }

    private File file(String key) {
        try {
            // URL-encoding stops slashes in keys from making subfolders: "a/b" becomes the file
            // "a%2Fb".
            return new File(mDir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private void write(String key, byte[] value, int saveTime) {
        // Example: saveTime 60 at time T ms stores T + 60000. The long multiply keeps large
        // saveTime values from overflowing int.
        long expires = saveTime > 0 ? System.currentTimeMillis() + saveTime * 1000L : 0;
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key)));
            try {
                out.writeLong(expires);
                out.write(value);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private byte[] read(String key) {
        File f = file(key);
        if (!f.exists()) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            try {
                long expires = in.readLong();
                // A read at the stored time still succeeds; one millisecond later the file is
                // deleted and null returned.
                if (expires != 0 && System.currentTimeMillis() > expires) {
                    in.close();
                    f.delete();
                    return null;
                }
                // The value is everything after the 8-byte expiry, so a 20-byte file yields a
                // 12-byte value.
                byte[] value = new byte[(int) f.length() - 8];
                in.readFully(value);
                return value;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A file shorter than 8 bytes fails in readLong and, like any other read error, reads
            // as missing.
            return null;
        }
    }
}
