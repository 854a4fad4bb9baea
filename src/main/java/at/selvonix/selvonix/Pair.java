/*
 * Immutable pair of two values of any types, read as a and b.
 */
package at.selvonix.selvonix;

/**
 * Two values handed back together, e.g. a response body and its content type.
 */
public class Pair<A, B> {
	public final A a;
	public final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}
}
