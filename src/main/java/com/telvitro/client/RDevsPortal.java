/*
 * Finds, verifies and stores a signed server identity and a short-lived signed mobile
 * configuration for a game client, and limits update downloads to hosts that configuration names.
 * initialize picks the identity from a launch link, a shared legacy Data folder, the last selected
 * server's folder or a bundled asset, checks its RSA-SHA256 envelope, moves legacy data into a
 * per-server folder and saves the server id in shared preferences. refresh needs a portal from
 * initialize and must succeed before openUpdate, which reads the config it sets. Both signed
 * documents are rewritten under root/Data/spk by writing a staging file and renaming it.
 */
package com.telvitro.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class RDevsPortal {
    /**
     * The portal endpoint can be replaced through the telvitro.portalApi system property.
     */
    private static final String API = System.getProperty("telvitro.portalApi", "https://portal.example/mobile-api.php");
    private static final String PREFS = "rdevs-mobile";
    /**
     * Base64 public key given to RDevsCrypto.verify for every signed envelope, identity and mobile
     * token alike.
     */
    private static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEApdc3hVH7T+wjrgUnNZOuuX3F19loX/vHgQTmq1QdMEjr0iq1g4rufzuvFE95OBQW1pDwOaYrZxXDeSJX52Ey8mHF3az9P4taTaL9/25hzUCwnhyiWfbcx2MxMwk9Z+z+5qe6Kd+WZorSgR9Mq6WTkwsHcYmbOka4qjxuEpHZ87oLHTjN6um7ocQaFi10ZI1t9OqFF9nMRNFRv1SiPswhuXkzpOqas4DGPgCcgIYMF31cuCT5bh9uTqGaQxVW1zSWK4heMpX+OWbg+8hK+H/ruOFc3dRIJ20SDRQ/S4CI+YTk2VHsq0A3Z6X/USs3dqqNJmAOGYJ1Bdoj+61UJr2FzV0K4jGGgc3HzOEGlnH3U9jRrfDUbuW4v8vlNV6Cvt7CTToQyQGArYtCGGwDScS1M3zOazUXQqvhxs1B4yxeNkzj4Ava3Q/PLcVTpVN/Nc6pdKDu0Z0P3BSLJtuYAOSCH+/yDiPf68WLncGBz998V1UKL3ZGg+ge3RaF3rWmPcuXAgMBAAE=";

    public final File root;
    public final String serverId;
    public final String customer;
    /**
     * Raw verified identity envelope, kept so restoreBootstrap can write back the exact bytes that
     * passed verify.
     */
    private final byte[] bootstrap;
    /**
     * Stays null until refresh succeeds; openUpdate reads the manifest and APK URLs from it.
     */
    public JSONObject config;

    /**
     * The identity has already passed verify, so both fields exist and match their patterns.
     */
    private RDevsPortal(File root, byte[] bootstrap, JSONObject identity) throws Exception {
        this.root = root;
        this.bootstrap = bootstrap;
        serverId = identity.getString("server_id");
        customer = identity.getString("customer_name");
    }
    /**
     * Builds the path without creating it, so it only points at storage after an earlier
     * initialize saved a valid id.
     */
    public static String nativeRoot(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String serverId = prefs.getString("server_id", "");
        // The empty default fails the RDS-plus-32-uppercase-hex pattern, so a device with no saved
        // selection throws here.
        if (!serverId.matches("RDS-[A-F0-9]{32}")) throw new IllegalStateException("Missing customer bootstrap.");
        return new File(context.getExternalFilesDir(null), "servers/" + serverId).getAbsolutePath();
    }

    /**
     * Identity sources in priority order: launch link, legacy shared Data folder, previously
     * selected server folder, bundled asset.
     */
    public static RDevsPortal initialize(Activity activity) throws Exception {
        File external = activity.getExternalFilesDir(null);
        if (external == null) throw new IOException("Game storage is unavailable.");
        File legacy = findIdentity(new File(external, "Data"));
        byte[] bootstrap = null;
        Uri uri = activity.getIntent().getData();
        if (uri != null) {
            if (!"rdevs".equals(uri.getScheme()) || !"server".equals(uri.getHost()) || uri.getPath() == null || !uri.getPath().matches("/RDS-[A-F0-9]{32}")) {
                throw new IOException("Invalid server launch link.");
            }
            String serverId = uri.getPath().substring(1);
            // Only the identity object is kept; toString re-serializes it, so the bytes verified
            // and later stored are that re-encoding.
            bootstrap = fetch(serverId, hex(RDevsCrypto.random())).getJSONObject("identity").toString().getBytes(StandardCharsets.UTF_8);
            // The signed identity must name the server the link asked for, otherwise a valid
            // identity for another server could be swapped in.
            if (!serverId.equals(verify(bootstrap, "rdevs-client-config").getString("server_id"))) {
                throw new IOException("Server launch identity mismatch.");
            }
            // A legacy folder belonging to another server is left in place instead of being
            // migrated; an unverifiable legacy file makes verify throw and aborts.
            if (legacy != null && !serverId.equals(verify(readFile(legacy, 8192), "rdevs-client-config").getString("server_id"))) {
                legacy = null;
            }
        } else if (legacy != null) bootstrap = readFile(legacy, 8192);
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String current = prefs.getString("server_id", "");
        // Without a link or legacy folder, the last saved server's own Data folder is tried before
        // the bundled asset.
        if (bootstrap == null && current.matches("RDS-[A-F0-9]{32}")) {
            File customerIdentity = findIdentity(new File(external, "servers/" + current + "/Data"));
            if (customerIdentity != null) bootstrap = readFile(customerIdentity, 8192);
        }
        if (bootstrap == null) {
            try {
                try (InputStream in = activity.getAssets().open("spk/rdevsidentity.json")) {
                    bootstrap = read(in, 8192);
                }
            } catch (FileNotFoundException missing) {
                // A missing asset becomes a setup instruction for the user rather than a file
                // error.
                throw new IOException("Open the server link supplied by your server owner to set up this game.");
            }
        }
        // Every source, including the already checked launch link, goes through this one verify
        // call with the client-config audience.
        JSONObject identity = verify(bootstrap, "rdevs-client-config");
        String serverId = identity.getString("server_id");
        File root = new File(external, "servers/" + serverId);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot prepare customer storage.");
        // Move game data and markers from the shared layout into this server's folder.
        if (legacy != null) {
            // Refuses to move data into a folder that already holds an identity for a different
            // server.
            File customerIdentity = findIdentity(new File(root, "Data"));
            if (customerIdentity != null && !verify(readFile(customerIdentity, 8192), "rdevs-client-config").getString("server_id").equals(serverId)) {
                throw new IOException("Customer data identity does not match.");
            }
            File target = new File(root, "Data");
            // The shared Data folder is renamed only when the server folder has no Data yet; if it
            // does, the shared copy stays untouched.
            if (!target.exists() && !new File(external, "Data").renameTo(target)) throw new IOException("Cannot migrate customer game data.");
            File[] markers = external.listFiles();
            if (markers != null) for (File marker : markers) {
                if (marker.isFile() && (marker.getName().startsWith(".game_data_") || marker.getName().startsWith(".manual_update_"))) {
                    File migrated = new File(root, marker.getName());
                    // A marker already present in the server folder wins and the shared one is
                    // left behind.
                    if (!migrated.exists() && !marker.renameTo(migrated)) throw new IOException("Cannot migrate game marker.");
                }
            }
        }
        RDevsPortal portal = new RDevsPortal(root, bootstrap, identity);
        // Writes the verified identity at the lowercase path so the server folder always holds it,
        // whatever casing the migrated data used.
        portal.restoreBootstrap();
        // commit is synchronous, and the id is saved only after storage is ready, so nativeRoot
        // never points at an unprepared folder.
        if (!activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("server_id", serverId).commit()) throw new IOException("Cannot save server selection.");
        return portal;
    }

    private static File findIdentity(File data) {
        // The first existing variant wins; the alternatives cover differently cased folder and
        // file names on case-sensitive storage.
        for (String relative : new String[]{"spk/rdevsidentity.json", "SPK/RDevsIdentity.json", "SPK/rdevsidentity.json", "spk/RDevsIdentity.json"}) {
            File file = new File(data, relative);
            if (file.isFile()) return file;
        }
        return null;
    }

    public void restoreBootstrap() throws IOException {
        atomicWrite(new File(root, "Data/spk/rdevsidentity.json"), bootstrap);
    }

    public void refresh() throws Exception {
        // A fresh nonce ties the token to this request; the check below rejects a token carrying
        // any other nonce.
        String nonce = hex(RDevsCrypto.random());
        JSONObject response = fetch(serverId, nonce);
        byte[] tokenBytes = response.getJSONObject("token").toString().getBytes(StandardCharsets.UTF_8);
        JSONObject token = verify(tokenBytes, "rdevs-mobile-config");
        long now = System.currentTimeMillis() / 1000L;
        // Example with now 1000: issued_at 950 and expires_at 4500 pass, being unexpired, after
        // issue, a 3550 s lifetime within 3600, and issued no more than 120 s ago.
        if (!serverId.equals(token.getString("server_id"))
                || !customer.equals(token.getString("customer_name"))
                || !nonce.equals(token.getString("nonce"))
                || token.getLong("expires_at") <= now
                || token.getLong("expires_at") <= token.getLong("issued_at")
                || token.getLong("expires_at") - token.getLong("issued_at") > 3600
                || token.getLong("issued_at") < now - 120) {
            throw new IOException("Expired or mismatched mobile configuration.");
        }
        // The parsed URL is discarded; the call only rejects an unusable manifest address.
        checkedUrl(token.getString("data_manifest_url"));
        String apkUrl = token.getString("apk_url");
        // An empty apk_url means no APK update, and the other APK fields are then not checked.
        if (!apkUrl.isEmpty()) {
            checkedUrl(apkUrl);
            if (token.getLong("apk_version") < 1 || token.getLong("apk_size") < 1 || token.getLong("apk_size") > Integer.MAX_VALUE || !token.getString("apk_sha256").matches("[a-f0-9]{64}")) {
                throw new IOException("Invalid APK update settings.");
            }
        }
        // The address check accepts four dot-separated groups of one to three digits; anti_port
        // may be 0, connect_port may not.
        if (!token.getString("connect_ip").matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")
                || token.getInt("connect_port") < 1 || token.getInt("connect_port") > 65535
                || token.getInt("anti_port") < 0 || token.getInt("anti_port") > 65535) {
            throw new IOException("Invalid server connection settings.");
        }
        // Written before config is assigned, so a failed write keeps the previous config in
        // memory.
        atomicWrite(new File(root, "Data/spk/rdevsmobile.json"), tokenBytes);
        config = token;
    }

    private static JSONObject fetch(String serverId, String nonce) throws Exception {
        JSONObject request = new JSONObject().put("server_id", serverId).put("nonce", nonce);
        HttpURLConnection connection = (HttpURLConnection) new URL(API).openConnection();
        // Redirects are not followed, so any 3xx answer falls into the non-200 rejection below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] body;
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("Mobile portal rejected this server (HTTP " + status + "). Contact the server owner.");
            try (InputStream in = connection.getInputStream()) {
                // The 16 KiB cap equals the envelope limit in verify.
                body = read(in, 16 * 1024);
            }
        } finally {
            connection.disconnect();
        }
        JSONObject response = new JSONObject(new String(body, StandardCharsets.UTF_8));
        // A false ok throws here; a missing ok makes getBoolean throw JSONException.
        if (!response.getBoolean("ok")) throw new IOException("Mobile configuration unavailable.");
        return response;
    }

    /**
     * The envelope holds algorithm, Base64 payload and Base64 signature; the signature covers the
     * decoded payload bytes, and the claims are parsed only after it checks out.
     */
    static JSONObject verify(byte[] envelopeBytes, String expectedPurpose) throws Exception {
        if (envelopeBytes.length > 16 * 1024) throw new IOException("Signed configuration too large.");
        JSONObject envelope = new JSONObject(new String(envelopeBytes, StandardCharsets.UTF_8));
        if (!"RSA-SHA256".equals(envelope.getString("algorithm"))) throw new IOException("Invalid signature algorithm.");
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        byte[] signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT);
        if (!RDevsCrypto.verify(Base64.decode(PUBLIC_KEY, Base64.DEFAULT), payload, signature, false)) {
            throw new IOException("Configuration signature rejected.");
        }
        JSONObject data = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (!"rdevs".equals(data.getString("issuer")) || !expectedPurpose.equals(data.getString("audience"))
                || data.getInt("version") != 1 || !data.getString("server_id").matches("RDS-[A-F0-9]{32}")
                || !data.getString("customer_name").matches("[a-z0-9_]{3,32}")
                || data.getLong("issued_at") <= 0 || data.getLong("issued_at") > System.currentTimeMillis() / 1000L + 120) {
            throw new IOException("Invalid signed customer identity.");
        }
        return data;
    }

    /**
     * Exact lowercase paths of the two files this class writes; matching is case-sensitive.
     */
    public static boolean reserved(String path) {
        return path.equals("spk/rdevsidentity.json") || path.equals("spk/rdevsmobile.json");
    }

    /**
     * new URL throws MalformedURLException, an IOException, before any of the checks below run.
     */
    public static URL checkedUrl(String raw) throws IOException {
        URL url = new URL(raw);
        // Rejects raw strings holding control characters, space, DEL or a backslash, as well as
        // credentials, fragments and schemes other than http and https.
        if (raw.length() > 2048 || raw.matches(".*[\\x00-\\x20\\x7f\\\\].*")
                || (!url.getProtocol().equals("https") && !url.getProtocol().equals("http"))
                || url.getHost().isEmpty() || url.getUserInfo() != null || url.getRef() != null) {
            throw new IOException("Invalid update URL.");
        }
        return url;
    }

    public static boolean sameOrigin(URL left, URL right) {
        int leftPort = left.getPort() < 0 ? left.getDefaultPort() : left.getPort();
        int rightPort = right.getPort() < 0 ? right.getDefaultPort() : right.getPort();
        return left.getProtocol().equals(right.getProtocol())
                && left.getHost().equalsIgnoreCase(right.getHost())
                && leftPort == rightPort;
    }
    /**
     * The caller owns the returned connection and must disconnect it; on a non-200 status it is
     * closed here.
     */
    public HttpURLConnection openUpdate(String raw) throws IOException {
        URL url = checkedUrl(raw);
        try {
            URL manifest = checkedUrl(config.getString("data_manifest_url"));
            String apk = config.getString("apk_url");
            // Allowed when the URL shares the manifest's origin, or equals the configured apk_url
            // exactly character for character.
            if (!sameOrigin(url, manifest) && (apk.isEmpty() || !raw.equals(apk))) throw new IOException("Update URL is outside the configured host.");
        } catch (JSONException e) {
            throw new IOException("Missing mobile configuration.", e);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // getResponseCode opens the connection and sends the request.
        int status = connection.getResponseCode();
        if (status != 200) {
            connection.disconnect();
            throw new IOException("Update download HTTP " + status);
        }
        return connection;
    }

    public static byte[] readFile(File file, int max) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return read(in, max);
        }
    }

    public static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // The limit is checked before writing, so exactly max bytes pass; with max 8192, an
            // 8193-byte stream throws.
            if (out.size() + read > max) throw new IOException("Response too large.");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void atomicWrite(File target, byte[] bytes) throws IOException {
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create game directory.");
        // The staging file sits next to the target, so the rename stays on the same file system;
        // if writing or renaming fails, the .tmp file is left behind.
        File staging = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(staging)) {
            out.write(bytes);
            // The data is synced to disk before the rename, so the target name only appears once
            // the full content is stored.
            out.getFD().sync();
        }
        if (!staging.renameTo(target)) throw new IOException("Cannot save signed configuration.");
    }

    public static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        // Masking with 255 removes sign extension, so byte -1 becomes ff, not ffffffff.
        for (byte value : data) out.append(String.format(Locale.US, "%02x", value & 255));
        return out.toString();
    }

    /**
     * Streams the file in 256 KiB chunks and returns lowercase hex in the same form apk_sha256
     * must match.
     */
    public static String fileSha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[256 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }
}
