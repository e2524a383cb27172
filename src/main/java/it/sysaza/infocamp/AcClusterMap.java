/*
 * Shows a Google map centred on coordinates and a zoom level taken from the launching intent.
 * initialiseMapView reads the extras and requests the map asynchronously, and onMapReady then
 * works in one of two modes. Without a "queryMappa" extra, a long press on the map opens
 * AcCercaEntroRaggio for that point. With it, a ClusterManager with a custom renderer groups the
 * markers that AtPopolaMappa loads from the query, and tapping an item opens AcDettaglioCs. Both
 * modes animate the camera to the centre and draw Main.directionsPolyline in red when it is set.
 * The options menu switches the map type and the traffic layer.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.ClusterManager.OnClusterClickListener;
import com.google.maps.android.clustering.ClusterManager.OnClusterInfoWindowClickListener;
import com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener;
import com.google.maps.android.clustering.ClusterManager.OnClusterItemInfoWindowClickListener;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class AcClusterMap extends Activity implements
OnMapReadyCallback,
OnClusterClickListener<MyMarkerCluster>,
OnClusterInfoWindowClickListener<MyMarkerCluster>,
OnClusterItemClickListener<MyMarkerCluster>,
OnClusterItemInfoWindowClickListener<MyMarkerCluster> {

    private Context context;
    /**
     * When null, the map works in long-press mode; otherwise it is passed with argsMappa and
     * queryMappaOnLine to AtPopolaMappa.
     */
    private String queryMappa;
    private String queryMappaOnLine;
    private String[] argsMappa;
    /**
     * Centre in degrees, built from the microdegree extras in initialiseMapView and used both for
     * the camera and the azure centre marker.
     */
    private LatLng center;
    private int zoom;
    private ClusterManager<MyMarkerCluster> mClusterManager;
    /**
     * Stays null until onMapReady runs, which is why the options menu checks it before touching
     * the map.
     */
    private GoogleMap mapView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mappa);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        initialiseMapView();
    }


    @Override
    public void onMapReady(GoogleMap map) {

        mapView = map;

        // The callback's map is checked before use; on null the user gets an error toast and no
        // listeners or camera moves are set up.
        if (mapView == null) {
            Toast.makeText(getApplicationContext(),
                    R.string.errore_mappa, Toast.LENGTH_SHORT).show();
        } else {
            if (queryMappa == null) { // attiva marker con coordinate GPS
                mapView.setOnMapLongClickListener(
                        new GoogleMap.OnMapLongClickListener() {
                            @Override
                            public void onMapLongClick(LatLng point) {
                                // Ottiene la latitudine e la longitudine sotto forma
                                // di oggetto GeoPoint
                                SimpleGeoPoint sgp = new SimpleGeoPoint(
                                        (int) (point.latitude * 1E6), (int) (point.longitude * 1E6));
                                // Estae dal SimpleGeoPoint gli oggetti latitude e longitude,
                                // ne fa un oggetto MyGeoPoint, quindi una stringa per le coordinate
                                MyGeoPoint mgp = new MyGeoPoint(sgp);
                                // The label reads the coordinate_DMS text, a newline, then
                                // "(latitude DMS) (longitude DMS)"; it is passed on as the
                                // "riferimento" reference.
                                String s_gps_coord = context.getResources().getString(
                                        R.string.coordinate_DMS) + "\n";
                                String s_N = "(" + mgp.getLatDegMinSec() + ")";
                                String s_W = " (" + mgp.getLngDegMinSec() + ")";
                                s_gps_coord += s_N + s_W;
                                // Cerca entro raggio
                                Intent iRicerca = new Intent(
                                        context, AcCercaEntroRaggio.class);
                                iRicerca.putExtra("riferimento",s_gps_coord);
                                // Sends microdegree ints under the same keys that AcCercaGps uses,
                                // so AcCercaEntroRaggio receives one format from both screens.
                                iRicerca.putExtra("c_lat_e6",sgp.getLatitudeE6());
                                iRicerca.putExtra("c_lng_e6",sgp.getLongitudeE6());
                                startActivity(iRicerca);
                            }
                        });
            } else { // query al DB: attiva marker di ogni annuncio

                // The manager must exist before the renderer is built, because the renderer's
                // constructor reads the mClusterManager and mapView fields.
                mClusterManager = new ClusterManager<MyMarkerCluster>(this, mapView);
                mClusterManager.setRenderer(new MyMarkerRenderer());
                // The map forwards camera changes and marker clicks to the manager, so clusters
                // are recomputed on pan or zoom and item taps reach onClusterItemClick.
                mapView.setOnCameraChangeListener(mClusterManager);
                mapView.setOnMarkerClickListener(mClusterManager);

                // Only the item-click listener is registered with the manager; the cluster and
                // info-window callbacks of this class are not attached here.
                mClusterManager.setOnClusterItemClickListener(this);

                // Add a marker at the camera position:
                mapView.addMarker(new MarkerOptions()
                .position(center)
                .title("Map Center")
                .icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

                // Execute AsyncTask that populates the map with the query results
                new AtPopolaMappa(this, mClusterManager, queryMappa, argsMappa,
                        queryMappaOnLine).execute();
            }

            // Move camera
            CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(center).zoom(zoom).build();
            // Runs in both modes, after the listeners are set, and moves the view to the intent's
            // centre at the intent's zoom level.
            mapView.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));

            // The polyline options are a shared static object; setting the colour changes them for
            // every later reader before they are added to this map.
            if (Main.directionsPolyline != null) {
                Main.directionsPolyline.color(Color.RED);
                mapView.addPolyline(Main.directionsPolyline);
            }
        }

    }


    private void initialiseMapView() {
        try {
            Intent iMappa = getIntent();
            int lat_e6 = iMappa.getIntExtra("c_lat_e6", Utility.LAT_E6_ROMA);
            int lng_e6 = iMappa.getIntExtra("c_lng_e6", Utility.LNG_E6_ROMA);

            center = new LatLng(lat_e6 / 1E6, lng_e6 / 1E6);

            queryMappa = iMappa.getStringExtra("queryMappa");
            argsMappa = iMappa.getStringArrayExtra("argsMappa");
            queryMappaOnLine = iMappa.getStringExtra("queryMappaOnLine");

            zoom = iMappa.getIntExtra("zoom", Utility.ZOOM_NAZIONE);

            // Every field that onMapReady reads is set above this call, before the map is
            // requested. Any exception here, such as a missing fragment, shows a toast and closes
            // the screen.
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.errore_mappa, Toast.LENGTH_LONG).show();
            finish();
        }
    }


    /**
     * Draws a MyMarkerCluster on the map.
     */
    private class MyMarkerRenderer extends DefaultClusterRenderer<MyMarkerCluster> {
        public MyMarkerRenderer() {
            // The base renderer is given the map and the manager as they stand when it is built,
            // so both fields must already be assigned.
            super(getApplicationContext(), mapView, mClusterManager);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<MyMarkerCluster> cluster) {
            return super.shouldRenderAsCluster(cluster);
        }

        @Override
        protected void onBeforeClusterItemRendered(MyMarkerCluster item, MarkerOptions markerOptions) {
            // Each item is drawn with its own drawable resource, icona, instead of the default
            // pin.
            markerOptions.icon(BitmapDescriptorFactory.fromResource(item.icona));
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MyMarkerCluster> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
        }
    }


    @Override
    public boolean onClusterClick(Cluster<MyMarkerCluster> arg0) {
        // Returning false leaves cluster taps to the map's default handling.
        return false;
    }


    @Override
    public void onClusterInfoWindowClick(Cluster<MyMarkerCluster> arg0) {
    }


    @Override
    public boolean onClusterItemClick(MyMarkerCluster item) {
        Intent iDettaglioCs = new Intent(context, AcDettaglioCs.class);
        // AcDettaglioCs expects a long extra. Returning false keeps the map's default marker
        // behaviour.
        iDettaglioCs.putExtra("id", (long) item.id);
        // Marks the detail launch as coming from the map.
        iDettaglioCs.putExtra("daMappa", true);
        context.startActivity(iDettaglioCs);
        return false;
    }


    @Override
    public void onClusterItemInfoWindowClick(MyMarkerCluster arg0) {
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Senza mappa (non ancora pronta o nulla) le voci della mappa non fanno nulla
        if (mapView == null && item.getItemId() != android.R.id.home) return true;
        // Each handled id returns true to consume the event. The home id is allowed through even
        // without a map, because it only goes back.
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            onBackPressed();
            return true;
        case R.id.action_map_default:
            mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            return true;
        case R.id.action_map_satellite:
            mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            return true;
        case R.id.action_map_terrain:
            mapView.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            return true;
        case R.id.action_map_hybrid:
            mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            return true;
        case R.id.action_map_traffic:
            // Toggles the traffic layer based on its current state, so each tap switches it.
            mapView.setTrafficEnabled(!mapView.isTrafficEnabled());
            return true;
        } 
        // Ids not handled above go to the default Activity handling.
        return super.onOptionsItemSelected(item);
    }

}
