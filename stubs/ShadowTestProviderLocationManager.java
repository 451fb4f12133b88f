// Stand-in for the device's LocationManager test providers: Robolectric keeps none, so the calls
// that the app makes act on Robolectric's own provider state, as they do on the platform's.
import android.location.Location;
import android.location.LocationManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowTestProviderLocationManager extends ShadowLocationManager {
	@Implementation
	protected void setTestProviderEnabled(String provider, boolean enabled) {
		// Skips Android's check, which throws IllegalArgumentException unless addTestProvider
		// registered the provider.
		setProviderEnabled(provider, enabled);
	}

	@Implementation
	protected void setTestProviderLocation(String provider, Location location) {
		simulateLocation(provider, location);
	}
}
