package app.register;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the NV chart registration server that RegistrationClient asks (setting
 * "nvc_server"). It runs on this machine and refuses every status query and registration: each
 * request gets the answer "403 Registration refused" in the server's "<code> <text>" format. It
 * never accepts a key.
 */
public class RefusingRegistrationServer extends Thread {
	public final ServerSocket socket;

	/** Listens on a free port of 127.0.0.1. */
	public RefusingRegistrationServer() throws IOException {
		super("Refusing-Registration-Server");
		socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
	}

	/** The address to put into the "nvc_server" setting. */
	public String url() {
		return "http://127.0.0.1:" + socket.getLocalPort() + "/register/eregister3.php";
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
				String line;
				// Read the request head up to the empty line.
				while ((line = in.readLine()) != null && line.length() > 0) {
				}
				byte[] body = "403 Registration refused\n".getBytes("UTF-8");
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
				out.write(body);
				out.flush();
			} catch (IOException e) {
				// A closed socket ends the loop; a broken request only loses that request.
			}
		}
	}

	public void shutdown() throws IOException {
		socket.close();
	}
}
