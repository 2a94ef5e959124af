/*
 * Lets tests act as the page. call finds a @JavascriptInterface method by bridge name, method name
 * and argument count, and invokes it. pump runs the main looper task by task and turns each new
 * script the activity evaluates into an event string. await consumes those strings from the shared
 * events list up to the named one, while Demarrage prints and clears the same list.
 */
package com.talbevex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** What the page sees of MainActivity under Robolectric: its bridges and the kajy-* events. */
final class Page {
    /**
     * Group 1 is the event name and group 2 the detail's text, absent for a plain Event. For
     * example, window.dispatchEvent(new CustomEvent('kajy-lan',{detail:{"ok":true}})); is stored
     * as kajy-lan {"ok":true}.
     */
    private static final Pattern EVENT =
            Pattern.compile("window\\.dispatchEvent\\(new (?:Custom)?Event\\('([^']+)'(?:,\\{detail:(.*)\\})?\\)\\);");

    final MainActivity activity;
    final List<String> events = new ArrayList<>();
    /**
     * Compared by reference in pump, so one evaluated script is recorded once even though the
     * looper runs more tasks after it.
     */
    private String lastScript;

    Page(MainActivity activity) {
        this.activity = activity;
    }

    WebView webView() {
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Null when the first content child is not a WebView; Demarrage stops in that case.
        return view instanceof WebView ? (WebView) view : null;
    }

    ShadowWebView shadow() {
        return shadowOf(webView());
    }

    /** Calls Bridge.method(args) as the page would; args are JSON values. */
    Object call(String bridge, String method, Object... args) throws Exception {
        Object target = shadow().getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            // Overloads are told apart by argument count alone, so KajyPrint.print with two or
            // three arguments reaches different methods.
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                Class<?>[] types = m.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // JSON numbers come back as Integer, Long or Double. int parameters get
                    // intValue, and every other value is passed as parsed, so a type that does not
                    // fit fails inside invoke.
                    values[i] = types[i] == int.class ? ((Number) args[i]).intValue() : args[i];
                }
                Object answer = m.invoke(target, values);
                // Pumping right after the call runs the work the method queued, so its first
                // events are already collected.
                pump();
                return answer;
            }
        }
        // The message names the bridge, method and argument count, such as KajyLan.probe/4.
        throw new NoSuchMethodException(bridge + "." + method + "/" + args.length);
    }

    /** Parses and runs a line such as {@code KajyPrint.print("<p>x</p>","t")}. */
    Object call(String line) throws Exception {
        // Group 3 runs up to the last closing parenthesis and is parsed as a JSON array, so
        // arguments must be JSON literals. For example, KajyLan.take("p1",0) gives ["p1",0].
        Matcher m = Pattern.compile("\\s*(\\w+)\\.(\\w+)\\((.*)\\)\\s*;?\\s*").matcher(line);
        if (!m.matches()) throw new IllegalArgumentException("Bridge.method(args) attendu");
        JSONArray json = new JSONArray("[" + m.group(3) + "]");
        Object[] args = new Object[json.length()];
        // JSON null becomes Java null rather than JSONObject.NULL.
        for (int i = 0; i < args.length; i++) args[i] = json.isNull(i) ? null : json.get(i);
        return call(m.group(1), m.group(2), args);
    }

    /** Runs the main looper's due tasks, collecting each event that reaches the WebView. */
    void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs only tasks due now. Delayed ones wait until the clock moves, as with Demarrage's
        // tick or idleFor.
        while (!looper.isIdle()) {
            looper.runOneTask();
            WebView webView = webView();
            // Only the last evaluated script is visible, so it is checked after each task; two
            // scripts in one task leave only the second.
            String script = webView == null ? null : shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                lastScript = script;
                Matcher m = EVENT.matcher(script);
                // A script that is not an event is stored whole.
                events.add(m.matches() ? m.group(1) + (m.group(2) == null ? "" : " " + m.group(2)) : script);
            }
        }
    }

    /** Waits until an event named {@code name} arrives and returns its detail. */
    JSONObject await(String name, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        int seen = 0;
        while (System.currentTimeMillis() < end) {
            pump();
            // seen keeps its place across pumps, so each event is examined only once.
            for (; seen < events.size(); seen++) {
                String event = events.get(seen);
                if (event.startsWith(name + " ")) {
                    // Removes the match and every event before it, so the next await starts after
                    // it. An event with no detail never matches, since it lacks the trailing
                    // space.
                    events.subList(0, seen + 1).clear();
                    return new JSONObject(event.substring(name.length() + 1));
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + name + " event; got " + events);
    }
}
