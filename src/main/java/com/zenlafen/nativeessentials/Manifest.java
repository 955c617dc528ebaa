/*
 * Holds the same permission name constant in this package's permission class.
 */
package com.zenlafen.nativeessentials;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE
                = "com.th.chemi.permission.C2D_MESSAGE";
    }
}
