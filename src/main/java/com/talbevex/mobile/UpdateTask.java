/*
 * Runnable that carries a target, an argument and a kind code, and on run routes them to one of
 * three update actions: starting an update on the UI, running an update check with two callbacks,
 * or storing a missed update event on MainActivity.
 */
package com.talbevex.mobile;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class UpdateTask implements Runnable {
    public final Object argument;
    public final int kind;
    public final Object target;

    /**
     * Parameters come in the order target, kind, argument, which differs from the field order.
     */
    public UpdateTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object argument = this.argument;
        Object target = this.target;
        // Kind 0 expects MainActivity plus UpdateInfo and kind 1 two callbacks. Any other
        // kind expects MainActivity plus JSONObject, and wrong types throw ClassCastException.
        switch (kind) {
            case 0:
                MainActivity.KajyUpdaterBridge.startUpdateOnUi((MainActivity) target, (UpdateInfo) argument);
                return;
            case 1:
                AppUpdater.runCheckForUpdate((Function1) target, (Function1) argument);
                return;
            default:
                MainActivity.storeMissedUpdateEvent((MainActivity) target, (JSONObject) argument);
                return;
        }
    }
}
