/*
 * Tests the KajyLan bridge against a relay process listening at kajy.lan.ip on port 8443, started
 * once for the class. page() builds the activity and hands the client's network callbacks a Wi-Fi
 * network. ShadowReseau opens connections on that network with the JVM's URL stack, so requests
 * really reach the relay. Each call starts with probe or request and reports a kajy-lan event; its
 * result stays readable through etat and take until release. The relay's firstLine is the
 * empreinte the probe must report and the requests pin.
 */
package com.talbevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.ServerSocket;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/** KajyLan against the relay stand-in (stubs/LanRelay) at the private address kajy.lan.ip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RelaisLanTest.ShadowReseau.class)
public class RelaisLanTest {
    /**
     * Robolectric's Network cannot open a connection (the platform's own HTTP stack is not there):
     * here it opens it with the JVM's, on the same URL and proxy the client passes.
     */
    @Implements(Network.class)
    public static class ShadowReseau extends ShadowNetwork {
        @Implementation
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            // The client's proxy is passed through unchanged.
            return url.openConnection(proxy);
        }
    }

    /**
     * Must be an address on this machine that the relay can listen on; the test's public address
     * is refused before any connection.
     */
    static final String IP = System.getProperty("kajy.lan.ip");
    static final int PORT = 8443;
    static Stub relay;

    @BeforeClass
    public static void startRelay() throws Exception {
        // The relay gets the host and port as arguments and is closed in stopRelay.
        relay = new Stub("LanRelay", IP, String.valueOf(PORT));
    }

    @AfterClass
    public static void stopRelay() {
        relay.close();
    }

    /** The activity, once the system has reported a Wi-Fi network to the client's callback. */
    static Page page() {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = ShadowNetwork.newInstance(100);
        // Every callback the client registered during setup is told the network is available, so
        // wifi then answers true.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }
        return page;
    }

    /**
     * Builds the JSON that request takes: host, port, POST method, path, pinned empreinte and
     * body. The token and machine headers are added only when a token is given, since pairing is
     * sent without one.
     */
    static String request(String path, String empreinte, String token, String body) {
        JSONObject request = new JSONObject();
        try {
            request.put("host", IP).put("port", PORT).put("method", "POST").put("path", path)
                    .put("empreinte", empreinte).put("body", body);
            if (token != null) {
                request.put("headers", new JSONObject().put("X-Pairing-Token", token).put("X-Machine-Id", "caisse-1"));
            }
        } catch (Exception e) {
            // JSONObject.put declares JSONException; wrapping it keeps callers free of a throws
            // clause.
            throw new AssertionError(e);
        }
        return request.toString();
    }

    /** Sends the request, waits for its kajy-lan event and returns the relay's answer. */
    static JSONObject send(Page page, String callId, String request) throws Exception {
        page.call("KajyLan", "request", callId, request);
        JSONObject detail = page.await("kajy-lan", 20000);
        assertEquals(callId, detail.getString("callId"));
        assertTrue(detail.toString(), detail.getBoolean("ok"));
        // etat must return the same detail the event carried. take then gives the stored answer at
        // index 0, and the event's status is added to it, so callers see body fields and status
        // together.
        assertEquals(detail.toString(), page.call("KajyLan", "etat", callId));
        return new JSONObject((String) page.call("KajyLan", "take", callId, 0)).put("status", detail.getInt("status"));
    }

    @Test
    public void probePairAndRequestThroughTheRelay() throws Exception {
        Page page = page();
        assertEquals("{\"wifi\":true}", page.call("KajyLan", "wifi"));
        // The probe reports the relay's empreinte, and take gives the client address seen by the
        // relay, which equals IP.
        page.call("KajyLan", "probe", "p1", IP, PORT, 5000);
        JSONObject probe = page.await("kajy-lan", 20000);
        assertTrue(probe.toString(), probe.getBoolean("ok"));
        assertEquals(relay.firstLine, probe.getString("empreinte"));
        assertEquals(IP, new JSONObject((String) page.call("KajyLan", "take", "p1", 0)).getString("client"));

        // Pairing is sent with no token; its answer carries the token used for the porte path.
        String token = send(page, "a1", request(KajyLanRegles.CHEMIN_APPAIRAGE, relay.firstLine, null,
                "{\"machineId\":\"caisse-1\"}")).getString("token");
        for (String body : new String[] {"{\"ticket\":1}", "{\"ticket\":2,\"note\":\"café\"}"}) {
            // Call IDs come from the body's length: r12 for the first body and r26 for the second.
            String callId = "r" + body.length();
            JSONObject answer = send(page, callId, request(KajyLanRegles.CHEMIN_PORTE, relay.firstLine, token, body));
            assertEquals(200, answer.getInt("status"));
            assertEquals(body, answer.getString("received"));
            // After release, etat answers an empty string, so a released call leaves nothing
            // behind.
            page.call("KajyLan", "release", callId);
            assertEquals("", page.call("KajyLan", "etat", callId));
        }
    }

    @Test
    public void refusalsCancelAndWrongToken() throws Exception {
        Page page = page();
        // A public address and a port above 65535 are both refused with ADRESSE_REFUSEE within the
        // one-second wait.
        page.call("KajyLan", "probe", "public", "203.0.113.5", PORT, 5000);
        assertEquals(KajyLanRegles.Code.ADRESSE_REFUSEE, page.await("kajy-lan", 1000).getString("code"));
        page.call("KajyLan", "probe", "port", IP, 70000, 5000);
        assertEquals(KajyLanRegles.Code.ADRESSE_REFUSEE, page.await("kajy-lan", 1000).getString("code"));

        // A pinned empreinte that differs from the relay's fails with EMPREINTE_DIFFERENTE. The
        // event gives the relay's actual empreinte and sent false, so the body did not go out.
        page.call("KajyLan", "request", "faux", request(KajyLanRegles.CHEMIN_APPAIRAGE, "00".repeat(32), null, "{}"));
        JSONObject pinned = page.await("kajy-lan", 20000);
        assertEquals(KajyLanRegles.Code.EMPREINTE_DIFFERENTE, pinned.getString("code"));
        assertEquals(relay.firstLine, pinned.getString("empreinte"));
        assertFalse(pinned.getBoolean("sent"));

        // A listener that never answers keeps the call running until it is cancelled.
        try (ServerSocket silent = new ServerSocket(PORT + 1, 1, InetAddress.getByName(IP))) {
            // Given a 60-second limit, the probe is still enCours when checked; only cancel ends
            // it, and the socket is closed once the block exits.
            page.call("KajyLan", "probe", "muet", IP, PORT + 1, 60000);
            assertTrue(page.call("KajyLan", "etat", "muet").toString().contains("\"enCours\":true"));
            page.call("KajyLan", "cancel", "muet");
            assertEquals(KajyLanRegles.Code.ANNULE, page.await("kajy-lan", 1000).getString("code"));
        }

        // A token the relay did not issue passes the pin check but is answered with HTTP 401,
        // which the event reports as its status.
        page.call("KajyLan", "request", "jeton", request(KajyLanRegles.CHEMIN_PORTE, relay.firstLine, "ab".repeat(32), "{}"));
        assertEquals(401, page.await("kajy-lan", 20000).getInt("status"));
    }
}
