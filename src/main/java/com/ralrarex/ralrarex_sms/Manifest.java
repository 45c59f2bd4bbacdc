/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.ralrarex.ralrarex_sms;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralrarex.ralrarex_sms.permission.C2D_MESSAGE";
    }
}
