/*
 * Holds the app-specific C2D_MESSAGE permission string as a compile-time constant.
 */
package com.evvatix.rgpro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evvatix.rgpro.permission.C2D_MESSAGE";
    }
}
