/*
 * Tests AppUpdater through the KajyUpdater bridge against a local update server, started once per
 * class from a temporary folder laid out like a release site. check reads the latest.json that
 * serve writes. startUpdate queues a DownloadManager request. download then plays the system's
 * part: it fetches that request's URI into its destination and broadcasts completion, after which
 * the app verifies the file and opens the installer. The folder and server are static, so tests in
 * this class share one latest.json, and each serves the one it needs before checking.
 */
package com.talbevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** Updates against the update server stand-in (stubs/UpdateServer), reached as updates.example. */
@RunWith(RobolectricTestRunner.class)
public class MiseAJourTest {
    /**
     * APK_URL points at the copied APK. BAD_URL points at a file on the same release path that is
     * not an APK, to reach the bad-file check.
     */
    static final String APK_URL = "https://updates.example/mobile-releases/releases/download/v2.0.22/kajy-mobile.apk";
    static final String BAD_URL = "https://updates.example/mobile-releases/releases/download/v2.0.22/latest.json";
    static Path folder;
    static Stub server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The folder mirrors the server's paths: the release APK with a latest.json beside it, and
        // an empty latest/download directory that serve fills.
        folder = Files.createTempDirectory("releases");
        Path apk = folder.resolve("mobile-releases/releases/download/v2.0.22/kajy-mobile.apk");
        Files.createDirectories(apk.getParent());
        // The APK must already exist under target when this class runs, or setup fails with an
        // IOException.
        Files.copy(Path.of("target/kajy-mobile-15.apk"), apk);
        Files.writeString(apk.resolveSibling("latest.json"), "{}");
        Files.createDirectories(folder.resolve("mobile-releases/releases/latest/download"));
        // The server gets the folder as its argument and is closed in stopServer after the last
        // test.
        server = new Stub("UpdateServer", folder.toString());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    static void serve(String latestJson) throws Exception {
        // Overwrites the file each time, so the next check sees only the latest text served.
        Files.writeString(folder.resolve("mobile-releases/releases/latest/download/latest.json"), latestJson);
    }

    static JSONObject check(Page page) throws Exception {
        page.call("KajyUpdater", "check");
        // Every check first reports the checking state. The result follows within 20 seconds,
        // since it needs a round trip to the server.
        assertEquals("checking", page.await("kajy-update", 1000).getString("state"));
        return page.await("kajy-update", 20000);
    }

    @Test
    public void checkReportsTheServedUpdateOrNone() throws Exception {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        serve("{\"channel\":\"kajy-v2\",\"versionCode\":15,\"versionName\":\"2.0.22\",\"url\":\"" + APK_URL
                + "\",\"notes\":\"Corrections\",\"date\":\"2026-12-20\"}");
        // versionCode 15 on channel kajy-v2 is reported as available, with its name, URL and notes
        // passed through.
        JSONObject available = check(page);
        assertEquals("available", available.getString("state"));
        assertEquals("2.0.22", available.getString("versionName"));
        assertEquals(APK_URL, available.getString("url"));
        assertEquals("Corrections", available.getString("notes"));

        // The same code on another channel (kajy-v1), or a lower code (14) on kajy-v2, both count
        // as up_to_date.
        serve("{\"channel\":\"kajy-v1\",\"versionCode\":15,\"url\":\"" + APK_URL + "\"}");
        assertEquals("up_to_date", check(page).getString("state"));
        serve("{\"channel\":\"kajy-v2\",\"versionCode\":14,\"url\":\"" + APK_URL + "\"}");
        assertEquals("up_to_date", check(page).getString("state"));
        // An HTML page instead of JSON, such as a Wi-Fi portal's, yields MSG_UNREADABLE.
        serve("<html>Portail Wi-Fi</html>");
        assertEquals(AppUpdater.MSG_UNREADABLE, check(page).getString("message"));
    }

    /** The system's part: DownloadManager fetches the recorded URI into the recorded file and says so. */
    static void download(MainActivity activity) throws Exception {
        DownloadManager dm = (DownloadManager) activity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // Keeps the ID of the cursor's last row. With one download per step, as here and in
        // Demarrage, that is the request just queued.
        long id = -1;
        try (Cursor queued = dm.query(new DownloadManager.Query())) {
            while (queued.moveToNext()) id = queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
        ShadowDownloadManager.ShadowRequest recorded = shadowOf(shadowOf(dm).getRequest(id));
        // The file is fetched with the JVM's URL stack and written over the recorded destination.
        try (InputStream in = new URL(recorded.getUri().toString()).openStream()) {
            Files.copy(in, Path.of(recorded.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
        }
        // The status is set before the broadcast, so anything that queries the download on
        // ACTION_DOWNLOAD_COMPLETE already sees it as successful.
        recorded.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void startUpdateDownloadsChecksAndOpensTheInstaller() throws Exception {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A URL on another host is refused with MSG_REFUSED_LINK before any download.
        page.call("KajyUpdater", "startUpdate", "{\"versionCode\":15,\"url\":\"https://elsewhere.example/x.apk\"}");
        assertEquals(AppUpdater.MSG_REFUSED_LINK, page.await("kajy-update", 1000).getString("message"));

        // Granting install permission first lets startUpdate go on to the downloading state here.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        page.call("KajyUpdater", "startUpdate", "{\"versionCode\":15,\"url\":\"" + BAD_URL + "\"}");
        assertEquals("downloading", page.await("kajy-update", 1000).getString("state"));
        download(page.activity);
        // The JSON file downloads fine but is not an APK, so the check after the download fails
        // with MSG_BAD_FILE.
        assertEquals(AppUpdater.MSG_BAD_FILE, page.await("kajy-update", 1000).getString("message"));

        page.call("KajyUpdater", "startUpdate", "{\"versionCode\":15,\"versionName\":\"2.0.22\",\"url\":\"" + APK_URL + "\"}");
        assertEquals("downloading", page.await("kajy-update", 1000).getString("state"));
        download(page.activity);
        assertEquals("installing", page.await("kajy-update", 1000).getString("state"));
        // The installer is opened with ACTION_VIEW, the APK MIME type and a FileProvider content
        // URI.
        Intent install = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString(),
                install.getDataString().startsWith("content://com.talbevex.mobile.fileprovider/"));
    }
}
