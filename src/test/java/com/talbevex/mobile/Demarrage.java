package com.talbevex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.hardware.biometrics.BiometricPrompt;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (README): MainActivity under Robolectric, its host here. Prints the page the
 * WebView loaded and what the asset loader serves for it, then runs one bridge call per line of
 * standard input, such as {@code KajyUpdater.currentVersion()}, and prints each answer and each
 * kajy-* event the activity sends to the page. The start plays the phone and its user: the clock
 * follows real time, the system reports a Wi-Fi network (as in RelaisLanTest) and fetches
 * downloads (as in MiseAJourTest), the user allows installs once their settings screen opens and
 * confirms each unlock prompt; screens, dialogs and prompts the app opens are printed. Device
 * settings: -Dkajy.webview=<versionName> (system WebView), -Dkajy.verrou=true (secure lock).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowImpression.class, ShadowImpression.Moteur.class, RelaisLanTest.ShadowReseau.class})
public class Demarrage {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Demarrage.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private long clock = System.currentTimeMillis();
    private int downloads;
    private int dialogs;

    @Test
    public void demarrer() throws Exception {
        String webView = System.getProperty("kajy.webview");
        if (webView != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = webView;
            ShadowWebView.setCurrentWebViewPackage(info);
        }
        Page page = RelaisLanTest.page();
        page.pump();
        shadowOf((KeyguardManager) page.activity.getSystemService(Context.KEYGUARD_SERVICE))
                .setIsDeviceSecure(Boolean.getBoolean("kajy.verrou"));
        system(page);
        if (page.webView() == null) {
            return;
        }
        String url = page.shadow().getLastLoadedUrl();
        System.out.println("Page chargée : " + url);
        WebResourceResponse served = page.shadow().getWebViewClient()
                .shouldInterceptRequest(page.webView(), MainActivityTest.get(url));
        System.out.println("Servie par l'asset loader : " + served.getMimeType() + ", "
                + MainActivityTest.read(served.getData()).length() + " caractères");
        flush(page);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            tick();
            try {
                System.out.println("→ " + page.call(line));
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("erreur : " + cause);
            }
            // Answers that come later (network, timers) are waited for until the page is quiet.
            long quietSince = System.currentTimeMillis();
            for (int n = page.events.size(); System.currentTimeMillis() - quietSince < 3000; Thread.sleep(20)) {
                tick();
                page.pump();
                system(page);
                if (page.events.size() != n) {
                    n = page.events.size();
                    quietSince = System.currentTimeMillis();
                }
            }
            // The print pages finish loading, as the WebView engine would.
            ImpressionEcranTest.finishPrintPages(page.activity);
            page.pump();
            ShadowImpression.jobs.forEach(job -> System.out.println("impression envoyée à PrintManager : " + job));
            ShadowImpression.jobs.clear();
            boolean secure = (page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
            System.out.println("fenêtre : FLAG_SECURE " + (secure ? "posé" : "absent"));
            flush(page);
        }
    }

    /** The main looper's clock advances by the real time that passed. */
    private void tick() {
        long now = System.currentTimeMillis();
        ShadowSystemClock.advanceBy(Duration.ofMillis(now - clock));
        clock = now;
    }

    /** The system's and the user's part: downloads, opened screens, dialogs, unlock prompts. */
    private void system(Page page) throws Exception {
        DownloadManager dm = (DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor queued = dm.query(new DownloadManager.Query())) {
            for (; downloads < queued.getCount(); downloads++) {
                System.out.println("téléchargement par DownloadManager");
                try {
                    MiseAJourTest.download(page.activity);
                } catch (java.io.IOException e) {
                    System.out.println("téléchargement impossible : " + e);
                }
            }
        }
        for (Intent opened; (opened = shadowOf(page.activity).getNextStartedActivity()) != null; ) {
            System.out.println("écran ouvert : " + opened.getAction() + " " + opened.getDataString()
                    + (opened.getType() == null ? "" : " " + opened.getType()));
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(opened.getAction())) {
                shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
                System.out.println("l'utilisateur autorise l'installation d'applications");
            }
        }
        for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(dialogs);
            StringBuilder text = new StringBuilder("boîte de dialogue : « ")
                    .append(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText()).append(" » ")
                    .append(((TextView) dialog.findViewById(android.R.id.message)).getText());
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button.getVisibility() == View.VISIBLE) {
                    text.append(" [").append(button.getText()).append("]");
                }
            }
            System.out.println(text);
        }
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt != null) {
            System.out.println("invite de déverrouillage : " + prompt.getTitle() + " / " + prompt.getDescription()
                    + ", confirmée par l'utilisateur");
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            page.pump();
        }
    }

    private static void flush(Page page) {
        page.events.forEach(e -> System.out.println("événement " + e));
        page.events.clear();
    }
}
