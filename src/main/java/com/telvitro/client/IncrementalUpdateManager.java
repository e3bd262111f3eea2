/*
 * Keeps a local Data folder current from a remote JSON manifest, and launches the platform package
 * installer instead when the manifest asks for a newer application. run reads the manifest and
 * compares it with a version recorded in a JSON file under the install root. It then either walks
 * a chain of incremental patch ZIPs or installs one full package, checking every download against
 * the manifest's byte size and SHA-256 before use. Patches back up each file they overwrite or
 * delete and restore them on failure, while a full install moves the old Data folder aside and
 * puts it back if the new one fails the listener's check. manifestUrl is set at the start of run
 * and is later used to resolve package URLs and to decide whether to send credentials, so every
 * download depends on run having set it first.
 */
package com.telvitro.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class IncrementalUpdateManager {

    /**
     * Read once, when the class loads, from a JVM system property that falls back to a built-in
     * default; run parses this string into manifestUrl on every call.
     */
    static final String MANIFEST_URL = System.getProperty("telvitro.manifestUrl",
            "http://203.0.113.10:8080/updates/manifest.json");

    /**
     * Sentinel returned by readInstalledVersion when no usable version file exists; findPatchChain
     * never searches from it, so it always leads to the full package.
     */
    static final String UNKNOWN_VERSION = "unknown";

    /**
     * Every callback is invoked synchronously on the thread that calls run. isDataUsable is the
     * only completeness check applied after a patch or a full install, and a false answer triggers
     * the rollback path.
     */
    interface Listener {
        void onStage(String message, String detail);
        /**
         * Called after each buffer written during a download; totalBytes is the manifest's
         * declared size, not the server's Content-Length.
         */
        void onDownload(long downloadedBytes, long totalBytes);
        boolean isDataUsable(File dataRoot);
    }

    enum Result {
        UP_TO_DATE,
        DATA_UPDATED,
        /**
         * Means only that the installer activity was started; no data work is done in that run.
         */
        APK_INSTALL_STARTED,
        /**
         * Returned only when run was called with failOpen set and the manifest could not be
         * fetched, parsed or its URL built.
         */
        MANIFEST_UNAVAILABLE
    }

    /**
     * Stored directly under installRoot beside Data and replaced through a temporary sibling file
     * by writeInstalledVersion.
     */
    private static final String VERSION_FILE = ".mu_data_version.json";

    /**
     * 128 KiB (131072 bytes), used for every stream buffer here, so onDownload fires at most once
     * per 131072 bytes read.
     */
    private static final int BUFFER_SIZE = 128 * 1024;

    private static final String USER_AGENT = "MuMain-Android-Updater/1.0";

    private final Activity activity;
    private final File installRoot;
    private final File workRoot;
    private final Listener listener;
    private final String basicAuth;
    /**
     * Null until run assigns it; resolveUrl and downloadAndVerify read it, so neither may run
     * before run has reached its first step.
     */
    private URL manifestUrl;

    IncrementalUpdateManager(Activity activity, File installRoot, Listener listener, String basicAuth) {
        this.activity = activity;
        this.installRoot = installRoot;
        // Scratch area for downloads, extraction and backups; each install recreates its own
        // subfolder here and deletes it when it ends.
        this.workRoot = new File(installRoot, "incremental_updates");
        this.listener = listener;
        this.basicAuth = basicAuth;
    }

    /**
     * With failOpen false, a manifest failure is rethrown and both the up-to-date shortcut and the
     * patch search are skipped, so the full package is downloaded and installed. With failOpen
     * true, a fetch failure returns MANIFEST_UNAVAILABLE and a patch chain is preferred whenever
     * one exists.
     */
    Result run(boolean failOpen) throws IOException, JSONException {
        listener.onStage("Checking for updates...", MANIFEST_URL);
        JSONObject manifest;
        try {
            // A malformed URL raises MalformedURLException, an IOException, so it is also covered
            // by the failOpen branch.
            manifestUrl = new URL(MANIFEST_URL);
            manifest = readJson(manifestUrl);
        } catch (IOException | JSONException exception) {
            if (failOpen) {
                return Result.MANIFEST_UNAVAILABLE;
            }
            throw exception;
        }

        // Lies outside the try, so a wrong or missing schema (optInt gives -1) throws even when
        // failOpen is set.
        if (manifest.optInt("schemaVersion", -1) != 1) {
            throw new IOException("Unsupported update manifest schema");
        }

        JSONObject application = manifest.optJSONObject("application");
        int minimumAppVersion = manifest.optInt("minimumAppVersion", 0);
        // The application check runs before any data work: a minimumAppVersion of 28 starts the
        // APK download, while 27 or a missing field (read as 0) continues to the data update.
        if (minimumAppVersion > 27) {
            if (application == null) {
                throw new IOException("Application update required, but APK metadata is missing");
            }
            installApplicationUpdate(application);
            return Result.APK_INSTALL_STARTED;
        }

        String latestDataVersion = requireText(manifest, "latestDataVersion");
        String installedVersion = readInstalledVersion();
        // When no version file exists, a legacyDataVersion from the manifest stands in for the
        // installed version, so older installs can still use a patch chain instead of the full
        // package.
        if (failOpen && UNKNOWN_VERSION.equals(installedVersion)) {
            String legacyVersion = manifest.optString("legacyDataVersion", "").trim();
            if (!legacyVersion.isEmpty()) {
                installedVersion = legacyVersion;
            }
        }
        // Returns before workRoot is created, so an up-to-date install touches nothing on disk.
        if (failOpen && latestDataVersion.equals(installedVersion)) {
            return Result.UP_TO_DATE;
        }

        ensureDirectory(workRoot);
        List<PackageInfo> chain = failOpen
                ? findPatchChain(manifest.optJSONArray("patches"), installedVersion, latestDataVersion)
                : new ArrayList<>();

        if (chain.isEmpty() && latestDataVersion.equals(installedVersion) && failOpen) {
            return Result.UP_TO_DATE;
        }

        // Reached for an unknown installed version, a missing patches array, a gap in the chain,
        // or failOpen being false; the full package carries no from-version.
        if (chain.isEmpty()) {
            JSONObject fullPackage = manifest.optJSONObject("fullPackage");
            if (fullPackage == null) {
                throw new IOException("No incremental path or full package for "
                        + installedVersion + " -> " + latestDataVersion);
            }
            PackageInfo fullInfo = parsePackage(fullPackage, null, latestDataVersion);
            applyFullPackage(fullInfo);
            // The version file is written only after applyFullPackage returns, so a failed full
            // install keeps the previous recorded version.
            writeInstalledVersion(latestDataVersion);
            return Result.DATA_UPDATED;
        }

        // The version is recorded after each patch, so a failure midway keeps progress: for 1.0 ->
        // 1.1 -> 1.2, a failure in the second patch leaves 1.1 recorded and the next run resumes
        // from there.
        for (int index = 0; index < chain.size(); ++index) {
            PackageInfo patch = chain.get(index);
            listener.onStage(
                    "Downloading update " + (index + 1) + "/" + chain.size(),
                    patch.fromVersion + " -> " + patch.toVersion);
            applyPatch(patch);
            writeInstalledVersion(patch.toVersion);
        }
        return Result.DATA_UPDATED;
    }

    /**
     * Greedy walk from the installed version: at each step the first array entry whose "from"
     * matches is taken, with no backtracking. For patches A->B and B->C with installed A and
     * latest C the result is [A->B, B->C]; if no entry starts at B, the list is cleared and the
     * caller falls back to the full package.
     */
    private List<PackageInfo> findPatchChain(JSONArray patches, String installedVersion, String latestVersion)
            throws IOException, JSONException {
        List<PackageInfo> result = new ArrayList<>();
        if (patches == null || UNKNOWN_VERSION.equals(installedVersion)) {
            return result;
        }

        String currentVersion = installedVersion;
        Set<String> visitedVersions = new HashSet<>();
        while (!latestVersion.equals(currentVersion)) {
            // Seeing a version twice, as with A->B and B->A while the latest is C, throws here
            // instead of looping forever; unlike a dead end, a cycle does not fall back to the
            // full package.
            if (!visitedVersions.add(currentVersion)) {
                throw new IOException("Update manifest contains a patch cycle at " + currentVersion);
            }
            PackageInfo next = null;
            for (int index = 0; index < patches.length(); ++index) {
                JSONObject object = patches.getJSONObject(index);
                if (currentVersion.equals(object.optString("from"))) {
                    next = parsePackage(object, currentVersion, requireText(object, "to"));
                    break;
                }
            }
            if (next == null) {
                result.clear();
                return result;
            }
            result.add(next);
            currentVersion = next.toVersion;
        }
        return result;
    }

    /**
     * Needs a non-blank url, a 64-digit hex sha256 and a positive size, so a size of 0 or a
     * missing size throws. The URL is resolved against the manifest URL, which lets entries give
     * paths relative to the manifest.
     */
    private PackageInfo parsePackage(JSONObject object, String fromVersion, String toVersion) throws IOException {
        String rawUrl = requireText(object, "url");
        String sha256 = requireSha256(object);
        long size = object.optLong("size", -1L);
        if (size <= 0L) {
            throw new IOException("Update package has invalid size: " + rawUrl);
        }
        return new PackageInfo(resolveUrl(rawUrl), sha256, size, fromVersion, toVersion);
    }

    /**
     * Downloads to patch_work/patch.zip, extracts it to stage, checks patch.json against the
     * manifest entry, then copies the payload over the installed Data with backups and applies
     * deletions. Any failure in the copy, delete or usability step restores the backups, and the
     * whole work folder, backups included, is removed afterwards.
     */
    private void applyPatch(PackageInfo patch) throws IOException, JSONException {
        File work = new File(workRoot, "patch_work");
        // Clears anything an interrupted earlier attempt left behind, including old backups.
        recreateDirectory(work);
        File packageFile = new File(work, "patch.zip");
        downloadAndVerify(patch, packageFile);

        File extractRoot = new File(work, "stage");
        ensureDirectory(extractRoot);
        extractZip(packageFile, extractRoot);

        JSONObject patchManifest = readLocalJson(new File(extractRoot, "patch.json"));
        // Rejects an archive whose own version pair differs from the manifest entry that led to
        // it, before any installed file is touched.
        if (!patch.fromVersion.equals(requireText(patchManifest, "fromVersion"))
                || !patch.toVersion.equals(requireText(patchManifest, "toVersion"))) {
            throw new IOException("patch.json version does not match update manifest");
        }

        // The payload folder is looked up by its exact name, while the installed Data folder below
        // is matched ignoring case.
        File payloadRoot = new File(extractRoot, "Data");
        if (!payloadRoot.isDirectory()) {
            throw new IOException("Incremental ZIP does not contain Data/");
        }

        File installedData = findChildIgnoreCase(installRoot, "Data");
        if (installedData == null || !installedData.isDirectory()) {
            throw new IOException("Existing Data folder not found for incremental update");
        }

        File backupRoot = new File(work, "backup");
        ensureDirectory(backupRoot);
        // Rollback inputs: replaced holds paths that were overwritten or deleted and so have
        // backups; added holds new files that must be removed.
        List<String> replaced = new ArrayList<>();
        List<String> added = new ArrayList<>();

        try {
            backupAndCopyPayload(payloadRoot, payloadRoot, installedData, backupRoot, replaced, added);
            backupAndDeleteEntries(
                    installedData,
                    backupRoot,
                    patchManifest.optJSONArray("deletedFiles"),
                    replaced);
            if (!listener.isDataUsable(installedData)) {
                throw new IOException("Incremental patch produced an incomplete Data folder");
            }
        } catch (Exception exception) {
            rollbackPatch(installedData, backupRoot, replaced, added);
            throw exception instanceof IOException
                    ? (IOException) exception
                    : new IOException("Failed to install incremental patch", exception);
        } finally {
            // Runs after the rollback has read the backups, then discards the download, the stage
            // and the backups together.
            deleteRecursivelyQuietly(work);
        }
    }

    /**
     * Replaces the whole Data folder: the new tree is extracted, the old one is moved into the
     * work folder, and the new one is moved into place, with the old one restored if any step
     * throws.
     */
    private void applyFullPackage(PackageInfo fullPackage) throws IOException {
        listener.onStage("Downloading complete data package...", fullPackage.toVersion);
        File work = new File(workRoot, "full_work");
        recreateDirectory(work);
        File archive = new File(work, "data-full.zip");
        downloadAndVerify(fullPackage, archive);

        File extractRoot = new File(work, "stage");
        ensureDirectory(extractRoot);
        extractZip(archive, extractRoot);

        // Unlike the patch payload, the archive's Data folder is found ignoring case.
        File newData = findChildIgnoreCase(extractRoot, "Data");
        if (newData == null || !newData.isDirectory()) {
            throw new IOException("Full package does not contain Data/");
        }

        File oldData = findChildIgnoreCase(installRoot, "Data");
        File backup = new File(work, "Data.previous");
        boolean oldMoved = false;
        try {
            // Tries a rename first and falls back to copy-then-delete when the rename fails, so
            // the old data always ends up at backup before the new tree is placed.
            if (oldData != null && oldData.exists()) {
                if (!oldData.renameTo(backup)) {
                    copyDirectory(oldData, backup);
                    deleteRecursively(oldData);
                }
                // Tells the catch block whether there is a backup to restore; with no previous
                // Data a failure simply leaves none.
                oldMoved = true;
            }

            // The target is always spelled "Data", so an old folder named, say, "data" is replaced
            // by one named "Data".
            File target = new File(installRoot, "Data");
            if (!newData.renameTo(target)) {
                copyDirectory(newData, target);
            }
            if (!listener.isDataUsable(target)) {
                throw new IOException("Full package produced an incomplete Data folder");
            }
        } catch (IOException exception) {
            deleteRecursivelyQuietly(new File(installRoot, "Data"));
            if (oldMoved && !backup.renameTo(new File(installRoot, "Data"))) {
                copyDirectory(backup, new File(installRoot, "Data"));
            }
            throw exception;
        } finally {
            // On success this also deletes Data.previous, discarding the old data; after a restore
            // by rename the backup is no longer there.
            deleteRecursivelyQuietly(work);
        }
    }

    /**
     * versionCode only labels the download in progress text, and a missing one reads as "0". The
     * APK goes into the app cache and is shared through FileProvider, whose getUriForFile needs a
     * provider registered under this authority with paths covering that folder.
     */
    private void installApplicationUpdate(JSONObject application) throws IOException {
        PackageInfo info = parsePackage(
                application,
                null,
                String.valueOf(application.optInt("versionCode", 0)));
        File apkDir = new File(activity.getCacheDir(), "application_updates");
        recreateDirectory(apkDir);
        File apk = new File(apkDir, "mu-update.apk");
        listener.onStage("Downloading application update...", "APK version " + info.toVersion);
        downloadAndVerify(info, apk);

        Uri uri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".update_provider",
                apk);
        // ACTION_VIEW with the package-archive MIME type hands the file to the system installer,
        // and the read grant lets it open the content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Accepts the file only if the status is 2xx, a positive Content-Length equals the manifest
     * size, the bytes counted equal that size and the SHA-256 matches. The partial file is deleted
     * only on the last two checks.
     */
    private void downloadAndVerify(PackageInfo info, File destination) throws IOException {
        File parent = destination.getParentFile();
        if (parent != null) {
            ensureDirectory(parent);
        }
        HttpURLConnection connection = null;
        long downloaded = 0L;
        try {
            connection = (HttpURLConnection) info.url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            // Identity encoding keeps Content-Length and the counted bytes in terms of the raw
            // package, which both are compared with the manifest size.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Credentials go only over HTTPS, and only to the manifest's own origin.
            if (basicAuth != null && !basicAuth.isEmpty() && "https".equals(manifestUrl.getProtocol())
                    && RDevsPortal.sameOrigin(info.url, manifestUrl)) {
                connection.setRequestProperty("Authorization", basicAuth);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " downloading " + info.url);
            }
            long contentLength = connection.getContentLengthLong();
            // getContentLengthLong returns -1 when the header is absent, so the early check
            // applies only when the server states a length.
            if (contentLength > 0L && contentLength != info.size) {
                throw new IOException("Package size differs from manifest");
            }

            try (InputStream input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
                 OutputStream output = new BufferedOutputStream(new FileOutputStream(destination), BUFFER_SIZE)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                    output.write(buffer, 0, read);
                    downloaded += read;
                    listener.onDownload(downloaded, info.size);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // For a manifest size of 1000, a server that sends 999 bytes and closes ends up here: the
        // file is deleted and the download fails.
        if (downloaded != info.size) {
            deleteRecursivelyQuietly(destination);
            throw new IOException("Downloaded package size differs from manifest");
        }
        String actualSha256 = sha256(destination);
        // Both sides are already lowercase hex, since requireSha256 and sha256 lowercase their
        // values.
        if (!actualSha256.equalsIgnoreCase(info.sha256)) {
            deleteRecursivelyQuietly(destination);
            throw new IOException("SHA-256 verification failed for " + info.url);
        }
    }

    /**
     * Used only for the manifest; caching is disabled so each run sees the current file, and
     * credentials go with any HTTPS manifest URL.
     */
    private JSONObject readJson(URL url) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (basicAuth != null && !basicAuth.isEmpty() && "https".equals(url.getProtocol())) {
                connection.setRequestProperty("Authorization", basicAuth);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " loading update manifest");
            }
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(readUtf8(input));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private JSONObject readLocalJson(File file) throws IOException, JSONException {
        if (!file.isFile()) {
            throw new IOException("Missing " + file.getName());
        }
        try (InputStream input = new FileInputStream(file)) {
            return new JSONObject(readUtf8(input));
        }
    }

    /**
     * Any failure, whether a missing file, bad JSON or a blank field, maps to UNKNOWN_VERSION
     * instead of throwing.
     */
    private String readInstalledVersion() {
        File versionFile = new File(installRoot, VERSION_FILE);
        try {
            JSONObject object = readLocalJson(versionFile);
            return requireText(object, "installedVersion");
        } catch (Exception ignored) {
            return UNKNOWN_VERSION;
        }
    }

    /**
     * Writes to a .tmp sibling and then swaps it in, so readers never see a half-written file; if
     * the process stops between delete and rename, the next run reads UNKNOWN_VERSION.
     */
    private void writeInstalledVersion(String version) throws IOException {
        JSONObject object = new JSONObject();
        try {
            object.put("installedVersion", version);
            // Epoch milliseconds; this class writes the field but never reads it.
            object.put("installedAt", System.currentTimeMillis());
        } catch (JSONException exception) {
            throw new IOException("Unable to create local version state", exception);
        }
        File target = new File(installRoot, VERSION_FILE);
        File temporary = new File(installRoot, VERSION_FILE + ".tmp");
        try (OutputStream output = new FileOutputStream(temporary, false)) {
            output.write(object.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException exception) {
            throw new IOException("Unable to format local version state", exception);
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("Unable to replace local version state");
        }
        if (!temporary.renameTo(target)) {
            throw new IOException("Unable to commit local version state");
        }
    }

    /**
     * Each entry name is normalized and must still resolve canonically inside destination. For
     * example, "Data\\a.bmd" becomes "Data/a.bmd", while "../x" normalizes to empty and is
     * skipped.
     */
    private void extractZip(File archive, File destination) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        String destinationPrefix = destination.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive), BUFFER_SIZE))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String relative = normalizeRelativePath(entry.getName());
                if (relative.isEmpty()) {
                    zip.closeEntry();
                    continue;
                }
                File output = new File(destination, relative);
                if (!output.getCanonicalPath().startsWith(destinationPrefix)) {
                    throw new IOException("Invalid ZIP entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    ensureDirectory(output);
                } else {
                    // ZIPs need not contain directory entries, so a file's parent is created on
                    // demand.
                    ensureDirectory(output.getParentFile());
                    try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(output), BUFFER_SIZE)) {
                        for (int read = zip.read(buffer); read != -1; read = zip.read(buffer)) {
                            stream.write(buffer, 0, read);
                        }
                    }
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Recurses through the payload while payloadRoot stays fixed for computing relative paths. A
     * target is matched ignoring case, so payload "Item.bmd" overwrites an existing "ITEM.BMD" in
     * place. New directories are created but not recorded, so rollback removes only the new files
     * inside them.
     */
    private void backupAndCopyPayload(File payloadRoot, File sourceDirectory, File targetRoot, File backupRoot,
                                      List<String> replaced, List<String> added) throws IOException {
        File[] children = sourceDirectory.listFiles();
        if (children == null) {
            return;
        }
        for (File source : children) {
            String relative = relativePath(payloadRoot, source);
            File target = resolveCaseInsensitive(targetRoot, relative);
            if (source.isDirectory()) {
                ensureDirectory(target);
                backupAndCopyPayload(payloadRoot, source, targetRoot, backupRoot, replaced, added);
                continue;
            }
            // The existing file is backed up under the payload's spelling of the path before being
            // overwritten.
            if (target.exists()) {
                copyFile(target, new File(backupRoot, relative));
                replaced.add(relative);
            } else {
                added.add(relative);
            }
            copyFile(source, target);
        }
    }

    /**
     * Entries may include a leading "Data/", which is stripped; an entry that is just "Data",
     * blank, or containing ".." normalizes to empty and throws. At this point replaced holds only
     * overwritten files, so a path that is both delivered and deleted is rejected.
     */
    private void backupAndDeleteEntries(File targetRoot, File backupRoot, JSONArray paths, List<String> replaced)
            throws IOException {
        if (paths == null) {
            return;
        }
        for (int index = 0; index < paths.length(); ++index) {
            String relative = normalizeDataRelativePath(paths.optString(index));
            if (relative.isEmpty()) {
                throw new IOException("Invalid deletedFiles entry");
            }
            if (replaced.contains(relative)) {
                throw new IOException("Patch replaces and deletes the same path: " + relative);
            }
            // An already missing path is skipped, so listing an absent file is harmless.
            File target = resolveExistingCaseInsensitive(targetRoot, relative);
            if (target == null || !target.exists()) {
                continue;
            }
            File backup = new File(backupRoot, relative);
            if (target.isDirectory()) {
                copyDirectory(target, backup);
            } else {
                copyFile(target, backup);
            }
            if (!replaced.contains(relative)) {
                replaced.add(relative);
            }
            deleteRecursively(target);
        }
    }

    /**
     * Removes added files first, then for each replaced path deletes what is there now and copies
     * the backup back, which also restores deleted directories.
     */
    private void rollbackPatch(File targetRoot, File backupRoot, List<String> replaced, List<String> added)
            throws IOException {
        for (String relative : added) {
            File target = resolveExistingCaseInsensitive(targetRoot, relative);
            deleteRecursivelyQuietly(target);
        }
        for (String relative : replaced) {
            File backup = new File(backupRoot, relative);
            File target = resolveCaseInsensitive(targetRoot, relative);
            deleteRecursivelyQuietly(target);
            if (backup.isDirectory()) {
                copyDirectory(backup, target);
            } else if (backup.isFile()) {
                copyFile(backup, target);
            }
        }
    }

    /**
     * Resolves relative to the manifest URL, so "patches/p1.zip" lands beside the manifest while
     * an absolute URL passes through unchanged.
     */
    private URL resolveUrl(String value) throws IOException {
        return new URL(manifestUrl, value);
    }

    /**
     * Absent and whitespace-only fields both trim to empty and are rejected; returned values are
     * trimmed.
     */
    private static String requireText(JSONObject object, String name) throws IOException {
        String value = object.optString(name, "").trim();
        if (value.isEmpty()) {
            throw new IOException("Missing update field: " + name);
        }
        return value;
    }

    private static String requireSha256(JSONObject object) throws IOException {
        // Lowercased first, so uppercase hex in the manifest is accepted and must then be exactly
        // 64 hex digits (32 bytes).
        String value = requireText(object, "sha256").toLowerCase(Locale.US);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid SHA-256 in update manifest");
        }
        return value;
    }

    /**
     * Streams the file through the digest and renders each byte as two lowercase hex digits; "&
     * 0xff" stops sign extension, so byte -1 becomes "ff".
     */
    private static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest.digest()) {
                hex.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Buffers the whole stream in memory, then decodes it as UTF-8.
     */
    private static String readUtf8(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Makes deletedFiles entries relative to the Data folder: "data\\Local\\x.txt" becomes
     * "Local/x.txt", and "Data" alone becomes empty.
     */
    private static String normalizeDataRelativePath(String value) {
        String normalized = normalizeRelativePath(value);
        if (normalized.equalsIgnoreCase("Data")) {
            return "";
        }
        return normalized.regionMatches(true, 0, "Data/", 0, 5)
                ? normalized.substring(5)
                : normalized;
    }

    /**
     * Converts backslashes, drops leading slashes, empty parts and ".", and rejects the whole path
     * if any part is "..". For example, "/./Data//Item\\a.bmd" becomes "Data/Item/a.bmd" and
     * "a/../b" becomes "". Null also yields "".
     */
    private static String normalizeRelativePath(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.replace('\\', '/');
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        String[] parts = normalized.split("/");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                return "";
            }
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Compares canonical paths, so a payload entry that resolves outside the root, such as through
     * a symbolic link, throws. The result always uses '/' separators.
     */
    private static String relativePath(File root, File file) throws IOException {
        String rootPath = root.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(rootPath + File.separator)) {
            throw new IOException("File escapes payload root");
        }
        return filePath.substring(rootPath.length() + 1).replace(File.separatorChar, '/');
    }

    /**
     * Walks one component at a time, reusing an existing child whose name differs only in case and
     * otherwise keeping the given spelling. New files therefore take the payload's casing under
     * existing folders, and a final canonical check keeps the result inside root.
     */
    private static File resolveCaseInsensitive(File root, String relativePath) throws IOException {
        String normalized = normalizeRelativePath(relativePath);
        if (normalized.isEmpty()) {
            throw new IOException("Invalid empty update path");
        }
        File current = root;
        for (String part : normalized.split("/")) {
            File match = findChildIgnoreCase(current, part);
            current = match != null ? match : new File(current, part);
        }
        String rootPath = root.getCanonicalPath() + File.separator;
        if (!current.getCanonicalPath().startsWith(rootPath)) {
            throw new IOException("Update path escapes Data: " + relativePath);
        }
        return current;
    }

    /**
     * Returns null as soon as any component is missing, so callers can tell that nothing exists at
     * that path.
     */
    private static File resolveExistingCaseInsensitive(File root, String relativePath) throws IOException {
        String normalized = normalizeRelativePath(relativePath);
        if (normalized.isEmpty()) {
            return null;
        }
        File current = root;
        for (String part : normalized.split("/")) {
            current = findChildIgnoreCase(current, part);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /**
     * If several children differ only in case, the first one listFiles returns wins; a null
     * parent, a non-directory or an unreadable folder yields null.
     */
    private static File findChildIgnoreCase(File parent, String name) {
        File[] children = parent != null ? parent.listFiles() : null;
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (child.getName().equalsIgnoreCase(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Merges into an existing destination, overwriting files with the same name and leaving extra
     * files in place.
     */
    private static void copyDirectory(File source, File destination) throws IOException {
        ensureDirectory(destination);
        File[] children = source.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File target = new File(destination, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, target);
            } else {
                copyFile(child, target);
            }
        }
    }

    /**
     * Creates missing parent folders, then truncates and overwrites any existing destination.
     */
    private static void copyFile(File source, File destination) throws IOException {
        ensureDirectory(destination.getParentFile());
        try (InputStream input = new BufferedInputStream(new FileInputStream(source), BUFFER_SIZE);
             OutputStream output = new BufferedOutputStream(new FileOutputStream(destination), BUFFER_SIZE)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                output.write(buffer, 0, read);
            }
        }
    }

    private static void recreateDirectory(File directory) throws IOException {
        deleteRecursively(directory);
        ensureDirectory(directory);
    }

    /**
     * An existing non-directory at the path throws. A false return from mkdirs is tolerated when
     * the directory exists anyway, for example if another thread created it first.
     */
    private static void ensureDirectory(File directory) throws IOException {
        if (directory == null) {
            throw new IOException("Directory is null");
        }
        if (directory.isDirectory()) {
            return;
        }
        if (directory.exists() || !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Unable to create directory: " + directory);
        }
    }

    /**
     * Deletes children before their parent; a failed delete is an error only if the target still
     * exists afterwards.
     */
    private static void deleteRecursively(File target) throws IOException {
        if (target == null || !target.exists()) {
            return;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!target.delete() && target.exists()) {
            throw new IOException("Unable to delete: " + target);
        }
    }

    /**
     * Used in cleanup paths so that a deletion failure cannot replace the exception already being
     * thrown.
     */
    private static void deleteRecursivelyQuietly(File target) {
        try {
            deleteRecursively(target);
        } catch (IOException ignored) {
        }
    }

    /**
     * Immutable description of one download: size is always positive and sha256 lowercase, while
     * fromVersion is null for full packages and APKs.
     */
    private static final class PackageInfo {
        final URL url;
        final String sha256;
        final long size;
        final String fromVersion;
        final String toVersion;

        PackageInfo(URL url, String sha256, long size, String fromVersion, String toVersion) {
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
        }
    }
}
