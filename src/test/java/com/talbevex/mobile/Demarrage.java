package com.talbevex.mobile;

import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (README): MainActivity under Robolectric, its host here. Prints the page the
 * WebView loaded and what the asset loader serves for it, then runs one bridge call per line of
 * standard input, such as {@code KajyUpdater.currentVersion()}, and prints each answer and each
 * kajy-* event the activity sends to the page. The system reports a Wi-Fi network, as in
 * RelaisLanTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowImpression.class, ShadowImpression.Moteur.class, RelaisLanTest.ShadowReseau.class})
public class Demarrage {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Demarrage.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void demarrer() throws Exception {
        Page page = RelaisLanTest.page();
        page.pump();
        if (page.webView() == null) {
            System.out.println("Pas de WebView : " + page.activity.getClass().getSimpleName() + " montre une boîte de dialogue.");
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
            try {
                System.out.println("→ " + page.call(line));
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("erreur : " + cause);
            }
            // Answers that come later (network, timers) are waited for until the page is quiet.
            long quietSince = System.currentTimeMillis();
            for (int n = page.events.size(); System.currentTimeMillis() - quietSince < 3000; Thread.sleep(20)) {
                page.pump();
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

    private static void flush(Page page) {
        page.events.forEach(e -> System.out.println("événement " + e));
        page.events.clear();
    }
}
