/*
 * Declares the custom permission name string exposed as REMOTE_API.
 */
package com.elroro.mavpn;

public final class Manifest {

    public static final class permission {
        public static final String REMOTE_API = "com.aprovpn.aimanvpn.uaevpn.REMOTE_API";
    }
}
