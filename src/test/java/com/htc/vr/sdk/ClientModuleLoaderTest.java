/*
 * Tests the client module loader under Robolectric against the bundled stub module, whose runtime
 * handle is the length of its extracted libclient.so. Each test starts from a cleared shared
 * loader and a zero runtime, loads, and then checks the files in the module folder, the record of
 * their modification times, and what happens to a pending update or to changed files. Because the
 * module starts asynchronously, waits are bounded polls on NativeHelper.sRuntime or on the shared
 * instance.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.htc.vr.client.abi.ClientModule;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClientModuleLoaderTest {
    /**
     * A relative path, resolved against the working directory of the test run; it holds a
     * libclient.so per ABI, and the extracted library is compared with these bytes.
     */
    private static final File STUB_LIB = new File("stubs/client-module/lib");

    private Application app;
    private File moduleDir;
    private File apk;
    private File record;
    private File library;
    private byte[] assetLibrary;

    @Before
    public void setUp() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
        moduleDir = new File(app.getCodeCacheDir(), "wavevr/client");
        apk = new File(moduleDir, "client-module.apk");
        record = new File(moduleDir, ".last_modified");
        library = new File(moduleDir, "lib/libclient.so");
        // The expected extracted library is the one for the primary ABI, Build.SUPPORTED_ABIS[0].
        assetLibrary = bytes(new File(STUB_LIB, NativeHelper.currentABI() + "/libclient.so"));
    }

    @Test
    public void firstLoadInstallsBuildsAndStartsOnce() throws Exception {
        ClientModule module = ClientModuleLoader.getInstance(app).load();

        assertArrayEquals(bytes(new File("target/assets/wavevr/client-module.apk")), bytes(apk));
        assertTrue(record.isFile());
        assertTrue(new File(moduleDir, "dexopt").isDirectory());
        assertArrayEquals(new String[] {"libclient.so"}, library.getParentFile().list());
        assertArrayEquals(assetLibrary, bytes(library));

        assertSame(module, ClientModuleLoader.getInstance(app).load());
        // The stub logs under this tag once per startAsync, so a single entry shows that the
        // second load returned the cached module without starting it again.
        assertEquals(1, ShadowLog.getLogsForTag("client-module").size());
        awaitRuntime();
    }

    @Test
    public void readyModuleHandsItsRuntimeToNativeHelper() throws Exception {
        ClientModuleLoader.getInstance(app).load();

        // The stub's handle is the library's length, so the awaited handle equals the asset
        // library's byte count.
        assertEquals(assetLibrary.length, awaitRuntime());
    }

    @Test
    public void moduleThatIsNotReadyDropsTheSharedInstance() throws Exception {
        // The update has a library only for arm64-v8a; when the primary ABI is another one, no
        // libclient.so is extracted for it and the stub's start completes with false.
        writeUpdate("arm64-v8a");
        ClientModuleLoader loader = ClientModuleLoader.getInstance(app);
        loader.load();

        long deadline = System.currentTimeMillis() + 5000;
        // Polls until getInstance yields a different loader, bounded at 5 seconds like
        // awaitRuntime.
        while (ClientModuleLoader.getInstance(app) == loader && System.currentTimeMillis() < deadline)
            Thread.sleep(20);

        assertNotSame(loader, ClientModuleLoader.getInstance(app));
        assertEquals(0, NativeHelper.sRuntime);
    }

    @Test
    public void pendingUpdateReplacesTheModuleBeforeAnyIntegrityCheck() throws Exception {
        load();
        File update = writeUpdate(NativeHelper.currentABI(), "arm64-v8a");
        byte[] updateApk = bytes(update);

        reload();

        assertFalse(update.exists());
        assertArrayEquals(updateApk, bytes(apk));
        // Only the primary ABI's library is extracted from the update, flattened into lib/.
        assertArrayEquals(new String[] {"libclient.so"}, library.getParentFile().list());
        assertArrayEquals(("lib for " + NativeHelper.currentABI()).getBytes(), bytes(library));
        JSONObject json = new JSONObject(new String(bytes(record)));
        assertEquals(2, json.length());
        // The record maps each installed file's absolute path to its lastModified time, and holds
        // just the APK and the library.
        assertEquals(apk.lastModified(), json.getLong(apk.getAbsolutePath()));
        assertEquals(library.lastModified(), json.getLong(library.getAbsolutePath()));
    }

    @Test
    public void filesWithTheirRecordedTimesAreReusedAsTheyAre() throws Exception {
        load();
        // The content changes but the time is set back to the recorded one, so the loader sees no
        // change and keeps the changed bytes.
        tamperLibrary(library.lastModified());

        reload();

        assertArrayEquals("changed".getBytes(), bytes(library));
    }

    @Test
    public void missingRecordOrChangedOrMissingFileReinstallsFromTheAsset() throws Exception {
        load();

        // A time 10 seconds earlier than the recorded one differs from the record, which forces a
        // reinstall.
        tamperLibrary(library.lastModified() - 10000);
        reload();
        assertArrayEquals(assetLibrary, bytes(library));

        tamperLibrary(library.lastModified());
        record.delete();
        reload();
        assertArrayEquals(assetLibrary, bytes(library));

        library.delete();
        reload();
        assertArrayEquals(assetLibrary, bytes(library));
    }

    @Test
    public void truncatedOrEmptyRecordReinstallsFromTheAsset() throws Exception {
        load();

        // One unterminated object and one empty text; each must be handled like a missing record
        // and rewritten with two entries.
        for (String text : new String[] {"{\"not\": \"closed\"", ""}) {
            tamperLibrary(library.lastModified());
            Files.write(record.toPath(), text.getBytes());
            reload();
            assertArrayEquals(assetLibrary, bytes(library));
            assertEquals(2, new JSONObject(new String(bytes(record))).length());
        }
    }

    private static void reset() throws Exception {
        // Clears the private static shared loader so the next getInstance makes a new one.
        Field instance = ClientModuleLoader.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Zeroing the handle makes awaitRuntime wait for this load's own start.
        NativeHelper.sRuntime = 0;
    }

    /**
     * Loads through a new loader and waits for the module's runtime, so that no start of this
     * test completes in another.
     */
    private void reload() throws Exception {
        reset();
        load();
    }

    private void load() throws Exception {
        ClientModuleLoader.getInstance(app).load();
        // Returns when the runtime is set or after 5 seconds; a timeout is not reported here.
        awaitRuntime();
    }

    private long awaitRuntime() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (NativeHelper.sRuntime == 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        // Still 0 when the module never became ready within the 20 ms polls of 5 seconds.
        return NativeHelper.sRuntime;
    }

    private void tamperLibrary(long time) throws Exception {
        Files.write(library.toPath(), "changed".getBytes());
        // Set after the write, since writing updates the modification time.
        library.setLastModified(time);
    }

    /**
     * Writes update/client-module.apk with an entry outside lib/ and a libclient.so for each ABI
     * given, whose content names its ABI.
     */
    private File writeUpdate(String... abis) throws Exception {
        File update = new File(moduleDir, "update/client-module.apk");
        update.getParentFile().mkdirs();

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(update))) {
            // An empty entry outside lib/, which the extraction of libraries passes over.
            zip.putNextEntry(new ZipEntry("classes.dex"));
            for (String abi : abis) {
                zip.putNextEntry(new ZipEntry("lib/" + abi + "/libclient.so"));
                zip.write(("lib for " + abi).getBytes());
            }
        }
        return update;
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
