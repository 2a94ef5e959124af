/*
 * Drives MainActivity's KajyPrint and KajyEcran bridges through Page and checks three outcomes:
 * the print jobs ShadowImpression records, the window's FLAG_SECURE bit, and the kajy-print and
 * kajy-ecran events sent to the page. A print reaches the shadow only after finishPrintPages has
 * told each print WebView that its page finished loading, so every print call here is followed by
 * that helper.
 */
package com.talbevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowImpression.class, ShadowImpression.Moteur.class})
public class ImpressionEcranTest {

    /** The print WebViews finish loading, as the engine would. */
    static void finishPrintPages(MainActivity activity) {
        // printViews is read by reflection, so renaming that field in MainActivity breaks this
        // helper, and Demarrage too, which calls it after every input line.
        Set<WebView> views = ReflectionHelpers.getField(activity, "printViews");
        // The set is copied first, so the loop stays valid if finishing a page changes printViews.
        for (WebView view : new ArrayList<>(views)) {
            shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        }
    }

    @Test
    public void printReachesPrintManagerWithItsNameAndFormat() throws Exception {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        ShadowImpression.jobs.clear();
        // Worked case: name "Ticket" with format "58mm" is recorded as "Ticket KAJY_58". The
        // second call, made at once and with the two-argument overload, leaves no job, as the
        // assertion shows.
        page.call("KajyPrint", "print", "<p>un</p>", "Ticket", "58mm");
        page.call("KajyPrint", "print", "<p>encore</p>", "Double");
        finishPrintPages(page.activity);
        assertEquals(List.of("Ticket KAJY_58"), ShadowImpression.jobs);

        // Three seconds pass on the main looper's clock before each later print, unlike the second
        // call above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A blank name with A5 is recorded as "KAJY ISO_A5", so a blank name falls back to KAJY.
        page.call("KajyPrint", "print", "<p>deux</p>", "  ", "A5");
        finishPrintPages(page.activity);
        assertEquals(List.of("Ticket KAJY_58", "KAJY ISO_A5"), ShadowImpression.jobs);

        // The shadow acts as if the phone had no print service. The flag is reset before await, so
        // a failing assertion cannot leak it into later tests.
        ShadowImpression.noService = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page.call("KajyPrint", "print", "<p>trois</p>", "T");
        finishPrintPages(page.activity);
        ShadowImpression.noService = false;
        // With no service, the failure reaches the page as a kajy-print event instead of a job.
        JSONObject error = page.await("kajy-print", 1000);
        assertEquals("Impression impossible : l'impression n'est pas disponible sur ce téléphone.", error.getString("message"));
    }

    @Test
    public void screenProtectionAndUnlockReportToThePage() throws Exception {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        int flags = WindowManager.LayoutParams.FLAG_SECURE;
        // Before ouvrir, an unlock request is answered ECRAN_NON_PROTEGE. After it, FLAG_SECURE is
        // set, and with no secure lock the answer is AUCUN_VERROU.
        page.call("KajyEcran", "deverrouiller", "a0", "Code", "Détail");
        assertEquals("ECRAN_NON_PROTEGE", page.await("kajy-ecran", 1000).getString("code"));

        page.call("KajyEcran", "ouvrir");
        assertEquals(flags, page.activity.getWindow().getAttributes().flags & flags);
        page.call("KajyEcran", "deverrouiller", "a1", "Code", "Détail");
        assertEquals("AUCUN_VERROU", page.await("kajy-ecran", 1000).getString("code"));

        KeyguardManager keyguard = (KeyguardManager) page.activity.getSystemService(Context.KEYGUARD_SERVICE);
        // Once the keyguard reports a secure lock, verrouillage answers true and deverrouiller
        // shows a biometric prompt. The shadow completes that prompt, and the answer carries the
        // same callId.
        shadowOf(keyguard).setIsDeviceSecure(true);
        assertEquals(true, page.call("KajyEcran", "verrouillage"));
        page.call("KajyEcran", "deverrouiller", "a2", "Code", "Détail");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSONObject ok = page.await("kajy-ecran", 1000);
        assertEquals("a2", ok.getString("callId"));
        assertTrue(ok.getBoolean("ok"));

        page.call("KajyEcran", "deverrouiller", "a3", "Code", "Détail");
        // An unknown id must send no kajy-ecran event: await returns the first one, and it has to
        // carry a3 and ANNULE.
        page.call("KajyEcran", "annuler", "mauvais id!");
        page.call("KajyEcran", "annuler", "a3");
        JSONObject cancelled = page.await("kajy-ecran", 1000);
        assertEquals("a3", cancelled.getString("callId"));
        assertEquals("ANNULE", cancelled.getString("code"));

        // fermer clears FLAG_SECURE again.
        page.call("KajyEcran", "fermer");
        assertEquals(0, page.activity.getWindow().getAttributes().flags & flags);
    }
}
