package com.talbevex.mobile

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import compat.ReceiverCompat
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException
import org.json.JSONObject

/**
 * Mise à jour in-app depuis les releases publiques de l'application.
 *
 * L'APK est téléchargé via DownloadManager dans getExternalFilesDir(Download) – stockage privé à
 * l'app – puis le gestionnaire d'installation de paquets est lancé via un FileProvider.
 */
object AppUpdater {

    const val MSG_NO_INTERNET = "Pas d'Internet : la vérification des mises à jour n'a pas pu se faire."
    const val MSG_CHECK_FAILED = "La vérification des mises à jour a échoué. Réessayez plus tard."
    const val MSG_UNREADABLE =
        "Réponse illisible du serveur de mises à jour (réseau Wi-Fi avec page de connexion ?)."
    const val MSG_SECURE_LINK =
        "Connexion sécurisée impossible vers le serveur de mises à jour (réseau Wi-Fi avec page de connexion ?)."
    const val MSG_DOWNLOAD_FAILED = "Le téléchargement a échoué. Vérifiez Internet puis réessayez."
    const val MSG_BAD_FILE =
        "Le fichier téléchargé n'est pas une mise à jour valide de KAJY Mobile. Réessayez."
    const val MSG_REFUSED_LINK = "Lien de mise à jour refusé."

    // Seul un manifeste de ce canal est accepté ; les URL d'APK doivent commencer par RELEASES_BASE,
    // sinon l'APK de repli est utilisé.
    private const val CHANNEL = "kajy-v2"
    private const val MANIFEST_URL = "https://updates.example/mobile-releases/releases/latest/download/latest.json"
    private const val RELEASES_BASE = "https://updates.example/mobile-releases/releases/"
    private const val FALLBACK_APK =
        "https://updates.example/mobile-releases/releases/latest/download/TalbeVex-Mobile.apk"

    private val mainHandler = Handler(Looper.getMainLooper())

    // Exécute [action] sur le thread principal.
    private fun postMain(action: () -> Unit): Boolean {
        return mainHandler.post { action() }
    }

    // ID du téléchargement en cours, -1 s'il n'y en a pas.
    @Volatile private var activeDownloadId: Long = -1L

    // Reçoit sur le thread principal l'APK téléchargé, ou null et un message d'erreur.
    @Volatile var downloadListener: ((File?, String?) -> Unit)? = null

    // L'APK téléchargé et valide, en attente d'installation.
    @Volatile private var pendingInstall: File? = null

    private var activeReceiver: BroadcastReceiver? = null

    // Renvoie l'identifiant du téléchargement s'il est réellement en cours (ou terminé avec succès),
    // sinon -1. Dans ce dernier cas, efface l'enregistrement périmé et désenregistre le récepteur
    // associé.
    private fun runningDownloadId(context: Context): Long {
        val id = activeDownloadId
        if (id == -1L) return -1L
        // If the query fails, the download is treated as failed, so the record is dropped rather
        // than blocking new downloads forever.
        val status = try {
            queryDownload(context, id).third
        } catch (_: Exception) {
            DownloadManager.STATUS_FAILED
        }
        // A download that succeeded still counts as running until its receiver resets
        // activeDownloadId, so cleanup and new downloads hold off until finishDownload has handled
        // the file.
        if (status == DownloadManager.STATUS_PENDING ||
            status == DownloadManager.STATUS_RUNNING ||
            status == DownloadManager.STATUS_PAUSED ||
            status == DownloadManager.STATUS_SUCCESSFUL
        ) {
            return id
        }
        // Re-read the field so that a download started while the status was being queried is not
        // cleared along with this stale one.
        if (activeDownloadId == id) {
            activeDownloadId = -1L
            activeReceiver?.let {
                try { context.applicationContext.unregisterReceiver(it) } catch (_: Throwable) { }
            }
            activeReceiver = null
        }
        return -1L
    }

    /**
     * Vérifie en ligne une éventuelle version plus récente, sur un thread d'arrière-plan.
     * [onResult] et [onError] sont invoqués sur le thread principal : [onResult] reçoit null si
     * l'application est à jour, si le manifeste vient d'un autre canal ou s'il est absent (404/410),
     * sinon une [UpdateInfo] ; [onError] reçoit un message d'erreur lisible.
     */
    fun checkForUpdate(onResult: (UpdateInfo?) -> Unit, onError: (String) -> Unit) {
        val thread = Thread(UpdateTask(onResult, 1, onError))
        // The check thread never keeps the process alive on its own.
        thread.isDaemon = true
        thread.start()
    }

    // Corps du thread de vérification, lancé par checkForUpdate au travers d'UpdateTask.
    @JvmStatic
    fun runCheckForUpdate(onResult: (UpdateInfo?) -> Unit, onError: (String) -> Unit) {
        run {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(MANIFEST_URL).openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 15000
                    readTimeout = 20000
                    instanceFollowRedirects = true
                    // Without this, a cached older manifest could hide a newer release.
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("Accept", "application/json")
                }

                // The request is sent here. Network, TLS and JSON failures reach the catch below
                // and are mapped by messageForError.
                val code = connection.responseCode
                // 404 et 410 valent « pas de mise à jour » ; tout autre code hors 2xx est une panne.
                if (code !in 200..299) {
                    if (code == 404 || code == 410) {
                        postMain { onResult(null) }
                    } else {
                        postMain { onError("Serveur de mises à jour indisponible ($code).") }
                    }
                    return@run
                }

                val payload = connection.inputStream.bufferedReader().use { it.readText() }
                val manifest = JSONObject(payload)
                // Un canal n'accepte que ses releases.
                if (manifest.optString("channel", "") != CHANNEL) {
                    postMain { onResult(null) }
                    return@run
                }
                // A missing or non-numeric versionCode becomes -1, which is ≤ 14 and is treated as
                // "up to date".
                val remoteVersionCode = manifest.optInt("versionCode", -1)
                // 14 : versionCode de cette version de l'application.
                if (remoteVersionCode <= BuildConfig.VERSION_CODE) {
                    postMain { onResult(null) }
                    return@run
                }
                val rawUrl = manifest.optString("url", "").trim()
                val versionName = manifest.optString("versionName", "")
                // Une URL d'APK hors des releases autorisées est remplacée par l'APK de repli.
                val apkUrl = if (isAllowedApkUrl(rawUrl)) rawUrl else FALLBACK_APK

                val updateInfo = UpdateInfo(
                    remoteVersionCode,
                    versionName,
                    apkUrl,
                    manifest.optString("notes", ""),
                    manifest.optString("date", "")
                )
                postMain {
                    onResult(updateInfo)
                }
            } catch (error: Exception) {
                postMain { onError(messageForError(error)) }
            } finally {
                connection?.disconnect()
            }
        }
    }

    // Traduit une erreur de vérification en message pour l'utilisateur.
    fun messageForError(e: Throwable): String = when (e) {
        is UnknownHostException,
        is ConnectException,
        is SocketTimeoutException,
        is NoRouteToHostException -> MSG_NO_INTERNET
        is JSONException -> MSG_UNREADABLE
        is SSLException -> MSG_SECURE_LINK
        is SocketException -> MSG_NO_INTERNET
        else -> MSG_CHECK_FAILED
    }

    /**
     * Accepts only URLs under RELEASES_BASE with no "..", no backslash, no "%2e" in any case and
     * no whitespace. For example, RELEASES_BASE + "../x.apk" is rejected. An empty string fails
     * the first check.
     */
    fun isAllowedApkUrl(u: String): Boolean {
        if (!u.startsWith(RELEASES_BASE)) {
            return false
        }
        if (u.contains("..") ||
            u.indexOf('\\') >= 0 ||
            u.contains("%2e", ignoreCase = true)
        ) {
            return false
        }
        return u.none { it.isWhitespace() }
    }

    // Interrogation ponctuelle du téléchargement DownloadManager : (octets reçus, taille totale ou -1
    // si inconnue, statut). Retombe sur STATUS_FAILED si le téléchargement est introuvable.
    fun queryDownload(context: Context, downloadId: Long): Triple<Long, Long, Int> {
        val dm = context.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        // query may return null; that case and an empty cursor both fall through to the "not
        // found" triple.
        dm.query(query)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val st = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                return Triple(downloaded, total, st)
            }
        }
        return Triple(0L, -1L, DownloadManager.STATUS_FAILED)
    }

    // Le versionCode de l'APK au chemin donné, ou null s'il ne s'agit pas d'un paquet lisible de
    // cette application.
    private fun apkVersionCode(context: Context, apk: File): Long? = try {
        val info = context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
        // N'accepte que le paquet de cette application.
        if (info == null || info.packageName != context.packageName) {
            null
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            info.versionCode.toLong()
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Indique si le téléchargement [downloadId] s'est terminé avec succès.
     */
    private fun downloadSucceeded(dm: DownloadManager, downloadId: Long): Boolean =
        dm.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
            if (!cursor.moveToFirst()) return@use false
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            status == DownloadManager.STATUS_SUCCESSFUL
        } ?: false

    // Traite la fin du téléchargement [downloadId] : publie l'APK s'il est une mise à jour valide,
    // sinon signale l'échec. Le fichier n'est supprimé que si aucun autre téléchargement n'est en cours.
    private fun finishDownload(context: Context, dm: DownloadManager, downloadId: Long, file: File) {
        // The receiver resets activeDownloadId before calling this, so a value other than -1 here
        // means a new download was queued since then. Every download writes to the same APK_NAME
        // path, so deleting now would remove the new download's file.
        val otherDownloadRunning = activeDownloadId != -1L
        if (!downloadSucceeded(dm, downloadId)) {
            try {
                if (!otherDownloadRunning && file.exists()) file.delete()
            } catch (_: Throwable) {
            }
            notifyDownload(null, MSG_DOWNLOAD_FAILED)
            return
        }
        val code = apkVersionCode(context, file)
        // Only an APK strictly newer than the installed code 14 is kept for installation.
        if (code != null && code > BuildConfig.VERSION_CODE) {
            // This is set before the listener is notified, so the listener can collect it through
            // takePendingInstall.
            pendingInstall = file
            notifyDownload(file, null)
            return
        }
        if (!otherDownloadRunning) {
            try {
                file.delete()
            } catch (_: Throwable) {
            }
        }
        notifyDownload(null, MSG_BAD_FILE)
    }

    /**
     * Lance l'installeur de paquets pour [file] ; renvoie false si le fichier manque ou si le
     * lancement échoue.
     */
    fun installApk(context: Context, file: File): Boolean {
        if (!file.exists()) return false
        return try {
            // The authority must be packageName + ".fileprovider". If the file is outside the
            // provider's paths, getUriForFile throws, and the method returns false.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because the context may not be an Activity. The read grant
                // lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun notifyDownload(file: File?, error: String?) {
        // The listener is read when the posted action runs on the main thread. If it is null then,
        // the result is dropped.
        postMain { downloadListener?.invoke(file, error) }
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, and callers then give
     * up.
     */
    private fun updateFile(context: Context): File? =
        context.applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?.let { File(it, APK_NAME) }

    fun canInstall(context: Context): Boolean {
        // Before API 26 there is no per-app install permission to check, so true is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    // Ouvre l'écran système autorisant cette application à installer des paquets.
    fun openInstallPermissionSettings(context: Context) {
        // Below API 26 this screen does not exist and nothing is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (_: Throwable) {
            }
        }
    }

    // Supprime l'APK téléchargé s'il n'est pas une mise à jour valide plus récente que la version
    // installée. Ne fait rien pendant un téléchargement ; ignore toute erreur.
    fun cleanupDownloadedApk(context: Context) {
        try {
            // A file still being written, or not yet handled by the receiver, is left in place.
            if (runningDownloadId(context) != -1L) return
            val apk = updateFile(context) ?: return
            if (!apk.exists()) return
            val code = apkVersionCode(context, apk)
            // An unreadable file, another package's APK or one not newer than 14 is deleted.
            if (code == null || code <= BuildConfig.VERSION_CODE) {
                apk.delete()
            }
        } catch (_: Throwable) {
        }
    }

    // L'APK déjà téléchargé s'il porte exactement [versionCode] (plus récent que la version
    // installée) et qu'aucun téléchargement n'est en cours, sinon null.
    fun readyApkFor(context: Context, versionCode: Int): File? {
        val file = updateFile(context) ?: return null
        if (file.exists() && runningDownloadId(context) == -1L) {
            val code = apkVersionCode(context, file) ?: return null
            // The version must match exactly, so an APK left from an earlier manifest is not
            // offered. For example, a file with code 15 for a manifest with code 16 gives null.
            return if (code != versionCode.toLong() || code <= BuildConfig.VERSION_CODE) null else file
        }
        return null
    }

    /**
     * Lance le téléchargement de l'APK [info.url] via [DownloadManager] vers le fichier de mise à
     * jour privé à l'application. Renvoie l'identifiant du téléchargement (celui déjà en cours le
     * cas échéant), ou -1 s'il ne peut pas démarrer.
     */
    fun startDownload(context: Context, info: UpdateInfo): Long {
        val appContext = context.applicationContext
        // startDownload takes any UpdateInfo, so the URL rules are applied here as well as in
        // checkForUpdate.
        if (!isAllowedApkUrl(info.url)) return -1L
        // Without the install permission the APK could not be used, so no download is started.
        if (!canInstall(appContext)) return -1L
        // Un téléchargement déjà en cours est réutilisé plutôt que dupliqué.
        val running = runningDownloadId(appContext)
        if (running != -1L) return running
        val file = updateFile(appContext) ?: return -1L
        return try {
            val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The receiver and updateFile both expect the APK at exactly this path, so a leftover
            // file is removed before the new download writes there.
            if (file.exists()) file.delete() // commence propre
            // trim() removes the trailing space when versionName is empty.
            val request = DownloadManager.Request(Uri.parse(info.url))
                .setTitle("KAJY Mobile ${info.versionName}".trim())
                .setDescription("Téléchargement de la mise à jour…")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(
                    appContext,
                    Environment.DIRECTORY_DOWNLOADS,
                    APK_NAME
                )
                .setMimeType("application/vnd.android.package-archive")

            val downloadId = dm.enqueue(request)
            // Recorded so that runningDownloadId and the receiver can tell this download from a
            // later one.
            activeDownloadId = downloadId

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    // Ne traite que le téléchargement mis en file ici.
                    val completedId =
                        intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                    // ACTION_DOWNLOAD_COMPLETE is also sent when the app's other downloads finish,
                    // so any other id is ignored.
                    if (completedId != downloadId) return

                    // The receiver handles a single completion. It unregisters itself before any
                    // checks so it cannot fire again for this id.
                    try { appContext.unregisterReceiver(this) } catch (_: Throwable) { }
                    // Identity check: a receiver registered by a later startDownload call must
                    // stay in place.
                    if (activeReceiver === this) activeReceiver = null
                    val current = activeDownloadId
                    if (current == downloadId) {
                        activeDownloadId = -1L
                    } else if (current != -1L) {
                        // Un autre téléchargement est en cours : celui-ci est périmé.
                        return
                    }
                    finishDownload(appContext, dm, downloadId, file)
                }
            }
            activeReceiver = receiver

            ReceiverCompat.registerReceiver(
                appContext,
                receiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            )

            downloadId
        } catch (_: Exception) {
            // If enqueueing or registration fails, the state is reset so the next attempt is not
            // treated as a running download.
            activeDownloadId = -1L
            activeReceiver = null
            -1L
        }
    }

    /**
     * Renvoie puis efface l'APK en attente d'installation, le cas échéant.
     */
    fun takePendingInstall(): File? {
        // Take and clear, so one APK leads to a single install request.
        val toInstall = pendingInstall
        pendingInstall = null
        return toInstall
    }

    private const val APK_NAME = "kajy-mobile-update.apk"
}
