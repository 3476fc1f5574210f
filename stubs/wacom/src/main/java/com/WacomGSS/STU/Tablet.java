// Stand-in for the Wacom STU SDK's tablet connection; written from its callers in 003_peripherals.
// No pad is attached here: connect() reports an STU-430 sized pad, and replay() feeds pen samples
// into the registered handlers as the pad would. Setting the system property "stu.replayFile" to a
// text file with one sample per line ("sw pressure x y", tablet units) replays that file into each
// handler added afterwards, so a signature can be drawn and the buttons pressed on this machine.
package com.WacomGSS.STU;

import com.WacomGSS.STU.Protocol.Capability;
import com.WacomGSS.STU.Protocol.Information;
import com.WacomGSS.STU.Protocol.PenData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tablet {
	private final List<ITabletHandler> handlers = new CopyOnWriteArrayList<>();
	private boolean connected;

	public void connect() throws STUException {
		if (connected)
			throw new STUException("tablet already connected");
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
		handlers.clear();
	}

	public Information getInformation() throws STUException {
		checkConnected();
		return new Information("STU-430", (byte) 1, (byte) 12);
	}

	public Capability getCapability() throws STUException {
		checkConnected();
		return new Capability(9600, 6000, 2540, 320, 200);
	}

	public void addTabletHandler(ITabletHandler handler) {
		handlers.add(handler);
		String file = System.getProperty("stu.replayFile");
		if (file != null) {
			Thread t = new Thread(() -> {
				try {
					for (String line : Files.readAllLines(Paths.get(file))) {
						String[] v = line.trim().split("\\s+");
						if (v.length == 4)
							handler.onPenData(new PenData(1, Integer.parseInt(v[0]), Integer.parseInt(v[1]),
									Integer.parseInt(v[2]), Integer.parseInt(v[3])));
					}
				} catch (IOException | RuntimeException e) {
					handler.onGetReportException(new STUException("replay of " + file + " failed: " + e));
				}
			}, "stu-replay");
			t.setDaemon(true);
			t.start();
		}
	}

	public void removeTabletHandler(ITabletHandler handler) {
		handlers.remove(handler);
	}

	/** Sends the samples to every handler, in order, as pen reports. */
	public void replay(PenData... samples) throws STUException {
		checkConnected();
		for (PenData p : samples)
			for (ITabletHandler h : handlers)
				h.onPenData(p);
	}

	private void checkConnected() throws STUException {
		if (!connected)
			throw new STUException("tablet not connected");
	}
}
