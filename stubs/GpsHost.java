// Stand-in for the emulator's host program: answers POST /gpscoordinates on the address that
// build.prop gives, from the first line of a location file that is read anew on each request.
// Run: java stubs/GpsHost.java <location file>; the file holds "lat,lon", or "off" for GPS off.
import com.sun.net.httpserver.HttpServer;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class GpsHost {
	static HttpServer server;

	public static void main(String[] args) throws IOException {
		Path locationFile = Path.of(args[0]);
		Properties props = new Properties();
		try (FileReader reader = new FileReader("stubs/build.prop")) {
			props.load(reader);
		}
		String[] addr = props.getProperty("bst.windowsFrontend.addr").split(":");
		server = HttpServer.create(new InetSocketAddress(addr[0], Integer.parseInt(addr[1])), 0);
		server.createContext("/gpscoordinates", exchange -> {
			String answer;
			try {
				answer = Files.readAllLines(locationFile).get(0).trim();
				if (answer.equals("off"))
					answer = "false";
			} catch (IOException | IndexOutOfBoundsException e) {
				answer = "exception";
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Answering http://" + addr[0] + ":" + addr[1] + "/gpscoordinates from " + locationFile);
	}
}
