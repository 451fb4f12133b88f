/*
 * Drives GpsService under Robolectric against a real GpsHost server that is started once for the
 * whole class. Each test rewrites the location file to choose the host's next answer, since the
 * host reads that file on every request. It then boots the app through Device and pumps the main
 * looper while the service polls. Tests end by answering off and waiting for the service to stop
 * itself, so no poller outlives its test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.mirino.bluestackslocationprovider.GpsService;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {
	private static final Path LOCATION_FILE = Path.of("target", "location");
	private final List<Location> received = new ArrayList<>();
	private LocationManager locationManager;

	@BeforeClass
	public static void startHost() throws IOException {
		Files.writeString(LOCATION_FILE, "off\n");
		GpsHost.main(new String[] {LOCATION_FILE.toString()});
	}

	@Before
	public void listen() {
		locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// Registered before each test so that locations published on network land in received;
		// JUnit makes a new instance per test, so each test starts with an empty list.
		locationManager.requestLocationUpdates("network", 0, 0, received::add, Looper.getMainLooper());
	}

	private static void hostAnswers(String line) throws IOException {
		Files.writeString(LOCATION_FILE, line + "\n");
	}

	private static void assertStops(GpsService service) throws InterruptedException {
		// Fails the test unless the service has stopped itself within 30 s of idling the main
		// looper.
		assertTrue(Device.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 30));
	}

	@Test
	public void bootStartsGpsService() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void publishesHostCoordinatesAsNetworkLocation() throws Exception {
		hostAnswers("37.4,-122.1");
		GpsService service = Device.boot();
		assertTrue(Device.idleUntil(() -> !received.isEmpty(), 10));
		Location location = locationManager.getLastKnownLocation("network");
		assertEquals(37.4, location.getLatitude(), 0);
		assertEquals(-122.1, location.getLongitude(), 0);
		assertEquals(0.3f, location.getAccuracy(), 0);
		assertEquals(-122.1, received.get(0).getLongitude(), 0);
		hostAnswers("off");
		assertStops(service);
	}

	@Test
	public void asksAgainAfterHostWasUnreachable() throws Exception {
		// Stops the server the class started, so the service's first requests fail; main then
		// starts a new server after two seconds and replaces the static field, which later tests
		// rely on.
		GpsHost.server.stop(0);
		hostAnswers("37.4,-122.1");
		GpsService service = Device.boot();
		Thread.sleep(2000);
		GpsHost.main(new String[] {LOCATION_FILE.toString()});
		assertTrue(Device.idleUntil(() -> !received.isEmpty(), 30));
		hostAnswers("off");
		assertStops(service);
	}

	@Test
	public void stopsWhenHostGpsIsOff() throws Exception {
		hostAnswers("off");
		assertStops(Device.boot());
	}

	@Test
	public void badAnswersKeepLastLocation() throws Exception {
		// The host is asked about 22 s after the first answer, then every 20 s.
		hostAnswers("37.4,-122.1");
		GpsService service = Device.boot();
		assertTrue(Device.idleUntil(() -> !received.isEmpty(), 10));
		hostAnswers("exception");
		// Idling 31 s with a condition that is never true spans the query due about 22 s after the
		// first answer, so the host's exception answer gets read.
		Device.idleUntil(() -> false, 31);
		hostAnswers("1,2,3");
		Device.idleUntil(() -> false, 20);
		hostAnswers("off");
		assertStops(service);
		// Neither the exception answer nor the three-field answer produced a location, so only the
		// first one is counted and stays last known.
		assertEquals(1, received.size());
		assertEquals(37.4, locationManager.getLastKnownLocation("network").getLatitude(), 0);
	}
}
