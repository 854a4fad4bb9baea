/*
 * Subclasses the shared push handler unchanged so that it exists under this app's package.
 */
package at.selvonix.app71;

public class GCMIntentService extends at.selvonix.selvonix.GCMIntentService {

}
