// Stand-in for the device that hosts the app: it boots the app on Robolectric, starts the services
// that the app asks for, and, as another app would, prints each location that "network" gives.
// Run (after stubs/GpsHost.java): mvn -q test -Dtest=Device -Drobolectric.logging=stdout
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import com.mirino.bluestackslocationprovider.GpsService;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Device {
	/** Sends BOOT_COMPLETED and creates and starts each service that the app asked for. */
	public static GpsService boot() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		GpsService service = null;
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			service = Robolectric.buildService(GpsService.class, started).create().startCommand(0, 1).get();
		return service;
	}

	/** Idles the main looper until done holds or the seconds have passed; returns done. */
	public static boolean idleUntil(BooleanSupplier done, long seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		return done.getAsBoolean();
	}

	@Test
	public void run() throws InterruptedException {
		LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		locationManager.requestLocationUpdates("network", 0, 0,
				location -> System.out.println("Location: " + location.getLatitude() + "," + location.getLongitude()),
				Looper.getMainLooper());
		GpsService service = boot();
		idleUntil(() -> shadowOf(service).isStoppedBySelf(), 365L * 24 * 3600);
		System.out.println("The host's GPS is off: the service stopped itself.");
	}
}
