/*
 * Orders features by ascending seq: seq 2 against seq 5 gives -3, so 2 sorts first.
 */
package at.selvonix.selvonix.model;

import java.util.Comparator;

public class FeatureComparator implements Comparator<Feature> {
	@Override
	public int compare(Feature f1, Feature f2) {
		return f1.seq - f2.seq;
	}
}
