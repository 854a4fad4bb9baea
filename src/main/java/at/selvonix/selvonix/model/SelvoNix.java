/*
 * Root of the parsed configuration: global metadata, a layout and the feature list that
 * FragmentFactory and OeffnungszeitenChecker read.
 */
package at.selvonix.selvonix.model;

import java.util.ArrayList;
import java.util.HashMap;

public class SelvoNix {
	public ArrayList<Feature> features = new ArrayList<Feature>();
	public HashMap<String, String> checksums = new HashMap<String, String>();
	public int version = -1;
	public String generated = "";
	public String app_id = "";
	public String titel = "";
	public String securityToken = "";
	public String customerInfo = "";
	public Layout layout = new Layout();
	public boolean updatesEnabled = true;
	public boolean debug = false;
	
	public SelvoNix() {
		
	}
	
	/**
	 * Requires version other than -1, non-empty generated, app_id and securityToken, and at least
	 * one checksum. It then checks the layout, then each feature in list order, and stops at the
	 * first exception.
	 */
	public void configCheck() throws Exception {
		if (version == -1 || generated == null || generated.isEmpty() || app_id == null || app_id.isEmpty() ||
				securityToken == null || securityToken.isEmpty() || checksums.isEmpty()) {
			throw new Exception("Config parse error: missing required fields");
		}
		layout.configCheck();
		for (Feature f : features) {
			f.configCheck();
		}
	}
}
