/*
 * Manages the module folder: client-module.apk, a lib directory holding native libraries for the
 * current ABI only, a dexopt directory, a .last_modified record and an update subdirectory.
 * Installing, whether from an asset stream or from a pending update, clears the old files, puts
 * the APK in place, extracts the libraries and writes a new record. checkIntegrity compares the
 * disk against that record, invalidate deletes it to force a reinstall, and createClassLoader
 * builds a DelegateLastClassLoader from the APK, dexopt and lib paths.
 */
package com.htc.vr.sdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ModuleFolder {
    private final File mApk;
    private final File mLib;
    private final File mModuleDir;
    private final File mDexOpt;
    private final File mLastModified;
    private final File mUpdateDir;
    private Pattern mLibPattern;

    ModuleFolder(File moduleDir) {
        mModuleDir = moduleDir;
        mApk = new File(moduleDir, "client-module.apk");
        mLib = new File(moduleDir, "lib");
        mDexOpt = new File(moduleDir, "dexopt");
        mLastModified = new File(moduleDir, ".last_modified");
        mUpdateDir = new File(moduleDir, "update");
        // The first group is greedy, so it takes everything up to the last separator. For
        // lib/arm64-v8a/sub/x.so, group 1 is "arm64-v8a/sub" and group 2 is "x.so", and that entry
        // is later skipped because the group does not match any ABI.
        mLibPattern = Pattern.compile("lib"+
                                      Pattern.quote(File.separator)+
                                      "(.+)"+
                                      Pattern.quote(File.separator)+
                                      "(.+)");
    }

    /**
     * A missing record, or one that cannot be parsed, such as one cut short while it was written,
     * means the files are treated as invalid.
     */
    boolean checkIntegrity() {
        if (!mLastModified.exists())
            return false;

        ModificationRecord record = new ModificationRecord();

        try {
            record.readFrom(mLastModified);
        } catch (RuntimeException e) {
            return false;
        }

        return record.check();
    }

    /**
     * The update is consumed by renaming it onto the APK path, so clear() must run first to free
     * that name. If the rename fails, the record has already been deleted, so the caller's
     * integrity check fails and the module is reinstalled from the bundled asset.
     */
    boolean processUpdate() {
        File update = new File(mUpdateDir, "client-module.apk");

        if (!update.exists())
            return false;

        Logger.i("(ClientModuleLoader) found update: " + update);

        try {
            clear();

            if (!update.renameTo(mApk)) {
                Logger.w("(ClientModuleLoader) failed to move update: " + update);
                return false;
            }

            extractApk();
            createTimestamp();
            return true;
        } catch (Exception e) {
            Logger.w("(ClientModuleLoader) failed to process update: " + e);
            return false;
        }
    }

    void populate(InputStream inputStream) {
        clear();
        copyApk(inputStream);
        extractApk();
        createTimestamp();
    }

    /**
     * The lib and dexopt directories are kept and only emptied, while the APK and the record are
     * removed.
     */
    private void clear() {
        deleteRecursive(mApk);
        deleteChildren(mLib);
        deleteChildren(mDexOpt);
        deleteRecursive(mLastModified);
    }

    private void deleteRecursive(File file) {
        if (!file.exists()) return;
        // Children are removed first because File.delete fails on a directory that is not empty.
        deleteChildren(file);

        if (!file.delete())
            throw new RuntimeException("unable to delete file: " + file);
    }

    private void deleteChildren(File dir) {
        if (!dir.isDirectory()) return;

        File[] children = dir.listFiles();

        for (File file : children)
            deleteRecursive(file);
    }

    private void copyApk(InputStream inputStream) {
        try {
            makeDirs(mModuleDir);

            try (FileOutputStream fileOutputStream = new FileOutputStream(mApk)) {
                try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
                    streamCopy(bufferedOutputStream, new BufferedInputStream(inputStream));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An existing path that is not a directory is an error rather than something to replace.
     */
    private void makeDirs(File dir) {
        if (dir.exists()) {
            if (!dir.isDirectory())
                throw new RuntimeException("not a directory: " + dir);
        } else if (!dir.mkdirs()) {
            throw new RuntimeException("unable to create dir: " + dir);
        }
    }

    private void streamCopy(OutputStream outputStream, InputStream inputStream)
            throws IOException {
        byte[] buffer = new byte[8 * 1024];
        int bytesRead;

        // When reading from a ZipInputStream, reading stops at the end of the current entry, not
        // at the end of the archive.
        while ((bytesRead = inputStream.read(buffer)) > 0)
            outputStream.write(buffer, 0, bytesRead);
    }

    private void streamCopy(File file, InputStream inputStream)
            throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
                streamCopy(bufferedOutputStream, inputStream);
            }
        }
    }

    private void extractApk() {
        Logger.d("(ClientModuleLoader) extract apk: " + mApk);
        Logger.d("(ClientModuleLoader) current ABI: " + NativeHelper.currentABI());

        try {
            try (FileInputStream fileInputStream = new FileInputStream(mApk)) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
                ZipEntry entry;

                while ((entry = zipInputStream.getNextEntry()) != null) {
                    File unzipPath = mapUnzipPath(entry.getName());

                    // Entries outside lib/<abi>/, and libraries for other ABIs, are skipped. Code
                    // and resources stay inside the APK.
                    if (null == unzipPath) continue;

                    Logger.d("(ClientModuleLoader) unzip: " + unzipPath.getPath());

                    File parent = unzipPath.getParentFile();
                    makeDirs(parent);

                    // streamCopy closes only the file it writes to, so the zip stream stays open
                    // for the next entry.
                    streamCopy(unzipPath, zipInputStream);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private File mapUnzipPath(String entryPath) {
        Matcher matcher = mLibPattern.matcher(entryPath);

        if (!matcher.matches()) return null;

        String abi = matcher.group(1);

        if (!abi.equals(NativeHelper.currentABI())) return null;

        String fileName = matcher.group(2);
        // The ABI level is flattened away. If the current ABI is arm64-v8a, the entry
        // lib/arm64-v8a/libfoo.so is written to <moduleDir>/lib/libfoo.so.
        return new File(mModuleDir, "lib" + File.separator + fileName);
    }

    /**
     * Only the APK and the extracted libraries are recorded. Files written into dexopt do not take
     * part in the integrity check.
     */
    private void createTimestamp() {
        ModificationRecord record = new ModificationRecord();
        record.scan(mApk);
        record.scan(mLib);
        record.writeTo(mLastModified);
    }

    ClassLoader createClassLoader(ClassLoader parent) {
        // The dexopt directory is created first, because clear() leaves it in place but it may not
        // exist on a first install.
        makeDirs(mDexOpt);

        return new DelegateLastClassLoader(mApk.getAbsolutePath(),
                                           mDexOpt.getAbsolutePath(),
                                           mLib.getAbsolutePath(),
                                           parent);
    }

    /**
     * Without the record, the next checkIntegrity returns false, and the caller installs the
     * module again.
     */
    void invalidate() {
        deleteRecursive(mLastModified);
    }
}
