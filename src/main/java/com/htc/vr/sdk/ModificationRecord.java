/*
 * Maps absolute file paths to their last-modified times, stores that map as one flat JSON object,
 * and later checks that every recorded file still exists with the same time. ModuleFolder scans
 * and writes a record after it installs the module, then reads it back and checks it on the next
 * start.
 */
package com.htc.vr.sdk;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONObject;

final class ModificationRecord {
    private HashMap<String, Long> mMap;

    ModificationRecord() {
        mMap = new HashMap<>();
    }

    /**
     * This recurses into directories but records only regular files. A path that does not exist
     * adds nothing.
     */
    void scan(File file) {
        if (!file.exists()) return;

        if (file.isDirectory()) for (File child : file.listFiles()) scan(child);
        else mMap.put(file.getAbsolutePath(), file.lastModified());
    }

    void readFrom(File file) {
        try (Scanner scanner = new Scanner(file)) {
            // The end-of-input delimiter makes next() return the whole file as a single token; an
            // empty file makes next() throw, and that is wrapped in a RuntimeException.
            scanner.useDelimiter("\\Z");

            JSONObject jsonObject = new JSONObject(scanner.next());
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String path = iterator.next();
                Long lastModified = jsonObject.getLong(path);
                mMap.put(path, lastModified);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void writeTo(File file) {
        try {
            JSONObject jsonObject = new JSONObject(mMap);

            try (FileWriter writer = new FileWriter(file)) {
                writer.write(jsonObject.toString());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty record passes. The check stops at the first file that is missing or whose time
     * differs from the recorded one.
     */
    boolean check() {
        for (String path : mMap.keySet()) {
            long lastModified = mMap.get(path);
            File file = new File(path);

            if (!file.exists() || lastModified != file.lastModified()) {
                Logger.i("integrity check failed: " + file);
                return false;
            }
        }

        return true;
    }
}
