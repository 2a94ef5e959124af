/*
 * Update lifecycle states, exposed as an EnumEntries list built once from values().
 */
package com.talbevex.mobile;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;

public enum UpdateState {
    IDLE,
    CHECKING,
    UP_TO_DATE,
    AVAILABLE,
    DOWNLOADING,
    INSTALLING,
    ERROR;

    private static final EnumEntries<UpdateState> entries;

    static {
        UpdateState[] values = values();
        Intrinsics.checkNotNullParameter(values, "entries");
        // Built in the static initializer, so getEntries returns this one instance on every call.
        entries = EnumEntriesKt.enumEntries(values);
    }

    public static EnumEntries<UpdateState> getEntries() {
        return entries;
    }
}
