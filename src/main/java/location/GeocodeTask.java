/*
 * Reverse-geocodes a latitude/longitude pair on a background thread through an HTTP JSON geocoding
 * endpoint and turns the first result into an Address. The endpoint is read from default shared
 * preferences when the task is built, so a changed setting affects only tasks created afterwards.
 * doInBackground formats the query, runs a blocking OkHttp call and reads status, results and
 * formatted_address. It returns a one-item list on success and an empty list for a non-OK status
 * or no results. It returns null if an error is caught before the body parses as JSON, and an
 * empty list if one is caught later.
 */
package location;

import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.welrotix.utilities.SystemUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeTask extends AsyncTask<Double, Void, List<Address>> {

    private static final String TAG = GeocodeTask.class.getSimpleName();
    /**
     * The setting (default shared preferences) that holds the geocoding service's address, such as
     * "http://127.0.0.1:8080/maps/api/geocode/json". When it is unset Google's is used.
     */
    public static final String GEOCODE_URL_SETTING = "geocode_url";
    private static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";

    private final String serviceUrl;

    public GeocodeTask(Context context) {
        serviceUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(GEOCODE_URL_SETTING, GEOCODE_URL);
    }

    @Override
    protected List<Address> doInBackground(Double... params) {

        // params must hold latitude then longitude; with fewer than two values this throws before
        // the try block, so nothing here catches it.
        double lat = params[0];
        double lng = params[1];
        // Positional specifiers put the service URL first although it is the third argument, and
        // Locale.ENGLISH keeps a period as the decimal mark; 40.4168, -3.7038 gives
        // "?latlng=40.416800,-3.703800" because %f prints six decimals.
        String googleMapUrl =
                String.format(Locale.ENGLISH, "%3$s?latlng=%1$f,%2$f&sensor=false&language=es",
                        lat, lng, serviceUrl);

        // A new client with a 10 s connect and 30 s read timeout is built for every lookup.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // The setting must be a valid http or https URL, otherwise HttpUrl.get throws
        // IllegalArgumentException here, outside the try below.
        HttpUrl url = HttpUrl.get(googleMapUrl);
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Java) Gecko/20081007 java-geocoder")
                .build();
        List<Address> resultats = null;

        try {
            // The call blocks the worker thread, and the body is read whatever the HTTP status
            // code is.
            BufferedSource delegate = client.newCall(request).execute().body().source();
            // Load the whole response body into the buffer
            delegate.request(Long.MAX_VALUE);

            String jsonAddressResponse;
            JSONObject jsonAddress;
            {
                // clone copies the buffered bytes, so reading them out leaves the source buffer
                // untouched; the text is always decoded as UTF-8.
                jsonAddressResponse = delegate.buffer().clone().readString(Charset.forName("UTF-8"));
                jsonAddress = new JSONObject(jsonAddressResponse);
                resultats = new ArrayList<>();
                // Any other status, compared ignoring case, leaves the list empty.
                if ("OK".equalsIgnoreCase(jsonAddress.getString("status"))) {
                    JSONArray jAdresses = jsonAddress.getJSONArray("results");
                    if (jAdresses.length() > 0) {
                        // Only the first result is used, and the input coordinates are stored
                        // rather than any position from the response.
                        JSONObject jads = jAdresses.getJSONObject(0);
                        Address adr = new Address(Locale.getDefault());
                        adr.setAddressLine(0, jads.getString("formatted_address"));
                        adr.setLatitude(lat);
                        adr.setLongitude(lng);
                        resultats.add(adr);
                    }
                }
            }
        } catch (IOException e) {
            SystemUtils.Companion.logWithThrowable("Error calling Google geocode webservice.", e);
        } catch (JSONException e) {
            SystemUtils.Companion.logWithThrowable("Error parsing Google geocode webservice response.", e);
        } catch (Exception e) {
            SystemUtils.Companion.logWithThrowable("Error Google geocode webservice response.", e);
        }

        return resultats;
    }
}
