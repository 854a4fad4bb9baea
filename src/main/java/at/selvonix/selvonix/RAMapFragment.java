/*
 * Shows a list of Standort locations as markers on a map fragment, reading the list from the
 * fragment arguments once the activity exists. Each added marker is stored in markerMap with its
 * Standort. The info window adapter and the info window click listener both look up the tapped
 * marker there to build the details view and the action dialog. A one-shot camera change listener
 * fits the camera to the locations and then unregisters itself. Nothing is drawn or registered
 * when the map is not available or the list is empty.
 */
package at.selvonix.selvonix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import at.selvonix.selvonix.model.Standort;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class RAMapFragment extends SupportMapFragment {

    /**
     * Locations to display; empty unless the arguments supply a list. The camera listener also
     * reads it later to compute the first view.
     */
    private ArrayList<Standort> standorte = new ArrayList<Standort>();
    /**
     * Links each added marker back to its location so the listeners can resolve a tapped Marker;
     * it is filled only while the markers are added below.
     */
    private HashMap<Marker, Standort> markerMap = new HashMap<Marker, Standort>();

    public RAMapFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            // Restore from bundle
            standorte = new ArrayList<Standort>(args.<Standort>getParcelableArrayList("at.selvonix.standorte"));
        }

        // getMap() can return null before the map is ready, in which case the guard below skips
        // all markers and listeners.
        GoogleMap map = getMap();

        if (map != null && standorte.size() > 0) {
            for (Standort s : standorte) {
                Marker m = map.addMarker(new MarkerOptions()
                        .position(new LatLng(s.lat, s.lon))
                        .title(s.titel)
                        .draggable(false));
                markerMap.put(m, s);
                // With exactly one location, its address becomes the snippet and the info window
                // opens at once, so the user sees the details without tapping.
                if (standorte.size() == 1) {
                    m.setSnippet(s.adresse);
                    m.showInfoWindow();
                }
            }

            // Returning null from getInfoWindow keeps the default window frame and lets
            // getInfoContents supply only the inner view.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker m) {
                    // A marker that is not in markerMap yields null here, so the map falls back to
                    // its default contents.
                    Standort s = markerMap.get(m);
                    View v = null;
                    if (s != null) {
                        // The detail text is an empty first line, the address, one line per phone
                        // number and one per e-mail; for address A, phones P1 and P2 and e-mail M
                        // the lines are empty, A, P1, P2, M.
                        String snippet = "\n" + s.adresse + "\n";
                        snippet += TextUtils.join("\n", s.telefon) + "\n";
                        snippet += TextUtils.join("\n", s.email);

                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated without a parent, because the map draws the returned view as a
                        // static image inside its info window.
                        v = inflater.inflate(R.layout.maps_info_window, null, false);
                        TextView tv = (TextView)v.findViewById(R.id.txtTitle);
                        tv.setText(s.titel);
                        TextView tv1 = (TextView) v.findViewById(R.id.txtDetail);
                        tv1.setText(snippet);
                    }

                    return v;
                }
            });

            // Fitting waits for the first camera change because newLatLngBounds with only a
            // padding needs the map view to be laid out; the listener then removes itself so later
            // user pans are not undone.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition position) {
                    // The bounds are built on every call but used only for several locations;
                    // build() needs at least one point, which the size check around this listener
                    // guarantees.
                    LatLngBounds.Builder llb = new LatLngBounds.Builder();
                    for (Standort s : standorte) {
                        llb.include(new LatLng(s.lat, s.lon));
                    }
                    LatLngBounds llbounds = llb.build();
                    if (standorte.size() == 1) {
                        // Single point: zoom exactly to it
                        Standort s = standorte.get(0);
                        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(s.lat, s.lon), 15.0f));
                    } else {
                        // Multiple points: move to the bounds of all of them.
                        getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(llbounds, 100));
                    }
                    // Remove the listener again, we need it only once.
                    getMap().setOnCameraChangeListener(null);
                }
            });


            //
            // Register the callback for the info-dialog to display properly
            //
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker m) {
                    // Same lookup as in the info window; a marker without a location opens no
                    // dialog.
                    final Standort s = markerMap.get(m);

                    if (s != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // Items are ordered as navigate, then one call entry per phone number,
                        // then one mail entry per address, and the click handler relies on this
                        // order to map the index back.
                        ArrayList<String> cs = new ArrayList<String>();
                        cs.add(getString(R.string.navigate));
                        for (String str : s.telefon) {
                            cs.add(getString(R.string.call) + ": " + str);
                        }
                        for (String str : s.email) {
                            cs.add(getString(R.string.mail) + ": " + str);
                        }
                        builder.setItems(cs.toArray(new CharSequence[cs.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Index example with two phones and one e-mail: 0 navigates, 1 and
                                // 2 dial phones 0 and 1, and 3 gives 3 - 1 - 2 = 0, which mails
                                // address 0.
                                if (which == 0) {
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                    // Passes the location as the destination address of a maps web
                                    // URL, and the chooser lets the user pick the app that handles
                                    // it.
                                    String uri = "http://maps.google.com/maps?daddr=" + s.lat + "," + s.lon;
                                    intent.setData(Uri.parse(uri));
                                    startActivity(Intent.createChooser(intent, getString(R.string.navigation)));
                                } else if (which - 1 < s.telefon.size()) {
                                    // ACTION_DIAL only fills in the dialer, so no call permission
                                    // is needed.
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    String uri = "tel:" + s.telefon.get(which - 1);
                                    intent.setData(Uri.parse(uri));
                                    startActivity(intent);
                                } else if (which - 1 - s.telefon.size() < s.email.size()) {
                                    String mailto = s.email.get(which - 1 - s.telefon.size());
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    // The message/rfc822 type narrows the chooser to apps that
                                    // handle e-mail, and EXTRA_EMAIL expects an array of
                                    // recipients.
                                    intent.setType("message/rfc822");
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailto});
                                    startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
                                }
                            }
                        });
                        AlertDialog d = builder.create();
                        d.show();
                    }
                }
            });
        }
    }
}
