/*
 * Handles a successful place-details fetch by turning the Place into a
 * SuggestionAdapter.LocationItem and handing it to the adapter's attached view. Coordinates are
 * narrowed from double to float. The name comes from the place, and the address components fill
 * the locality with its full name and the country and first-level admin area with their short
 * names. Clearing the token on the adapter and on the view tag ends the autocomplete session, so
 * the next query starts a new one.
 */
package app.core;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;

//Callback from get details by place id
final class PlaceDetailsListener implements OnSuccessListener {
    private PlacesApiAdapter adapter;

    PlaceDetailsListener(PlacesApiAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onSuccess(Object object) {
        FetchPlaceResponse response = (FetchPlaceResponse) object;
        Place place = response.getPlace();
        place.getName();
        SuggestionAdapter.LocationItem locationItem = new SuggestionAdapter.LocationItem();
        locationItem.longitude = (float)place.getLatLng().longitude;
        locationItem.latitude = (float)place.getLatLng().latitude;
        locationItem.address.name = place.getName();

        for (AddressComponent addressComponent : place.getAddressComponents().asList()) {
            // The checks run in this order, so a component carrying several of these types sets
            // only the first matching field; a later component of the same type overwrites an
            // earlier one.
            if(addressComponent.getTypes().contains("locality")){
                locationItem.address.locality = addressComponent.getName();
                continue;
            }
            if(addressComponent.getTypes().contains("country")){
                locationItem.address.country = addressComponent.getShortName();
                continue;
            }
            if(addressComponent.getTypes().contains("administrative_area_level_1")){
                locationItem.address.adminArea = addressComponent.getShortName();
            }
        }
        adapter.sessionToken = null;
        if(adapter.attachedView != null) {
            adapter.attachedView.setTag(adapter.attachedView.getId(), null);
            adapter.attachedView.setLocation(locationItem.address.name, locationItem);
        }
    }
}
