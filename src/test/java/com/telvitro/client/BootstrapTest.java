/*
 * Runs the launcher screen against a local HTTP server on the update manifest's port, whose folder
 * the helpers fill with a manifest, zip packages and an APK. Each test lays out installed data and
 * a version file, writes the manifest the next launch will serve, starts BootstrapActivity and
 * checks the files, the recorded version, the status line and the activity started next. It covers
 * the first full install, patch chains, rollback, an unreachable manifest, checksum and size
 * refusal, credentials, the APK hand-off and replacing a running game.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.telvitro.stubs.StandInServer;
import com.telvitro.stubs.Start;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootstrapTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File site;
    private StandInServer server;
    private File root;
    private File data;
    private JSONObject manifest;

    @Before
    public void setUp() throws IOException {
        site = temp.newFolder("site");
        // The server listens on the port from MANIFEST_URL, so the update manager's own manifest
        // address reaches it without any change to production code.
        server = new StandInServer(site, URI.create(IncrementalUpdateManager.MANIFEST_URL).getPort());
        root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        data = new File(root, "Data");
        // The flag is static and outlives a test, so each test starts as if no game were running
        // in the process.
        MuNativeActivity.rdevsGameRunning = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartInstallsFullPackageRecordsVersionAndOpensGame() throws Exception {
        // With nothing installed, the manifest offers only a full package holding two entries
        // under Data/; they must land under the external files folder's Data directory and version
        // "2" must be recorded.
        manifest("2").put("fullPackage", pack("full.zip", "Data/Local/Text.txt", "hello", "Data/Main.bmd", "main"));
        BootstrapActivity launcher = launch();
        assertEquals("hello", read(new File(data, "Local/Text.txt")));
        assertEquals("main", read(new File(data, "Main.bmd")));
        assertEquals("2", installedVersion());
        assertGameStarted(launcher);
    }

    @Test
    public void patchChainCopiesPayloadAndRemovesDeletedFiles() throws Exception {
        // Version "1" is installed with three files, then two patches are offered: 1→2 deletes
        // Data/Old.txt and replaces Local/Text.txt, and 2→3 adds New.txt. Only a chain applied in
        // order gives version "3" with Keep.txt untouched and Old.txt gone.
        install("1", "Keep.txt", "keep", "Old.txt", "old", "Local/Text.txt", "one");
        manifest("3").put("patches", new JSONArray()
                .put(patch("1", "2", new JSONArray().put("Data/Old.txt"), "Data/Local/Text.txt", "two"))
                .put(patch("2", "3", null, "Data/New.txt", "new")));
        BootstrapActivity launcher = launch();
        assertEquals("two", read(new File(data, "Local/Text.txt")));
        assertEquals("new", read(new File(data, "New.txt")));
        assertEquals("keep", read(new File(data, "Keep.txt")));
        assertFalse(new File(data, "Old.txt").exists());
        assertEquals("3", installedVersion());
        assertGameStarted(launcher);
    }

    @Test
    public void patchLeavingNoUsableDataIsRolledBack() throws Exception {
        install("1", "Main.bmd", "main");
        // The patch deletes Main.bmd and carries only an empty Data/ folder entry, so the patched
        // folder would hold no file; the test expects the old file and version "1" back, a status
        // message, and no game started.
        manifest("2").put("patches", new JSONArray().put(patch("1", "2", new JSONArray().put("Main.bmd"), "Data/", null)));
        BootstrapActivity launcher = launch();
        assertEquals("main", read(new File(data, "Main.bmd")));
        assertEquals("1", installedVersion());
        assertEquals("Incremental patch produced an incomplete Data folder", Start.status(launcher));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void upToDateDataOpensGameWithoutDownloads() throws Exception {
        install("2", "Main.bmd", "main");
        // The full package's checksum and size of 10 match no file on the server, so any download
        // attempt would fail; the single recorded manifest request shows that equal versions skip
        // the download.
        manifest("2").put("fullPackage", new JSONObject().put("url", "full.zip")
                .put("sha256", sha256(new byte[0])).put("size", 10));
        assertGameStarted(launch());
        assertEquals(Collections.singletonList("GET /manifest.json"), server.requests);
    }

    @Test
    public void unreachableManifestOpensGameOnlyWithUsableData() throws Exception {
        // No manifest has been written, so the server answers 404; with no Data files the launcher
        // stops on the error and does not open the game.
        BootstrapActivity launcher = launch();
        assertEquals("HTTP 404 loading update manifest", Start.status(launcher));
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // Once a file exists under Data, the same 404 no longer blocks the launch.
        install("1", "Main.bmd", "main");
        assertGameStarted(launch());
    }

    @Test
    public void packageNotMatchingManifestIsRefusedAndDataKept() throws Exception {
        install("1", "Main.bmd", "main");
        JSONObject full = pack("full.zip", "Data/Main.bmd", "new");
        // A copy of the description gets a wrong checksum, so the first launch fails verification
        // while full stays unchanged for the second case.
        manifest("2").put("fullPackage", new JSONObject(full.toString()).put("sha256", sha256(new byte[0])));
        BootstrapActivity launcher = launch();
        assertTrue(Start.status(launcher).startsWith("SHA-256 verification failed for "));
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // This time the checksum is right but the size is one byte larger than the zip, which must
        // be refused too; after both refusals the old file and version "1" remain.
        manifest("2").put("fullPackage", full.put("size", full.getLong("size") + 1));
        assertEquals("Package size differs from manifest", Start.status(launch()));
        assertEquals("main", read(new File(data, "Main.bmd")));
        assertEquals("1", installedVersion());
    }

    @Test
    public void credentialsAreNotSentOverPlainHttp() throws Exception {
        manifest("2").put("fullPackage", pack("full.zip", "Data/Main.bmd", "main"));
        BootstrapActivity launcher = launch();
        // The log still holds the first launch's requests; clearing it leaves only what the second
        // run, given an authorization value, asks for over plain http.
        server.requests.clear();
        new IncrementalUpdateManager(launcher, root, launcher, "Basic dXNlcjpzZWNyZXQ=").run(false);
        assertEquals(Arrays.asList("GET /manifest.json", "GET /full.zip"), server.requests);
    }

    @Test
    public void requiredApplicationUpdateHandsApkToInstaller() throws Exception {
        // The APK body is the three bytes "apk", which is why the manifest's application entry
        // gives size 3 and that text's checksum.
        Files.write(new File(site, "client.apk").toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        manifest("2").put("minimumAppVersion", 28).put("application", new JSONObject().put("url", "client.apk")
                .put("sha256", sha256("apk".getBytes(StandardCharsets.UTF_8))).put("size", 3).put("versionCode", 5400));
        BootstrapActivity launcher = launch();
        Intent install = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.telvitro.client.update_provider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The launcher finishes itself once the installer has been started, matching
        // APK_INSTALL_STARTED in BootstrapActivity.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void runningGameIsReplacedThroughRestartHelper() throws Exception {
        install("2", "Main.bmd", "main");
        manifest("2");
        // With the flag set, BootstrapActivity wraps the game intent in one for
        // RestartHelperActivity carrying "next" and this process id.
        MuNativeActivity.rdevsGameRunning = true;
        Intent restart = shadowOf(launch()).getNextStartedActivity();
        assertEquals(RestartHelperActivity.class.getName(), restart.getComponent().getClassName());
        Intent next = restart.getParcelableExtra("next");
        assertEquals(MuNativeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Process.myPid(), restart.getIntExtra("pid", -1));
    }

    /**
     * Writes the current manifest, if one was set, into the served folder before the activity
     * starts, since onCreate starts the worker at once.
     */
    private BootstrapActivity launch() throws Exception {
        if (manifest != null) {
            Files.write(new File(site, "manifest.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
        }
        BootstrapActivity launcher = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        // Start.awaitWorker is called before returning; the assertions that follow read files and
        // started activities that the worker thread produces.
        Start.awaitWorker();
        return launcher;
    }

    private static void assertGameStarted(BootstrapActivity launcher) {
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MuNativeActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    /** A new update manifest, served from the next launch on. */
    private JSONObject manifest(String latest) throws Exception {
        manifest = new JSONObject().put("schemaVersion", 1).put("latestDataVersion", latest);
        return manifest;
    }

    /**
     * Arguments come in path and text pairs relative to Data, so an odd count fails on the missing
     * text. The version file sits beside Data, not inside it.
     */
    private void install(String version, String... pathsAndTexts) throws Exception {
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            File file = new File(data, pathsAndTexts[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(root, ".mu_data_version.json").toPath(),
                new JSONObject().put("installedVersion", version).toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject patch(String from, String to, JSONArray deleted, String... pathsAndTexts) throws Exception {
        // org.json drops a key put with a null value, so a patch built with deleted as null has no
        // deletedFiles entry.
        JSONObject patchJson = new JSONObject().put("fromVersion", from).put("toVersion", to).put("deletedFiles", deleted);
        // The patch.json pair is appended after the payload pairs; for example, from "1" to "2"
        // gives patch-1-2.zip holding the payload and patch.json, and the description gains from
        // and to.
        String[] entries = Arrays.copyOf(pathsAndTexts, pathsAndTexts.length + 2);
        entries[pathsAndTexts.length] = "patch.json";
        entries[pathsAndTexts.length + 1] = patchJson.toString();
        return pack("patch-" + from + "-" + to + ".zip", entries).put("from", from).put("to", to);
    }

    /** Zips the entries into the served folder (a path ending in / is a folder) and describes the package. */
    private JSONObject pack(String name, String... pathsAndTexts) throws Exception {
        File zip = new File(site, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(pathsAndTexts[i]));
                // A null text writes an entry with no bytes, which together with a name ending in
                // / yields an empty folder entry.
                if (pathsAndTexts[i + 1] != null) out.write(pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // Checksum and size are taken from the finished zip on disk, so they describe exactly the
        // bytes the server will send.
        byte[] bytes = Files.readAllBytes(zip.toPath());
        return new JSONObject().put("url", name).put("sha256", sha256(bytes)).put("size", bytes.length);
    }

    private String installedVersion() throws Exception {
        return new JSONObject(read(new File(root, ".mu_data_version.json"))).getString("installedVersion");
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Hashes with the same digest and hex helpers the client code uses, so the manifest's
        // values compare equal to what the client computes.
        return RDevsPortal.hex(RDevsCrypto.digest(bytes));
    }
}
