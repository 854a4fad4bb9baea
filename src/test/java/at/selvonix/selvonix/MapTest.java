/*
 * Tests the map feature: karte starts the app, opens the fourth tab and returns its RAMapFragment.
 * The map's view holds one TextView per location as its markers, followed by any info window that
 * is shown, so markers and windows are found by child index. The tests check marker titles, info
 * window text, the dialog a tapped window offers and the camera the fragment set.
 */
package at.selvonix.selvonix;

import static at.selvonix.selvonix.TestApp.config;
import static at.selvonix.selvonix.TestApp.idle;
import static at.selvonix.selvonix.TestApp.install;
import static at.selvonix.selvonix.TestApp.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	MainActivity activity;

	/**
	 * Keeps activity for tests that then check the activities it started.
	 */
	RAMapFragment karte() {
		activity = start().get();
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(3));
		idle();
		return (RAMapFragment) activity.getSupportFragmentManager().findFragmentByTag("Karte");
	}

	/** The stand-in's map view, inside the frame that the support library puts around a fragment's view. */
	static ViewGroup mapView(RAMapFragment map) {
		return (ViewGroup) ((ViewGroup) map.getView()).getChildAt(0);
	}

	static TextView child(RAMapFragment map, int i) {
		return (TextView) mapView(map).getChildAt(i);
	}

	@Test
	public void twoStandorteAreMarkersWithTheCameraOnTheirBounds() {
		RAMapFragment map = karte();
		assertEquals("Zentrale", child(map, 0).getText());
		assertEquals("Filiale", child(map, 1).getText());
		assertEquals(2, mapView(map).getChildCount());
		CameraPosition camera = map.getMap().getCameraPosition();
		assertEquals(48.25755, camera.target.latitude, 1e-6);
		assertEquals(15.3298, camera.target.longitude, 1e-6);
		// With two locations the camera frames their bounds, so the zoom lies strictly between 2
		// and 15 rather than at a fixed value.
		assertTrue(camera.zoom > 2 && camera.zoom < 15);
	}

	@Test
	public void oneStandortShowsItsInfoWindowAtZoom15() throws Exception {
		String xml = FileUtils.readFileToString(new File("src/main/config/config.xml"), StandardCharsets.UTF_8);
		// second is the start of the second standort element: the first one found after the end of
		// the first.
		int second = xml.indexOf("<standort>", xml.indexOf("</standort>"));
		// Replacing that element with nothing leaves a config with one location.
		install(config(xml.substring(second, xml.indexOf("</standort>", second) + "</standort>".length()), ""));
		RAMapFragment map = karte();
		// With one location its info window is open at once, as child 1 after the marker.
		ViewGroup window = (ViewGroup) mapView(map).getChildAt(1);
		assertEquals("Zentrale", ((TextView) window.findViewById(R.id.txtTitle)).getText());
		assertEquals("\nHauptstraße 1, 1010 Wien\n+43 1 23456789\noffice@example.com", ((TextView) window.findViewById(R.id.txtDetail)).getText().toString());
		CameraPosition camera = map.getMap().getCameraPosition();
		assertEquals(48.2082, camera.target.latitude, 1e-9);
		assertEquals(16.3738, camera.target.longitude, 1e-9);
		assertEquals(15.0f, camera.zoom, 0);
	}

	@Test
	public void tappedInfoWindowOffersNavigateCallAndMailItems() {
		RAMapFragment map = karte();
		// Tapping the second marker adds its info window as child 2; tapping the window shows the
		// dialog.
		child(map, 1).performClick();
		idle();
		mapView(map).getChildAt(2).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		// Navigate comes first, then one call item per phone number, then mail.
		assertArrayEquals(new CharSequence[] {"Navigieren", "Anrufen: +43 732 123456", "Anrufen: +43 732 654321", "E-Mail: linz@example.com"}, items);

		shadowOf(dialog).clickOnItem(0);
		Intent navigate = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Navigation goes through a chooser to a maps URL with the location's coordinates as
		// destination.
		assertEquals("http://maps.google.com/maps?daddr=48.3069,14.2858", navigate.getDataString());
		shadowOf(dialog).clickOnItem(2);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI keeps the spaces of the number.
		assertEquals("tel:+43 732 654321", dial.getData().toString());
		shadowOf(dialog).clickOnItem(3);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"linz@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
