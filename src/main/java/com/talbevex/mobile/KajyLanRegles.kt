/*
 * Turns a raw request map from the WebView into either a validated request spec or a stable
 * refusal code, and supplies the byte, hex and text helpers used around that relay.
 * `validerRequete` checks in a fixed order: field types, private IPv4 address and port, method and
 * path allowlist, certificate fingerprint, bridge headers, body, then timeouts. The first failing
 * check decides the code. `validerSonde` builds a ping spec with no fingerprint. `FluxLimite` is
 * the only stateful piece: each instance counts the bytes read through it and throws once the
 * count passes its cap.
 */
package com.talbevex.mobile

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.io.StringReader
import java.security.MessageDigest

/**
 * KAJY LAN — les RÈGLES du pont applicatif (pur Kotlin : aucune dépendance Android). Tout ce qui
 * décide quelque chose (qu'est-ce qu'une adresse privée, qu'est-ce qu'une empreinte valide, ce qui
 * passe ou pas au pont, le plafond de corps…) vit ICI.
 */
internal object KajyLanRegles {

    // ─── Réseau du pont ───────────────────────────────────────────────────────────────────────────
    const val VERSION_PONT = 1

    /** Seules routes joignables via le pont : ping, appairage et requête du pont, et rien d'autre. */
    const val CHEMIN_PING = "/api/_network/ping"
    const val CHEMIN_APPAIRAGE = "/api/_network/pair"
    const val CHEMIN_PORTE = "/api/_lan/request"

    const val METHODE_GET = "GET"
    const val METHODE_POST = "POST"

    // Noms des en-têtes exigés sur le pont.
    const val ENTETE_JETON = "X-Pairing-Token"
    const val ENTETE_MACHINE = "X-Machine-Id"

    /** Plafond du CORPS accepté depuis la tablette (16 Mo). */
    const val CORPS_ENVOI_MAX_OCTETS = 16L * 1024L * 1024L

    /** Plafond de la RÉPONSE relayée depuis le PC (64 Mo). */
    const val CORPS_REPONSE_MAX_OCTETS = 64L * 1024L * 1024L

    /** Taille par défaut d'un morceau, en caractères UTF-16. */
    const val MORCEAU_CARACTERES = 1_048_576

    // ─── Timeouts bornés ────────────────────────────────────────────────────────────────────────────
    const val CONNEXION_MIN_MS = 500
    /**
     * `validerRequete` clamps the two timeouts separately with `borner`, so a connect timeout of
     * 10 000 can sit beside a total of 1 000. `validerSonde` instead derives the connect timeout
     * from the total.
     */
    const val CONNEXION_MAX_MS = 10_000
    const val CONNEXION_DEFAUT_MS = 4_000
    const val TOTAL_MIN_MS = 1_000
    const val TOTAL_MAX_MS = 120_000
    const val TOTAL_DEFAUT_MS = 75_000

    /** Durée de vie d'un résultat terminal, 2 min. */
    const val RESULTAT_VIE_MS = 120_000L

    // ─── Codes de refus et d'erreur.
    object Code {
        /**
         * Each value equals its own name, so a returned code reads the same as the constant that
         * produced it.
         */
        const val ADRESSE_REFUSEE = "ADRESSE_REFUSEE"
        const val CHEMIN_REFUSE = "CHEMIN_REFUSE"
        const val REQUETE_INVALIDE = "REQUETE_INVALIDE"
        const val TROP_GROS = "TROP_GROS"
        const val EMPREINTE_INVALIDE = "EMPREINTE_INVALIDE"
        const val EMPREINTE_DIFFERENTE = "EMPREINTE_DIFFERENTE"
        const val ERREUR_TLS = "ERREUR_TLS"
        const val INJOIGNABLE = "INJOIGNABLE"
        const val PORT_FERME = "PORT_FERME"
        const val DELAI = "DELAI"
        const val COUPE = "COUPE"
        const val PAS_DE_WIFI = "PAS_DE_WIFI"
        const val ANNULE = "ANNULE"
        const val ERREUR_INTERNE = "ERREUR_INTERNE"
    }

    /** Spécification validée d'une requête à relayer. */
    class SpecValide(
        val hote: String,
        val port: Int,
        val methode: String,
        val chemin: String,
        val empreinte: String?,      // attendue normalisée (64 hex minuscules) ; null = sonde
        val jeton: String?,          // présent seulement pour le pont
        val machineId: String?,      // présent seulement pour le pont
        val corps: ByteArray?,       // octets du POST ; null pour le GET
        val connexionMs: Int,
        val totalMs: Int
    )

    /** Résultat de la décision : spécification validée, ou un code d'erreur stable à renvoyer. */
    sealed class Verdict {
        /**
         * Exactly one of these comes back from each validation: `Valide` carries the checked spec,
         * `Refus` only the code.
         */
        class Valide(val spec: SpecValide) : Verdict()
        class Refus(val code: String) : Verdict()
    }

    /**
     * Only ASCII letters and digits count here; accented or other Unicode letters are refused.
     */
    private fun alphaNum(c: Char): Boolean = c in '0'..'9' || c in 'a'..'z' || c in 'A'..'Z'

    private fun chiffre(c: Char): Boolean = c in '0'..'9'

    // ─── IPv4 privée (RFC 1918) — jamais d'Internet via la tablette ─────────────────────────────
    /** Parse une IPv4 stricte (4 octets décimaux sans zéro en tête hors "0"). null si invalide. */
    fun ipv4(hote: String?): IntArray? {
        if (hote == null || hote.length !in 7..15) return null
        // `split` keeps empty pieces, so "10..0.1" yields an empty part that the next check
        // refuses.
        val morceaux = hote.split(".")
        if (morceaux.size != 4) return null
        val octets = IntArray(4)
        for (i in 0 until 4) {
            val m = morceaux[i]
            if (m.isEmpty() || m.length > 3 || !m.all { chiffre(it) }) return null
            // "010" is refused while "0" is accepted, so each address has a single spelling.
            if (m.length > 1 && m[0] == '0') return null
            val v = m.toInt()
            // Three digits can still be too big: "256" passes the digit checks and fails here.
            if (v > 255) return null
            octets[i] = v
        }
        return octets
    }

    /** Vrai si l'hôte est une IPv4 STRICTEMENT privée RFC 1918. Nom DNS / IPv6 / nombre → faux. */
    fun hotePrive(hote: String?): Boolean {
        val o = ipv4(hote) ?: return false
        return when {
            o[0] == 10 -> true                                   // 10.0.0.0/8
            o[0] == 172 && o[1] in 16..31 -> true                // 172.16.0.0/12
            o[0] == 192 && o[1] == 168 -> true                   // 192.168.0.0/16
            else -> false
        }
    }

    /** Port TCP valide (1..65535). */
    fun portValide(port: Int): Boolean = port in 1..65535

    /** Chemin autorisé pour la méthode donnée (allowlist stricte). */
    fun cheminPermis(methode: String, chemin: String): Boolean = when {
        // The comparison is exact and case-sensitive, so "get" or "/api/_network/ping?x=1" is
        // refused.
        methode == METHODE_GET && chemin == CHEMIN_PING -> true
        methode == METHODE_POST && chemin == CHEMIN_APPAIRAGE -> true
        methode == METHODE_POST && chemin == CHEMIN_PORTE -> true
        else -> false
    }

    /** Empreinte normalisée : 64 hex minuscules sans séparateur. Accepte `AA:BB:…` / MAJUSCULES. */
    fun empreinteNormalisee(brut: String?): String? {
        if (brut == null) return null
        // Colons and whitespace are removed anywhere in the string, so "AA:BB:…" with 32 pairs
        // becomes 64 lowercase characters.
        val nue = brut.filter { it != ':' && !it.isWhitespace() }.lowercase()
        // 64 hex characters are 32 bytes, the SHA-256 size, in the same form that `empreinteDer`
        // produces.
        if (nue.length != 64 || !nue.all { it in '0'..'9' || it in 'a'..'f' }) return null
        return nue
    }

    /** Jeton de pairing : exactement 64 caractères hex minuscules. */
    fun jetonValide(jeton: String?): Boolean =
        jeton != null && jeton.length == 64 && jeton.all { it in '0'..'9' || it in 'a'..'f' }

    /** Identifiant machine : alphanumérique ASCII + tirets, 1..128. */
    fun identifiantValide(id: String?): Boolean =
        id != null && id.isNotEmpty() && id.length <= 128 &&
            id.all { alphaNum(it) || it == '-' }

    /** callId : alphanumérique ASCII + tirets, 1..64. */
    fun callIdValide(id: String?): Boolean =
        id != null && id.isNotEmpty() && id.length <= 64 &&
            id.all { alphaNum(it) || it == '-' }

    /**
     * Clamp d'un timeout numérique brut (JS) : borné à [min..max], défaut si absent.
     * Retourne null si la valeur est présente mais non numérique ou NaN (REQUETE_INVALIDE).
     */
    fun borner(valeur: Any?, min: Int, max: Int, defaut: Int): Int? {
        // An absent value takes the default.
        if (valeur == null) return defaut
        // Only `Number` instances are accepted; the string "5000" returns null, which callers turn
        // into REQUETE_INVALIDE.
        val n = (valeur as? Number)?.toDouble() ?: return null
        if (n.isNaN()) return null
        // `toInt` truncates toward zero and saturates infinities. So 4999.9 gives 4999, then 20
        // 000 with bounds 500..10 000 gives 10 000, and 100 gives 500.
        val entier = n.toInt()
        return when {
            entier < min -> min
            entier > max -> max
            else -> entier
        }
    }

    /** SHA-256 en HEX MINUSCULES d'un DER X.509. */
    fun empreinteDer(der: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The 32-byte digest becomes 64 lowercase characters, directly comparable with
        // `empreinteNormalisee` output.
        return hex(md.digest(der))
    }

    fun hex(octets: ByteArray): String {
        val sb = StringBuilder(octets.size * 2)
        for (b in octets) {
            // The mask removes sign extension: byte -1 becomes 255 and is written as "ff".
            val v = b.toInt() and 0xff
            sb.append(HEX[v ushr 4]).append(HEX[v and 0xf])
        }
        return sb.toString()
    }

    /**
     * The same alphabet serves `hex` and the `indexOf` lookups in `octetsDeHex`.
     */
    private const val HEX = "0123456789abcdef"

    /** Longueur en OCTETS UTF-8 d'une chaîne, SANS allouer le byte[] (pour borner le corps avant). */
    fun longueurUtf8(s: String): Long {
        var total = 0L
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                // Worked sizes: 'A' costs 1 byte, 'é' (0xE9) costs 2, '€' (0x20AC) costs 3, and an
                // emoji surrogate pair costs 4 with the low half skipped.
                c.code < 0x80 -> total += 1
                c.code < 0x800 -> total += 2
                c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate() -> {
                    total += 4; i++
                }
                // A lone surrogate counts as 1 byte because Java's UTF-8 encoder replaces it with
                // '?'. This keeps the count equal to the length that `toByteArray` later produces.
                c.isSurrogate() -> total += 1   // demi-surrogate isolé → '?' (1 octet)
                else -> total += 3
            }
            i++
        }
        return total
    }

    // ─── Chaîne → blocs UTF-16 ≤ taille SANS couper une paire substitutive ───────────────────────
    class Lecture(val morceaux: List<String>, val longueur: Int)

    /** Découpe [texte] en morceaux d'au plus [taille] caractères UTF-16 (cf. [lireMorceaux]). */
    @Throws(IOException::class)
    fun decouper(texte: String, taille: Int = MORCEAU_CARACTERES): List<String> =
        lireMorceaux(StringReader(texte), taille).morceaux

    /**
     * Lit [lecteur] par blocs d'au plus [taille] caractères UTF-16 en veillant à ne JAMAIS terminer
     * un morceau sur un surrogate haut (il est reporté au morceau suivant).
     */
    @Throws(IOException::class)
    fun lireMorceaux(lecteur: Reader, taille: Int = MORCEAU_CARACTERES): Lecture {
        // With size 1, a lone high surrogate would yield an empty piece and never leave the
        // builder, so the loop would stop making progress.
        require(taille >= 2) { "taille de morceau trop petite" }
        val morceaux = ArrayList<String>()
        // The read buffer size is independent of the piece size; one read can fill several pieces,
        // or only part of one.
        val tampon = CharArray(8192)
        var total = 0
        var builder = StringBuilder()
        var n: Int
        while (true) {
            n = lecteur.read(tampon)
            if (n < 0) break
            // `total` counts every UTF-16 character read, which is the length of the whole text.
            total += n
            var i = 0
            while (i < n) {
                // On copie d'un bloc au plus (taille - builder.length) caractères, le plafond du morceau.
                val restant = taille - builder.length
                // Example: with size 4, an empty builder and 10 characters read, 4 are copied, a
                // piece is emitted, and the loop repeats from i = 4.
                val aCopier = minOf(restant, n - i)
                builder.append(tampon, i, aCopier)
                i += aCopier
                if (builder.length == taille) {
                    // Un surrogate haut en dernière position est reporté au morceau suivant pour ne
                    // pas couper une paire.
                    val dernier = builder[taille - 1]
                    if (dernier.isHighSurrogate()) {
                        // Only the high surrogate stays in the builder, so it starts the next
                        // piece. With size 4, "abc" followed by an emoji gives "abc" and then the
                        // full pair.
                        morceaux.add(builder.substring(0, taille - 1))
                        builder.delete(0, taille - 1)
                    } else {
                        morceaux.add(builder.toString())
                        builder = StringBuilder()
                    }
                }
            }
        }
        // The shorter trailing piece is kept. Empty input gives no pieces and a length of 0.
        if (builder.isNotEmpty()) morceaux.add(builder.toString())
        return Lecture(morceaux, total)
    }

    // ─── Hex → octets & flux limité ──────────────────────────────────────────────────────────────
    fun octetsDeHex(hex: String): ByteArray {
        // Two characters make one byte, so "0aff" gives [0x0a, 0xff]. With an odd length the last
        // character is ignored. The lookup uses the lowercase alphabet that `hex` writes.
        val out = ByteArray(hex.length / 2)
        var i = 0
        while (i < out.size) {
            val hi = HEX.indexOf(hex[i * 2])
            val lo = HEX.indexOf(hex[i * 2 + 1])
            out[i] = ((hi shl 4) or lo).toByte()
            i++
        }
        return out
    }

    /** Levée quand le corps lu dépasse le plafond. */
    class CorpsTropGrosException : IOException("corps de réponse trop gros")

    /**
     * Flux qui COMPTE les octets lus et coupe au-delà de [max] en lançant [CorpsTropGrosException]
     * (pas un faux EOF). Le total lu est exposé via [lus].
     */
    class FluxLimite(source: InputStream, private val max: Long) : FilterInputStream(source) {
        /**
         * The count covers only bytes actually handed to the caller; end-of-stream returns add
         * nothing.
         */
        var lus: Long = 0; private set

        @Throws(IOException::class)
        override fun read(): Int {
            val b = super.read()
            if (b >= 0) compter(1)
            return b
        }

        @Throws(IOException::class)
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // `FilterInputStream.read(byte[])` routes through this overload, so both bulk reads
            // are counted.
            val n = super.read(b, off, len)
            if (n > 0) compter(n)
            return n
        }

        @Throws(CorpsTropGrosException::class)
        private fun compter(n: Int) {
            lus += n
            // Exactly `max` bytes are allowed; byte `max + 1` throws. By then those bytes are
            // already in the caller's buffer.
            if (lus > max) throw CorpsTropGrosException()
        }
    }

    // ─── Décision pure : valide la requête BRUTE de la WebView → SpecValide ou code de refus ────
    fun validerRequete(brut: Map<String, Any?>): Verdict {
        // A missing or non-string host, method or path is a malformed request, and it is reported
        // before any address or path rule runs.
        val hote = brut["host"] as? String ?: return Verdict.Refus(Code.REQUETE_INVALIDE)
        // Only `Int`, or a `Long` that fits in an `Int`, is accepted; 8443.0 as a `Double` is
        // refused.
        val port = entier(brut["port"]) ?: return Verdict.Refus(Code.REQUETE_INVALIDE)
        val methode = brut["method"] as? String ?: return Verdict.Refus(Code.REQUETE_INVALIDE)
        val chemin = brut["path"] as? String ?: return Verdict.Refus(Code.REQUETE_INVALIDE)

        // A bad host and a bad port share one code, so the reply does not say which one failed.
        if (!hotePrive(hote) || !portValide(port)) return Verdict.Refus(Code.ADRESSE_REFUSEE)
        if (!cheminPermis(methode, chemin)) return Verdict.Refus(Code.CHEMIN_REFUSE)

        // A valid fingerprint is required on every path here, ping included. A ping with no
        // fingerprint has to go through `validerSonde`.
        val empreinte = empreinteNormalisee(brut["empreinte"] as? String)
            ?: return Verdict.Refus(Code.EMPREINTE_INVALIDE)

        // En-têtes KAJY LAN : exigés ET uniques SEULEMENT sur le pont.
        val entetes = brut["headers"] as? Map<*, *>
        // These stay null unless the path is the bridge.
        var jeton: String? = null
        var machineId: String? = null
        if (chemin == CHEMIN_PORTE) {
            // Chaque en-tête exigé doit être unique sans tenir compte de la casse.
            listOf(ENTETE_JETON, ENTETE_MACHINE).forEach { nom ->
                val count = entetes?.keys?.count { (it as? String)?.equals(nom, ignoreCase = true) == true } ?: 0
                // Keys differing only in case, such as "x-pairing-token" and "X-Pairing-Token",
                // are refused before any value is chosen. The choice on the next lines therefore
                // never depends on map order.
                if (count > 1) return Verdict.Refus(Code.REQUETE_INVALIDE)
            }
            // `equals` on a nullable receiver returns false for non-string keys. A non-string
            // value becomes null and then fails `jetonValide`.
            jeton = entetes?.entries?.firstOrNull { (k, _) -> (k as? String).equals(ENTETE_JETON, true) }?.value as? String
            machineId = entetes?.entries?.firstOrNull { (k, _) -> (k as? String).equals(ENTETE_MACHINE, true) }?.value as? String
            if (!jetonValide(jeton) || !identifiantValide(machineId)) {
                return Verdict.Refus(Code.REQUETE_INVALIDE)
            }
        }

        // Corps : POST ⇒ chaîne présente ≤ plafond ; GET ⇒ body null/absent. ENCODER UNE SEULE FOIS.
        val corps: ByteArray? = if (methode == METHODE_POST) {
            // A POST needs a string body; the empty string is accepted and encodes to 0 bytes.
            val enc = brut["body"] as? String ?: return Verdict.Refus(Code.REQUETE_INVALIDE)
            // The size is measured before encoding, so an oversized body is refused without
            // allocating its byte array.
            if (longueurUtf8(enc) > CORPS_ENVOI_MAX_OCTETS) return Verdict.Refus(Code.TROP_GROS)
            enc.toByteArray(Charsets.UTF_8)
        } else {
            // A GET carrying any non-null body is refused rather than having the body dropped.
            if (brut["body"] != null) return Verdict.Refus(Code.REQUETE_INVALIDE)
            null   // GET : jamais de corps
        }

        // A timeout that is present but not numeric, or is NaN, refuses the whole request instead
        // of falling back to the default.
        val connexionMs = borner(brut["connectTimeoutMs"], CONNEXION_MIN_MS, CONNEXION_MAX_MS, CONNEXION_DEFAUT_MS)
            ?: return Verdict.Refus(Code.REQUETE_INVALIDE)
        val totalMs = borner(brut["timeoutMs"], TOTAL_MIN_MS, TOTAL_MAX_MS, TOTAL_DEFAUT_MS)
            ?: return Verdict.Refus(Code.REQUETE_INVALIDE)

        return Verdict.Valide(SpecValide(hote, port, methode, chemin, empreinte, jeton, machineId, corps, connexionMs, totalMs))
    }

    /**
     * Any type other than `Int` or `Long` returns null, as does a `Long` outside `Int` range.
     */
    private fun entier(v: Any?): Int? {
        if (v is Int) return v
        if (v is Long) return if (v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else null
        return null
    }

    /**
     * Décision pour une sonde (GET ping) : adresse privée et port valide exigés. Délai total borné
     * (défaut de connexion si ≤ 0), connexion plafonnée à [CONNEXION_MAX_MS]. PAS d'empreinte.
     */
    fun validerSonde(hote: String?, port: Int, timeoutMs: Int): Verdict {
        val methode = METHODE_GET
        val chemin = CHEMIN_PING
        // A null host fails `hotePrive`, so the `hote!!` below cannot throw.
        if (!hotePrive(hote) || !portValide(port)) return Verdict.Refus(Code.ADRESSE_REFUSEE)
        // A value of 0 or less gives 4 000 ms (the connection default), not the 75 000 ms total
        // default. Otherwise the value is clamped, so 500 becomes 1 000 and 200 000 becomes 120
        // 000. The `!!` holds because an `Int` argument is always a `Number`.
        val total = if (timeoutMs <= 0) CONNEXION_DEFAUT_MS else borner(timeoutMs, TOTAL_MIN_MS, TOTAL_MAX_MS, TOTAL_DEFAUT_MS)!!
        // Connection equals the total up to 10 000: a total of 4 000 gives 4 000, and 75 000 gives
        // 10 000.
        val connexion = total.coerceAtMost(CONNEXION_MAX_MS)
        return Verdict.Valide(
            SpecValide(hote!!, port, methode, chemin, null, null, null, null, connexion, total)
        )
    }
}
