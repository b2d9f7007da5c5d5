package com.gartevel;

public final class Manifest {
    public static final class permission {
        /**
         * Full permission name, prefixed with the com.gartevel package name.
         */
        public static final String C2D_MESSAGE = "com.gartevel.permission.C2D_MESSAGE";
    }
}
