/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.garlerex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garlerex.permission.C2D_MESSAGE";
    }
}
