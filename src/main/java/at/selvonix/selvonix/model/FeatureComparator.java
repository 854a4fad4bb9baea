package at.selvonix.selvonix.model;

import java.util.Comparator;

/**
 * Orders features by ascending seq. Equal seq values compare as 0.
 */
public class FeatureComparator implements Comparator<Feature> {
	@Override
	public int compare(Feature arg0, Feature arg1) {
		return arg0.seq - arg1.seq;
	}
}
