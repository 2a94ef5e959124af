/*
 * Runnable that dispatches on kind: 0 opens install settings on the given MainActivity, and any
 * other kind hands target to AppUpdater.runOnMain as a Function0.
 */
package com.talbevex.mobile;

import kotlin.jvm.functions.Function0;

public final class SimpleUpdateTask implements Runnable {
    public final int kind;
    public final Object target;

    public SimpleUpdateTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        // target must have the type its kind expects, or the cast throws ClassCastException.
        switch (kind) {
            case 0:
                MainActivity.KajyUpdaterBridge.openInstallSettingsOnUi((MainActivity) target);
                return;
            default:
                AppUpdater.runOnMain((Function0) target);
                return;
        }
    }
}
