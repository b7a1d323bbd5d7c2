/*
 * Starts StubServers once, with a kit holding a small APK built from the certificate in the JVM's
 * configured trust store. It then calls the servers through their https hosts. One test checks
 * UpdateClient's metadata against the served file: size, SHA-256 of the bytes, SHA-256 of the
 * signing certificate, and a download with identical bytes. The other posts an activation to two
 * endpoints and expects 403 with code invalid_code from both.
 */
package com.dratavio.plus.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dratavio.stubs.StubServers;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import com.dratavio.plus.core.Hashes;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The app's clients reach the stand-in servers (stubs/servers) through the tests' JVM setting
 * alone: jdk.net.hosts.file maps the .example hosts to 127.0.0.1, javax.net.ssl.trustStore trusts
 * the build-made certificate. Runs under Robolectric, whose HttpURLConnection is the JDK's (the
 * plain Application until the manifest's UiApplication compiles). Conscrypt is off: with it as
 * first provider the JDK's TLS, which the in-process stand-in server uses, cannot start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StandInServersTest {
    @ClassRule public static final TemporaryFolder KIT = new TemporaryFolder();
    private static StubServers servers;
    /**
     * DER bytes of the trusted certificate, written into the APK and later hashed to compare with
     * signerSha256.
     */
    private static byte[] certificate;

    @BeforeClass public static void start() throws Exception {
        // A small app "APK" whose v1 signature block is the trusted certificate.
        KeyStore trust = KeyStore.getInstance("JKS");
        // The trust store path comes from the javax.net.ssl.trustStore system property; loading
        // with a null password skips the store's integrity check.
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trust.load(in, null);
        }
        // Only the first alias is used.
        certificate = trust.getCertificate(trust.aliases().nextElement()).getEncoded();
        // The certificate bytes go raw into META-INF/CERT.RSA, the entry a v1 signature block
        // uses.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(KIT.getRoot().toPath().resolve("dratavio-plus.apk")))) {
            zip.putNextEntry(new ZipEntry("META-INF/CERT.RSA"));
            zip.write(certificate);
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex".getBytes(StandardCharsets.UTF_8));
        }
        // Built before the server starts, so the server sees the finished APK in the kit.
        servers = StubServers.start(Paths.get("../stubs/servers/data"), KIT.getRoot().toPath(), 0);
    }

    @AfterClass public static void stop() {
        if (servers != null) servers.stop();
    }

    @Test public void updateClientFetchesMetadataThatMatchesTheServedApk() throws Exception {
        UpdatePolicy.Metadata latest = new UpdateClient("https://updates.example/wp-json/dratavio-updates/v1/latest").fetch();
        Path apk = KIT.getRoot().toPath().resolve("dratavio-plus.apk");
        assertEquals(Files.size(apk), latest.size);
        assertEquals(Hashes.sha256(apk.toFile()), latest.sha256);
        // The expected signer hash is the lowercase-hex SHA-256 of the encoded certificate,
        // formatted with the same Hashes.hex the app uses.
        assertEquals(Hashes.hex(MessageDigest.getInstance("SHA-256").digest(certificate)), latest.signerSha256);
        // A plain connection with no extra headers must be enough to fetch the published APK.
        HttpURLConnection download = (HttpURLConnection) new URL(latest.downloadUrl).openConnection();
        try (InputStream in = download.getInputStream()) {
            assertArrayEquals(Files.readAllBytes(apk), in.readAllBytes());
        }
    }

    @Test public void activationIsAlwaysRefused() throws Exception {
        // The same body for both endpoints, with any code value.
        String body = new JSONObject().put("code", "ANY-CODE").put("session_key", "ab".repeat(32)).toString();
        for (String url : new String[] {"https://plus.example/wp-json/plus/v1/activate",
                "https://maps.example/wp-json/dratavio-maps/v1/activate"}) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // The URL is the message, so a failure names the endpoint.
            assertEquals(url, 403, c.getResponseCode());
            // For a 4xx status the body comes from getErrorStream, because getInputStream throws.
            try (InputStream in = c.getErrorStream()) {
                assertEquals("invalid_code", new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("code"));
            }
        }
    }
}
