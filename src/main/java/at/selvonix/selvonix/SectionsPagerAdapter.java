package at.selvonix.selvonix;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import at.selvonix.selvonix.config.FragmentFactory;
import at.selvonix.selvonix.model.Feature;
import at.selvonix.selvonix.model.SelvoNix;

import java.util.Locale;

/**
 * Handles the fragments of all tabs. It accesses the selvoNix object
 * to find out which tabs should be shown.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

	private SelvoNix selvoNix = null;
    private Context ctx = null;

	public SectionsPagerAdapter(Context context, FragmentManager fragmentManager, SelvoNix selvoNix) {
		super(fragmentManager);
		this.selvoNix = selvoNix;
        this.ctx = context;
	}

	@Override
	public Fragment getItem(int position) {

        // Tab positions index selvoNix.features directly, so tab order and count follow that list.
        Feature f = selvoNix.features.get(position);
		return FragmentFactory.fragmentForFeature(ctx, f, selvoNix);
	}

	@Override
	public int getCount() {
		return selvoNix.features.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Locale l = Locale.getDefault();
        // Titles are upper-cased using the device's default locale.
        return selvoNix.features.get(position).titel.toUpperCase(l);
	}
}
