/*
 * Holds this app's custom permission names for push messages and map receiving as string
 * constants.
 */
package at.selvonix.app71;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="at.selvonix.app71.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="at.selvonix.app71.permission.MAPS_RECEIVE";
    }
}
