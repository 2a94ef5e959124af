package com.talbevex.mobile;

import runtime.RuntimeChecks;

import enums.ArrayEntryList;
import enums.EntryList;

public enum UpdateState {
    IDLE,
    CHECKING,
    UP_TO_DATE,
    AVAILABLE,
    DOWNLOADING,
    INSTALLING,
    ERROR;

    private static final EntryList entries;

    static {
        // values() is in declaration order, so entries run from IDLE to ERROR.
        UpdateState[] values = values();
        RuntimeChecks.checkArgumentNotNull(values, "entries");
        entries = new ArrayEntryList(values);
    }

    public static EntryList getEntries() {
        return entries;
    }
}
