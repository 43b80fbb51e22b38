/*
 * Filter for a PlacesApiAdapter that sends the typed text to the Places autocomplete API as a
 * city-only query. performFiltering starts the request asynchronously and returns the adapter's
 * current predictionsByText map straight away; PredictionsSuccessListener and
 * PredictionsFailureListener handle the reply. A session token is created on the first query,
 * stored on the adapter, tagged on the attached view and reused until PlaceDetailsListener clears
 * it after a place is picked.
 */
package app.core;

import android.widget.Filter;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;

import java.util.Arrays;
import java.util.HashMap;

//Filter that requests place predictions for the typed text
final class PlaceAutocompleteFilter extends Filter {
    private PlacesApiAdapter adapter;

    PlaceAutocompleteFilter(PlacesApiAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected final FilterResults performFiltering(CharSequence charSequence) {
        // A null query skips the request but still returns the current map.
        if(charSequence != null) {
            if (adapter.sessionToken == null) {
                adapter.sessionToken = AutocompleteSessionToken.newInstance();
                adapter.attachedView.setTag(adapter.attachedView.getId(), adapter.sessionToken);
            }

            RectangularBounds bounds = RectangularBounds.newInstance(
                    new LatLng(-33.880490, 151.184363),
                    new LatLng(-33.858754, 151.229596));

            FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                    .setTypeFilter(TypeFilter.CITIES)
                    .setSessionToken(adapter.sessionToken)
                    .setQuery(charSequence.toString())
                    .build();

            adapter.placesClient.findAutocompletePredictions(request)
                    .addOnSuccessListener(new PredictionsSuccessListener(this, charSequence))
                    .addOnFailureListener(new PredictionsFailureListener(this));
        }
        FilterResults results = new FilterResults();
        results.values = adapter.predictionsByText;
        results.count = adapter.predictionsByText.size();
        return results;
    }

    @Override
    protected final void publishResults(CharSequence charSequence, FilterResults results) {
        if (results != null && results.count > 0) {
            // performFiltering returns the adapter's own map, so for its results this check fails
            // and the method just returns. A different map replaces the list, with its keys sorted
            // into predictionTexts.
            if (results.values != adapter.predictionsByText) {
                adapter.predictionsByText = (HashMap) results.values;
                adapter.predictionTexts = (String[]) adapter.predictionsByText.keySet().toArray(new String[0]);
                Arrays.sort(adapter.predictionTexts);
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // Empty or null results invalidate the list.
        adapter.notifyDataSetInvalidated();
    }
}
