// Stand-in for the van's Arduino, a device: it plays the far end of Robolectric's Bluetooth socket.
// It reads the app's commands (s, h off|frost|night|warm, sa on|off), keeps the heating and light
// state, and answers each command with a status line: 111/222/333/444 heating, t<temperature>,
// v<volt>, 999/000 light. Each command read is also put into commands, for the tests.
package de.galraro.smartwomo;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Arduino extends Thread {
	private static final Pattern COMMAND = Pattern.compile("sa (on|off)|h (off|frost|night|warm)|s");
	private static final List<String> HEATING = Arrays.asList("off", "frost", "night", "warm");

	public final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
	private final InputStream fromApp;
	private final OutputStream toApp;
	private int heating = 0;
	private boolean light = false;

	private Arduino(BluetoothSocket socket) {
		fromApp = shadowOf(socket).getOutputStreamSink();
		toApp = shadowOf(socket).getInputStreamFeeder();
		setDaemon(true);
	}

	/** Pairs an Arduino under this address and name and starts answering on its socket. */
	public static Arduino pair(String address, String name) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		Arduino arduino = new Arduino(device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		arduino.start();
		return arduino;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		try {
			int bytes;
			while ((bytes = fromApp.read(buffer)) > 0) {
				Matcher command = COMMAND.matcher(new String(buffer, 0, bytes));
				while (command.find()) {
					if (command.group(1) != null) light = command.group(1).equals("on");
					if (command.group(2) != null) heating = HEATING.indexOf(command.group(2));
					commands.add(command.group());
					String status = (heating + 1) * 111 + " t21.5 v12.6 " + (light ? "999" : "000");
					toApp.write(status.getBytes());
				}
			}
		} catch (IOException e) {
			// the link is gone
		}
	}
}
