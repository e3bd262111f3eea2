/*
 * Tests the mobile portal and its signature code: setup from a launch link, rejection of a locally
 * signed identity, the hosts and paths allowed for update downloads, URL screening and origin
 * comparison, and RSA signature checks for both DER and raw little-endian key blobs. A local HTTP
 * server on the update manifest's port answers portal and download requests, and a 3072-bit key
 * pair made at class load signs the test data.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.telvitro.stubs.StandInServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private static final String SERVER_ID = "RDS-0123456789ABCDEF0123456789ABCDEF";
    /** Not the portal's key: nothing signed with it may pass. */
    private static final KeyPair KEY = keyPair(3072);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File site;
    private StandInServer server;
    private String origin;

    @Before
    public void setUp() throws IOException {
        site = temp.newFolder("site");
        // Uses the manifest URL's port so portal and update requests sent to it reach the local
        // server.
        int port = URI.create(IncrementalUpdateManager.MANIFEST_URL).getPort();
        server = new StandInServer(site, port);
        origin = "http://127.0.0.1:" + port;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void customerSetupIsRefusedByPortalOrExplained() {
        assertEquals("Mobile portal rejected this server (HTTP 403). Contact the server owner.",
                setupFailure(new Intent(Intent.ACTION_VIEW, Uri.parse("rdevs://server/" + SERVER_ID))));
        assertEquals(Collections.singletonList("POST /mobile-api.php"), server.requests);
        // A server id that is too short is rejected as a bad link, and a plain launch with no link
        // gets setup instructions.
        assertEquals("Invalid server launch link.",
                setupFailure(new Intent(Intent.ACTION_VIEW, Uri.parse("rdevs://server/RDS-0123"))));
        assertEquals("Open the server link supplied by your server owner to set up this game.",
                setupFailure(new Intent(Intent.ACTION_MAIN)));
    }

    @Test
    public void identitySignedWithAnotherKeyIsRejectedAndDataStays() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File identity = new File(activity.getExternalFilesDir(null), "Data/spk/rdevsidentity.json");
        identity.getParentFile().mkdirs();
        // Builds an identity payload that matches the expected issuer, audience and server id, so
        // only the signature, made with the test key, is wrong.
        JSONObject payload = new JSONObject().put("issuer", "rdevs").put("audience", "rdevs-client-config")
                .put("version", 1).put("server_id", SERVER_ID).put("customer_name", "demo_shard")
                .put("issued_at", System.currentTimeMillis() / 1000L);
        byte[] payloadBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        JSONObject envelope = new JSONObject().put("algorithm", "RSA-SHA256")
                .put("payload", Base64.encodeToString(payloadBytes, Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(sign(payloadBytes), Base64.NO_WRAP));
        Files.write(identity.toPath(), envelope.toString().getBytes(StandardCharsets.UTF_8));

        // Rejection must leave the identity file in place and create no servers folder and no
        // saved server id.
        IOException refused = assertThrows(IOException.class, () -> RDevsPortal.initialize(activity));
        assertEquals("Configuration signature rejected.", refused.getMessage());
        assertTrue(identity.isFile());
        assertFalse(new File(activity.getExternalFilesDir(null), "servers").exists());
        assertEquals("", activity.getSharedPreferences("rdevs-mobile", Context.MODE_PRIVATE).getString("server_id", ""));
    }

    @Test
    public void openUpdateAllowsConfiguredOriginAndExactApkUrlOnly() throws Exception {
        Files.write(new File(site, "manifest.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(site, "client.apk").toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        String otherHost = origin.replace("127.0.0.1", "localhost");
        // The portal's configuration comes from refresh, which the portal stand-in refuses: set here.
        Constructor<RDevsPortal> constructor = RDevsPortal.class.getDeclaredConstructor(File.class, byte[].class, JSONObject.class);
        // Reflection builds the portal directly with a configuration set by hand.
        constructor.setAccessible(true);
        RDevsPortal portal = constructor.newInstance(temp.newFolder("server"), new byte[0],
                new JSONObject().put("server_id", SERVER_ID).put("customer_name", "demo_shard"));
        portal.config = new JSONObject().put("data_manifest_url", origin + "/manifest.json")
                .put("apk_url", otherHost + "/client.apk");

        // A URL on the manifest's origin is allowed, and so is the exact APK URL on the other
        // host.
        HttpURLConnection sameOrigin = portal.openUpdate(origin + "/manifest.json");
        assertEquals(200, sameOrigin.getResponseCode());
        sameOrigin.disconnect();
        HttpURLConnection apk = portal.openUpdate(otherHost + "/client.apk");
        assertEquals(200, apk.getResponseCode());
        apk.disconnect();
        // Another path on the APK's host is refused before any request is made.
        assertEquals("Update URL is outside the configured host.",
                assertThrows(IOException.class, () -> portal.openUpdate(otherHost + "/manifest.json")).getMessage());
        // An allowed URL that answers 404 reports the HTTP status in its message.
        assertEquals("Update download HTTP 404",
                assertThrows(IOException.class, () -> portal.openUpdate(origin + "/missing.zip")).getMessage());
    }

    @Test
    public void checkedUrlRejectsUnsafeUrlsAndSameOriginComparesDefaultPorts() throws Exception {
        char[] longPath = new char[2048];
        Arrays.fill(longPath, 'a');
        // In turn: a non-http scheme, user info, a fragment, a space, a backslash, an empty host
        // and a 2048-character path, each of which must be refused.
        for (String bad : new String[]{"ftp://host/data.zip", "http://user@host/data.zip", "http://host/data.zip#part",
                "http://host/da ta.zip", "http://host/data\\zip", "http:///data.zip", "http://host/" + new String(longPath)}) {
            assertThrows(bad, IOException.class, () -> RDevsPortal.checkedUrl(bad));
        }
        assertEquals("host", RDevsPortal.checkedUrl("https://host/data.zip").getHost());
        // Host names compare without regard to case and an explicit 443 equals the https default,
        // while a different scheme or port breaks the match.
        assertTrue(RDevsPortal.sameOrigin(new URL("https://Host/a"), new URL("https://host:443/b")));
        assertFalse(RDevsPortal.sameOrigin(new URL("https://host/a"), new URL("http://host:443/a")));
        assertFalse(RDevsPortal.sameOrigin(new URL("http://host/a"), new URL("http://host:8080/a")));
    }

    @Test
    public void signatureCheckTakesBothKeyFormsOfA3072BitKeyOnly() throws Exception {
        byte[] message = "signed".getBytes(StandardCharsets.UTF_8);
        byte[] signature = sign(message);
        byte[] der = KEY.getPublic().getEncoded();
        byte[] raw = rawBlob((RSAPublicKey) KEY.getPublic());
        // The boolean selects the key form: false for the encoded DER key, true for the raw blob.
        assertTrue(RDevsCrypto.verify(der, message, signature, false));
        assertTrue(RDevsCrypto.verify(raw, message, signature, true));

        assertFalse(RDevsCrypto.verify(der, "signed!".getBytes(StandardCharsets.UTF_8), signature, false));
        // A 3072-bit signature is 384 bytes, so cutting one byte must fail, as must a 2048-bit
        // key, a null key or a changed header byte.
        assertFalse(RDevsCrypto.verify(raw, message, Arrays.copyOf(signature, 383), true));
        assertFalse(RDevsCrypto.verify(keyPair(2048).getPublic().getEncoded(), message, signature, false));
        assertFalse(RDevsCrypto.verify(null, message, signature, false));
        raw[4] = 0x01;
        assertFalse(RDevsCrypto.verify(raw, message, signature, true));
    }

    private String setupFailure(Intent launch) {
        Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
        return assertThrows(IOException.class, () -> RDevsPortal.initialize(activity)).getMessage();
    }

    private static byte[] sign(byte[] message) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KEY.getPrivate());
        signer.update(message);
        return signer.sign();
    }

    /** The little-endian "RSA1" public key blob: 20-byte header, then the modulus reversed. */
    private static byte[] rawBlob(RSAPublicKey key) {
        // 404 bytes: a 20-byte header, then 384 modulus bytes for a 3072-bit key.
        ByteBuffer blob = ByteBuffer.allocate(404).order(ByteOrder.LITTLE_ENDIAN);
        blob.put((byte) 6).put((byte) 2).putShort((short) 0).putInt(0x2400).putInt(0x31415352)
                .putInt(3072).putInt(65537);
        byte[] modulus = key.getModulus().toByteArray();
        // toByteArray is big-endian and may start with a sign byte, so reading from the end takes
        // the low 384 bytes in little-endian order.
        for (int i = 0; i < 384; i++) blob.put(modulus[modulus.length - 1 - i]);
        return blob.array();
    }

    /**
     * Checked exceptions are wrapped so the method can initialise the static KEY field.
     */
    private static KeyPair keyPair(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
