/*
 * Constant names of the two custom permissions this package declares, used for GCM messaging and
 * maps.
 */
package at.selvonix.selvonix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="at.selvonix.selvonix.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="at.selvonix.selvonix.permission.MAPS_RECEIVE";
    }
}
