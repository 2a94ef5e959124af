/*
 * Hosts a single-page web app in a WebView that loads bundled asset files under an https origin,
 * and links that page to native features through four JavaScript bridges: app update, printing, a
 * local-network client, and screen protection with device unlock. The page calls bridge methods,
 * several of which move their work to the UI thread. Results go back to the page as window events
 * that dispatchWindowEvent builds and evaluates in the WebView. The callbacks share the volatile
 * destroyed flag, the current webView reference and inForeground, and check them before touching
 * the view. Update events raised in the background are held until onResume. Printing uses
 * short-lived extra WebViews kept in printViews, and the main WebView is rebuilt when its renderer
 * dies, at most three times in 60 seconds.
 */
package com.talbevex.mobile;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivity — KAJY Mobile.
 * Charge l'application KAJY (servie en local via WebViewAssetLoader sous une
 * origine https) et expose à la page les ponts :
 *  - KajyUpdater : mise à jour de l'APK
 *  - KajyPrint   : impression via le service d'impression Android
 *  - KajyLan     : client du réseau local
 *  - KajyEcran   : protection de l'écran et déverrouillage
 */
public final class MainActivity extends AppCompatActivity {

    // Page d'accueil servie par WebViewAssetLoader sous l'origine https locale.
    public static final String APP_URL = "https://appassets.androidplatform.net/assets/index-mobile.html";

    /**
     * Same string as APP_URL, used with startsWith, so only that page passes, with any suffix. For
     * example "…/assets/index-mobile.html#/stock" is kept, while "…/assets/other.html" falls back
     * to APP_URL.
     */
    public static final String APP_PAGE_PREFIX = "https://appassets.androidplatform.net/assets/index-mobile.html";

    // Version majeure minimale du WebView système.
    public static final int WEBVIEW_MIN = 70;

    // Couleur de fond de l'application, affichée avant le premier rendu de la WebView.
    public static final int APP_BACKGROUND = 0xFFF7F5F3;

    /**
     * Minimum gap between two accepted print requests. A request arriving sooner after the last
     * accepted one is dropped without any event to the page.
     */
    public static final long PRINT_DEBOUNCE_MS = 2000L;
    /**
     * If the previous print dialog never opened, new requests are refused until this much time has
     * passed since that request.
     */
    public static final long PRINT_OPEN_WAIT_MS = 15000L;
    /**
     * Age limit for entries in renderGoneTimes: older renderer losses no longer count toward the
     * limit of three.
     */
    private static final long RENDER_GONE_WINDOW_MS = 60_000L;

    /**
     * Bundle key for the page URL. onSaveInstanceState writes it, and
     * onCreate reads it back only when it still starts with APP_PAGE_PREFIX.
     */
    public static final String STATE_URL = "kajy.url";

    /**
     * Request code for the device-credential confirmation screen used before API 30;
     * onActivityResult matches it.
     */
    public static final int REQ_DEVERROUILLAGE = 4501;

    // WebView principale de l'application.
    private volatile WebView webView;
    /**
     * Set in onResume and cleared in onPause. It decides whether update events are sent now or
     * kept, whether the installer opens at once, and whether JS timers may be paused when the last
     * print view goes away.
     */
    private volatile boolean inForeground;
    // Dernier événement de mise à jour reçu en arrière-plan, renvoyé à la page au retour.
    private JSONObject missedUpdateEvent;

    /**
     * Off-screen WebViews that hold a document being printed, kept from load until the print job
     * ends or fails, so onDestroy can destroy any that remain.
     */
    private final Set<WebView> printViews = new LinkedHashSet<>();
    /**
     * Elapsed-realtime instant of the last accepted print request; -1 means none yet, so the first
     * request always passes the debounce test.
     */
    private long lastPrintAt = -1L;
    /**
     * Starts true and is set back to true once the print page finishes loading or fails. While it
     * is false, doPrint refuses new jobs until PRINT_OPEN_WAIT_MS has passed.
     */
    boolean lastPrintOpened = true;
    /**
     * Builds the local-network client on first use, with the application context. Every event the
     * client reports by name and JSON detail is forwarded unchanged to the page through
     * dispatchWindowEvent.
     */
    private final Lazy<KajyLanClient> lanClientLazy = LazyKt.lazy(new Function0<KajyLanClient>() {
        @Override
        public KajyLanClient invoke() {
            Context applicationContext = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");

            return new KajyLanClient(applicationContext, new Function2() {
                // Typed form of the event callback: the name becomes the DOM event type and the
                // detail object becomes event.detail.
                public final void invoke(String nom, JSONObject detail) {
                    Intrinsics.checkNotNullParameter(nom, "nom");
                    Intrinsics.checkNotNullParameter(detail, "detail");
                    dispatchWindowEvent(nom, detail);
                }

                @Override
                public Object invoke(Object nom, Object detail) {
                    invoke((String) nom, (JSONObject) detail);
                    return Unit.INSTANCE;
                }
            });
        }
    });

    private static final Companion Companion = new Companion(null);
    /**
     * Format that call identifiers from the page must fully match (matcher(...).matches()) before
     * an unlock request or cancellation is acted on; any other id is ignored with no reply.
     */
    private static final Regex ID_APPEL = new Regex("[A-Za-z0-9-]{1,64}");

    // Vrai tant que la page demande de protéger l'écran : FLAG_SECURE (pas de capture)
    // et FLAG_KEEP_SCREEN_ON sont alors posés sur la fenêtre.
    private boolean ecranProtege;

    // Déverrouillage en cours : identifiant d'appel fourni par la page et signal
    // d'annulation du dialogue biométrique (sans CryptoObject).
    private String deverrouillageId;
    private CancellationSignal deverrouillageSignal;

    // Instants des pertes du moteur de rendu sur la dernière minute : au-delà de 3,
    // la page n'est plus recréée.
    private final ArrayDeque<Long> renderGoneTimes = new ArrayDeque<>();

    /**
     * The dialog last shown after a renderer restart, kept so that a later restart or onDestroy
     * can close it first.
     */
    private AlertDialog renderGoneDialog;
    /**
     * Set first thing in onDestroy and never cleared. Posted runnables, print callbacks, unlock
     * requests and update callbacks test it so they do nothing once the activity is going away.
     */
    volatile boolean destroyed;

    // Appelé par AppUpdater à la fin du téléchargement de l'APK (fichier, ou message d'erreur).
    private final Function2 updateListener = new Function2() {
        public final Unit invoke(File apk, String erreurAndroid) {
            onUpdateDownloaded(apk, erreurAndroid);
            return Unit.INSTANCE;
        }

        public Unit invoke(Object apk, Object erreur) {
            return invoke((File) apk, (String) erreur);
        }
    };
    /**
     * Builds on first use one path handler for "/assets/", backed by an asset reader bound to this
     * activity. shouldInterceptRequest walks the handlers in this list.
     */
    private final Lazy<WebViewAssetLoader> assetLoaderLazy = LazyKt.lazy(new Function0<WebViewAssetLoader>() {
        @Override
        public WebViewAssetLoader invoke() {
            ArrayList<Pair<String, WebViewAssetLoader.PathHandler>> domains = new ArrayList<>();
            MainActivity activity = MainActivity.this;
            WebViewAssetLoader.AssetsPathHandler assets = new WebViewAssetLoader.AssetsPathHandler(activity);
            domains.add(new Pair<>("/assets/", assets));

            WebViewAssetLoader.Builder handlers = new WebViewAssetLoader.Builder();
            for (Pair<String, WebViewAssetLoader.PathHandler> next : domains) {
                handlers.addPathHandler(next.first, next.second);
            }
            return handlers.build();
        }
    });

    // Points d'entrée des lambdas compilées.
    public static void cancelUnlockOnUi(MainActivity activity, String callId) {
        annulerDeverrouillage$lambda$13(activity, callId);
    }

    public static void evaluateEventIfCurrent(MainActivity activity, WebView view, String js) {
        dispatchWindowEvent$lambda$9(activity, view, js);
    }

    public static void storeMissedUpdateEvent(MainActivity activity, JSONObject detail) {
        dispatchUpdateEvent$lambda$10(activity, detail);
    }

    public static void requestUnlockOnUi(MainActivity activity, String callId, String titre, String detail) {
        demanderDeverrouillage$lambda$14(activity, callId, titre, detail);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back press navigates the page history first. When there is nothing to go back to, the
        // task is sent to the background instead of finishing the activity, so the page state
        // survives.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            public void handleOnBackPressed() {
                WebView localWebView = webView;
                if (localWebView != null && localWebView.canGoBack()) {
                    localWebView.goBack();
                } else {
                    MainActivity.this.moveTaskToBack(true);
                }
            }
        });

        // When the system WebView is too old, only the update dialog is shown. The updater
        // listener, the WebView and the LAN client are then never set up, and onDestroy copes with
        // a null webView and an unused LAN client.
        final String oldWebViewPkg = oldWebViewPackage();
        if (oldWebViewPkg != null) {
            showWebViewTooOld(oldWebViewPkg);
            return;
        }

        // Le téléchargement ne démarre qu'à la demande de la page ; l'écouteur reçoit sa fin.
        final AppUpdater updater = AppUpdater.INSTANCE;
        // Clears any leftover downloaded package before this activity registers as the listener
        // for download completion.
        updater.cleanupDownloadedApk(this);
        updater.setDownloadListener(this.updateListener);

        String savedUrl = null;
        // STATE_URL n'est conservé qu'à l'intérieur du préfixe local offert par
        // l'asset loader ; il ne peut pas servir de porte de sortie du WebView.
        if (savedInstanceState != null) {
            String saved = savedInstanceState.getString(STATE_URL);
            // A saved URL outside the local page, such as a link followed to another origin, is
            // discarded and the app restarts on APP_URL.
            if (saved != null && saved.startsWith(APP_PAGE_PREFIX)) {
                savedUrl = saved;
            }
        }
        if (savedUrl == null) {
            savedUrl = APP_URL;
        }

        // The LAN client is created here by getLanClient(), which is why onDestroy stops it.
        createWebView(savedUrl);
        // Le client LAN démarre dès l'ouverture de l'application.
        getLanClient().demarrer();
    }

    /**
     * Paquet du WebView système si sa version majeure est inférieure à WEBVIEW_MIN, sinon null.
     */
    private final String oldWebViewPackage() {
        // Finds the active WebView package through two helpers chosen by API level; reflection
        // failures on older releases just mean unknown.
        try {
            PackageInfo info;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                info = WebView.getCurrentWebViewPackage();
            } else {
                try {
                    info = (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo").invoke(null);
                } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
                        | NoSuchMethodException e) {
                    info = null;
                }
            }
            // Fallback when the helpers give nothing: the package name is obtained by reflection
            // from WebViewUpdateService and then looked up in the package manager; a missing class
            // or package leaves info null.
            if (info == null) {
                try {
                    String packageName = (String) Class.forName("android.webkit.WebViewUpdateService")
                            .getMethod("getCurrentWebViewPackageName").invoke(null);
                    info = packageName == null ? null : getPackageManager().getPackageInfo(packageName, 0);
                } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
                        | NoSuchMethodException | PackageManager.NameNotFoundException e) {
                    info = null;
                }
            }
            if (info == null || info.versionName == null) {
                return null;
            }
            String majeure = StringsKt.substringBefore(info.versionName, '.', info.versionName);
            Integer version;
            try {
                version = Integer.parseInt(majeure);
            } catch (NumberFormatException e) {
                version = null;
            }
            // Only a parsed major version from 1 to 69 flags the WebView as too old. For example
            // 69 returns the package name, while 70, 0, a missing versionName or text that is not
            // a number return null and the app starts normally, as it also does after any
            // Throwable.
            if (version != null && 1 <= version && version < WEBVIEW_MIN) {
                return info.packageName;
            }
        } catch (Throwable ignored) {

        }
        return null;
    }

    private final WebViewAssetLoader getAssetLoader() {
        return this.assetLoaderLazy.getValue();
    }

    public void onDestroy() {
        // Posé en premier : les rappels déjà en file vérifient ce drapeau avant de
        // toucher la WebView.
        this.destroyed = true;

        final AppUpdater updater = AppUpdater.INSTANCE;
        // Clears the shared AppUpdater listener only if it is still this instance's, so a newer
        // activity that has already registered its own listener keeps it.
        if (updater.getDownloadListener() == updateListener) {
            updater.setDownloadListener(null);
        }

        try {
            AlertDialog dialog = this.renderGoneDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {

        }

        this.renderGoneDialog = null;

        // Every print WebView still waiting is destroyed before the set is emptied.
        for (WebView it : CollectionsKt.toList(printViews)) {
            destroyWebView(it);
        }

        printViews.clear();

        // Le client LAN n'est arrêté que s'il a été créé.
        if (this.lanClientLazy.isInitialized()) {
            getLanClient().arreter();
        }

        // Une lecture d'empreinte peut être en cours quand Android détruit l'activité.
        try {
            CancellationSignal signal = this.deverrouillageSignal;
            if (signal != null) {
                signal.cancel();
            }
        } catch (Exception ignored) {

        }
        this.deverrouillageSignal = null;
        this.deverrouillageId = null;

        // The main WebView is destroyed last, after the destroyed flag is set, so posted event
        // runnables that still run do nothing.
        if (this.webView != null) {
            destroyWebView(this.webView);
        }

        super.onDestroy();
    }

    /**
     * Annule le déverrouillage en cours et signale ANNULE à la page.
     */
    private final void abandonnerDeverrouillage() {
        try {
            // Id and signal are read and cleared before cancel() runs, so the error callback that
            // cancellation triggers no longer matches the id and does not send a second event. The
            // page gets exactly one ANNULE event for the abandoned call.
            String id = this.deverrouillageId;
            CancellationSignal signal = this.deverrouillageSignal;
            this.deverrouillageId = null;
            this.deverrouillageSignal = null;
            if (signal != null) {
                try {
                    signal.cancel();
                } catch (Exception ignored) {

                }
            }
            if (id != null) {
                JSONObject detail = new JSONObject()
                        .put("callId", id)
                        .put("ok", false)
                        .put("code", "ANNULE");

                dispatchWindowEvent("kajy-ecran", detail);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Seuls les identifiants d'appel au format attendu sont acceptés.
    private final void annulerDeverrouillage(String callId) {
        if (callId != null && ID_APPEL.toPattern().matcher(callId).matches()) {
            // The bridge thread only validates the id; the comparison with the current id and the
            // cancellation run on the UI thread, where the unlock state is changed.
            runOnUiThread(() -> annulerDeverrouillage$lambda$13(this, callId));
        }
    }

    private static final void annulerDeverrouillage$lambda$13(MainActivity this$0, String callId) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Cancels only when the page names the call in progress; an old or unknown id does
        // nothing.
        if (Intrinsics.areEqual(this$0.deverrouillageId, callId)) {
            this$0.abandonnerDeverrouillage();
        }
    }

    /**
     * Traduit un code d'erreur BiometricPrompt en code renvoyé à la page.
     */
    private String codeDeLErreurBiometrique(int android) {
        // Maps a BiometricPrompt error code to the page code. For example 10 gives ANNULE, 9 gives
        // VERROUILLE, and a code not listed such as 11 gives ECHEC.
        if (android == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || android == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                || android == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON) return "ANNULE";
        if (android == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT || android == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT) return "VERROUILLE";
        if (android == BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL) return "AUCUN_VERROU";
        return "ECHEC";
    }

    private final void createWebView(String initialUrl) {

        // Each new WebView starts with the window flags cleared and no unlock in progress, so a
        // page recreated after a renderer loss has to ask for protection again.
        reinitialiserEcran();

        WebView wv = new WebView(this);
        wv.setBackgroundColor(APP_BACKGROUND);

        WebSettings s = wv.getSettings();
        // Script must run for the page and the bridges; file and content URLs are refused, as the
        // page is served only through shouldInterceptRequest.
        s.setJavaScriptEnabled(true);

        // Stockage local pour l'application web
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);

        // Reduction surface attaque
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);

        // Pas de fenêtres ouvertes par le JavaScript
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);

        // Cache par defaut
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // The page and any server it calls can recognise the app by this suffix, the same version
        // string the updater bridge reports.
        s.setUserAgentString(s.getUserAgentString() + " KAJYMobile/"
                + "2.0.49");

        wv.setWebViewClient(new WebViewClient() {
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(detail, "detail");

                // Entries older than RENDER_GONE_WINDOW_MS are removed from the front until one
                // within the window is found, and then the current loss is recorded.
                long now = SystemClock.elapsedRealtime();
                while (!renderGoneTimes.isEmpty()) {
                    if (now - renderGoneTimes.first() <= RENDER_GONE_WINDOW_MS) {
                        break;
                    }
                    renderGoneTimes.removeFirst();
                }

                renderGoneTimes.addLast(now);

                // With three losses already in the window, the fourth leaves the count at 4 and
                // returns false, and then the platform ends the app process instead of showing a
                // fresh page. The same happens once the activity is finishing.
                if (renderGoneTimes.size() > 3 || destroyed || isFinishing()) {
                    // Trop de pertes en une minute, ou activité en fin de vie :
                    // la page n'est pas recréée.
                    return false;
                }

                // The page is reopened at its current URL only if that URL is still the local
                // page; otherwise it goes back to APP_URL.
                String currentUrl = view.getUrl();
                if (currentUrl == null || !currentUrl.startsWith(APP_PAGE_PREFIX)) {
                    currentUrl = APP_URL;
                }

                // The dead view must be detached and destroyed before a new one replaces it as the
                // content view.
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }

                view.destroy();
                // createWebView replaces the webView field, so events posted for the dead view are
                // dropped by the identity check in dispatchWindowEvent$lambda$9.
                createWebView(currentUrl);
                showRenderRestartedNotice();
                return true;
            }

            // Sert les fichiers locaux depuis l'origine https (loadUrl),
            // sans dépendre du réseau.
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                // The loader serves "/assets/" on its https origin only: a matching asset
                // (.svgz answered gunzipped), an empty response for a missing one, null elsewhere.
                // null lets the WebView load the request itself, for example remote addresses the
                // page calls.
                return getAssetLoader().shouldInterceptRequest(request.getUrl());
            }

            // Garde la navigation dans l'origine servie par le WebViewAssetLoader ;
            // les autres liens s'ouvrent dans l'application externe adaptée.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                String target = request.getUrl().toString();
                Intrinsics.checkNotNullExpressionValue(target, "toString(...)");

                // Navigation within the local origin stays in the WebView. Every other URL is
                // handed to an ACTION_VIEW activity and is never loaded here, even when no app can
                // open it.
                if (target.startsWith("https://appassets.androidplatform.net/")) return false;

                try {
                    if (target.startsWith("tel:") || target.startsWith("mailto:") || target.startsWith("sms:")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                        return true;
                    }

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                } catch (Exception ignored) {

                }

                // Returning true blocks the WebView from navigating away, also when startActivity
                // threw.
                return true;
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage message) {
                Intrinsics.checkNotNullParameter(message, "message");
                // Returning true marks every console message as handled, so page logs are not
                // passed to the default logging.
                return true;
            }
        });

        // Each bridge object becomes a global in the page's JavaScript under this name; their
        // methods run on a WebView background thread, not on the UI thread.
        wv.addJavascriptInterface(new KajyUpdaterBridge(), "KajyUpdater");
        wv.addJavascriptInterface(new KajyPrintBridge(), "KajyPrint");
        wv.addJavascriptInterface(new KajyLanBridge(), "KajyLan");
        wv.addJavascriptInterface(new KajyEcranBridge(), "KajyEcran");

        // The field is set before loadUrl, so events sent while the page loads already target this
        // view.
        webView = wv;
        setContentView(wv);
        wv.loadUrl(initialUrl);
    }

    // Seuls les identifiants d'appel au format attendu sont acceptés.
    private final void demanderDeverrouillage(String callId, String titre, String detail) {
        if (callId != null && ID_APPEL.toPattern().matcher(callId).matches()) {
            // Runs on the UI thread, where the window flags and the unlock state live.
            runOnUiThread(() -> demanderDeverrouillage$lambda$14(this, callId, titre, detail));
        }
    }

    private static final void demanderDeverrouillage$lambda$14(MainActivity this$0, String callId, String titre, String detail) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(titre, "$titre");
        Intrinsics.checkNotNullParameter(detail, "$detail");

        // L'appel passe par le fil UI et peut arriver après la destruction de l'activité.
        if (this$0.destroyed) return;

        // L'état est relu à l'arrivée : l'écran peut avoir cessé d'être protégé
        // entre l'appel et son exécution sur l'UI.
        boolean ecranProtege = this$0.ecranProtege;

        String raison = null;
        if (!ecranProtege) {
            raison = "ECRAN_NON_PROTEGE";
        } else {
            // An unlock is only attempted while the screen is protected and the device has a
            // secure lock; otherwise the page gets ok=false with ECRAN_NON_PROTEGE or
            // AUCUN_VERROU.
            Object systemService = this$0.getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager keyguard = systemService instanceof KeyguardManager ? (KeyguardManager) systemService : null;

            if (keyguard == null || !keyguard.isDeviceSecure()) {
                raison = "AUCUN_VERROU";
            } else {
                // Any earlier request is ended with ANNULE before the new id is stored, so at most
                // one unlock is in progress.
                this$0.abandonnerDeverrouillage();
                this$0.deverrouillageId = callId;

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        this$0.deverrouillerParBiometrie(callId, titre, detail);
                    } else {
                        this$0.deverrouillerParEcranDeVerrouillage(keyguard, callId, titre, detail);
                    }
                } catch (Exception e) {
                    // Any failure to show the prompt or to start the credential screen is reported
                    // as ECHEC for this call.
                    this$0.finDeverrouillage(callId, false, "ECHEC");
                }
                return;
            }
        }

        // Reached only for the two refusal reasons; the unlock state is left as it was.
        this$0.finDeverrouillage(callId, false, raison);
    }

    /**
     * Detaches and destroys a WebView, ignoring errors, for example when the view is already
     * destroyed.
     */
    private final void destroyWebView(WebView view) {
        try {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            view.destroy();
        } catch (Exception ignored) {

        }
    }

    /**
     * Demande une authentification biométrique, sans objet cryptographique.
     */
    private final void deverrouillerParBiometrie(String callId, String titre, String detail) {
        // Stored so that abandonnerDeverrouillage and onDestroy can close the prompt.
        CancellationSignal signal = new CancellationSignal();
        this.deverrouillageSignal = signal;

        // Device credential is allowed beside biometrics, so the prompt needs no negative button.
        android.hardware.biometrics.BiometricPrompt prompt =
                new BiometricPrompt.Builder(this)
                        .setTitle(titre)
                        .setDescription(detail)
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                                | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                        .build();

        Intrinsics.checkNotNullExpressionValue(prompt, "build(...)");
        // Callbacks run on the main executor, that is the UI thread, in step with the rest of the
        // unlock state.
        prompt.authenticate(signal, getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            public void onAuthenticationError(int errorCode, CharSequence s) {
                // A callback for an older or abandoned request no longer matches deverrouillageId
                // and is ignored.
                if (Intrinsics.areEqual(MainActivity.this.deverrouillageId, callId)) {
                    MainActivity.this.finDeverrouillage(callId, false, MainActivity.this.codeDeLErreurBiometrique(errorCode));
                }
            }

            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                if (Intrinsics.areEqual(MainActivity.this.deverrouillageId, callId)) {
                    MainActivity.this.finDeverrouillage(callId, true, null);
                }
            }
        });
    }

    /**
     * Avant Android 11 : écran de confirmation des identifiants du téléphone.
     */
    private final void deverrouillerParEcranDeVerrouillage(KeyguardManager keyguard, String callId, String titre, String detail) {
        // A null intent means no secure credential is set, and this is reported as AUCUN_VERROU.
        Intent creerFluxIdentifiants = keyguard.createConfirmDeviceCredentialIntent(titre, detail);

        if (creerFluxIdentifiants == null) {
            finDeverrouillage(callId, false, "AUCUN_VERROU");
            return;
        }

        // The outcome arrives in onActivityResult under the same request code.
        startActivityForResult(creerFluxIdentifiants, REQ_DEVERROUILLAGE);
    }

    final void dispatchPrintError(String message) {
        try {
            // Null or blank text is replaced by a generic message before the prefix is added.
            String text = message == null || StringsKt.isBlank(message) ? null : message;
            if (text == null) { text = "erreur inconnue."; }

            String detail2 = "Impression impossible : " + text;
            JSONObject json = new JSONObject().put("state", "error").put("message", detail2);
            dispatchWindowEvent("kajy-print", json);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    final void dispatchUpdateEvent(JSONObject jsonObject) {
        // Nothing is sent before the WebView exists or after destruction. In the background the
        // event is only stored on the UI thread for onResume to replay.
        if (webView != null && !destroyed) {
            if (!inForeground) {
                runOnUiThread(() -> dispatchUpdateEvent$lambda$10(this, jsonObject));
            } else {
                dispatchWindowEvent("kajy-update", jsonObject);
            }
        }
    }

    private static final void dispatchUpdateEvent$lambda$10(MainActivity this$0, JSONObject detail) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(detail, "$detail");
        // Only the latest background event is kept; an earlier one still waiting is overwritten.
        this$0.missedUpdateEvent = detail;
    }

    /**
     * Turns the name and optional JSON into a window.dispatchEvent script. The name is inserted
     * between single quotes unescaped, so callers pass fixed names.
     */
    final void dispatchWindowEvent(String eventName, JSONObject detail) {
        if (webView != null && !destroyed) {
            WebView it = webView;

            String r;
            // Without detail a plain Event is fired; with detail a CustomEvent whose detail is the
            // JSON object.
            if (detail == null) {
                StringBuilder js = new StringBuilder();
                js.append("window.dispatchEvent(new Event('");
                js.append(eventName);
                js.append("'));");
                r = js.toString();
            } else {
                StringBuilder js = new StringBuilder();
                js.append("window.dispatchEvent(new CustomEvent('");
                js.append(eventName);
                js.append("',{detail:");
                // JSONObject.toString() produces a valid JavaScript object literal, so {"ok":true}
                // ends up as event.detail.ok in the page.
                js.append(detail);
                js.append("}));");
                r = js.toString();
            }

            // Le JavaScript est évalué sur le fil de la WebView.
            it.post(() -> dispatchWindowEvent$lambda$9(this, it, r));
        }
    }

    private static final void dispatchWindowEvent$lambda$9(MainActivity this$0, WebView wv, String js) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(wv, "$wv");
        Intrinsics.checkNotNullParameter(js, "$js");
        // Checked again when the posted runnable runs, because the activity may have been
        // destroyed since the event was queued.
        if (this$0.destroyed) return;
        // Runs only if the target view is still the current WebView; after a renderer restart,
        // events queued for the old view are dropped.
        if (wv == this$0.webView) {
            wv.evaluateJavascript(js, null);
        }
    }

    /*
    Impression ------------------------------------------------------------- */

    private final void doPrint(final String html, final String jobName, final String format) {

        // Loads the HTML into a new off-screen WebView and opens the system print dialog once the
        // page has finished loading. Debounce state limits jobs to one at a time.
        if (this.destroyed) return;

        long now = SystemClock.elapsedRealtime();

        long j = this.lastPrintAt;
        // Example: an accepted job at t=0 and another call at 1500 ms are dropped. At 2500 ms the
        // call passes only if the first job's page has finished loading; otherwise calls keep
        // being dropped until 15000 ms.
        if (j < 0 || now - j >= PRINT_DEBOUNCE_MS) {
            if (this.lastPrintOpened || now - this.lastPrintAt >= PRINT_OPEN_WAIT_MS) {
                this.lastPrintAt = now;
                // Set false until onPageFinished or a failure sets it back to true.
                this.lastPrintOpened = false;

                WebView view = null;
                try {
                    view = new WebView(this);
                    // The print copy runs no script and loads no network or file resources, so it
                    // is printed exactly as passed.
                    view.getSettings().setJavaScriptEnabled(false);
                    view.getSettings().setAllowFileAccess(false);
                    view.getSettings().setAllowContentAccess(false);
                    view.getSettings().setBlockNetworkLoads(true);

                    // Makes sure the print dialog opens only once per print WebView, even if
                    // onPageFinished fires again.
                    final Ref.BooleanRef started = new Ref.BooleanRef();
                    final MainActivity this$0 = this;

                    view.setWebViewClient(new WebViewClient() {
                        public void onPageFinished(WebView page, String url) {
                            Intrinsics.checkNotNullParameter(page, "page");
                            if (started.element || this$0.destroyed) return;
                            started.element = true;
                            this$0.lastPrintOpened = true;
                            try {
                                Object systemService = this$0.getSystemService(Context.PRINT_SERVICE);
                                PrintManager pm = systemService instanceof PrintManager ? (PrintManager) systemService : null;
                                PrintDocumentAdapter adapter = page.createPrintDocumentAdapter(jobName);
                                Intrinsics.checkNotNullExpressionValue(adapter, "createPrintDocumentAdapter(...)");

                                // The wrapper releases the print WebView when the print framework
                                // ends the job, whether it was printed or cancelled.
                                PrintDocumentAdapter ds = new PrintAdapterWrapper(adapter, new Function0<Unit>() {
                                    public final Unit invoke() { this$0.releasePrintView(page); return Unit.INSTANCE; }
                                });

                                // Page size and margins both come from the format string; see
                                // mediaSizeFor and marginsFor.
                                PrintAttributes build = new PrintAttributes.Builder().setMediaSize(this$0.mediaSizeFor(format)).setMinMargins(this$0.marginsFor(format)).build();
                                Intrinsics.checkNotNullExpressionValue(build, "build(...)");

                                // If there is no print service or print() returns null, the view
                                // is released at once and the page is told printing is
                                // unavailable.
                                if ((pm != null ? pm.print(jobName, ds, build) : null) == null) {
                                    this$0.releasePrintView(page);
                                    this$0.dispatchPrintError("l'impression n'est pas disponible sur ce téléphone.");
                                }
                            } catch (Exception e) {
                                this$0.logPrintFailure(e);
                                this$0.releasePrintView(page);
                                this$0.dispatchPrintError("la boîte d'impression n'a pas pu s'ouvrir.");
                            }
                        }

                        // A renderer loss in a print view fails only that job; returning true
                        // keeps the app process alive and leaves the main WebView untouched.
                        public boolean onRenderProcessGone(WebView page, RenderProcessGoneDetail detail) {
                            Intrinsics.checkNotNullParameter(page, "page");
                            Intrinsics.checkNotNullParameter(detail, "detail");
                            this$0.lastPrintOpened = true;
                            this$0.releasePrintView(page);
                            this$0.dispatchPrintError("le moteur d'affichage a été arrêté par le téléphone.");
                            return true;
                        }
                    });


                    // Tracked before loading so onPause keeps JS timers running and onDestroy can
                    // destroy the view if the job never finishes.
                    this.printViews.add(view);
                    // A null base URL loads the HTML with no origin.
                    view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                } catch (Exception e2) {
                    // Resets the debounce gate so a new attempt is possible at once, and releases
                    // a view that had been created.
                    logPrintFailure(e2);
                    this.lastPrintOpened = true;
                    if (view != null) {
                        releasePrintView(view);
                    }
                    dispatchPrintError("la page n'a pas pu être préparée.");
                }
            }
        }
    }

    /**
     * Clears the state only if this call is still the current one, and always sends a kajy-ecran
     * event with callId, ok and, on failure, a code.
     */
    private final void finDeverrouillage(String callId, boolean ok, String code) {
        try {
            if (Intrinsics.areEqual(this.deverrouillageId, callId)) {
                this.deverrouillageId = null;
                this.deverrouillageSignal = null;
            }

            // Example: success gives {"callId":id,"ok":true}; a lockout gives ok false with
            // "code":"VERROUILLE".
            JSONObject put = new JSONObject().put("callId", callId).put("ok", ok);
            if (code != null) {
                put.put("code", code);
            }

            dispatchWindowEvent("kajy-ecran", put);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private final KajyLanClient getLanClient() {
        return this.lanClientLazy.getValue();
    }

    // Aucune journalisation des échecs d'impression.
    final void logPrintFailure(Throwable th) {
    }

    final PrintAttributes.Margins marginsFor(String str) {
        // The 58mm and 88mm receipt formats print with no margins; all other formats use the fixed
        // margin below.
        boolean small = Intrinsics.areEqual(str, "58mm") || Intrinsics.areEqual(str, "88mm");
        if (small) {
            PrintAttributes.Margins margins = PrintAttributes.Margins.NO_MARGINS;
            Intrinsics.checkNotNullExpressionValue(margins, "NO_MARGINS");
            return margins;
        }

        // 315 mils on each side, about 8 mm.
        return new PrintAttributes.Margins(315, 315, 315, 315);
    }

    final PrintAttributes.MediaSize mediaSizeFor(String str) {
        // Matches the format text exactly after a hashCode switch; unknown formats, "A4" and
        // wrong-case text all give A4 portrait.
        switch (str.hashCode()) {
            case 64153:
                if (str.equals("A4L")) {
                    PrintAttributes.MediaSize asLandscape = PrintAttributes.MediaSize.ISO_A4.asLandscape();
                    Intrinsics.checkNotNullExpressionValue(asLandscape, "asLandscape(...)");
                    return asLandscape;
                }
                break;
            case 1636227:
                if (str.equals("58mm")) {
                    // Sizes are in mils: 2283 mils is 58 mm wide and 11693 mils is 297 mm long.
                    return new PrintAttributes.MediaSize("KAJY_58", "58 mm", 2283, 11693);
                }
                break;
            case 1725600:
                if (str.equals("88mm")) {
                    // 3465 mils is 88 mm wide, with the same 297 mm length as the 58 mm format.
                    return new PrintAttributes.MediaSize("KAJY_88", "88 mm", 3465, 11693);
                }
                break;
            case 2068:
                if (str.equals("A5")) {
                    PrintAttributes.MediaSize iSO_A5 = PrintAttributes.MediaSize.ISO_A5;
                    Intrinsics.checkNotNullExpressionValue(iSO_A5, "ISO_A5");
                    return iSO_A5;
                }
                break;
        }

        PrintAttributes.MediaSize iSO_A4 = PrintAttributes.MediaSize.ISO_A4;
        Intrinsics.checkNotNullExpressionValue(iSO_A4, "ISO_A4");
        return iSO_A4;
    }

    /**
     * Listener body for download completion: reports the error, or opens the installer now, or
     * leaves it for the return to the foreground.
     */
    private final void onUpdateDownloaded(File file, String error) {
        try {
            if (this.destroyed) return;

            // A null file without an error message is also treated as a failure and gets the
            // default network message.
            if (error != null || file == null) {
                String text = error;
                if (text == null) {
                    text = "Le téléchargement a échoué. Vérifiez Internet puis réessayez.";
                }

                JSONObject put = new JSONObject().put("state", "error").put("message", text);
                Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                dispatchUpdateEvent(put);
                return;
            }

            // In the background only an "installing" event is stored; onResume opens any file
            // takePendingInstall returns.
            if (!this.inForeground) {
                JSONObject put2 = new JSONObject().put("state", "installing");
                Intrinsics.checkNotNullExpressionValue(put2, "put(...)");
                dispatchUpdateEvent(put2);
            } else {
                final AppUpdater updater = AppUpdater.INSTANCE;
                // L'installeur est ouvert ici : l'installation en attente est retirée
                // pour que onResume ne la rouvre pas.
                updater.takePendingInstall();
                openInstaller(file);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Tries to open the system installer and reports the result to the page as an update event.
     */
    private final void openInstaller(File file) {
        try {
            final AppUpdater updater = AppUpdater.INSTANCE;
            boolean installApk = updater.installApk(this, file);
            String key = "state";
            String value = "installing";
            if (!installApk) {
                key = "message";
                value =
                        "Impossible d'ouvrir l'installeur d'Android. Ouvrez le fichier téléchargé depuis les notifications.";
            }

            // Success gives {"state":"installing"}; failure gives {"state":"error","message":…}
            // because key and value were both switched above.
            JSONObject put = new JSONObject().put("state", installApk ? value : "error").put(key, value);
            Intrinsics.checkNotNullExpressionValue(put, "put(...)");
            dispatchUpdateEvent(put);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private final void openStorePage(String webViewPackage) {
        String[] urls = new String[]{"market://details?id=" + webViewPackage, "https://play.google.com/store/apps/details?id=" + webViewPackage};
        List<String> targets = Arrays.asList(urls);
        // The store app link is tried first and the web page second; the first startActivity that
        // does not throw ends the method.
        for (String url : targets) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            } catch (Exception ignored) {

            }
        }

        // Reached only when neither link could be opened.
        Toast.makeText(this, "Ouvrez le Play Store et mettez à jour « Android System WebView ».", Toast.LENGTH_LONG).show();
    }

    private final void protegerEcran(boolean protege) {
        // Runs on the UI thread because window flags and unlock state are only changed there.
        runOnUiThread(() -> {
            if (destroyed) {
                return;
            }

            Window window = getWindow();
            if (protege) {
                // FLAG_SECURE blocks screenshots and screen recording; FLAG_KEEP_SCREEN_ON keeps
                // the display on while protected.
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Removing protection also ends any unlock in progress, and the page gets ANNULE
                // for it.
                abandonnerDeverrouillage();
            }

            // Updated after the flags so demanderDeverrouillage, which reads it on the UI thread,
            // sees the window's real state.
            ecranProtege = protege;
        });
    }

    /**
     * Remet l'écran sans protection et annule tout déverrouillage en cours :
     * appelé à chaque création de la WebView.
     */
    private final void reinitialiserEcran() {
        // Called on the UI thread from createWebView, before the new page exists; its ANNULE
        // event, if any, goes to the previous webView reference.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        abandonnerDeverrouillage();
        ecranProtege = false;
    }

    final void releasePrintView(WebView wv) {
        printViews.remove(wv);
        destroyWebView(wv);
        // Pausing JS timers was skipped in onPause while a print was in progress, so it is done
        // here when the last print view goes and the app is in the background.
        if (printViews.isEmpty() && !inForeground && webView != null && !destroyed) {
            WebView it = webView;
            it.pauseTimers();
        }
    }

    private final void showRenderRestartedNotice() {
        if (destroyed || isFinishing()) {
            // Pas de boîte de dialogue sur une activité qui se termine.
            return;
        }

        try {
            // A previous notice is closed first, so at most one is shown after repeated restarts.
            AlertDialog previous = this.renderGoneDialog;
            if (previous != null) {
                previous.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("L'affichage de KAJY a été relancé");
            builder.setMessage("Le téléphone manquait de mémoire. Si vous étiez en train d'enregistrer quelque chose " +
                    "(paiement, mouvement, bordereau…), vérifiez que c'est bien enregistré avant de recommencer : " +
                    "l'envoi en cours a pu être perdu. Les encaissements faits hors ligne et déjà gardés sur le " +
                    "téléphone sont conservés.");

            builder.setPositiveButton("OK", null);

            final AlertDialog dialog = builder.create();
            dialog.show();
            // Kept so the next restart or onDestroy can close it.
            this.renderGoneDialog = dialog;
        } catch (Exception ignored) {

        }
    }

    private final void showWebViewTooOld(final String webViewPackage) {
        View view = new View(this);
        view.setBackgroundColor(APP_BACKGROUND);
        // A plain view in the app colour is shown behind the dialog in place of the WebView.
        setContentView(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Mise à jour nécessaire");
        builder.setMessage("KAJY a besoin d'une version plus récente d'« Android System WebView ». " +
                "Mettez-la à jour depuis le Play Store, puis relancez KAJY.");

        builder.setCancelable(false);
        // The store button opens the WebView package's store page and then finishes the activity,
        // because the app cannot run as it is.
        DialogInterface.OnClickListener onClickListener1 = (dialog, which) -> {
            openStorePage(webViewPackage);
            finish();
        };

        builder.setPositiveButton("Ouvrir le Play Store", onClickListener1);

        // Closing also finishes the activity; no WebView was created.
        DialogInterface.OnClickListener onClickListener2 = (dialog, which) -> {
            finish();
        };

        builder.setNegativeButton("Fermer", onClickListener2);
        builder.create().show();
    }

    /**
     * Libellé du dialogue de déverrouillage : espaces regroupés, texte rogné et
     * tronqué à 120 caractères ; le texte de secours s'il est absent ou vide.
     */
    private final String texteInvite(String brut, String secours) {
        // Example: "  Code\n\t1234  " becomes " Code 1234 " and then "Code 1234". Text of only
        // spaces, or null, gives the fallback.
        String d2 = brut == null ? null : Pattern.compile("\\s+").matcher(brut).replaceAll(" ");
        String str2 = null;
        String value = d2 == null ? null : StringsKt.trim(d2).toString();
        // Labels longer than 120 characters are cut at character 120.
        if (value != null) { str2 = value.substring(0, Math.min(120, value.length())); }

        return str2 == null || str2.length() == 0 ? secours : str2;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the credential screen started with REQ_DEVERROUILLAGE is handled here.
        if (requestCode != REQ_DEVERROUILLAGE) {
            return;
        }

        String str = this.deverrouillageId;
        if (str == null) {
            return;
        }

        // A result that arrives after the request was abandoned finds no id and is ignored.
        // RESULT_OK (-1) means success; any other result is reported as ANNULE.
        finDeverrouillage(str, resultCode == RESULT_OK,
                resultCode == RESULT_OK ? null : "ANNULE");
    }

    public void onPause() {
        // Cleared first, so update events raised from now on are stored instead of sent.
        this.inForeground = false;
        if (this.webView != null) {
            WebView it = this.webView;
            it.onPause();

            // pauseTimers stops JS timers for every WebView in the process, so it is skipped while
            // a print page is still loading; releasePrintView does it later.
            if (this.printViews.isEmpty()) {
                it.pauseTimers();
            }
        }

        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // Set before the replay below so these events go straight to the page.
        this.inForeground = true;
        if (this.webView != null) {
            WebView it = this.webView;
            it.resumeTimers();
            it.onResume();

            // Tells the page it is visible again, before any missed update state.
            dispatchWindowEvent("kajy-resume", null);
            JSONObject event = this.missedUpdateEvent;
            if (event != null) {
                dispatchWindowEvent("kajy-update", event);
            }

            // Cleared so the same update event is not replayed on the next resume.
            this.missedUpdateEvent = null;

            // Un APK téléchargé pendant que l'application était en arrière-plan
            // ouvre l'installeur au retour.
            AppUpdater updater = AppUpdater.INSTANCE;
            // Opens the installer for a package that finished downloading while in the background;
            // the taken file is no longer pending afterwards.
            File pending = updater.takePendingInstall();
            if (pending != null) {
                openInstaller(pending);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            WebView it = this.webView;

            String url = it.getUrl();
            if (url != null) {
                // Saved without filtering; onCreate keeps it only if it still starts with
                // APP_PAGE_PREFIX.
                outState.putString(STATE_URL, url);
            }
        }
    }

    /**
     * Throws any Throwable, checked ones such as JSONException included, without wrapping it. T is
     * erased, so the cast never fails. The RuntimeException return type lets callers write "throw
     * rethrow(t)" where the compiler expects a throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Screen-protection bridge: the page turns protection on or off, asks for an unlock with a
     * call id, and gets the outcome as a kajy-ecran event with that id.
     */
    public final class KajyEcranBridge {
        @JavascriptInterface
        public final void annuler(String callId) {
            annulerDeverrouillage(callId);
        }

        @JavascriptInterface
        public final void deverrouiller(String callId, String titre, String detail) {
            // Blank or missing labels are replaced with default texts before the request reaches
            // the UI thread.
            demanderDeverrouillage(callId, texteInvite(titre, "Code de présence"),
                    texteInvite(detail, "Déverrouillez le téléphone pour voir ce code."));
        }

        @JavascriptInterface
        public final void fermer() {
            protegerEcran(false);
        }

        @JavascriptInterface
        public final void ouvrir() {
            protegerEcran(true);
        }

        @JavascriptInterface
        public final boolean verrouillage() {
            Object systemService = getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager km = systemService instanceof KeyguardManager ? (KeyguardManager) systemService : null;
            // Tells the page whether the device has a secure lock; false also when the keyguard
            // service is unavailable.
            return km != null && km.isDeviceSecure();
        }

        @JavascriptInterface
        public final int version() {
            // Bridge version number reported to the page.
            return 1;
        }
    }

    /**
     * Each method passes its arguments directly to the local-network client on the bridge thread;
     * the client reports results asynchronously through window events.
     */
    public final class KajyLanBridge {
        @JavascriptInterface
        public final void cancel(String str) {
            getLanClient().annuler(str);
        }

        @JavascriptInterface
        public final String etat(String callId) throws JSONException {
            return getLanClient().etat(callId);
        }

        @JavascriptInterface
        public final void probe(String baseUrl, String token, int pin, int gen) {
            getLanClient().sonder(baseUrl, token, pin, gen);
        }

        @JavascriptInterface
        public final void release(String str) {
            getLanClient().liberer(str);
        }

        @JavascriptInterface
        public final void request(String callId, String payload) {
            getLanClient().requete(callId, payload);
        }

        @JavascriptInterface
        public final String take(String str, int max) {
            return getLanClient().morceau(str, max);
        }

        @JavascriptInterface
        public final int version() {
            return 1;
        }

        @JavascriptInterface
        public final String wifi() {
            return getLanClient().wifiJson();
        }
    }

    /**
     * Print bridge: requests are moved to the UI thread, where doPrint applies the debounce, and
     * failures come back as kajy-print error events.
     */
    public final class KajyPrintBridge {
        public static void printOnUi(MainActivity activity, String html, String jobName, String format) {
            print$lambda$0(activity, html, jobName, format);
        }

        private static final void print$lambda$0(MainActivity this$0, String html, String jobName, String format) {
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            Intrinsics.checkNotNullParameter(html, "$html");
            Intrinsics.checkNotNullParameter(jobName, "$jobName");
            Intrinsics.checkNotNullParameter(format, "$format");
            // A blank job name is replaced by a fixed default name.
            this$0.doPrint(html, StringsKt.isBlank(jobName) ? "KAJY" : jobName, format);
        }

        @JavascriptInterface
        public final boolean available() {
            // Always true; a missing print service shows up only later, as a kajy-print error
            // event.
            return true;
        }

        @JavascriptInterface
        public final void print(String html, String jobName) {
            Intrinsics.checkNotNullParameter(html, "html");
            Intrinsics.checkNotNullParameter(jobName, "jobName");
            // The two-argument form prints on A4 portrait.
            print(html, jobName, "A4");
        }

        @JavascriptInterface
        public final void print(String html, String jobName, String format) {
            Intrinsics.checkNotNullParameter(html, "html");
            Intrinsics.checkNotNullParameter(jobName, "jobName");
            Intrinsics.checkNotNullParameter(format, "format");
            MainActivity mainActivity = MainActivity.this;
            // WebViews must be created and driven on the UI thread, while bridge calls arrive on a
            // background thread.
            mainActivity.runOnUiThread(() -> print$lambda$0(mainActivity, html, jobName, format));
        }
    }

    /**
     * Update bridge: checks for a newer version, starts a download or opens the installer, and
     * reports every step as a kajy-update event.
     */
    public final class KajyUpdaterBridge {
        public static void startUpdateOnUi(MainActivity activity, UpdateInfo info) {
            try { startUpdate$lambda$1(activity, info); } catch (JSONException e) { throw rethrow(e); }
        }

        public static void openInstallSettingsOnUi(MainActivity activity) {
            openInstallSettings$lambda$0(activity);
        }

        private static final void openInstallSettings$lambda$0(MainActivity this$0) {
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            final AppUpdater updater = AppUpdater.INSTANCE;
            updater.openInstallPermissionSettings(this$0);
        }

        private static final void startUpdate$lambda$1(MainActivity this$0, UpdateInfo info) throws JSONException {
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            Intrinsics.checkNotNullParameter(info, "$info");
            AppUpdater updater = AppUpdater.INSTANCE;

            // Without permission to install packages, the settings screen is opened and the page
            // is asked to retry.
            if (!updater.canInstall(this$0)) {
                updater.openInstallPermissionSettings(this$0);
                JSONObject put = new JSONObject().put("state", "error").put("message", "Autorisez l'installation d'applications inconnues, puis réessayez.");
                Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                this$0.dispatchUpdateEvent(put);
                return;
            }

            // Un APK déjà téléchargé pour cette version est installé directement ;
            // sinon le téléchargement est lancé.
            File staged = updater.readyApkFor(this$0, info.getVersionCode());
            // A package already downloaded for this versionCode skips the download.
            if (staged != null) {
                this$0.openInstaller(staged);
                return;
            }

            JSONObject put;
            long started = updater.startDownload(this$0, info);
            // A negative result from startDownload means the download did not start; the finished
            // download later arrives through updateListener.
            if (started < 0) {
                put = new JSONObject().put("state", "error").put("message", "Impossible de démarrer le téléchargement.");
            } else {
                put = new JSONObject().put("state", "downloading").put("versionName", info.getVersionName());
            }

            Intrinsics.checkNotNullExpressionValue(put, "put(...)");
            this$0.dispatchUpdateEvent(put);
        }

        @JavascriptInterface
        public final boolean canInstall() {
            return AppUpdater.INSTANCE.canInstall(MainActivity.this);
        }

        @JavascriptInterface
        public final void check() throws JSONException {
            // "checking" is sent at once; the result arrives later through one of the two
            // callbacks.
            JSONObject put = new JSONObject().put("state", "checking");
            Intrinsics.checkNotNullExpressionValue(put, "put(...)");
            dispatchUpdateEvent(put);

            AppUpdater.INSTANCE.checkForUpdate(new Function1() {
                @Override
                public Object invoke(Object o) {
                    UpdateInfo info = (UpdateInfo) o;
                    try {
                        JSONObject put2;
                        if (info == null) {
                            // A null result means no newer version, and the page gets the current
                            // version string.
                            put2 = new JSONObject().put("state", "up_to_date").put("currentVersion", "2.0.49");
                            Intrinsics.checkNotNullExpressionValue(put2, "put(...)");
                        } else {
                            // The page receives every field needed to call startUpdate later, plus
                            // whether installing is allowed right now.
                            put2 = new JSONObject().put("state", "available").put("versionCode", info.getVersionCode()).put("versionName", info.getVersionName()).put("url", info.getUrl()).put("notes", info.getNotes()).put("date", info.getDate()).put("canInstall", AppUpdater.INSTANCE.canInstall(MainActivity.this));
                            Intrinsics.checkNotNullExpressionValue(put2, "put(...)");
                        }

                        dispatchUpdateEvent(put2);
                    } catch (Throwable th) {
                        throw rethrow(th);
                    }
                    return Unit.INSTANCE;
                }
            }, new Function1() {
                @Override
                public Object invoke(Object o) {
                    String msg = (String) o;
                    try {
                        Intrinsics.checkNotNullParameter(msg, "msg");
                        // The checker's own error message is passed on unchanged.
                        JSONObject put2 = new JSONObject().put("state", "error").put("message", msg);
                        Intrinsics.checkNotNullExpressionValue(put2, "put(...)");
                        dispatchUpdateEvent(put2);
                    } catch (Throwable th) {
                        throw rethrow(th);
                    }
                    return Unit.INSTANCE;
                }
            });
        }

        @JavascriptInterface
        public final String currentVersion() {
            // Same version string as the user-agent suffix and the up_to_date event.
            return "2.0.49";
        }

        @JavascriptInterface
        public final int currentVersionCode() {
            return 37;
        }

        @JavascriptInterface
        public final void openInstallSettings() {
            runOnUiThread(() -> openInstallSettings$lambda$0(MainActivity.this));
        }

        @JavascriptInterface
        public final void startUpdate(String urlJson) throws JSONException {
            Intrinsics.checkNotNullParameter(urlJson, "urlJson");

            UpdateInfo info;
            try {
                // Bad JSON is reported as invalid update data and nothing else happens.
                JSONObject json = new JSONObject(urlJson);
                // Missing fields default to -1 for versionCode and to empty strings for the
                // others.
                int optInt = json.optInt("versionCode", -1);
                String optString = json.optString("versionName", "");
                Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                String optString2 = json.optString("url", "");
                Intrinsics.checkNotNullExpressionValue(optString2, "optString(...)");
                String optString3 = json.optString("notes", "");
                Intrinsics.checkNotNullExpressionValue(optString3, "optString(...)");
                String optString4 = json.optString("date", "");
                Intrinsics.checkNotNullExpressionValue(optString4, "optString(...)");

                info = new UpdateInfo(optInt, optString, optString2, optString3, optString4);
            } catch (Exception e) {
                JSONObject put = new JSONObject().put("state", "error").put("message", "Données de mise à jour invalides.");
                Intrinsics.checkNotNullExpressionValue(put, "put(...)");

                dispatchUpdateEvent(put);
                return;
            }

            String url = info.getUrl();
            // A blank URL is rejected first, then any URL AppUpdater does not allow; only an
            // accepted URL leads to the download work on the UI thread.
            if (!StringsKt.isBlank(url)) {

                AppUpdater apkUpdater = AppUpdater.INSTANCE;
                if (!apkUpdater.isAllowedApkUrl(info.getUrl())) {
                    JSONObject put = new JSONObject().put("state", "error").put("message", "Lien de mise à jour refusé.");
                    Intrinsics.checkNotNullExpressionValue(put, "put(...)");

                    dispatchUpdateEvent(put);
                } else {
                    // The update work is posted to the UI thread with the parsed info.
                    runOnUiThread(new UpdateTask(MainActivity.this, 0, info));
                }

            } else {
                JSONObject put = new JSONObject().put("state", "error").put("message", "Lien de téléchargement introuvable.");
                Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                dispatchUpdateEvent(put);
            }
        }
    }

    /**
     * Forwards every print callback to the WebView's own adapter and runs onDone when the job
     * ends.
     */
    public static final class PrintAdapterWrapper extends PrintDocumentAdapter {
        private final PrintDocumentAdapter inner;
        private final Function0<Unit> onDone;

        public PrintAdapterWrapper(PrintDocumentAdapter inner, Function0<Unit> onDone) {
            super();
            Intrinsics.checkNotNullParameter(inner, "inner");
            Intrinsics.checkNotNullParameter(onDone, "onDone");
            this.inner = inner;
            this.onDone = onDone;
        }

        public void onFinish() {
            try {
                inner.onFinish();
            } finally {
                // In finally, so the print WebView is released even when the inner onFinish
                // throws.
                onDone.invoke();
            }
        }

        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, PrintDocumentAdapter.LayoutResultCallback callback, Bundle metadata) {
            // Layout and write are forwarded unchanged, along with the cancellation signal and
            // callbacks.
            inner.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
        }

        public void onStart() {
            inner.onStart();
        }

        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, PrintDocumentAdapter.WriteResultCallback callback) {
            inner.onWrite(pages, destination, cancellationSignal, callback);
        }
    }

    /**
     * Static holder that gives access to the call-id format ID_APPEL.
     */
    public static final class Companion {

        private Companion() {
        }

        /**
         * The marker argument is unused; this constructor only delegates to the private one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Regex getID_APPEL() {
            return MainActivity.ID_APPEL;
        }
    }
}
