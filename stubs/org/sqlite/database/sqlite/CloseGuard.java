package org.sqlite.database.sqlite;

/**
 * Stand-in for CloseGuard of the SQLite Android bindings (org.sqlite.database), which can't be had
 * here: it keeps the switch that SynoVia.onCreate turns on for reporting database objects that are
 * collected without being closed. Nothing here opens databases through the bindings, so there is
 * nothing to report.
 */
public final class CloseGuard {
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        CloseGuard.enabled = enabled;
    }
}
