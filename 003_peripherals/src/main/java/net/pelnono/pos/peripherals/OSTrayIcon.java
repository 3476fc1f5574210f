/*
 * Shows a system-tray icon whose popup menu launches local helper programs and an about box, then
 * polls a local HTTP endpoint and turns device state into tray balloons. The constructor does all
 * the work: it builds the menu, registers the icon, creates the shared HTTP client and then loops
 * forever. It therefore must run on its own thread, and it returns only if the tray is unsupported
 * or the icon cannot be added. doHttpGet feeds the loop, and sendTrayNotification writes through
 * the static trayIcon that the constructor sets first.
 */
package net.pelnono.pos.peripherals;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class OSTrayIcon {
	private static final String HIDE_DRAWER_STATE_CHANGE = "HIDE drawer state change";
	private static final String SHOW_DRAWER_STATE_CHANGE = "SHOW drawer state change";
	private static final Logger LOGGER = LoggerFactory.getLogger(OSTrayIcon.class);
	/**
	 * Built in the constructor only after the icon is registered; the static doHttpGet relies on
	 * it being set before the first poll.
	 */
	private static CloseableHttpClient httpClient;
	private GitInformation gitInformation;
	/**
	 * Read by the polling loop and flipped by the menu toggle on the AWT event thread; when false,
	 * drawer open/closed balloons are suppressed, while error balloons still appear.
	 */
	private boolean showDrawerState = true;
	private MenuItem toggleShowDrawerStatusItem;

	private static final String HTTP = "http";
	private static final String APPLICATION_JSON = "application/json";
	private static final String ACCEPT = "Accept";

	public OSTrayIcon(GitInformation gitInformation, Integer remotePort, boolean hideDrawerStateDefault) {
		LOGGER.info("Starting OS.peripherals tray icon with 'hideDrawerStateDefault={}'", hideDrawerStateDefault);
		// "something" matches no real state or response, so the first real drawer state or error
		// after start always produces a balloon. Afterwards each variable holds the last reported
		// value, which suppresses repeats.
		String lastDeviceState = "something";
		String lastErrorState = "something";
		String lastSignaturtabletState = "something";
		showDrawerState = !hideDrawerStateDefault;
		// Check if the SystemTray is supported
		if (!SystemTray.isSupported()) {
			LOGGER.info("SystemTray is not supported");
			return;
		}

		try {
			this.gitInformation = gitInformation;

			// createImage throws IOException when ospos.gif is not on the classpath; the catch
			// below then skips both the tray and the polling.
			trayIcon = new TrayIcon(createImage("ospos.gif", "tray icon"));

			// Adding components to the popup menu
			PopupMenu popup = new PopupMenu();

			MenuItem peripheralsHello = new MenuItem("OS.peripherals");
			peripheralsHello.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Passes the remote port as the script's single argument, so port 9200 runs
					// startperipheralscontrol.bat 9200; start() returns without waiting for the
					// script.
					String[] command = new String[2];
					command[0] = "startperipheralscontrol.bat";
					command[1] = remotePort.toString();

					try {
						ProcessBuilder pb = new ProcessBuilder(command);
						pb.start();
					} catch (IOException e1) {
						LOGGER.error("Problem launching {} -> {}", command, e1);
					}
				}
			});

			MenuItem reboot = new MenuItem("Reboot System now!");
			reboot.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						ProcessBuilder pb = new ProcessBuilder("reboot.bat");
						pb.start();
					} catch (IOException e1) {
						LOGGER.error("Problem launching reboot.bat", e1);
					}
				}
			});

			MenuItem restartService = new MenuItem("Restart OS.peripherals Service!");
			restartService.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						ProcessBuilder pb = new ProcessBuilder("restartservice.bat");
						pb.start();
					} catch (IOException e1) {
						LOGGER.error("Problem launching restartservice.bat", e1);
					}
				}
			});

			MenuItem application = new MenuItem("OS.pos");
			application.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						ProcessBuilder pb = new ProcessBuilder("startperipherals.bat");
						pb.start();
					} catch (IOException e1) {
						LOGGER.error("Problem launching startperipherals.bat", e1);
					}
				}
			});

			MenuItem display = new MenuItem("OS.pos Customerdisplay");
			display.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						ProcessBuilder pb = new ProcessBuilder("startCustomerDisplay.bat");
						pb.start();
					} catch (IOException e1) {
						LOGGER.error("Problem launching startCustomerDisplay.bat", e1);
					}
				}
			});

			MenuItem teamviewerItem = new MenuItem("Teamviewer Quick Support");
			teamviewerItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						ProcessBuilder pb = new ProcessBuilder("TeamViewerQS.exe");
						pb.start();
					} catch (IOException e1) {
						LOGGER.error("Problem launching TeamViewerQS.exe", e1);
					}
				}
			});

			MenuItem aboutItem = new MenuItem("About");
			aboutItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JOptionPane.showMessageDialog(null, createApplicationInfo(), "About", JOptionPane.INFORMATION_MESSAGE);
				}
			});

			// the label names the action of the next click, also before the first one
			toggleShowDrawerStatusItem = new MenuItem(showDrawerState ? HIDE_DRAWER_STATE_CHANGE : SHOW_DRAWER_STATE_CHANGE);
			toggleShowDrawerStatusItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The label names the action the next click performs: after switching to
					// showing it offers HIDE, and after switching to hiding it offers SHOW.
					showDrawerState = !showDrawerState;
					toggleShowDrawerStatusItem.setLabel(showDrawerState ? HIDE_DRAWER_STATE_CHANGE : SHOW_DRAWER_STATE_CHANGE);
				}
			});

			MenuItem exitItem = new MenuItem("Exit");
			exitItem.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					tray.remove(trayIcon);
					System.exit(0);
				}

			});

			popup.add(application);
			popup.add(display);
			popup.add(peripheralsHello);
			popup.add(this.toggleShowDrawerStatusItem);
			popup.addSeparator();
			popup.add(reboot);
			popup.add(teamviewerItem);
			popup.addSeparator();
			popup.add(aboutItem);
			popup.add(exitItem);

			// setting tray icon
			trayIcon.setPopupMenu(popup);

			// adding tray icon to system tray
			tray = SystemTray.getSystemTray();
			tray.add(trayIcon);

			sendTrayNotification("started", TrayIcon.MessageType.INFO);
		} catch (AWTException | IOException e) {
			LOGGER.error("TrayIcon could not be added.");
			return;
		}

		// All three timeouts are 2000 ms, which bounds how long a single poll can block the loop
		// when the endpoint does not answer.
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(timeout)
				.setConnectionRequestTimeout(timeout)
				.setSocketTimeout(timeout).build();

		httpClient = HttpClientBuilder.create()
				.setDefaultRequestConfig(config)
				.build();

		// Polls roughly every 850 ms plus request time. A failed request returns the "ERROR: ...
		// not reached" text from doHttpGet, which both contains and starts with ERROR. An
		// unreachable service therefore raises one error balloon and one signature-tablet balloon,
		// and no more until the response text changes.
		do {
			String result = "";

			// request error and state changes

			result = doHttpGet("localhost", remotePort, "states", null);
			LOGGER.debug("states result: {}", result);
			if (!result.isEmpty() && this.showDrawerState) {
				// The two drawer checks are independent, so a response containing both markers
				// yields a closed balloon and then an open one, leaving lastDeviceState at open.
				if (result.contains("CASH_SUE_DRAWERCLOSED") && !lastDeviceState.equals("CASH_SUE_DRAWERCLOSED")) {
					lastDeviceState = "CASH_SUE_DRAWERCLOSED";
					sendTrayNotification("Drawer state: closed", TrayIcon.MessageType.INFO);
				}
				if (result.contains("CASH_SUE_DRAWEROPEN") && !lastDeviceState.equals("CASH_SUE_DRAWEROPEN")) {
					lastDeviceState = "CASH_SUE_DRAWEROPEN";
					sendTrayNotification("Drawer state: open", TrayIcon.MessageType.WARNING);
				}
			}

			if (!result.isEmpty() && result.contains("ERROR") && !lastErrorState.equals(result)) {
				lastErrorState = result;
				sendTrayNotification("Error:" + result, TrayIcon.MessageType.ERROR);
			}
			// signature tablet error and state changes
			if (!result.isEmpty() && result.startsWith("ERROR") && !lastSignaturtabletState.equals(result)) {
				lastSignaturtabletState = result;
				sendTrayNotification("Signature tablet state:" + result, TrayIcon.MessageType.INFO);
			}
			try {
				Thread.sleep(850);
			} catch (InterruptedException e) {
				LOGGER.error("states result: {}", result, e);
				tray.remove(trayIcon);
			}
		} while (true);

	}

	/**
	 * These are static, so all instances share one tray icon, one tray and one timeout;
	 * sendTrayNotification reaches them without an instance.
	 */
	private static int timeout = 2000;
	private static TrayIcon trayIcon;
	private static SystemTray tray;

	/**
	 * Returns three fixed header lines. When gitInformation is set, build time, commit time,
	 * commit id and branch follow; with a null gitInformation only the header lines appear.
	 */
	private String createApplicationInfo() {
		String info = "OS.peripherals Tray Integrarion\n";
		info += "(C) 2022 Example Vendor Ltd\n";
		info += "https://www.vendor.example\n";

		info = info + (gitInformation != null
				? "build on " + gitInformation.getGitBuildTime() + "\n" + "committed on " + gitInformation.getGitCommitTime() + " with ID " + gitInformation.getGitCommitID() + " in branch "
						+ gitInformation.getGitBranch()
				: "");

		return info;
	}

	private static String doHttpGet(String pRemoteHost, int pRemotePort, String path, Map<String, String> params) {

		String responseString = "ERROR: http://" + pRemoteHost + "/" + pRemotePort + "/" + path + " not reached";

		URIBuilder builder = new URIBuilder();
		builder.setScheme(HTTP).setHost(pRemoteHost).setPort(pRemotePort);
		builder.setPath(path);
		builder.clearParameters();
		if (params != null) {
			for (String paramKey : params.keySet()) {
				builder.addParameter(paramKey, params.get(paramKey));
			}
		}
		try {

			HttpGet get = new HttpGet(builder.build());
			get.addHeader(ACCEPT, APPLICATION_JSON);

			CloseableHttpResponse response = httpClient.execute(get);

			responseString = EntityUtils.toString(response.getEntity());
			get.releaseConnection();

		} catch (Exception e) {
			LOGGER.debug("exception ignored: ", e);
		}
		return responseString;
	}

	/**
	 * Updates the tooltip to the latest status and pops a balloon. Any failure, such as trayIcon
	 * still being null, is logged and swallowed, and the status is logged at info either way.
	 */
	static void sendTrayNotification(String status, TrayIcon.MessageType messageType) {
		try {
			trayIcon.setToolTip("OS.peripherals: " + status);
			trayIcon.displayMessage("OS.peripherals", status, messageType);
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		LOGGER.info(status);
	}

	// Load the image from the classpath
	protected static Image createImage(String path, String description) throws IOException {

		// A missing resource surfaces as an IOException from getURL, which callers must handle.
		Resource resource = new ClassPathResource(path);

		return (new ImageIcon(resource.getURL(), description)).getImage();
	}

}
