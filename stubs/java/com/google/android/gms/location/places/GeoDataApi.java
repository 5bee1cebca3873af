// Stand-in for the Google Play services Places interface com.google.android.gms.location.places.GeoDataApi.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Predictions come from a list of places, one "name|address|lat|lon" a line, in places.txt in the
 * folder named by the system property stubs.data.dir (default stubs/data). A place matches when the
 * typed text is in its name, its address or both together, ignoring case. As with the real
 * service, the bounds bias rather than restrict: matches inside them come first.
 */
public final class GeoDataApi {

    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(System.getProperty("stubs.data.dir", "stubs/data"), "places.txt"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new PendingResult<>(new AutocompletePredictionBuffer(new Status(8, e.toString()), new ArrayList<>()));
        }
        String typed = query.trim().toLowerCase(Locale.US);
        List<AutocompletePrediction> inside = new ArrayList<>();
        List<AutocompletePrediction> outside = new ArrayList<>();
        for (String line : lines) {
            String[] f = line.split("\\|");
            if (f.length < 4)
                continue;
            String fullText = f[0] + ", " + f[1];
            if (typed.isEmpty() || !fullText.toLowerCase(Locale.US).contains(typed))
                continue;
            AutocompletePrediction prediction = new AutocompletePrediction(fullText, query.trim());
            LatLng position = new LatLng(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            if (bounds == null || bounds.contains(position))
                inside.add(prediction);
            else
                outside.add(prediction);
        }
        inside.addAll(outside);
        return new PendingResult<>(new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, inside));
    }
}
