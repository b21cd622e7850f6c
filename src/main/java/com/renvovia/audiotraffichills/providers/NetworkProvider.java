/*
 * Builds GET URLs from the server base, a path and name and value pairs, sends them through a
 * private Volley queue with no cache, and hands the parsed JSON to the Listener. Each public call
 * picks a path and a ResponseHandler. Both reports calls share one handler, the two banner calls
 * share getBanner, and coordinate reports use none. A JSONException raised by a handler goes to
 * onFailure, which calls onLoadingFailed only when a handler exists. Parsing finishes before any
 * Listener call, so the listener never gets a partly built model.
 */
package com.renvovia.audiotraffichills.providers;

import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.renvovia.audiotraffichills.models.BannerModel;
import com.renvovia.audiotraffichills.models.BulletInModel;
import com.renvovia.audiotraffichills.models.LocationModel;
import com.renvovia.audiotraffichills.models.ReportsModel;
import com.renvovia.audiotraffichills.models.SponsorModel;
import com.renvovia.audiotraffichills.models.TrafficReportModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Talks to the app's server with GET requests and JSON answers. Every result reaches the listener
 * on the main thread; an I/O error, an error status or an unreadable body ends in onLoadingFailed.
 */
public class NetworkProvider {

    private static final String TAG = NetworkProvider.class.getSimpleName();

    /**
     * System property holding the server's base URL.
     */
    public static final String SERVER_PROPERTY = "audiotraffic.server";
    private static final String DEFAULT_SERVER = "http://localhost:8080/";

    public interface Listener {
        void onSponsorLoaded(SponsorModel sponsorModel);
        void onBannerLoaded(BannerModel bannerModel);
        void onReportsLoaded(ReportsModel reportsModel);
        void onLoadingFailed();
        void onDeviceRegistered();
        void onBannerUpdated(BannerModel bannerModel);
    }

    private interface ResponseHandler {
        void onResponse(JSONObject response) throws JSONException;
    }

    private final Listener listener;
    /**
     * Read once, when the instance is constructed, so a property set later affects only providers
     * created afterwards.
     */
    private final String serverUrl = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    private final RequestQueue requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));

    public NetworkProvider(Listener listener) {
        this.listener = listener;
        // start launches the dispatcher threads that run queued requests; without it, added
        // requests would stay in the queue.
        requestQueue.start();
    }

    public void registerDevice(String deviceId, String gcmRegId, double lat, double lng) {
        get("register", new ResponseHandler() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                // A missing or non-ok status throws here, and get turns that into onLoadingFailed
                // instead of onDeviceRegistered.
                checkStatus(response);
                listener.onDeviceRegistered();
            }
        }, "deviceId", deviceId, "gcmRegId", gcmRegId, "lat", lat, "lng", lng);
    }

    public void loadSponsor(double lat, double lng, double defaultLat, double defaultLng) {
        get("sponsor", new ResponseHandler() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                listener.onSponsorLoaded(new SponsorModel(response.getString("imageUrl"), response.getString("text")));
            }
        }, "lat", lat, "lng", lng, "defaultLat", defaultLat, "defaultLng", defaultLng);
    }

    public void loadBanner(double lat, double lng, double defaultLat, double defaultLng) {
        getBanner(false, lat, lng, defaultLat, defaultLng);
    }

    public void updateBanner(double lat, double lng, double defaultLat, double defaultLng) {
        getBanner(true, lat, lng, defaultLat, defaultLng);
    }

    public void loadReports(double lat, double lng, double defaultLat, double defaultLng, String deviceId) {
        get("reports", reportsHandler,
                "lat", lat, "lng", lng, "defaultLat", defaultLat, "defaultLng", defaultLng, "deviceId", deviceId);
    }

    /**
     * Sends the same parameters as the overload above and adds locationId after deviceId; both
     * answers go to reportsHandler.
     */
    public void loadReports(double lat, double lng, double defaultLat, double defaultLng, long locationId, String deviceId) {
        get("reports", reportsHandler, "lat", lat, "lng", lng, "defaultLat", defaultLat, "defaultLng", defaultLng,
                "deviceId", deviceId, "locationId", locationId);
    }

    /**
     * Fire and forget: nothing is reported back, and a failure is only logged.
     */
    public void reportCoordinates(String deviceId, double lat, double lng) {
        get("coordinates", null, "deviceId", deviceId, "lat", lat, "lng", lng);
    }

    /**
     * A field, so both loadReports overloads reuse one instance; field initializers run before the
     * constructor body, so it exists before any request is sent. Every key is required. A missing
     * locations, bulletins, trafficReport or currentLocation entry, or a missing field inside one,
     * throws and ends in onLoadingFailed. onReportsLoaded fires only after everything has parsed.
     */
    private final ResponseHandler reportsHandler = new ResponseHandler() {
        @Override
        public void onResponse(JSONObject response) throws JSONException {
            List<LocationModel> locations = new ArrayList<LocationModel>();
            JSONArray array = response.getJSONArray("locations");
            for (int i = 0; i < array.length(); i++) {
                locations.add(parseLocation(array.getJSONObject(i)));
            }
            List<BulletInModel> bulletIns = new ArrayList<BulletInModel>();
            array = response.getJSONArray("bulletins");
            for (int i = 0; i < array.length(); i++) {
                JSONObject bulletIn = array.getJSONObject(i);
                bulletIns.add(new BulletInModel(bulletIn.getLong("id"), bulletIn.getString("title"),
                        bulletIn.getString("location"), bulletIn.getString("url"), bulletIn.getLong("date"),
                        bulletIn.getBoolean("isNew")));
            }
            JSONObject report = response.getJSONObject("trafficReport");
            listener.onReportsLoaded(new ReportsModel(
                    parseLocation(response.getJSONObject("currentLocation")),
                    locations,
                    new TrafficReportModel(report.getString("title"), report.getString("url"),
                            report.getLong("date"), report.getBoolean("isNew")),
                    bulletIns));
        }
    };

    private static LocationModel parseLocation(JSONObject location) throws JSONException {
        return new LocationModel(location.getLong("id"), location.getString("name"));
    }

    /**
     * A refresh and a first load ask for the same banner; only the callback differs.
     */
    private void getBanner(final boolean update, double lat, double lng, double defaultLat, double defaultLng) {
        get("banner", new ResponseHandler() {
            // An endDate of 90 in the answer becomes a Date 90000 ms after the epoch.
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                // endDate comes in seconds
                BannerModel banner = new BannerModel(response.getString("bannerUrl"),
                        response.getString("bannerLink"), new Date(response.getLong("endDate") * 1000L));
                if (update) {
                    listener.onBannerUpdated(banner);
                } else {
                    listener.onBannerLoaded(banner);
                }
            }
        }, "lat", lat, "lng", lng, "defaultLat", defaultLat, "defaultLng", defaultLng);
    }

    private static void checkStatus(JSONObject response) throws JSONException {
        // The status must equal "ok" exactly, case included. A missing status makes getString
        // throw before the comparison, with the same outcome.
        if (!"ok".equals(response.getString("status"))) {
            throw new JSONException("Status " + response.getString("status"));
        }
    }

    /**
     * parameters are name and value pairs. A null handler means the caller wants no callback,
     * not even on failure.
     */
    private void get(String path, final ResponseHandler handler, Object... parameters) {
        Uri.Builder builder = Uri.parse(serverUrl).buildUpon().appendPath(path);
        // Parameters are read two at a time. The even index is the name and must be a String; the
        // next entry is its value, turned into text with String.valueOf, so a double prints in
        // Java's decimal form and null becomes the text null.
        for (int i = 0; i < parameters.length; i += 2) {
            builder.appendQueryParameter((String) parameters[i], String.valueOf(parameters[i + 1]));
        }
        final String url = builder.build().toString();
        requestQueue.add(new JsonObjectRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (handler != null) {
                            try {
                                handler.onResponse(response);
                            } catch (JSONException e) {
                                // A handler's JSONException, whether from a missing key or from
                                // checkStatus, takes the same path as a network error.
                                onFailure(url, handler, e);
                            }
                        } else {
                            Log.d(TAG, "Sent " + url);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // VolleyError covers timeouts, connection failures and non-2xx statuses; a
                        // body that is not a JSON object also arrives here, as a parse error.
                        onFailure(url, handler, error);
                    }
                }));
    }

    private void onFailure(String url, ResponseHandler handler, Exception e) {
        Log.e(TAG, "Request failed: " + url, e);
        // Every request except reportCoordinates has a handler, so all of their failures reach the
        // single onLoadingFailed, which does not tell which request failed.
        if (handler != null) {
            listener.onLoadingFailed();
        }
    }
}
