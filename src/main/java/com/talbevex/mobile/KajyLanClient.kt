package com.talbevex.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.io.IOException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

/**
 * KajyLanClient.kt — client HTTPS du relais LAN de la caissette.
 *
 * Chaque requête est liée au réseau Wi-Fi (ou Ethernet) par
 * [android.net.Network.openConnection], sans proxy (Proxy.NO_PROXY).
 *
 * L'empreinte SHA-256 du certificat est validée EXACTEMENT quand elle est
 * configurée, sinon simplement relevée. Un compare-and-swap d'état par appel
 * ferme la course annuler/délai/succès : EXACTEMENT une décision de sortie.
 *
 * Événements émis : `kajy-lan` (résultat d'un appel) et `kajy-lan-reseau`
 * (changement de Wi-Fi, regroupé sur 500 ms). Le corps de réponse est lu
 * avec un plafond au lieu d'être entièrement bufferisé.
 */
class KajyLanClient(
    context: Context,
    // Émission d'un événement (nom, détail) vers le JS.
    private val dispatch: (nom: String, detail: JSONObject) -> Unit,
) {
    /** Parcours d'un appel : phases 0 → 1 → 2. */
    class Appel(val id: String) {
        val phase = AtomicInteger(PHASE_CONNEXION)

        @Volatile
        var connexion: javax.net.ssl.HttpsURLConnection? = null

        /** Constatée par le gestionnaire de confiance pour l'appel en cours. */
        @Volatile
        var empreinteVue: String? = null

        /** Détail du résultat publié : rejoué par `etat`. */
        @Volatile
        var detail: String = ""

        /** Morceaux de réponse conservés jusqu'à `liberer`. */
        @Volatile
        var morceaux: List<String> = emptyList()

        /** Minuteurs totaux de l'appel, annulés à la conclusion. */
        @Volatile
        var minuteurs: List<ScheduledFuture<*>> = emptyList()

        @Volatile
        var minuteurConnexion: ScheduledFuture<*>? = null

        /** Vrai dès que l'exécution de l'appel a commencé. */
        @Volatile
        var prise: Boolean = false

        val fini: Boolean get() = phase.get() == PHASE_FINI
    }

    @Volatile
    private var arrete = false

    private val agent = "KAJYMobile/2.0.49"

    // Six fils réseau au plus, libérés après 30 s d'inactivité.
    private val reseau = ThreadPoolExecutor(
        FILS_RESEAU, FILS_RESEAU,
        30L, TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        nommer("kajy-lan-reseau"),
    ).apply { allowCoreThreadTimeOut(true) }

    private val minuteurs =
        ScheduledThreadPoolExecutor(1, nommer("kajy-lan-minuteur")).apply { removeOnCancelPolicy = true }

    private val appels = ConcurrentHashMap<String, Appel>()

    // Contextes TLS épinglés mémoïsés par empreinte attendue.
    private val contextesTls = ConcurrentHashMap<String, SSLContext>()

    // Empreinte extraite du certificat PAR CE THREAD pendant le handshake.
    private val presentee = ThreadLocal<String?>()

    private val gestionnaire =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val wifis = ArrayList<Network>()

    @Volatile
    private var rappelRecu = false

    @Volatile
    private var rappel: ConnectivityManager.NetworkCallback? = null

    // Dernier état `kajy-lan-reseau` envoyé : on n'émet que si (wifi, réseau)
    // a réellement changé depuis.
    private var dernierEnvoye: Pair<Boolean, Network?> = Pair(false, null)

    private var regroupement: ScheduledFuture<*>? = null

    // -----------------------------------------------------------------
    // Relais réseau : C'est ICI que le Wi-Fi applicatif est reconnu.
    // -----------------------------------------------------------------

    /** Emet l'etat Wi-Fi a la WebView si et seulement s'il a change. */
    private fun envoyerChangementReseau() {
        if (arrete) return
        val retenu = synchronized(wifis) { wifis.lastOrNull() }
        val etat = Pair(retenu != null, retenu)
        if (etat == dernierEnvoye) return
        dernierEnvoye = etat
        dispatch(EVENEMENT_RESEAU, JSONObject().put("wifi", etat.first))
    }

    /**
     * Rafale de changements coalescée pendant 500 ms.
     *
     * Un minuteur refusé après `arreter()` est simplement ignoré.
     */
    private fun reseauChange() {
        if (arrete) return
        synchronized(this) {
            regroupement?.cancel(false)
            regroupement = try {
                minuteurs.schedule({ envoyerChangementReseau() }, REGROUPEMENT_RESEAU_MS, TimeUnit.MILLISECONDS)
            } catch (_: RejectedExecutionException) {
                null
            }
        }
    }

    /** S'abonne aux changements de réseau Wi-Fi / Ethernet. */
    @SuppressLint("MissingPermission")
    fun demarrer() {
        if (arrete || rappel != null) return
        val gest = gestionnaire ?: return
        val requete = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val nouveau = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(net: Network) {
                synchronized(wifis) {
                    wifis.remove(net)
                    wifis.add(net)
                }
                rappelRecu = true
                reseauChange()
            }

            override fun onLost(net: Network) {
                synchronized(wifis) { wifis.remove(net) }
                reseauChange()
            }
        }
        try {
            gest.registerNetworkCallback(requete, nouveau)
            rappel = nouveau
        } catch (_: RuntimeException) {
            // enregistrement refusé : on reste sans rappel
        }
    }

    /**
     * Arrêt : retire le rappel réseau, conclut et coupe tous les appels,
     * puis arrête les exécuteurs sans attendre.
     */
    fun arreter() {
        arrete = true
        val ancien = rappel
        rappel = null
        if (ancien != null) {
            try {
                gestionnaire?.unregisterNetworkCallback(ancien)
            } catch (_: RuntimeException) {
                // déjà retiré
            }
        }
        // Marquer TOUS les appels conclus et couper les prises : leurs fils
        // terminent seuls, sans être attendus.
        for (appel in appels.values) {
            appel.phase.set(PHASE_FINI)
            couper(appel)
        }
        appels.clear()
        contextesTls.clear()
        reseau.shutdownNow()
        minuteurs.shutdownNow()
    }

    /** Dernier état réseau connu (synchrone, avant que le rappel n'ait eu le temps). */
    @SuppressLint("MissingPermission")
    private fun reseauWifi(): Network? {
        synchronized(wifis) { wifis.lastOrNull() }?.let { return it }
        // L'interrogation directe ne sert qu'AVANT le premier tour du rappel :
        // dès qu'il a parlé, son état fait foi.
        if (rappelRecu) return null
        val gest = gestionnaire ?: return null
        // Dernier réseau Wi-Fi ou Ethernet qui ne passe pas par un VPN.
        return try {
            gest.allNetworks.lastOrNull { net ->
                val caps = gest.getNetworkCapabilities(net)
                caps != null &&
                    (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) &&
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        } catch (_: RuntimeException) {
            null
        }
    }

    /** `{"wifi": bool}` selon la présence d'un réseau Wi-Fi. */
    fun wifiJson(): String =
        if (reseauWifi() != null) """{"wifi":true}""" else """{"wifi":false}"""

    // -----------------------------------------------------------------
    // Appels : aiguillage sonde/requête, conclusion gardée, réponses.
    // -----------------------------------------------------------------

    /** Sonde d'un hôte LAN. */
    fun sonder(callId: String?, ip: String?, port: Int, t: Int) {
        if (arrete || callId == null || !KajyLanRegles.callIdValide(callId)) return
        lancer(callId, KajyLanRegles.validerSonde(ip, port, t), sonde = true)
    }

    /**
     * Requête de la caissette : un JSON absent ou illisible devient un refus
     * REQUETE_INVALIDE — un appel ne sort JAMAIS du client en silence.
     */
    fun requete(callId: String?, reqJson: String?) {
        if (arrete || callId == null || !KajyLanRegles.callIdValide(callId)) return
        val verdict = try {
            if (reqJson == null) {
                KajyLanRegles.Verdict.Refus("REQUETE_INVALIDE")
            } else {
                KajyLanRegles.validerRequete(versMap(JSONObject(reqJson)))
            }
        } catch (_: Exception) {
            KajyLanRegles.Verdict.Refus("REQUETE_INVALIDE")
        }
        lancer(callId, verdict, sonde = false)
    }

    private fun lancer(callId: String, verdict: KajyLanRegles.Verdict, sonde: Boolean) {
        val appel = Appel(callId)
        val refusDoublon = Array(1) { false }
        appels.compute(callId) { _, courant ->
            if (courant != null && !courant.fini) {
                refusDoublon[0] = true
                courant
            } else {
                appel
            }
        }
        if (refusDoublon[0]) {
            // Le callId EXISTANT n'est ni remplacé ni conclu : son appel
            // continue ; seul le doublon est refusé.
            dispatch(EVENEMENT_LAN, detailEchec(callId, "REQUETE_INVALIDE", sent = false, empreinte = null))
            return
        }
        if (verdict is KajyLanRegles.Verdict.Refus) {
            terminer(appel, detailEchec(callId, verdict.code, sent = false, empreinte = null))
            return
        }
        val spec = (verdict as KajyLanRegles.Verdict.Valide).spec
        try {
            appel.minuteurs = listOf(
                minuteurs.schedule(
                    { delaiTotal(appel) }, spec.totalMs.toLong(), TimeUnit.MILLISECONDS,
                ),
            )
            reseau.execute { executer(appel, spec, sonde) }
        } catch (_: RejectedExecutionException) {
            terminer(appel, detailEchec(callId, "ERREUR_INTERNE", sent = false, empreinte = null))
        }
    }

    // -----------------------------------------------------------------
    // Exécution HTTPS.
    // -----------------------------------------------------------------

    private fun executer(appel: Appel, spec: KajyLanRegles.SpecValide, sonde: Boolean) {
        presentee.remove()
        try {
            if (appel.fini) { // conclu pendant l'attente dans la file
                couper(appel)
                return
            }
            appel.prise = true
            val reseauCible = reseauWifi()
            if (reseauCible == null) {
                terminer(appel, echec(appel, "PAS_DE_WIFI", sent = false))
                couper(appel)
                return
            }
            armerDelaiConnexion(appel, spec)
            val url = URL("https", spec.hote, spec.port, spec.chemin)
            val connexion = reseauCible.openConnection(url, Proxy.NO_PROXY) as? HttpsURLConnection
                ?: throw IOException("connexion non HTTPS")
            // Exposée pour que couper() puisse l'interrompre.
            appel.connexion = connexion
            if (appel.fini) { // conclu pendant l'ouverture, courte course
                couper(appel)
                couper(appel)
                return
            }
            configurer(connexion, spec, sonde)
            connexion.connect() // handshake ICI : l'empreinte est observée avant d'émettre
            val empreinte = empreinteServeur(connexion) ?: presentee.get() ?: spec.empreinte
            appel.empreinteVue = empreinte
            // Conclusion gardée : une annulation entre l'ouverture et
            // l'émission supprime le fil — aucun octet ne part.
            if (!appel.phase.compareAndSet(PHASE_CONNEXION, PHASE_CONNECTE)) {
                couper(appel)
                return
            }
            appel.minuteurConnexion?.cancel(false)
            val corps = spec.corps
            if (corps != null) {
                connexion.outputStream.use { it.write(corps) }
            }
            val status = connexion.responseCode
            if (status <= 0) throw IOException("réponse HTTP illisible")
            // Plafond annoncé : un corps trop gros n'est pas lu.
            val annonce = connexion.contentLengthLong
            if (annonce > 67_108_864L) {
                throw KajyLanRegles.CorpsTropGrosException()
            }
            val flux = if (status >= 400) connexion.errorStream else connexion.inputStream
            val lecture = if (flux == null) {
                KajyLanRegles.Lecture(emptyList(), 0)
            } else {
                InputStreamReader(KajyLanRegles.FluxLimite(flux, 67_108_864L), Charsets.UTF_8)
                    .use { KajyLanRegles.lireMorceaux(it) }
            }
            val empreinteFinale = appel.empreinteVue
            if (empreinteFinale != null) {
                terminer(
                    appel,
                    JSONObject()
                        .put("callId", appel.id)
                        .put("ok", true)
                        .put("status", status)
                        .put("length", lecture.longueur)
                        .put("parts", lecture.morceaux.size)
                        .put("empreinte", empreinteFinale),
                    lecture.morceaux,
                )
            } else {
                terminer(appel, echec(appel, "ERREUR_INTERNE", sent = true))
            }
            couper(appel)
        } catch (ex: Throwable) {
            // Tout échec est classé puis conclu une seule fois (terminer() est
            // gardé) ; la connexion est coupée même si classer lui-même lève.
            try {
                if (!appel.fini) terminer(appel, classer(appel, ex))
            } finally {
                couper(appel)
            }
        }
    }

    // Journal désactivé : le message n'est jamais évalué.
    private fun journal(message: () -> String) {}

    private fun configurer(
        connexion: HttpsURLConnection,
        spec: KajyLanRegles.SpecValide,
        sonde: Boolean,
    ) {
        val tls = spec.empreinte?.let(::contexteEpingle)
            ?: SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(GestionnaireReleve(presentee)), SecureRandom())
            }
        connexion.sslSocketFactory = tls.socketFactory
        // Certificat auto-signé par construction : l'épinglage EXACT du
        // gestionnaire de confiance (ou le relevé d'empreinte) est l'UNIQUE
        // décision de confiance.
        connexion.hostnameVerifier = HostnameVerifier { _, _ -> true }
        connexion.requestMethod = spec.methode
        connexion.connectTimeout = spec.connexionMs
        connexion.readTimeout = spec.totalMs
        connexion.instanceFollowRedirects = false
        connexion.useCaches = false
        connexion.doInput = true
        connexion.setRequestProperty("Accept", "application/json")
        connexion.setRequestProperty("Accept-Encoding", "identity")
        connexion.setRequestProperty("Connection", "close")
        connexion.setRequestProperty("User-Agent", agent)
        val corps = spec.corps
        if (corps != null) {
            connexion.doOutput = true
            connexion.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Longueur EXACTE : pas d'envoi chunked.
            connexion.setFixedLengthStreamingMode(corps.size)
        }
        // Les sondes n'envoient jamais le jeton ni l'identifiant machine :
        // seules les vraies requêtes portent X-Pairing-Token/X-Machine-Id.
        if (!sonde && spec.chemin == "/api/_lan/request") {
            connexion.setRequestProperty("X-Pairing-Token", spec.jeton)
            connexion.setRequestProperty("X-Machine-Id", spec.machineId)
        }
    }

    private fun armerDelaiConnexion(appel: Appel, spec: KajyLanRegles.SpecValide) {
        if (spec.connexionMs >= spec.totalMs) return // le total conclura
        try {
            appel.minuteurConnexion = minuteurs.schedule(
                { delaiConnexion(appel) }, spec.connexionMs.toLong(), TimeUnit.MILLISECONDS,
            )
            // Course armer/terminer fermée : un minuteur armé APRÈS la
            // conclusion est annulé à cet instant.
            if (appel.fini) appel.minuteurConnexion?.cancel(false)
        } catch (_: RejectedExecutionException) {
            // arrêt en cours : le minuteur total conclura
        }
    }

    private fun delaiConnexion(appel: Appel) {
        if (appel.phase.compareAndSet(PHASE_CONNEXION, PHASE_FINI)) {
            publier(appel, echec(appel, "INJOIGNABLE", sent = false))
        }
    }

    private fun delaiTotal(appel: Appel) {
        val code = if (appel.prise) "INJOIGNABLE" else "ERREUR_INTERNE"
        conclureEchec(appel, code, "DELAI")
    }

    /** Annulation explicite : idempotent, n'atteint que les appels encore en course. */
    fun annuler(callId: String?) {
        if (callId == null) return
        val appel = appels[callId] ?: return
        conclureEchec(appel, "ANNULE", "ANNULE")
    }

    /**
     * Un échec reçoit le code de sa phase (sent reflète le fil) ; un appel
     * déjà conclu n'est pas touché.
     */
    private fun conclureEchec(appel: Appel, codeConnexion: String, codeConnecte: String): Boolean {
        val connecte = when {
            appel.phase.compareAndSet(PHASE_CONNEXION, PHASE_FINI) -> false
            appel.phase.compareAndSet(PHASE_CONNECTE, PHASE_FINI) -> true
            else -> return false
        }
        val code = if (connecte) codeConnecte else codeConnexion
        publier(appel, echec(appel, code, sent = connecte))
        return true
    }

    /** Conclusion gardée : EXACTEMENT un résultat physique par appel. */
    private fun terminer(
        appel: Appel,
        detail: JSONObject,
        morceaux: List<String> = emptyList(),
    ): Boolean {
        val precedent = appel.phase.getAndSet(PHASE_FINI)
        if (precedent == PHASE_FINI) return false
        publier(appel, detail, morceaux)
        return true
    }

    private fun publier(
        appel: Appel,
        detail: JSONObject,
        morceaux: List<String> = emptyList(),
    ) {
        appel.minuteurs.forEach { it.cancel(false) }
        appel.minuteurConnexion?.cancel(false)
        appel.morceaux = morceaux
        val texte = detail.toString()
        appel.detail = texte
        couper(appel)
        if (arrete) return
        dispatch(EVENEMENT_LAN, detail)
        // Le détail reste lisible par etat() pendant 120 s, puis l'entrée
        // est retirée de la table.
        try {
            minuteurs.schedule(
                { appels.remove(appel.id, appel) }, 120_000L, TimeUnit.MILLISECONDS,
            )
        } catch (_: RejectedExecutionException) {
            // arrêt : la table disparaît avec le client
        }
    }

    /**
     * `etat(callId)` : rejeu du dernier détail publié tant que l'appel est
     * connu, SINON la sentinelle fixe « en cours » ; "" pour un appel inconnu.
     */
    fun etat(callId: String?): String {
        if (callId == null) return ""
        val appel = appels[callId] ?: return ""
        if (appel.fini && appel.detail.isNotEmpty()) return appel.detail
        return JSONObject().put("callId", callId).put("enCours", true).toString()
    }

    /**
     * Morceau `index` de la réponse d'un appel fini, "" s'il n'existe pas.
     */
    fun morceau(callId: String?, index: Int): String {
        if (callId == null) return ""
        val appel = appels[callId] ?: return ""
        val morceaux = appel.morceaux
        return if (appel.fini && index in morceaux.indices) morceaux[index] else ""
    }

    /** Retire l'appel ; s'il était en cours, il est conclu sans publication et coupé. */
    fun liberer(callId: String?) {
        if (callId == null) return
        val appel = appels.remove(callId) ?: return
        if (appel.phase.getAndSet(PHASE_FINI) != PHASE_FINI) {
            appel.minuteurs.forEach { it.cancel(false) }
            appel.minuteurConnexion?.cancel(false)
            couper(appel)
        }
        appel.morceaux = emptyList()
    }

    private fun couper(appel: Appel) {
        val connexion = appel.connexion ?: return
        try {
            connexion.disconnect()
        } catch (_: Exception) {
            // déjà fermée : rien à faire
        }
    }

    // -----------------------------------------------------------------
    // Classification des échecs d'après la chaîne des causes.
    // -----------------------------------------------------------------

    private fun classer(appel: Appel, ex: Throwable): JSONObject {
        val causes = causes(ex)
        val sent = appel.phase.get() != PHASE_CONNEXION
        val empreinte = appel.empreinteVue ?: presentee.get()
        if (empreinte != null && appel.empreinteVue == null) appel.empreinteVue = empreinte

        causes.filterIsInstance<EmpreinteDifferenteException>().firstOrNull()?.let {
            if (!sent) return detailEchec(appel.id, "EMPREINTE_DIFFERENTE", false, it.presentee)
        }
        if (causes.any { it is KajyLanRegles.CorpsTropGrosException || it is OutOfMemoryError }) {
            return echec(appel, "TROP_GROS", sent)
        }
        if (!sent) {
            return when {
                causes.any { it is SocketTimeoutException } -> echec(appel, "INJOIGNABLE", false)
                causes.any { it is ConnectException } ->
                    echec(appel, if (causes.any(::refuse)) "PORT_FERME" else "INJOIGNABLE", false)
                causes.any {
                    it is NoRouteToHostException || it is UnknownHostException ||
                        it is PortUnreachableException
                } -> echec(appel, "INJOIGNABLE", false)
                causes.any { it is SSLException } -> echec(appel, "ERREUR_TLS", false)
                causes.any(::refuse) -> echec(appel, "PORT_FERME", false)
                ex is IOException -> echec(appel, "INJOIGNABLE", false)
                else -> echec(appel, "ERREUR_INTERNE", false)
            }
        }
        return when {
            causes.any { it is SocketTimeoutException } -> echec(appel, "DELAI", true)
            ex is IOException -> echec(appel, "COUPE", true)
            else -> echec(appel, "ERREUR_INTERNE", true)
        }
    }

    /** Chaîne des causes, bornée à 12 et arrêtée au premier cycle. */
    private fun causes(ex: Throwable): List<Throwable> {
        val liste = ArrayList<Throwable>(4)
        var courant: Throwable? = ex
        while (courant != null && liste.size < 12) {
            val cause: Throwable = courant
            if (liste.any { it === cause }) return liste
            liste.add(cause)
            courant = cause.cause
        }
        return liste
    }

    /** Vrai si le message signale une connexion refusée. */
    private fun refuse(ex: Throwable): Boolean {
        val message = ex.message ?: return false
        return message.contains("ECONNREFUSED") || message.contains("Connection refused", ignoreCase = true)
    }

    private fun empreinteServeur(connexion: HttpsURLConnection): String? = try {
        (connexion.serverCertificates?.firstOrNull() as? X509Certificate)
            ?.let { KajyLanRegles.empreinteDer(it.encoded) }
    } catch (_: Exception) {
        null
    }

    private fun contexteEpingle(attendue: String): SSLContext {
        contextesTls[attendue]?.let { return it }
        // Éviction grossière au-delà de CONTEXTES_TLS_MAX contextes.
        if (contextesTls.size >= CONTEXTES_TLS_MAX) contextesTls.clear()
        val contexte = SSLContext.getInstance("TLS").apply {
            init(
                null,
                arrayOf<TrustManager>(
                    GestionnaireEpingle(KajyLanRegles.octetsDeHex(attendue), presentee),
                ),
                SecureRandom(),
            )
        }
        contextesTls[attendue] = contexte
        return contexte
    }

    /** JSONObject → Map, objets imbriqués compris ; JSONObject.NULL devient null. */
    private fun versMap(json: JSONObject): Map<String, Any?> {
        val carte = LinkedHashMap<String, Any?>()
        val cles = json.keys()
        while (cles.hasNext()) {
            val cle = cles.next()
            carte[cle] = when (val valeur = json.opt(cle)) {
                null, JSONObject.NULL -> null
                is JSONObject -> versMap(valeur)
                else -> valeur
            }
        }
        return carte
    }

    private fun echec(appel: Appel, code: String, sent: Boolean): JSONObject =
        detailEchec(appel.id, code, sent, appel.empreinteVue)

    private fun detailEchec(callId: String, code: String, sent: Boolean, empreinte: String?): JSONObject {
        val detail = JSONObject()
            .put("callId", callId)
            .put("ok", false)
            .put("code", code)
            .put("sent", sent)
        if (empreinte != null) detail.put("empreinte", empreinte)
        return detail
    }

    private fun nommer(prefixe: String): ThreadFactory {
        val n = AtomicInteger(0)
        return ThreadFactory { runnable ->
            Thread(runnable, "$prefixe-${n.incrementAndGet()}").apply { isDaemon = true }
        }
    }

    /** Certificat dont l'empreinte diffère de l'empreinte épinglée. */
    class EmpreinteDifferenteException(val presentee: String) :
        CertificateException("empreinte différente")

    /**
     * Gestionnaire de confiance sans décision : accepte le certificat
     * présenté et en relève l'empreinte pour le thread courant.
     */
    class GestionnaireReleve(private val vue: ThreadLocal<String?>) : X509TrustManager {
        override fun checkClientTrusted(chaine: Array<out X509Certificate>?, type: String?) {
            throw CertificateException("aucun certificat client")
        }

        override fun checkServerTrusted(chaine: Array<out X509Certificate>?, type: String?) {
            val feuille = chaine?.firstOrNull()
                ?: throw CertificateException("chaîne vide")
            vue.set(KajyLanRegles.empreinteDer(feuille.encoded))
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /** Gestionnaire épinglé : seule l'empreinte SHA-256 EXACTE du certificat
     *  feuille est acceptée. */
    class GestionnaireEpingle(
        private val attendue: ByteArray,
        private val vue: ThreadLocal<String?>,
    ) : X509TrustManager {
        override fun checkClientTrusted(chaine: Array<out X509Certificate>?, type: String?) {
            throw CertificateException("aucun certificat client")
        }

        override fun checkServerTrusted(chaine: Array<out X509Certificate>?, type: String?) {
            val feuille = chaine?.firstOrNull()
                ?: throw CertificateException("chaîne vide")
            val haché = MessageDigest.getInstance("SHA-256").digest(feuille.encoded)
            vue.set(KajyLanRegles.hex(haché))
            if (!MessageDigest.isEqual(haché, attendue)) {
                throw EmpreinteDifferenteException(KajyLanRegles.hex(haché))
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        const val EVENEMENT_LAN = "kajy-lan"
        const val EVENEMENT_RESEAU = "kajy-lan-reseau"
        private const val FILS_RESEAU = 6
        private const val REGROUPEMENT_RESEAU_MS = 500L
        // Phases d'un appel (parcours 0 → 1 → 2).
        private const val PHASE_CONNEXION = 0
        private const val PHASE_CONNECTE = 1
        private const val PHASE_FINI = 2
        private const val CONTEXTES_TLS_MAX = 4
    }
}
