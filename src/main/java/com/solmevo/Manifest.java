/*
 * Permission name constants for code to reference; MAPS_RECEIVE alone is relative, starting with a
 * dot.
 */
package com.solmevo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solmevo.permission.C2D_MESSAGE";  
        public static final String MAPS_RECEIVE = ".permission.MAPS_RECEIVE";
        public static final String UA_DATA = "com.solmevo.permission.UA_DATA";
    }
}
