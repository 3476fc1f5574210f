/*
 * Exposes JavaPOS peripherals (line displays, cash drawers, receipt printers and scales) as REST
 * endpoints, with the logical device names taken from a JavaPOS XML configuration file. Nearly
 * every endpoint first calls claimIfNotClaimed, which runs under devicesSync. It loads the
 * registry through initJavaPOS if needed, opens, claims and enables the named device, and caches
 * it in devices until the config file's modification time changes or the reclaim interval runs
 * out. The controller registers itself as listener on printers and drawers and turns their status,
 * error and output-complete events into the shared states, errors and outputCompleted lists, which
 * clients poll. setConfigFile must be called before any claim can succeed.
 */
package net.pelnono.pos.peripherals.rest;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Timer;
import javax.xml.bind.DatatypeConverter;

import jpos.BaseControl;
import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.CashDrawerControl12;
import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.LineDisplayControl12;
import jpos.LineDisplayControl16;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.POSPrinterControl110;
import jpos.POSPrinterControl12;
import jpos.Scale;
import jpos.ScaleConst;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.simple.SimpleServiceManager;
import jpos.services.CashDrawerService12;
import jpos.services.POSPrinterService12;
import jpos.util.DefaultProperties;
import jpos.util.JposProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every jpos device access will call the claim method first. If the device was
 * never claimed before, the claim will do the open, claim and setDeviceEnabled
 * jpos calls in one.
 */
@RestController
@RequestMapping("/devices")
public class PosDevicesController implements StatusUpdateListener, ErrorListener, OutputCompleteListener, JposConst {
	protected static final Logger LOGGER = LoggerFactory.getLogger(PosDevicesController.class);
	/**
	 * Escape character that starts the raw printer control sequences built in setPrintCut,
	 * linefeedToPapercut and setPrintBitmap.
	 */
	private static final String ESC = "\u001b";

	/**
	 * Cache entry pairing an opened control with its logical name and the time it was created;
	 * needsReclaim reads the outer performReclaimInSeconds, so the inner class cannot live without
	 * its controller instance.
	 */
	class OurBaseControl {
		final BaseControl control;
		final String deviceName;
		private Date lastClaim;
		
		public BaseControl getControl() {
			return control;
		}
		
		public Date getLastClaim() {
			return lastClaim;
		}

		public void setLastClaim(Date lastClaim) {
			this.lastClaim = lastClaim;
		}

		/**
		 * @return <c>true</c> when performReclaimInSeconds > 0 and lastclaim longer ago than performReclaimInSeconds
		 *         else <c>false</c>
		 */
		public boolean needsReclaim () {
			// Zero switches cyclic reclaim off; the constructor turns unparsable settings into 0
			// and raises 1 to 9 to 10.
			if (performReclaimInSeconds == 0) {
				return false;
			}
			
			// Example: with performReclaimInSeconds 30 and an entry created 31000 ms ago, 31000 >
			// 30000 yields true, so the next claimIfNotClaimed releases and reopens the device.
			long elapsed = (new Date()).getTime() - lastClaim.getTime();
			boolean result = elapsed > (1000 * performReclaimInSeconds);
			LOGGER.debug("{} needsReclaim? elapsed Time {} -> result {}", deviceName, elapsed, result);
			return result;
		}
		
		/**
		 * The timestamp is set here, and devicesPut builds a new wrapper on every successful
		 * claim, so the reclaim interval restarts with each claim.
		 */
		OurBaseControl(String pDeviceName, BaseControl pControl) {
			deviceName = pDeviceName;
			control = pControl;
			lastClaim = new Date();
		}
	}
	
	/**
	 * Logical device name to claimed control; claimDevice only puts a device here after both
	 * getClaimed and getDeviceEnabled report true.
	 */
	protected ConcurrentHashMap<String, OurBaseControl> devices = new ConcurrentHashMap<String, OurBaseControl>();
	/**
	 * Monitor for claiming, releasing and the cache check in claimIfNotClaimed, so two requests
	 * cannot open the same device at once.
	 */
	private final Object devicesSync = new Object();
	/**
	 * JavaPOS entry registry, replaced on each reload by initJavaPOS and null until the first one.
	 */
	protected JposEntryRegistry props;
	/**
	 * Set by the first successful initJavaPOS and never reset; claimIfNotClaimed and
	 * setPrinterBitmap refuse to work while it is false.
	 */
	private boolean isInit = false;

	/**
	 * Only stored and returned by the slip notification endpoints.
	 */
	private boolean slipNotificationsEnabled = false;

	/**
	 * Reads startup options from Spring properties, where unset keys arrive as the literal "not
	 * set". In tray integration mode it returns at once, so openTimer and performReclaimInSeconds
	 * stay unset.
	 */
	public PosDevicesController(
			@Value("${PosPeripheralsApplication.testOnStartup:not set}") String testOnStartup,
			@Value("${PosPeripheralsApplication.performReclaimInSeconds:not set}") String pPerformReclaimInSeconds,
			@Value("${PosPeripheralsApplication.uploadedBitmaps:not set}") String pUploadedBitmaps,
			@Value("${trayIntegration:false}") boolean pTrayIntegration
			) {
		LOGGER.info("instantiated");
		if (pTrayIntegration) {
			LOGGER.warn("running in systemtray mode - do not start PosDevicesController!");
			return;
		}

		// One-shot device test run 5 seconds after start; each device test has its own try block,
		// so a missing line display does not stop the drawer and printer tests.
		openTimer = new Timer(5000, a -> {
			// at the end of the method stop this timer!

			try {
				LOGGER.info("starting device tests ...");
				// 1. lineDisplay
				LOGGER.info("LineDisplay device test ...");
				linedisplayTest("LineDisplay");
			} catch (Exception e1) {
				LOGGER.error("LineDisplay test failed", e1);
				// ignore
			}
			// 2. cashdrawer
			try {
				LOGGER.info("CashDrawer device test ...");
				// openDrawerMode still holds its field default 0 here, which is not 2, so the test
				// really opens the drawer.
				setOpenDrawer("CashDrawer", openDrawerMode);
			} catch (Exception e1) {
				LOGGER.error("CashDrawer test failed", e1);
				// ignore
			}
			// 3. print
			try {
				LOGGER.info("POSPrinter device test ...");
				quickPrinterTest("POSPrinter");
			} catch (Exception e1) {
				LOGGER.error("POSPrinter test failed", e1);
				// ignore
			}
			// javax.swing.Timer repeats by default; stopping it here makes the tests run only
			// once.
			openTimer.stop();
		});

		LOGGER.info(
				"application.yml: PosPeripheralsApplication.testOnStartup='{}'.  Set to 'true' to enable tests during startup of the service, every other value switches test on startup off.",
				testOnStartup);
		// Only the exact string "true" starts the tests; "not set", "TRUE" or anything else leaves
		// them off.
		if ("true".equals(testOnStartup)) {
			openTimer.start();
		}

		// read POSRefresh in seconds
		LOGGER.info(
				"application.yml: PosPeripheralsApplication.performReclaimInSeconds='{}'.  Set to 0 to disable reclaim or to a value > 10 to enable automated cyclic reclaim of devices.",
				pPerformReclaimInSeconds);
		String posRefresh = pPerformReclaimInSeconds;

		if (posRefresh != null) {
			try {
				// The default "not set" throws NumberFormatException, which the catch maps to 0,
				// so reclaim is off unless a number is configured.
				performReclaimInSeconds = new Integer(posRefresh);
				// Example: 5 becomes 10 and 0 stays 0, so a device is never reclaimed more often
				// than every 10 seconds.
				if (performReclaimInSeconds > 0 && performReclaimInSeconds < 10) {
					performReclaimInSeconds = 10;
				}
			} catch (Exception e) {
				performReclaimInSeconds = 0;
			}
		}

		// read use uploaded bitmaps
		LOGGER.info(
				"application.yml: PosPeripheralsApplication.uploadedBitmaps='{}'.  Set to 'true' to use already uploaded bitmaps in printer to print the logo, 'false' sends the bitmap with every receipt, 'not-set' uses the server setting.",
				pUploadedBitmaps);
		String parameter = pUploadedBitmaps;
		// Only "true" enables use of bitmaps stored in the printer; "not set" and any other value
		// leave the field at its default false.
		if ("true".equals(parameter)) {
			useUploadedBitmapInPrinter = true;
		}
		if (parameter == null || parameter.isEmpty() || "false".equals(parameter)) {
			useUploadedBitmapInPrinter = false;
		}
	}

	/**
	 * Returns null for names not in the cache; callers that cast the result rely on
	 * claimIfNotClaimed having succeeded first.
	 */
	private BaseControl deviceGet(String deviceName) {
		if (devicesContainsKey(deviceName)) {
			return devices.get(deviceName).control;
		} else {
			return null;
		}
	}
	
	/**
	 * Always wraps the device in a new entry, which resets its claim time.
	 */
	private void devicesPut(String deviceName, BaseControl device) {
		devices.put(deviceName, new OurBaseControl(deviceName, device));
	}
	private boolean devicesContainsKey(String deviceName) {
		return devices.containsKey(deviceName);
	}
	
	/**
	 * Absent devices report no reclaim need; claimIfNotClaimed handles absence with its own check.
	 */
	private boolean deviceNeedsReclaim(String deviceName) {
		OurBaseControl d = devices.get(deviceName);
		if (d != null) {
			return d.needsReclaim();
		} else {
			return false;
		}
	}

	private void devicesRemove(String deviceName) {
			devices.remove(deviceName);	

	}
	
	private Set<String> devicesGetKeySet() {
		// Live key view of the concurrent map; releaseDevices iterates it before clearing the map.
		return devices.keySet();
	}
	
	private Set<Map.Entry<String, OurBaseControl>> devicesEntrySet() {
		return devices.entrySet();
	}
	private void devicesClear() {
			devices.clear();
	}
	private boolean devicesIsEmpty() {
		return devices.isEmpty();
	}
	/**
	 * claims and enables the device
	 * 
	 * @param deviceName
	 */
	@PutMapping(path = "/claim")
	public boolean claimDevice(@RequestParam(name = "deviceName", required = true) String deviceName) {
		// The whole claim, including the 2000 ms claim timeout and the 500 ms pause, runs under
		// devicesSync, so every other claimIfNotClaimed caller waits meanwhile.
		synchronized (devicesSync) {
			// Until setConfigFile has run, every claim fails here with false.
			if (configFile == null) {
				LOGGER.debug("claimDevice: configFile not set!");
				return false;
			}
			// prevent multiple claim for already claimed device
			if (devicesContainsKey(deviceName) && !configFileHasChanged(configFile) &&
					!deviceNeedsReclaim(deviceName) ) {
				// A cached device is reused only when the config file's modification time is
				// unchanged and its reclaim interval has not elapsed.
				return true;
			}
			// Otherwise the old instance is disabled, released and closed before a new one is
			// opened, so the new open does not meet a still-open control of the same logical name.
			if (devicesContainsKey(deviceName)) {
				LOGGER.debug("releasing before next claim of {}", deviceName);
				releaseDevice(deviceName, deviceGet(deviceName));
				devicesRemove(deviceName);
			}
	
			// Reloads the registry if the file changed, so the entry lookup below sees the current
			// configuration.
			initJavaPOS();
			// Null for names missing from the file, which leads to the unconfigured branch at the
			// end.
			SimpleEntry entry = (SimpleEntry) props.getJposEntry(deviceName);
			if (entry != null) {
				LOGGER.debug("claiming {}", deviceName);
				try {
					// The deviceCategory property names the control class, for example
					// "POSPrinter" becomes jpos.POSPrinter, which is built through its public
					// no-argument constructor.
					String deviceCategory = "jpos." + entry.getProp("deviceCategory").getValueAsString();
					Constructor<?> c = Class.forName(deviceCategory).getConstructor();
					BaseControl device = (BaseControl) c.newInstance();
					// The nested try blocks unwind in reverse order: a failure after enabling
					// disables, releases and closes; a failure during claim only closes; a failure
					// in open only logs.
					device.open(deviceName);
	
					try {
						// Waits at most 2000 ms for exclusive access before JavaPOS throws.
						device.claim(2000);
	
						try {
							device.setDeviceEnabled(true);
	
							try {
								if (device instanceof POSPrinter) {
									// Printer states are cleared before the listeners are added so
									// that flags from a previous instance do not survive. A single
									// newline is printed as the first output, and the map mode is
									// set to metric before the first barcode call, whose heights
									// are then in metric map mode units.
									clearPrinterStates();
									((POSPrinter) device).printNormal(POSPrinterConst.PTR_S_RECEIPT, "\n");
									((POSPrinter) device).addStatusUpdateListener(this);
									((POSPrinter) device).addErrorListener(this);
									((POSPrinter) device).addOutputCompleteListener(this);
									((POSPrinter) device).setMapMode(POSPrinterConst.PTR_MM_METRIC);
									((POSPrinter) device).setRecLetterQuality(true);
									// Seeds the idle state, because no status event may arrive
									// right after enabling.
									decodePOSPrinterStatus(POSPrinterConst.PTR_SUE_IDLE);
								}
								if (device instanceof CashDrawer) {
									// Drawer states are cleared for the same reason as the printer
									// states.
									clearCashDrawerStates();
									((CashDrawer) device).addStatusUpdateListener(this);

									// The IgnoreOpenDrawerState entry property makes
									// decodeCashDrawerStatus record openings under the IGNORE-
									// name; the flag is one shared field, so the drawer claimed
									// last sets it.
									JposEntry.Prop prop = entry.getProp("IgnoreOpenDrawerState");
									if (prop != null) {
										ignoreOpenDrawerState = "true".equals(prop.getValueAsString());
									} else {
										ignoreOpenDrawerState = false;
									}

									// The current drawer position is read once and fed through the
									// same decoder as later events, so states is correct right
									// after the claim.
									int drawerStatus = ((CashDrawer) device).getDrawerOpened() ? CashDrawerConst.CASH_SUE_DRAWEROPEN : CashDrawerConst.CASH_SUE_DRAWERCLOSED;
									decodeCashDrawerStatus(drawerStatus);
								}
								// Example of the timeout rule: "1500" is kept, while "1000",
								// "10000", "abc" or a missing property all give 2000 ms; the value
								// is later passed to readWeight.
								if (device instanceof Scale) {
									// get properties for communication timeout
									String val;
									if (entry.hasPropertyWithName("communicationTimeout")
											&& (val = (String) entry.getPropertyValue("communicationTimeout")) != null) {

										try {
											int communicationTimeout = Integer.parseInt(val);

											if (communicationTimeout > 1000 && communicationTimeout < 10000) {
												communicationTimeouts.put(deviceName, communicationTimeout);
											} else {
												LOGGER.info(
														"set 'communicationTimeout' to 2000ms. PropertyValue 'communicationTimeout' is not set to a value between 1000 and 10000 in {} for device {}.",
														configFile, deviceName);
												communicationTimeouts.put(deviceName, 2000);
											}
										} catch (Exception e) {
											LOGGER.info(
													"set 'communicationTimeout' to 2000ms. PropertyValue 'communicationTimeout' is not set to a value between 1000 and 10000 in {} for device {}.",
													configFile, deviceName);
											communicationTimeouts.put(deviceName, 2000);
										}
									} else {
										LOGGER.info(
												"set 'communicationTimeout' to 2000ms. PropertyValue 'communicationTimeout' is not set in {} for device {}.",
												configFile, deviceName);
										communicationTimeouts.put(deviceName, 2000);
									}
								}
	
	
								// The device is cached only if it really reports claimed and
								// enabled; otherwise the JposException below goes through the
								// unwind chain.
								if (Boolean.TRUE.equals(device.getClaimed()) && Boolean.TRUE.equals(device.getDeviceEnabled())) {
									devicesPut(deviceName, device);
									// Short pause before the device is used the first time.
									Thread.sleep(500); // short pause before the device is used the first time
									LOGGER.info("claimed {}", deviceName);
									return true;
								}
								throw new JposException(JposConst.JPOS_E_FAILURE, deviceName + " not claimed or not enabled");
	
							} catch (Exception ex) {
								device.setDeviceEnabled(false);
								throw ex;
							}
						} catch (Exception ex) {
							device.release();
							throw ex;
						}
					} catch (Exception ex) {
						device.close();
						throw ex;
					}
				} catch (Exception ex) {
					// Every failure ends here with false and logs java.library.path next to the
					// error.
					LOGGER.error("device init error: ", ex);
					if (ex instanceof JposException) {
						if (((JposException) ex).getOrigException() != null) {
							LOGGER.error(((JposException) ex).getOrigException().getMessage());
						}
					}
					LOGGER.error("check path for dll access:{}", System.getProperty("java.library.path"));
					return false;
				}
			}
			// Each unknown name is logged as an error once, then remembered in unconfiguredDevices
			// so repeated calls stay quiet.
			if (!unconfiguredDevices.contains(deviceName)) {
				unconfiguredDevices.add(deviceName);
				LOGGER.error("{} is not configured", deviceName);
			}
			return false;
		}
	}

	/**
	 * releases all claimed devices
	 */
	@PutMapping(path = "/release")
	public boolean releaseDevices() {
		// Always returns true; errors of single devices are logged inside releaseDevice and do not
		// stop the loop.
		LOGGER.debug("releaseDevices");
		synchronized (devicesSync) {
			for (String deviceName : devicesGetKeySet()) {
				releaseDevice(deviceName, deviceGet(deviceName));
			}
			
			// The map is cleared only after every device has been released, so the next access
			// claims a fresh instance.
			devicesClear();
			
		}
		return true;
	}

	protected void releaseDevice(String deviceName, BaseControl device) {
		// Null devices and devices already in JPOS_S_CLOSED are skipped.
		if (device != null && device.getState() != JposConst.JPOS_S_CLOSED) {
			try {
				LOGGER.debug("releasing {} ...", deviceName);
				// The status listener is removed and the drawer or printer states are cleared, so
				// the shared states list no longer reports a released device.
				if (device instanceof CashDrawer) {
					((CashDrawer) device).removeStatusUpdateListener(this);
					clearCashDrawerStates();
				}
				if (device instanceof POSPrinter) {
					((POSPrinter) device).removeStatusUpdateListener(this);
					clearPrinterStates();
				}
				// Destroys windows until window 0, the device window, is current, then clears its
				// text; a JposException from the window loop is swallowed so clearText still runs.
				if (device instanceof LineDisplay ) {
					try {
						while (((LineDisplay) device).getCurrentWindow() > 0) {
							((LineDisplay) device).destroyWindow();
						}
					} catch (JposException ex) {
						// ignore exception
					}
					((LineDisplay) device).clearText();
				}
				// Undoes the claim steps in reverse order: disable, release, close.
				device.setDeviceEnabled(false);
				device.release();
				device.close();
				LOGGER.info("released {}", deviceName);
			} catch (Exception e) {
				LOGGER.error("Error releasing {}.", deviceName, e);
			}
		}
	}

	private String configFile;

	/**
	 * Synchronized on the controller instance, not on devicesSync. It does nothing once
	 * initialized, unless the config file's modification time changed.
	 */
	public synchronized boolean initJavaPOS() {
		if (isInit && !configFileHasChanged(configFile)) {
			LOGGER.debug("initJavaPOS - skipped");
			return true;
		}

		File cf = new File(configFile);
		// The modification time is stored before loading, so configFileHasChanged compares against
		// the file state of this load.
		lastModified = cf.lastModified();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("ConfigFile={}", configFile);
			LOGGER.debug("Library path={}", System.getProperty("java.library.path"));

			LOGGER.debug("PATH={}", System.getenv("PATH"));
		}

		if (configFile == null || configFile.length() <= 0) {
			LOGGER.error("POS setupfile is invalid {}", configFile);
			return isInit;
		}
		// A string that parses as a URL is passed as populatorFileURL, anything else as a plain
		// file path. These system properties are JVM-wide and must be set before DefaultProperties
		// loads them.
		try {
			new URL(configFile);
			System.setProperty("jpos.config.populatorFileURL", configFile);
		} catch (MalformedURLException e) {
			System.setProperty("jpos.config.populatorFile", configFile);
		}
		// Forces the simple XML populator and the simple service manager, whatever the JavaPOS
		// properties file says.
		System.setProperty("jpos.config.regPopulatorClass", "jpos.config.simple.xml.SimpleXmlRegPopulator");
		System.setProperty("jpos.config.serviceManagerClass", "jpos.loader.simple.SimpleServiceManager");
		JposProperties jposProperties = new DefaultProperties();
		jposProperties.loadJposProperties();
		// A new service manager loads a new registry on each reload; props is only replaced after
		// the load has finished.
		SimpleServiceManager serviceManager = new SimpleServiceManager(jposProperties);
		serviceManager.getEntryRegistry().load();
		this.props = serviceManager.getEntryRegistry();
		isInit = true;
		LOGGER.info("POS is initialized");
		return isInit;
	}

	/**
	 * Compares the file's current modification time with the one stored by initJavaPOS.
	 * File.lastModified returns 0 for a missing file, so a file that stays missing counts as
	 * unchanged.
	 */
	private boolean configFileHasChanged(String configFile) {

		File cf = new File(configFile);

		return lastModified != cf.lastModified();
	}

	/**
	 * Diagnostic dump of host, library path, config file, claimed devices and every registry entry
	 * with its properties, one string per line.
	 */
	@GetMapping(path = "/posParameters")
	public List<String> getPOSParameters() {
		List<String> response = new ArrayList<String>();
		try {
			InetAddress netAddress = InetAddress.getLocalHost();
			response.add("Host: " + netAddress.getHostName());
		} catch (UnknownHostException e) {
			LOGGER.error("", e);
		}
		response.add("Library path: " + System.getProperty("java.library.path"));
		response.add("ConfigFile: " + this.configFile);
		if (!devicesIsEmpty()) {
			response.add("Claimed devices:" + devicesGetKeySet());
		} else {
			response.add("Claimed devices: no devices claimed yet!");
		}

		// Makes sure props is loaded before the registry entries are listed.
		initJavaPOS();
		Enumeration<JposEntry> es = props.getEntries();
		while (es.hasMoreElements()) {
			JposEntry e = es.nextElement();
			Iterator<JposEntry.Prop> i = e.getProps();
			if (e.getLogicalName() != null) {
				response.add("DEVICE: " + e.getLogicalName());
			}
			response.add("{");
			while (i.hasNext()) {
				JposEntry.Prop p = i.next();
				if (p.getName() != null) {
					if (p.getValueAsString() != null) {
						response.add(p.getName() + ": '" + p.getValueAsString());
					} else {
						response.add(p.getName() + ": (null)");
					}

				}
			}
			response.add("}");
		}

		return response;

	}

	@GetMapping(path = "/retrieveStatistics")
	public String[] retrieveStatistics(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		// Unlike most endpoints, a failed claim here is reported as a JposException instead of a
		// false result.
		if (!claimIfNotClaimed(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}

		BaseControl device = deviceGet(deviceName);
		// current scale
		if (device instanceof Scale && ((Scale) device).getCapStatisticsReporting()) {
			try {
				// A 13-element buffer is handed to the device's retrieveStatistics; the scale
				// branch passes it with all elements null.
				String[] statisticsBuffer = new String[13];

				LOGGER.debug("retrieveStatistics from {}", deviceName);

				((Scale) device).retrieveStatistics(statisticsBuffer);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("retrieveStatistics from {}: {}", deviceName, Arrays.toString(statisticsBuffer));
				}

				return statisticsBuffer;

			} catch (Exception ex) {
				LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
				throw ex;
			}
		} else if (device instanceof CashDrawer && ((CashDrawer) device).getCapStatisticsReporting()) {
			try {
				// The drawer branch, like the line display branch, sets only the first element to
				// an empty string before the call.
				String[] statisticsBuffer = new String[13];
				statisticsBuffer[0] = "";

				LOGGER.debug("retrieveStatistics from {}", deviceName);

				((CashDrawer) device).retrieveStatistics(statisticsBuffer);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("retrieveStatistics from {}: {}", deviceName, Arrays.toString(statisticsBuffer));
				}

				return statisticsBuffer;

			} catch (Exception ex) {
				LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
				throw ex;
			}
		} else if (device instanceof POSPrinter && ((POSPrinter) device).getCapStatisticsReporting()) {
			try {
				String[] statisticsBuffer = new String[13];
				// The printer branch fills all 13 elements with empty strings before the call.
				for (int i = 0; i < statisticsBuffer.length; i++) {
					statisticsBuffer[i] = "";
				}

				LOGGER.debug("retrieveStatistics from {}", deviceName);

				((POSPrinter) device).retrieveStatistics(statisticsBuffer);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("retrieveStatistics from {}: {}", deviceName, Arrays.toString(statisticsBuffer));
				}

				return statisticsBuffer;

			} catch (Exception ex) {
				LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
				throw ex;
			}
		} else if (device instanceof LineDisplay && ((LineDisplay) device).getCapStatisticsReporting()) {
			try {
				String[] statisticsBuffer = new String[13];
				statisticsBuffer[0] = "";

				LOGGER.debug("retrieveStatistics from {}", deviceName);

				((LineDisplay) device).retrieveStatistics(statisticsBuffer);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("retrieveStatistics from {}: {}", deviceName, Arrays.toString(statisticsBuffer));
				}

				return statisticsBuffer;

			} catch (Exception ex) {
				LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
				throw ex;
			}
		}

		// Devices of another type, or without statistics reporting, get this single-element marker
		// array.
		String[] res = new String[1];
		res[0] = "Statisticsreporting_NOT_SUPPORTED!";
		return res;
	}

	/**
	 * Returns "net gross tare" as one space-separated string; every value that readWeight does not
	 * overwrite stays at the -10000 default, and a failed claim adds a trailing text.
	 */
	@GetMapping(path = "/readAllWeights")
	public String getAllWeights(@RequestParam(name = "deviceName", required = true) String deviceName) {
		// default return 3 values in g:
		// [ <netWeight>, <grossWeight>, <tareWeight> ]
		int[] weightData = new int[3];
		// default -10kg
		weightData[2] = -10000;
		weightData[1] = -10000;
		weightData[0] = -10000;
		// just to be sure we access the right device if one was deregistered
		// for any reason we redo the claim
		if (!claimIfNotClaimed(deviceName)) {
			return Integer.toString(weightData[0]) + " " + Integer.toString(weightData[1]) + " "
					+ Integer.toString(weightData[2]) + " " + "device not claimed or not configured";
		}

		LOGGER.debug("readAllWeights from {}: send request", deviceName);

		// Any readWeight failure, including a ClassCastException when the device is not a scale,
		// is only logged, and the default values are still returned.
		try {
			((Scale) deviceGet(deviceName)).readWeight(weightData, communicationTimeouts.get(deviceName));
		} catch (JposException e) {
			LOGGER.error("general error readAllWeights for device:{} ex:", deviceName, e);
		} catch (Exception ex) {
			LOGGER.error("general error readAllWeights for device:{} ex:", deviceName, ex);
		}

		LOGGER.debug("readAllWeights from {}: net:{}, gross:{}, tare:{}", deviceName, weightData[0], weightData[1],
				weightData[2]);

		// always return <netWeight> <grossWeight> <tareWeight>
		return Integer.toString(weightData[0]) + " " + Integer.toString(weightData[1]) + " "
				+ Integer.toString(weightData[2]);
	}

	/**
	 * Returns weightData[0] divided by 1000.0; example: 1250 becomes 1.25, and the -10000000
	 * default becomes -10000.0, which marks a failed claim or read.
	 */
	@GetMapping(path = "/readNetWeight")
	public Double getReadWeight(@RequestParam(name = "deviceName", required = true) String deviceName) {
		int[] weightData = new int[3];
		weightData[2] = -10000000;
		weightData[1] = -10000000;
		weightData[0] = -10000000;
		// just to be sure we access the right device if one was deregistered
		// for any reason we redo the claim
		Double result;
		if (!claimIfNotClaimed(deviceName)) {
			return 1.0 * weightData[0] / 1000.0;
		}

		LOGGER.debug("readNetWeight from {}: send request", deviceName);

		try {
			((Scale) deviceGet(deviceName)).readWeight(weightData, communicationTimeouts.get(deviceName));
		} catch (JposException e) {
			LOGGER.error("general error readNetWeight for device:{} ex:", deviceName, e);
		} catch (Exception ex) {
			LOGGER.error("general error readNetWeight for device:{} ex:", deviceName, ex);
		}

		// Any failed read leaves the default, so callers see -10000.0 instead of an exception.
		result = 1.0 * weightData[0] / 1000.0;

		LOGGER.debug("readNetWeight from {}: {}", deviceName, result);

		return result;
	}

	@GetMapping(path = "/readTareWeight")
	public Double getReadTareWeight(@RequestParam(name = "deviceName", required = true) String deviceName) {
		// Default -10000000, which becomes -10000.0 after the division by 1000.0 when the claim or
		// read fails.
		int tareWeight = -10000000;
		// just to be sure we access the right device if one was deregistered
		// for any reason we redo the claim
		if (!claimIfNotClaimed(deviceName)) {
			return 1.0 * tareWeight / 1000.0;
		}

		LOGGER.debug("readTareWeight from {}: send request", deviceName);

		try {
			// Scales without tare capability report 0 instead of the failure default.
			if (((Scale) deviceGet(deviceName)).getCapTareWeight()) {
				tareWeight = ((Scale) deviceGet(deviceName)).getTareWeight();
			} else {
				tareWeight = 0;
			}
		} catch (JposException e) {
			LOGGER.error("general error readWeight for device:{} ex:", deviceName, e);
		} catch (Exception ex) {
			LOGGER.error("general error readWeight for device:{} ex:", deviceName, ex);
		}

		Double result = 1.0 * tareWeight / 1000.0;

		LOGGER.debug("readTareWeight from {}: {}", deviceName, result);

		return result;
	}

	@GetMapping(path = "/weightUnit")
	public String getWeightUnit(@RequestParam(name = "deviceName", required = true) String deviceName) {
		// just to be sure we access the right device if one was deregistered
		// for any reason we redo the claim
		if (!claimIfNotClaimed(deviceName)) {
			return "";
		}

		LOGGER.debug("getWeightUnit from {}: send request", deviceName);

		// Unit codes other than the four mapped ones give an empty string, a device error gives
		// null and a failed claim gives "".
		try {
			String result = "";
			int unitType = ((Scale) deviceGet(deviceName)).getWeightUnit();

			switch (unitType) {
			case ScaleConst.SCAL_WU_GRAM:
				result = "g";
				break;
			case ScaleConst.SCAL_WU_KILOGRAM:
				result = "kg";
				break;
			case ScaleConst.SCAL_WU_OUNCE:
				result = "oz";
				break;
			case ScaleConst.SCAL_WU_POUND:
				result = "pound";
				break;
			}
			LOGGER.debug("getWeightUnit from {}: {}", deviceName, result);

			return result;
		} catch (JposException e) {
			LOGGER.error("general error getWeightUnit for device:{} ex:", deviceName, e);
		} catch (Exception ex) {
			LOGGER.error("general error getWeightUnit for device:{} ex:", deviceName, ex);
		}

		return null;
	}

	@PutMapping(path = "/scaleDisplayText")
	public void setScaleDisplayText(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "displayText", required = true) String displayText) {
		// just to be sure we access the right device if one was deregistered
		// for any reason we redo the claim
		if (!claimIfNotClaimed(deviceName)) {
			return;
		}

		try {
			if (((Scale) deviceGet(deviceName)).getCapDisplayText()) {
				((Scale) deviceGet(deviceName)).displayText(displayText);
				LOGGER.debug("setScaleDisplayText on {}: {}", deviceName, displayText);
			}
		} catch (JposException e) {
			LOGGER.error("general error scaleDisplayText for device:{} text:{} ex:", deviceName, displayText, e);
		} catch (Exception ex) {
			LOGGER.error("general error scaleDisplayText for device:{} text:{} ex:", deviceName, displayText, ex);
		}
	}

	@PutMapping(path = "/tareWeight")
	public void setTareWeight(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "tareWeight", required = true) String tareWeightInGramms) {
		// just to be sure we access the right device if one was deregistered
		// for any reason we redo the claim
		if (!claimIfNotClaimed(deviceName)) {
			return;
		}

		try {
			// A null or empty value is treated as "0", so it clears the tare; a non-numeric value
			// fails in parseInt and is only logged.
			if (null == tareWeightInGramms || tareWeightInGramms.isEmpty()) {
				tareWeightInGramms = "0";
			}
			// The tare is set only on scales that report tare capability; otherwise the call does
			// nothing.
			if (((Scale) deviceGet(deviceName)).getCapTareWeight()) {
				int tareWeight = Integer.parseInt(tareWeightInGramms);

				((Scale) deviceGet(deviceName)).setTareWeight(tareWeight);
				LOGGER.debug("setTareWeight on {}: {}", deviceName, tareWeight);
			}
		} catch (JposException e) {
			LOGGER.error("general error tareWeight for device:{} text:{} ex:", deviceName, tareWeightInGramms, e);
		} catch (Exception ex) {
			LOGGER.error("general error tareWeight for device:{} text:{} ex:", deviceName, tareWeightInGramms, ex);
		}
	}

	@PostMapping(path = "/zeroScale")
	public void setZeroScale(@RequestParam(name = "deviceName", required = true) String deviceName) {
		// just to be sure we access the right device if one was deregistered
		// for any reason we redo the claim
		if (!claimIfNotClaimed(deviceName)) {
			return;
		}

		try {
			// Zeroing only happens on scales that report the capability; otherwise the call does
			// nothing.
			if (((Scale) deviceGet(deviceName)).getCapZeroScale()) {
				((Scale) deviceGet(deviceName)).zeroScale();
				LOGGER.debug("setZeroScale {} ", deviceName);
			}
		} catch (JposException e) {
			LOGGER.error("general error zeroScale for device:{} ex:", deviceName, e);
		} catch (Exception ex) {
			LOGGER.error("general error zeroScale for device:{} ex:", deviceName, ex);
		}
	}

	@PutMapping(path = "/displayLine")
	public boolean setDisplayLine(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "displayLine", required = true) String displayLine) {
		// Input is "text" or "text|attribute"; example: "Total 9,99|1" shows "Total 9,99" with
		// attribute 1, and a non-numeric attribute ends in the generic catch with false.
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		// Input: <text> or <text>|<attribute>
		String[] parts = displayLine.split("\\|");

		try {
			LOGGER.debug("setDisplayLine: '{}' started", displayLine);
			
			// An existing window is destroyed first, so each line starts in a fresh window.
			if (((LineDisplay) deviceGet(deviceName)).getCurrentWindow() > 0) {
				setDestroyWindow(deviceName, "");
			}

			// setCreateWindow clamps this request to the display size: on a 2 by 20 display it
			// creates a 2-row, 20-column viewport over a 128-column window.
			setCreateWindow(deviceName, "0|0|1|20|2|255");

			// The marquee settings only apply while a window other than the device window is
			// current, which the createWindow above provides.
			setMarqueeType(deviceName, LineDisplayConst.DISP_MT_INIT);
			setMarqueeFormat(deviceName, LineDisplayConst.DISP_MF_WALK);
			setMarqueeRepeatWait(deviceName, 200);
			setMarqueeUnitWait(deviceName, 100);
			// After writing, text longer than 20 characters starts a left-scrolling marquee and
			// shorter text stays static; example: a 25-character line scrolls, a 12-character line
			// does not.
			if (parts.length > 1) {
				((LineDisplay) deviceGet(deviceName)).displayTextAt(0, 0, parts[0],
						new Integer(parts[1].trim()).intValue());
			} else {
				((LineDisplay) deviceGet(deviceName)).displayTextAt(0, 0, parts[0], 0);
			}

			// restart marquee

			setMarqueeType(deviceName, parts[0].length() > 20 ? LineDisplayConst.DISP_MT_LEFT : LineDisplayConst.DISP_MT_NONE);

			LOGGER.debug("setDisplayLine: '{}' end", displayLine);

			return true;
		} catch (JposException e) {
			LOGGER.error("general error displayLine for device:{} text:{} ex:", deviceName, displayLine, e);
		} catch (Exception ex) {
			LOGGER.error("general error displayLine for device:{} text:{} ex:", deviceName, displayLine, ex);
		}
		return false;
	}

	/**
	 * The flag is fixed by the constructor; the request value is only logged.
	 */
	@PutMapping(path = "/uploadedBitmaps")
	public boolean setUploadedBitmap(
			@RequestParam(name = "uploadedBitmaps", required = true) boolean pUploadedBitmaps) {
		LOGGER.debug("setUploadedBitmap({}): {} - ignored", pUploadedBitmaps, useUploadedBitmapInPrinter);
		return true;
	}

	/**
	 * Register id to path of a temporary BMP file (file route); the next map holds register id to
	 * Base64 BMP data (memory route).
	 */
	private Map<Integer, String> printerBitmaps = new HashMap<>();
	private Map<Integer, String> printerBitmapByteArrays = new HashMap<>();

	@PostMapping(path = "/printerBitmap")
	public boolean setPrinterBitmap(
			@RequestPart(name = "registerId", required = true) String registerId,
			@RequestPart(name = "image", required = true) MultipartFile image) {
		// Needs a loaded registry for getImageWidth but does not claim the printer, so the device
		// found below is null when the printer has not been claimed yet.
		if (!isInit) {
			return false;
		}

		LOGGER.debug("setPrinterBitmap ");

		File tempFile = null;
		String deviceName = "POSPrinter";
		// registerId must be an integer; it is parsed outside the try block, so a
		// NumberFormatException goes to the caller instead of becoming false.
		Integer key = new Integer(registerId);
		// In uploaded-bitmap mode an id already stored in either map is not processed again.
		if (useUploadedBitmapInPrinter &&
			(printerBitmapByteArrays.containsKey(key) || printerBitmaps.containsKey(key))) {
			return true;
		}
		Object device = null;
		synchronized (devicesSync) {
			device = deviceGet(deviceName);
		}
		
		// The memory route is used only when bitmaps are not stored in the printer and the device
		// implements POSPrinterControl110; a null device makes this false and selects the file
		// route.
		Boolean bIsNewerVersion = !useUploadedBitmapInPrinter && (device instanceof POSPrinterControl110);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			InputStream bais = new ByteArrayInputStream(image.getBytes());
			BufferedImage img = ImageIO.read(bais);
			// The target width comes from the entry; the height keeps the aspect ratio with
			// integer division, for example 600 by 300 at width 200 gives 300 * 200 / 600 = 100.
			int imgWidth = getImageWidth(deviceName, device);
			int imgHeight = img.getHeight() * imgWidth / img.getWidth();
			// Images no wider than the target keep their own size, so they are never scaled up.
			if (img.getWidth() <= imgWidth) {
				imgWidth = img.getWidth();
				imgHeight = img.getHeight();
			}

			if (LOGGER.isDebugEnabled()) {
				ColorModel cm = img.getColorModel();
				LOGGER.debug("received image {} H:{} W:{}, ColorModel: {}, Colospace.Type: {}",
						image.getName(), img.getWidth(), img.getHeight(), cm, cm.getColorSpace().getType());
			}

			LOGGER.info("convert file to black/white and {}x{}", imgWidth, imgHeight);

			// TYPE_BYTE_BINARY stores one bit per pixel, so drawing into it turns the image into
			// black and white.
			BufferedImage blackWhite = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_BYTE_BINARY);
			Graphics2D g2d = blackWhite.createGraphics();
			if (img.getHeight() < imgHeight) {imgHeight = img.getHeight();}
			g2d.drawImage(img, 0, 0, imgWidth, imgHeight, 0, 0, img.getWidth(), img.getHeight(), null);

			// differentiate between POSPrinterControl12 (file only)
			// and POSPrinterControl110 (set it directly)
			if (bIsNewerVersion) {
				// In memory route the BMP is encoded and kept as Base64 in
				// printerBitmapByteArrays, where setPrintBitmap reads it.
				ImageIO.write(blackWhite, "BMP", baos);
				printerBitmapByteArrays.put(key, DatatypeConverter.printBase64Binary(baos.toByteArray()));
				LOGGER.debug("image added to printerBitmapByteArrays. Size: {}", printerBitmapByteArrays.size());
			} else {
				// Files go to ./images under the working directory and are deleted when the JVM
				// exits, so stored paths are only valid for the life of the process.
				File imagesDir = new File("./images");

				if ( !imagesDir.exists() ) {
					imagesDir.mkdirs();
				}
				tempFile = File.createTempFile("printerBitmap-" + registerId + "-", ".bmp", imagesDir);
				tempFile.deleteOnExit();
				ImageIO.write(blackWhite, "BMP", tempFile);
				String path = tempFile.getPath();
				printerBitmaps.put(key, path);
				LOGGER.debug("image '{}' added to printerBitmaps. Size: {}", key, printerBitmaps.size());
				
				// In uploaded mode the file is also registered in the printer under the register
				// id, centered and half the receipt line width wide; setPrintBitmap later prints
				// it by that number.
				if (useUploadedBitmapInPrinter) {
					
					((POSPrinterControl12) device).setBitmap(key, POSPrinterConst.PTR_S_RECEIPT, path,
							((POSPrinterControl12) device).getRecLineWidth() / 2, POSPrinterConst.PTR_BM_CENTER);
					LOGGER.debug("image '{}' uploaded to printer", key);
				}
			}

			// Disposed only on the success path; any exception returns false before this line.
			g2d.dispose();
		} catch (Exception ex) {
			LOGGER.error("setPrinterBitmap exception", ex);
			return false;
		}

		return true;
	}

	@PutMapping(path = "/deviceBrightness")
	public boolean setDeviceBrightness(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "deviceBrightness", required = true) Integer deviceBrightness) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		try {
			// Brightness is set only if the display reports the capability; the call returns true
			// in both cases.
			if (((LineDisplayControl12) deviceGet(deviceName)).getCapBrightness()) {
				((LineDisplayControl12) deviceGet(deviceName)).setDeviceBrightness(deviceBrightness);
			} else {
				LOGGER.info("{} can not set device Brightness ", deviceName);
			}
			LOGGER.debug("setDeviceBrightness: {}", deviceBrightness);
			return true;
		} catch (JposException e) {
			LOGGER.error("jpos error deviceBrightness for device:{} and:{} ex:", deviceName, deviceBrightness, e);
			return false;
		}
	}
	
	@PutMapping(path = "/blinkRate")
	public boolean setBlinkRate(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "blinkRate", required = true) Integer blinkRate) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		try {
			BaseControl device = deviceGet(deviceName);
			// Only LineDisplayControl16 devices get the blink rate; older controls skip it and
			// still return true, and false comes only from a missing capability or a
			// JposException.
			if (device instanceof  LineDisplayControl16) 	 {
			 if (!((LineDisplayControl16) device).getCapBlinkRate()) {
					LOGGER.info("{} does not support blinkRate", deviceName);
					return false;
				}
			((LineDisplayControl16) device).setBlinkRate(blinkRate);
			}
			LOGGER.debug("setBlinkRate: {}", blinkRate);
			return true;

		} catch (JposException e) {
			LOGGER.error("jpos error blinkRate for device:{} and:{} ex:", deviceName, blinkRate, e);
			return false;
		}
	}

	@PutMapping(path = "/cursorType")
	public boolean setCursorType(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "cursorType", required = true) Integer cursorType) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		try {
			BaseControl device = deviceGet(deviceName);
			// Only LineDisplayControl16 devices get the cursor type; other devices skip it and the
			// call still returns true.
			if (device instanceof  LineDisplayControl16) {
			((LineDisplayControl16) device).setCursorType(cursorType);
			}
				LOGGER.debug("setCursorType: {}", cursorType);
				return true;
			
		} catch (JposException e) {
			LOGGER.error("jpos error cursorType for device:{} and:{} ex:", deviceName, cursorType, e);
			return false;
		}
	}

	@PutMapping(path = "/marqueeFormat")
	public boolean setMarqueeFormat(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "marqueeFormat", required = true) Integer marqueeFormat) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		try {
			// Applied only when the display supports horizontal marquees; the call returns true
			// either way.
			if (((LineDisplayControl12) deviceGet(deviceName)).getCapHMarquee()) {
				((LineDisplayControl12) deviceGet(deviceName)).setMarqueeFormat(marqueeFormat);
				LOGGER.debug("setMarqueeFormat: {}", marqueeFormat);
			}
			return true;
		} catch (JposException e) {
			LOGGER.error("jpos error marqueeFormat for device:{} and:{} ex:", deviceName, marqueeFormat, e);
			return false;
		}
	}

	@PutMapping(path = "/marqueeRepeatWait")
	public boolean setMarqueeRepeatWait(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "marqueeRepeatWait", required = true) Integer marqueeRepeatWait) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		try {
			// Applied only with horizontal marquee support; returns true either way.
			if (((LineDisplayControl12) deviceGet(deviceName)).getCapHMarquee()) {
				((LineDisplayControl12) deviceGet(deviceName)).setMarqueeRepeatWait(marqueeRepeatWait);
				LOGGER.debug("setMarqueeRepeatWait: {}", marqueeRepeatWait);
			}
			return true;
		} catch (JposException e) {
			LOGGER.error("jpos error marqueeRepeatWait for device:{} and:{} ex:", deviceName, marqueeRepeatWait, e);
			return false;
		}
	}

	@PutMapping(path = "/marqueeType")
	public boolean setMarqueeType(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "marqueeType", required = true) Integer marqueeType) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		try {
			// The marquee type is set only while a window other than the device window is current
			// and the display supports horizontal marquees; otherwise the call does nothing and
			// still returns true.
			if (((LineDisplayControl12) deviceGet(deviceName)).getCurrentWindow() > 0) {
				if (((LineDisplayControl12) deviceGet(deviceName)).getCapHMarquee()) {
					((LineDisplayControl12) deviceGet(deviceName)).setMarqueeType(marqueeType);
				}
				LOGGER.debug("setMarqueeType: {}", marqueeType);
			}
			return true;
		} catch (JposException e) {
			LOGGER.error("jpos error marqueeType for device:{} and:{} ex:", deviceName, marqueeType, e);
			return false;
		}
	}

	/**
	 * just to be sure we access the right device if one was deregistered for any
	 * reason we redo the claim
	 * 
	 * @param deviceName
	 * @return true, if JavaPOS is initialized and the device is claimed. False, if not.
	 */
	private boolean claimIfNotClaimed(String deviceName) {
		// Claims when the device is absent or due for reclaim. claimDevice's result is ignored:
		// success is judged by map membership and isInit afterwards. claimDevice takes the same
		// monitor again, which Java intrinsic locks allow because they are reentrant.
		synchronized (devicesSync) {
			if (!devicesContainsKey(deviceName) || (deviceNeedsReclaim(deviceName))) {
				claimDevice(deviceName);
			}
			if (!isInit || !devicesContainsKey(deviceName)) {
				LOGGER.error("claiming device {} right before a call to the device FAILED!", deviceName);
				return false;
			}
			return true;
		}
	}

	@PutMapping(path = "/marqueeUnitWait")
	public boolean setMarqueeUnitWait(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "marqueeUnitWait", required = true) Integer marqueeUnitWait) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		try {
			// Applied only with horizontal marquee support; returns true either way.
			if (((LineDisplayControl12) deviceGet(deviceName)).getCapHMarquee()) {
				((LineDisplayControl12) deviceGet(deviceName)).setMarqueeUnitWait(marqueeUnitWait);
				LOGGER.debug("setMarqueeUnitWait: {}", marqueeUnitWait);
			}
			return true;
		} catch (JposException e) {
			LOGGER.error("jpos error marqueeUnitWait for device:{} and:{} ex:", deviceName, marqueeUnitWait, e);
			return false;
		}
	}

	@PutMapping(path = "/createWindow")
	public boolean setCreateWindow(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "createWindow", required = true) String createWindow) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		// inputs: [viewportRow, viewportColumn, ViewportHeight, viewportWidth,
		// windowHeight, windowWidth]
		String[] parts = createWindow.split("\\|");
		try {
			int deviceColumns = ((LineDisplayControl12) deviceGet(deviceName)).getDeviceColumns(); 
			int deviceRows = ((LineDisplayControl12) deviceGet(deviceName)).getDeviceRows();
			// Upper bound for the window width, used below.
			int deviceLineWidth = 128;

			// Example on a 2 by 20 display with "0|0|1|20|2|255": viewportRow min(2,0)=0,
			// viewportHeight 2, viewportWidth min(20,20)=20, windowHeight 2, windowWidth
			// min(128,255)=128.
			int viewportRow = new Integer(parts[0].trim());
				viewportRow = Math.min(deviceRows, viewportRow);
			int viewportColumn = new Integer(parts[1].trim());
			// The requested viewport height is ignored and the full device height is always used.
			int viewportHeight = deviceRows;
			int viewportWidth = new Integer(parts[3].trim());
				viewportWidth = Math.min(deviceColumns, viewportWidth);
			int windowHeight = new Integer(parts[4].trim());
				// The requested window height is parsed but replaced by the device row count, so a
				// non-numeric value still fails the call.
				windowHeight = deviceRows;
			int windowWidth = new Integer(parts[5].trim());
				windowWidth = Math.min(deviceLineWidth, windowWidth);
			// Re-locking devicesSync keeps a concurrent claim or release from swapping the device
			// between lookup and createWindow.
			synchronized (devicesSync) {				
				((LineDisplayControl12) deviceGet(deviceName)).createWindow(viewportRow, viewportColumn, viewportHeight,
						viewportWidth, windowHeight, windowWidth);
			}
			LOGGER.debug("setCreateWindow: {}", createWindow);
			return true;
		} catch (JposException e) {
			LOGGER.error("jpos error createWindow for device:{} and:{} ex:", deviceName, createWindow, e);
		} catch (Exception ex) {
			LOGGER.error("jpos error createWindow for device:{} and:{} genericex:", deviceName, createWindow, ex);
		}

		return false;
	}

	@PutMapping(path = "/destroyWindow")
	public boolean setDestroyWindow(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "destroyWindow", required = true) String destroyWindow) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		try {
			// Destroys a window only when one other than the device window is current; the
			// destroyWindow parameter is only logged.
			if (((LineDisplayControl12) deviceGet(deviceName)).getCurrentWindow() > 0) {
				((LineDisplayControl12) deviceGet(deviceName)).destroyWindow();
				LOGGER.debug("setDestroyWindow: {}", destroyWindow);
			}
			return true;
		} catch (JposException e) {
			LOGGER.error("jpos error destroyWindow for device:" + deviceName + " ", e);
			return false;
		}
	}

	@PutMapping(path = "/scroll")
	public boolean setScroll(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "scroll", required = true) String scroll) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		// inputs: [ direction, units ]
		String[] parts = scroll.split("\\|");
		try {
			((LineDisplayControl12) deviceGet(deviceName)).scrollText(new Integer(parts[0].trim()).intValue(), new Integer(parts[1].trim()).intValue());
			LOGGER.debug("setScroll: {}", scroll);
			return true;
		} catch (JposException e) {
			LOGGER.error("jpos error scroll for device:{} and:{} ex:", deviceName, scroll, e);
		} catch (Exception ex) {
			LOGGER.error("jpos error scroll for device:{} and:{} genericex:", deviceName, scroll, ex);
		}
		return false;
	}

	@PutMapping(path = "/interCharacterWait")
	public boolean setInterCharacterWait(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "interCharacterWait", required = true) Integer interCharacterWait) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		// Passed to the device as given, with no capability check; only a JposException gives
		// false.
		try {
			((LineDisplayControl12) deviceGet(deviceName)).setInterCharacterWait(interCharacterWait);
			LOGGER.debug("setCharacterWait: {}", interCharacterWait);
			return true;
		} catch (JposException e) {
			LOGGER.error("jpos error interCharacterWait for device:{} and:{} ex:", deviceName, interCharacterWait, e);
			return false;
		}
	}

	@PutMapping(path = "/displayTextAt")
	public boolean setDisplayTextAt(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "displayTextAt", required = true) String displayTextAt) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		// inputs: [row, column, data, attributes]
		String[] parts = displayTextAt.split("\\|");
		try {

			// The marquee type at entry decides whether the init/none switch below runs; unless it
			// is 5, the type ends as DISP_MT_NONE and the earlier value is not restored.
			int mt = ((LineDisplayControl12) deviceGet(deviceName)).getMarqueeType();

			// switch to marquee init mode while writing the text
			if (mt != 5
					&& ((LineDisplayControl12) deviceGet(deviceName)).getCurrentWindow() > 0) {
				setMarqueeType(deviceName, LineDisplayConst.DISP_MT_INIT);
			}

			Integer row = new Integer(parts[0].trim());
			Integer column = new Integer(parts[1].trim());
			// The text is cut to at most 20 characters before it is written.
			String data = parts[2].substring(0, Math.min(parts[2].length(), 20));

			
			Integer attribute = parts.length > 3 ? new Integer(parts[3].trim()).intValue() : 0;
			((LineDisplayControl12) deviceGet(deviceName)).displayTextAt(row, column, data, attribute);
			LOGGER.debug("setDisplayTextAt: {}", displayTextAt);

			// stop the marquee again
			if (mt != 5
					&& ((LineDisplayControl12) deviceGet(deviceName)).getCurrentWindow() > 0) {
				setMarqueeType(deviceName, LineDisplayConst.DISP_MT_NONE);
			}

			return true;
		} catch (JposException e) {
			LOGGER.error("jpos error displayTextAt for device:{} and:{} ex:", deviceName, displayTextAt, e);
		} catch (Exception ex) {
			LOGGER.error("jpos error displayTextAt for device:{} and:{} genericex:", deviceName, displayTextAt, ex);
		}
		return false;
	}

	@PutMapping(path = "/clearDisplay")
	public boolean setClearDisplay(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "clearDisplay", required = true) String clearDisplay) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		try {
			// The marquee is stopped before the window is destroyed; clearText then clears the
			// device window that is current afterwards.
			if (((LineDisplayControl12) deviceGet(deviceName)).getCurrentWindow() > 0) {
				((LineDisplayControl12) deviceGet(deviceName)).setMarqueeType(0);
				((LineDisplayControl12) deviceGet(deviceName)).destroyWindow();
				LOGGER.debug("destroyWindow: {}", clearDisplay);
			}
			((LineDisplayControl12) deviceGet(deviceName)).clearText();
			LOGGER.debug("setClearDisplay: {}", clearDisplay);
			return true;
		} catch (JposException e) {
			LOGGER.error("jpos error clearDisplay for device:{} and:{} ex:", deviceName, clearDisplay, e);
			return false;
		}
	}

	@GetMapping(path = "/linedisplayTest")
	public boolean linedisplayTest(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		LOGGER.debug("test for device {}", deviceName);
		// Runs a fixed show of single lines, a two-row item layout and a long scrolling text, with
		// sleeps between steps; it returns true whatever the single steps return, and false only
		// if a sleep is interrupted.
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}

		try {
			setClearDisplay(deviceName, "");
			setDisplayLine(deviceName, "Test started");
			Thread.sleep(1000);

			setClearDisplay(deviceName, "");
			setDisplayLine(deviceName, "Welcome :)");
			Thread.sleep(1000);

			setClearDisplay(deviceName, "");
			setDisplayLine(deviceName, "simulate a position");
			setClearDisplay(deviceName, "");
			Thread.sleep(1000);

			// A 2-row window 87 columns wide for the item layout; setCreateWindow keeps both
			// values because they are within the clamps.
			setCreateWindow(deviceName, "0|0|2|20|2|87");
			
			setMarqueeType(deviceName, LineDisplayConst.DISP_MT_INIT);
			setMarqueeFormat(deviceName, LineDisplayConst.DISP_MF_WALK);
			setMarqueeRepeatWait(deviceName, 800);
			setMarqueeUnitWait(deviceName, 100);

			setDisplayTextAt(deviceName, "0|0|Testproduct with 20!");
			setDisplayTextAt(deviceName, "1|0|   1,0x");
			setDisplayTextAt(deviceName, "1|6|1234,56");
			setDisplayTextAt(deviceName, "1|13|1234,56");

			setMarqueeType(deviceName, LineDisplayConst.DISP_MT_NONE);

			Thread.sleep(5000);

			setClearDisplay(deviceName, "");
			setDisplayLine(deviceName, "send long text ...");
			Thread.sleep(1000);

			setClearDisplay(deviceName, "");
			// This text is longer than 20 characters, so setDisplayLine ends the test with a
			// left-scrolling marquee.
			setDisplayLine(deviceName,
					"OS.bee is the only software that adapts to your business rules, rather than vice versa.");

			return true;
		} catch (InterruptedException e) {
			LOGGER.error("", e);
			return false;
		}
	}

	@PutMapping(path = "/openDrawer")
	public boolean setOpenDrawer(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "openDrawer", required = true) Integer pOpenDrawerMode) {
		try {
			if (claimIfNotClaimed(deviceName)) {
				// The mode is stored in the shared openDrawerMode before anything else, so later
				// drawer events are decoded with it: mode 1 records openings under the IGNORE-
				// name and mode 2 stores the mode without opening.
				openDrawerMode = pOpenDrawerMode;
				// A drawer already reported open, in either variant, is not opened again, and the
				// call counts as success.
				if (isDrawerOpen(deviceName)) {
					return true; // drawer already open
				}
				

				CashDrawerControl12 device = (CashDrawerControl12) deviceGet(deviceName);

				// Mode 2 and a null device both reach the "not instantiated" log and return false.
				if (device != null && pOpenDrawerMode.intValue() != 2) {
					LOGGER.debug("calling openDrawer {} - {}", deviceName, device.getPhysicalDeviceName());
					device.openDrawer();
					LOGGER.trace("call to openDrawer {} - {} - returned", deviceName, device.getPhysicalDeviceName());

					return true;
				} else {
					LOGGER.info("device '{}' is not instantiated!", deviceName);
				}
			} else {
				// At debug level, lists the physical names of all cached devices to show why this
				// name was not claimed.
				if (LOGGER.isDebugEnabled()) {
					String deviceList = "[ ";
					for (Map.Entry<String, OurBaseControl> e : devicesEntrySet()) {
						deviceList += ("'" + e.getValue().control.getPhysicalDeviceName() + "' ");
					}
					deviceList += "]";
					LOGGER.debug("setOpenDrawer {} - not initialized or not in devices list {}", deviceName, deviceList);
				}
			}
		} catch (JposException e) {
			LOGGER.error("jpos error openDrawer for device: {} ", deviceName, e);
		}
		return false;
	}

	/**
	 * Default 3999; the entry's OutputBufferSize property may be a String or a Long, and a value
	 * that cannot be parsed is logged and the default is kept.
	 */
	private int getOutputBufferSize(String deviceName, Object device) throws JposException {
		// default output buffer size
		int outputBufferSize = 3999;

		SimpleEntry entry = (SimpleEntry) props.getJposEntry(deviceName);
		Object prop = entry.getPropertyValue("OutputBufferSize");

		try {
			if (prop != null && prop instanceof String) {
				outputBufferSize = Integer.parseInt((String) prop);
			} else if (prop != null && prop instanceof Long) {
				outputBufferSize = ((Long) prop).intValue();
			}
		} catch (Exception e) {
			LOGGER.error("", e);
		}

		LOGGER.debug("getOutputBufferSize({}) -> {}", deviceName, outputBufferSize);

		return outputBufferSize;
	}

	@PutMapping(path = "/printNormal")
	public boolean setPrintNormal(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "printNormal", required = true) String printNormal) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		try {
			/*
			 * Texts longer than the OutputBufferSize from the jposconfig.xml are cut at
			 * newline into parts and sent one after another.
			 */
			POSPrinterControl12 posPrinterDevice = (POSPrinterControl12) deviceGet(deviceName);
			int maxBufferLength = getOutputBufferSize(deviceName, posPrinterDevice);

			// "\r\n" is preferred over "\n"; text with neither is always sent in one call, however
			// long.
			String seperator = printNormal.contains("\r\n") ? "\r\n" : (printNormal.contains("\n") ? "\n" : null);
			// Splitting happens only when the text is longer than the buffer; the separator is
			// added back after each line, so line breaks are kept in every piece.
			if (seperator != null && printNormal.length() > maxBufferLength) {
				String[] p = printNormal.split(seperator);
				String oneShot = "";
				for (String line : p) {
					// Example with buffer 3999 and 99-character lines: each line adds 100
					// characters; after 39 lines the piece is 3900 long, 3900 + 99 is not below
					// 3999, so those 3900 characters are printed and the next piece starts.
					if (oneShot.length() + line.length() < maxBufferLength) {
						oneShot += line + seperator;
					} else {
						posPrinterDevice.printNormal(POSPrinterConst.PTR_S_RECEIPT, oneShot);
						LOGGER.debug("setPrintNormal: {}", oneShot);
						oneShot = line + seperator;
					}
				}
				// Prints the last piece, which always holds at least the final line.
				posPrinterDevice.printNormal(POSPrinterConst.PTR_S_RECEIPT, oneShot);
				LOGGER.debug("setPrintNormal: {}", oneShot);
			} else {
				posPrinterDevice.printNormal(POSPrinterConst.PTR_S_RECEIPT, printNormal);
				LOGGER.debug("setPrintNormal: {}", printNormal);
			}

			return true;
		} catch (JposException e) {
			LOGGER.error("jpos error printNormal for device:" + deviceName + " ", e);
			return false;
		}
	}

	private boolean quickPrinterTest(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		LOGGER.debug("printertest for device {}", deviceName);
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}

		// Prints a short text, optional stored bitmap 1, two EAN 13 and two EAN128 barcodes, the
		// current states list and the date, then ends with a footer and a cut.
		String printNormal = "Printertest!" + "\n" + "\n";
		setPrintNormal(deviceName, printNormal);

		printNormal = "This is one line of text!" + "\n";
		setPrintNormal(deviceName, printNormal);

		if (useUploadedBitmapInPrinter) {
			printNormal = "" + "\n" + "Bitmap 01 should be printed below" + "\n";
			setPrintNormal(deviceName, printNormal);

			boolean remember = useUploadedBitmapInPrinter;
			useUploadedBitmapInPrinter = true;
			setPrintBitmap(deviceName, 1);
			useUploadedBitmapInPrinter = remember;
			printNormal = "" + "\n" + "Bitmap 01 should be printed above" + "\n";
			setPrintNormal(deviceName, printNormal);
		}

		printNormal = "EAN 13 Barcode as used in slips (20 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		// Each barcode string has the form data|symbology|height, as parsed in setPrintBarcode.
		setPrintBarcode(deviceName, "00000015572134000101|104|1500");
		setPrintNormal(deviceName, "--------------------" + "\n");

		printNormal = "EAN 13 Barcode as used in vouchers (22 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "0000000015572134000101|104|1500");
		setPrintNormal(deviceName, "--------------------" + "\n");

		printNormal = "EAN128 Barcode as used in slips (20 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "00000015572134000101|110|1000");
		setPrintNormal(deviceName, "--------------------" + "\n");

		printNormal = "EAN128 Barcode as used in vouchers (22 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "0000000015572134000101|110|1000");
		setPrintNormal(deviceName, "--------------------" + "\n");

		printNormal = "States:" + "\n" + "\n";
		setPrintNormal(deviceName, printNormal);

		// The printed states are the same snapshot that the /states endpoint returns.
		List<String> states = getStates();
		for (String s : states) {
			printNormal = "   " + s + "\n";
			setPrintNormal(deviceName, printNormal);
		}

		setPrintNormal(deviceName, "\n" + "\n" + (new Date()).toString() + "\n");

		setPrintCut(deviceName, "" + "\n" + "\n" + "The footer line" + "\n" + "\n");

		return true;
	}

	@GetMapping(path = "/printerTest")
	public boolean printerTest(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		// Prints a 20-digit and a 22-digit sample in each symbology from 101 to 110 and in 201,
		// each under a label, then ends with a cut.
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}

		LOGGER.debug("printertest for device {}", deviceName);
		String printNormal = "This is one line of text!" + "\n";
		setPrintNormal(deviceName, printNormal);

		printNormal = "UPC-A Barcode as used in slips (20 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "00000015572134000101|101|1500");

		printNormal = "UPC-A Barcode as used in vouchers (22 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "0000000015572134000101|101|1500");

		printNormal = "UPC-E Barcode as used in slips (20 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "00000015572134000101|102|1500");

		printNormal = "UPC-E Barcode as used in vouchers (22 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "0000000015572134000101|102|1500");

		printNormal = "EAN 8 Barcode as used in slips (20 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "00000015572134000101|103|1500");

		printNormal = "EAN 8 Barcode as used in vouchers (22 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "0000000015572134000101|103|1500");

		printNormal = "EAN 13 Barcode as used in slips (20 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "00000015572134000101|104|1500");

		printNormal = "EAN 13 Barcode as used in vouchers (22 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "0000000015572134000101|104|1500");

		printNormal = " Interleaved 2 of 5 Barcode as used in slips (20 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "00000015572134000101|106|1500");

		printNormal = " Interleaved 2 of 5 Barcode as used in vouchers (22 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "0000000015572134000101|106|1500");

		printNormal = "Codabar(NW-7) Barcode as used in slips (20 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "00000015572134000101|107|1500");

		printNormal = "Codabar(NW-7) Barcode as used in vouchers (22 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "0000000015572134000101|107|1500");

		printNormal = "Code 39 Barcode as used in slips (20 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "00000015572134000101|108|1500");

		printNormal = "Code 39 Barcode as used in vouchers (22 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "0000000015572134000101|108|1500");

		printNormal = "Code 93 Barcode as used in slips (20 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "00000015572134000101|109|1500");

		printNormal = "Code 93 Barcode as used in vouchers (22 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "0000000015572134000101|109|1500");

		printNormal = "EAN128 Barcode as used in slips (20 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "00000015572134000101|110|1000");

		printNormal = "EAN128 Barcode as used in vouchers (22 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "0000000015572134000101|110|1000");

		printNormal = "PDF 417 Barcode as used in slips (20 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "00000015572134000101|201|1000");

		printNormal = "PDF 417 Barcode as used in vouchers (22 digits):" + "\n";
		setPrintNormal(deviceName, printNormal);
		setPrintBarcode(deviceName, "0000000015572134000101|201|1000");

		setPrintCut(deviceName, "The footer line");

		return true;
	}

	@PutMapping(path = "/printCut")
	public boolean setPrintCut(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "printCut", required = true) String footer) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		POSPrinterControl12 device = (POSPrinterControl12) deviceGet(deviceName);
		try {
			LOGGER.debug("setPrintCut: send to PrintNormal/lineFeedToPaperCut");
			
			// The footer goes through setPrintNormal, so long footers are split by the same buffer
			// rule.
			if (!footer.isEmpty()) {
				setPrintNormal(deviceName, footer);
			}
			
			// The paper is fed up to the cutter only when the printer reports paper cut
			// capability.
			if (device.getCapRecPapercut()) {
				linefeedToPapercut (device);
			}

			// 99 is the cut percentage, just short of a full cut at 100.
			device.cutPaper(99);

			// On any JposException the raw ESC "i" sequence is sent instead, and the call returns
			// false even if that fallback prints.
			return true;
		} catch (JposException eAll) {
			// fall back to the <ESC>i paper cut sequence
			LOGGER.debug("jpos error printCut for device: {} - try printNormal (<ESC>i)", deviceName);
			try {
				device.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESC + "i");
			} catch (JposException e) {
				LOGGER.error("retry jpos error printCut for device: {}", deviceName, e);
			}

			return false;
		}
	}

	private void linefeedToPapercut(POSPrinterControl12 device) throws JposException {
		// One line more than RecLinesToPaperCut; example: 4 gives 5, sent as ESC "|5lF".
		int linesToPaperCut = device.getRecLinesToPaperCut() + 1;

		try {
			LOGGER.debug("setLinefeedToPaperCut");
			// Station 2 is the receipt station; the first form is the UnifiedPOS feed escape
			// sequence with a decimal line count.
			device.printNormal ( 2, ESC + "|" + linesToPaperCut + "lF" );
		}
		catch (JposException e) {
			// alternate variant: <ESC>d<n> feeds n lines
			LOGGER.debug("jpos error linefeedToPapercut - try alternate variant to forward the paper ");
			try {
				// The fallback sends ESC, "d" and the line count as a single char value, not as
				// digits; if it also fails both errors are logged and setPrintCut still cuts.
				device.printNormal ( 2, ESC + "d" + (char) linesToPaperCut );
			}
			catch (JposException e2) {
				LOGGER.error("jpos error linefeedToPapercut - all variants failed\n {} \n", e, e2);
			}
		}
		
	}

	@PutMapping(path = "/printBitmap")
	public boolean setPrintBitmap(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "printBitmap", required = true) Integer printBitmap) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		try {
			Object device = deviceGet(deviceName);
			// Without bitmap capability nothing is printed and false is returned.
			if (((POSPrinterControl12) device).getCapRecBitmap()) {
				if (useUploadedBitmapInPrinter) {
					// In uploaded mode the number is sent as two digits, example: 1 gives ESC
					// "|01B", which prints the bitmap registered under that number by
					// setPrinterBitmap.
					DecimalFormat formatter = new DecimalFormat("00");
					// print the bitmap stored in the printer by its two digit number
					String bm = formatter.format(printBitmap);			  
					LOGGER.debug("setPrintBitmap: printNormal({})", ESC + "|" + bm + "B");
					((POSPrinterControl12) device).printNormal(POSPrinterConst.PTR_S_RECEIPT, ESC + "|" + bm + "B");
				} else {
					String fileName = printerBitmaps.get(printBitmap);
					// Memory bitmaps take precedence over files; they exist only for devices that
					// implemented POSPrinterControl110 when the image was uploaded, which makes
					// the cast below hold.
					if (printerBitmapByteArrays.containsKey(printBitmap)) {
						LOGGER.debug("setPrintBitmap: printMemoryBitmap({})", printBitmap);
						byte[] bm = DatatypeConverter.parseBase64Binary(printerBitmapByteArrays.get(printBitmap));
						((POSPrinterControl110) device).printMemoryBitmap(POSPrinterConst.PTR_S_RECEIPT, bm, POSPrinterConst.PTR_BMT_BMP, POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
					} else if (fileName != null && !fileName.isEmpty()) {
						LOGGER.debug("setPrintBitmap: printBitMap({})", printBitmap);
						((POSPrinterControl12) device).printBitmap(POSPrinterConst.PTR_S_RECEIPT, fileName, POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
					} else {
						// Without a stored image a "no logo" text line is printed in its place,
						// and the call still returns true.
						LOGGER.debug("setPrintBitmap: printBitMap({}) - no logo {} found in printerBitmaps (size: {}, keys: {})\n", printBitmap, printBitmap, printerBitmaps.size(), printerBitmaps.keySet().toArray());
						((POSPrinterControl12) device).printNormal(POSPrinterConst.PTR_S_RECEIPT, "no logo " + printBitmap + " found!");
					}
				}
				((POSPrinterControl12) device).printNormal(POSPrinterConst.PTR_S_RECEIPT, "\n");
				return true;
			} else {
				LOGGER.info("setPrintBitmap: printer '{}' '{}' does not support bitmap print", deviceName,
						((POSPrinterControl12) device).getPhysicalDeviceName());
				return false;
			}
		} catch (JposException e) {
			LOGGER.error("jpos error setPrintBitmap for device: {} and: {} : ", deviceName, printBitmap, e.getMessage());
			return false;
		}
	}

	private int getImageWidth(String deviceName, Object device) throws JposException {
		// a default fallback
		int width = 200;
		String vendor;

		SimpleEntry entry = (SimpleEntry) props.getJposEntry(deviceName);
		Object prop = entry.getPropertyValue("ImageWidth");
		// A String value is trimmed and parsed to Long; a parse error is logged and the width
		// falls through to the vendor check.
		if (prop instanceof String) {
			try {
				prop = Long.valueOf(((String) prop).trim());
			} catch (NumberFormatException e) {
				LOGGER.error("", e);
			}
		}

		if (prop != null && prop instanceof Long) {
			width = ((Long) prop).intValue();
			LOGGER.debug("getImageWidth({}) property \"ImageWidth\": '{}'-> {}", deviceName, prop, width);
		} else {
			LOGGER.debug("getImageWidth({}) property \"ImageWidth\" not found! Check vendor");

			vendor = (String) entry.getPropertyValue("vendorName");
			// For one specific vendorName the width is derived from the receipt line width,
			// example: RecLineWidth 570 gives (570 - 10) / 16 = 35.
			if (vendor != null && vendor.equals("LUKHAN Co., Ltd.")) {
				// derive a smaller logo width from the receipt line width for this vendor
				width = (((POSPrinterControl110) device).getRecLineWidth() - 10) / 16;
			}

			LOGGER.debug("getImageWidth({}) vendor: '{}'-> {}", deviceName, vendor, width);
		}

		return width;
	}

	@PutMapping(path = "/showBitmap")
	public boolean setShowBitmap(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "displayBitmap", required = true) Integer displayBitmap) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		// Claims the device and returns true; the bitmap number is not used.
		return true;
	}

	@PutMapping(path = "/printBarcode")
	public boolean setPrintBarcode(@RequestParam(name = "deviceName", required = true) String deviceName,
				@RequestParam(name = "printBarcode", required = true) String barcodeData) {
		if (!claimIfNotClaimed(deviceName)) {
			return false;
		}
		LOGGER.debug("setPrintBarCode: {}", barcodeData);
		// Expects "data|symbology[|height]"; example: "00000015572134000101|104|1500" prints 20
		// digits as symbology 104 with height 1500. A missing symbology or non-numeric field
		// throws before the try block.
		String[] parts = barcodeData.split("\\|");
		String data = parts[0];
		int symbologie = Integer.parseInt(parts[1].trim());
		// Symbologies outside 101 to 207 and not above 501 are only logged; the code still tries
		// to print them.
		if ((symbologie < 101 || symbologie > 207) && symbologie <= 501) {
			LOGGER.debug("requested barcode type {} is ", symbologie);
		}
		// Height 0 is passed on when no third field is given.
		int height = 0;

		if (parts.length > 2) {
			height = Integer.parseInt(parts[2].trim());
		}

		try {
			POSPrinterControl12 device = (POSPrinterControl12) deviceGet(deviceName);
			// The barcode is centered at the receipt line width minus 10, with its text printed
			// below.
			int width = device.getRecLineWidth() -10;

			if (!device.getCapRecBarCode()) {
				return false;
			}

			if (device.getCapRecBarCode()) {
				device.printBarCode(POSPrinterConst.PTR_S_RECEIPT, data, symbologie, height, width, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);
			}

			return true;
		} catch (JposException e) {
			// On a device error the raw data is printed as plain text, and the call still returns
			// false.
			LOGGER.error("jpos error setPrintBarcode for device:" + deviceName + " and:" + data + " ", e);
			// for devices that do not support barcode print maybe the data is already a
			// string text of the supposed barcode. Try to print it as text.
			setPrintNormal(deviceName, "\n" + data + "\n");

			return false;
		}
	}

	@GetMapping(path = "/printBarcode")
	public boolean getPrintBarcode(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "printBarcode", required = true) String data) {
		// GET variant of the same barcode print.
		return setPrintBarcode(deviceName, data);
	}

	@PutMapping(path = "/slipNotificationsEnabled")
	public boolean setSlipNotificationsEnabled(
			@RequestParam(name = "slipNotificationsEnabled", required = true) boolean slipNotificationsEnabled) {
		this.slipNotificationsEnabled = slipNotificationsEnabled;
		LOGGER.debug("setSlipNotificationEnabled: {}", slipNotificationsEnabled);
		return true;
	}

	@GetMapping(path = "/isSlipNotificationsEnabled")
	public boolean isSlipNotificationsEnabled() {
		LOGGER.debug("isSlipNotificationEnabled: {}", slipNotificationsEnabled);
		return this.slipNotificationsEnabled;
	}

	@Override
	public void statusUpdateOccurred(StatusUpdateEvent e) {
		Object source = e.getSource();
		LOGGER.debug(" statusUpdateOccurred({}), source='{}', status='{}'", e, source, e.getStatus());

		// Service-level events are routed by the physical device description: a printer service
		// whose description contains "Cash Drawer" feeds the drawer decoder; errors reading the
		// description are ignored.
		if (source instanceof POSPrinterService12) {
			try {
				String serviceDescription = ((POSPrinterService12) source).getPhysicalDeviceDescription();
				if (serviceDescription.contains("Cash Drawer")) {
					decodeCashDrawerStatus(e.getStatus());
				} else {
					decodePOSPrinterStatus(e.getStatus());
				}
			} catch (JposException e1) {
			}
		}

		// Control-level events are decoded by the type of the source control.
		if (source instanceof CashDrawer || source instanceof CashDrawerService12) {
			decodeCashDrawerStatus(e.getStatus());
		}
		if (source instanceof POSPrinter) {
			decodePOSPrinterStatus(e.getStatus());
		}
	}

	private void addToStates(String state) {
		// Check and add run under the list's own monitor, so each state string appears at most
		// once and is also mirrored to StateManager.
		synchronized (states) {
			int index = states.indexOf(state);
			if (index < 0) {
				LOGGER.debug("addToStates: {}", state);
				states.add(state);
				StateManager.addState(state);
			}
		}
	}

	private void removeFromStates(String state) {
		// A state is only removed from StateManager when it was present in the local list.
		synchronized (states) {
			int index = states.indexOf(state);
			if (index >= 0) {
				LOGGER.debug("removeFromStates: {}", state);
				states.remove(index);
				StateManager.removeState(state);
			}
		}
	}

	/**
	 * Removes every printer state string; the literals must match those in decodePOSPrinterStatus
	 * exactly, including the "CARTDRIGE" spelling, or stale states remain.
	 */
	private void clearPrinterStates() {
		removeFromStates("POSPrinterConst.PTR_SUE_COVER_OK");
		removeFromStates("POSPrinterConst.PTR_SUE_COVER_OPEN");
		removeFromStates("POSPrinterConst.PTR_SUE_REC_PAPEROK");
		removeFromStates("POSPrinterConst.PTR_SUE_REC_EMPTY");
		removeFromStates("POSPrinterConst.PTR_SUE_REC_NEAREMPTY");
		removeFromStates("POSPrinterConst.PTR_SUE_SLP_PAPEROK");
		removeFromStates("POSPrinterConst.PTR_SUE_SLP_EMPTY");
		removeFromStates("POSPrinterConst.PTR_SUE_SLP_NEAREMPTY");
		removeFromStates("POSPrinterConst.PTR_SUE_JRN_PAPEROK");
		removeFromStates("POSPrinterConst.PTR_SUE_JRN_EMPTY");
		removeFromStates("POSPrinterConst.PTR_SUE_JRN_NEAREMPTY");
		removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTDRIGE_OK");
		removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY");
		removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY");
		removeFromStates("POSPrinterConst.PTR_SUE_REC_HEAD_CLEANING");
		removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTDRIGE_OK");
		removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY");
		removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY");
		removeFromStates("POSPrinterConst.PTR_SUE_SLP_HEAD_CLEANING");
		removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTDRIGE_OK");
		removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY");
		removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_NEAREMPTY");
		removeFromStates("POSPrinterConst.PTR_SUE_JRN_HEAD_CLEANING");
		removeFromStates("POSPrinterConst.PTR_SUE_IDLE");
	}

	/**
	 * Each status removes the other members of its group before adding itself, so for example at
	 * most one of REC_EMPTY, REC_NEAREMPTY and REC_PAPEROK is present at a time; unknown values
	 * are only logged.
	 */
	private void decodePOSPrinterStatus(int status) {
		switch (status) {
		case POSPrinterConst.PTR_SUE_COVER_OPEN: {
			removeFromStates("POSPrinterConst.PTR_SUE_COVER_OK");
			addToStates("POSPrinterConst.PTR_SUE_COVER_OPEN");
			break;
		}
		case POSPrinterConst.PTR_SUE_COVER_OK: {
			removeFromStates("POSPrinterConst.PTR_SUE_COVER_OPEN");
			addToStates("POSPrinterConst.PTR_SUE_COVER_OK");
			break;
		}
		case POSPrinterConst.PTR_SUE_JRN_EMPTY: {
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_PAPEROK");
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_NEAREMPTY");
			addToStates("POSPrinterConst.PTR_SUE_JRN_EMPTY");
			break;
		}
		case POSPrinterConst.PTR_SUE_JRN_NEAREMPTY: {
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_EMPTY");
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_PAPEROK");
			addToStates("POSPrinterConst.PTR_SUE_JRN_NEAREMPTY");
			break;
		}
		case POSPrinterConst.PTR_SUE_JRN_PAPEROK: {
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_EMPTY");
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_NEAREMPTY");
			addToStates("POSPrinterConst.PTR_SUE_JRN_PAPEROK");
			break;
		}
		case POSPrinterConst.PTR_SUE_REC_EMPTY: {
			removeFromStates("POSPrinterConst.PTR_SUE_REC_PAPEROK");
			removeFromStates("POSPrinterConst.PTR_SUE_REC_NEAREMPTY");
			addToStates("POSPrinterConst.PTR_SUE_REC_EMPTY");
			break;
		}
		case POSPrinterConst.PTR_SUE_REC_NEAREMPTY: {
			removeFromStates("POSPrinterConst.PTR_SUE_REC_PAPEROK");
			removeFromStates("POSPrinterConst.PTR_SUE_REC_EMPTY");
			addToStates("POSPrinterConst.PTR_SUE_REC_NEAREMPTY");
			break;
		}
		case POSPrinterConst.PTR_SUE_REC_PAPEROK: {
			removeFromStates("POSPrinterConst.PTR_SUE_REC_EMPTY");
			removeFromStates("POSPrinterConst.PTR_SUE_REC_NEAREMPTY");
			addToStates("POSPrinterConst.PTR_SUE_REC_PAPEROK");
			break;
		}
		case POSPrinterConst.PTR_SUE_SLP_EMPTY: {
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_PAPEROK");
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_NEAREMPTY");
			addToStates("POSPrinterConst.PTR_SUE_SLP_EMPTY");
			break;
		}
		case POSPrinterConst.PTR_SUE_SLP_NEAREMPTY: {
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_EMPTY");
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_PAPEROK");
			addToStates("POSPrinterConst.PTR_SUE_SLP_NEAREMPTY");
			break;
		}
		case POSPrinterConst.PTR_SUE_SLP_PAPEROK: {
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_EMPTY");
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_NEAREMPTY");
			addToStates("POSPrinterConst.PTR_SUE_SLP_PAPEROK");
			break;
		}
		case POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY: {
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTDRIGE_OK");
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_NEAREMPTY");
			addToStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY");
			break;
		}
		case POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_NEAREMPTY: {
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTDRIGE_OK");
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY");
			addToStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_NEAREMPTY");
			break;
		}
		// Head cleaning clears only the cartridge OK flag; the empty and near-empty flags stay
		// until a cartridge OK event.
		case POSPrinterConst.PTR_SUE_JRN_HEAD_CLEANING: {
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTDRIGE_OK");
			addToStates("POSPrinterConst.PTR_SUE_JRN_HEAD_CLEANING");
			break;
		}
		case POSPrinterConst.PTR_SUE_JRN_CARTDRIGE_OK: {
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY");
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_NEAREMPTY");
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_HEAD_CLEANING");
			addToStates("POSPrinterConst.PTR_SUE_JRN_CARTDRIGE_OK");
			break;
		}
		case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY: {
			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY");
			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTDRIGE_OK");
			addToStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY");
			break;
		}
		case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY: {
			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY");
			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTDRIGE_OK");
			addToStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY");
			break;
		}
		case POSPrinterConst.PTR_SUE_REC_HEAD_CLEANING: {
			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTDRIGE_OK");
			addToStates("POSPrinterConst.PTR_SUE_REC_HEAD_CLEANING");
			break;
		}
		case POSPrinterConst.PTR_SUE_REC_CARTDRIGE_OK: {
			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY");
			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY");
			removeFromStates("POSPrinterConst.PTR_SUE_REC_HEAD_CLEANING");
			addToStates("POSPrinterConst.PTR_SUE_REC_CARTDRIGE_OK");
			break;
		}
		case POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY: {
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTDRIGE_OK");
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY");
			addToStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY");
			break;
		}
		case POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY: {
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTDRIGE_OK");
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY");
			addToStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY");
			break;
		}
		case POSPrinterConst.PTR_SUE_SLP_HEAD_CLEANING: {
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTDRIGE_OK");
			addToStates("POSPrinterConst.PTR_SUE_SLP_HEAD_CLEANING");
			break;
		}
		case POSPrinterConst.PTR_SUE_SLP_CARTDRIGE_OK: {
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY");
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY");
			removeFromStates("POSPrinterConst.PTR_SUE_SLP_HEAD_CLEANING");
			addToStates("POSPrinterConst.PTR_SUE_SLP_CARTDRIGE_OK");
			break;
		}
		case POSPrinterConst.PTR_SUE_IDLE: {
			// IDLE is only added; clearPrinterStates is the only place that removes it.
			addToStates("POSPrinterConst.PTR_SUE_IDLE");
			break;
		}
		default: {
			LOGGER.debug("unknown printer status: {} ", status);
		}
		}
	}

	/**
	 * Removes both drawer states and their IGNORE- variants; called on drawer claim and release.
	 */
	private void clearCashDrawerStates() {
		removeFromStates("CashDrawerConst.CASH_SUE_DRAWERCLOSED");
		removeFromStates("CashDrawerConst.CASH_SUE_DRAWEROPEN");
		removeFromStates("IGNORE-CashDrawerConst.CASH_SUE_DRAWERCLOSED");
		removeFromStates("IGNORE-CashDrawerConst.CASH_SUE_DRAWEROPEN");
	}
	
	/**
	 * @return <c>true</c> if the drawer open state (or its ignored variant) is set
	 */
	private boolean isDrawerOpen (String deviceName) {
		// Reads the global states list, so any claimed drawer reporting open counts; deviceName is
		// used only in the log.
		List<String> s = getStates();
		if (s.contains("IGNORE-CashDrawerConst.CASH_SUE_DRAWEROPEN") 
			|| s.contains("CashDrawerConst.CASH_SUE_DRAWEROPEN")) {
			LOGGER.debug("isDrawerOpen = true! ignore openDrawer call to '{}'!", deviceName);
			return true;
		}
		
		return false;
	}

	private void decodeCashDrawerStatus(int status) {
		switch (status) {
		case CashDrawerConst.CASH_SUE_DRAWEROPEN: {
			// With ignoreOpenDrawerState or openDrawerMode 1, an opening is recorded as the
			// IGNORE- variant, which isDrawerOpen still counts as open.
			if (!ignoreOpenDrawerState && openDrawerMode != 1) {
				removeFromStates("IGNORE-CashDrawerConst.CASH_SUE_DRAWEROPEN");
				removeFromStates("CashDrawerConst.CASH_SUE_DRAWERCLOSED");
				addToStates("CashDrawerConst.CASH_SUE_DRAWEROPEN");
			} else {
				removeFromStates("CashDrawerConst.CASH_SUE_DRAWEROPEN");
				removeFromStates("CashDrawerConst.CASH_SUE_DRAWERCLOSED");
				addToStates("IGNORE-CashDrawerConst.CASH_SUE_DRAWEROPEN");
			}
			break;
		}
		case CashDrawerConst.CASH_SUE_DRAWERCLOSED: {
			// Both branches end in the same state: both open variants removed and DRAWERCLOSED
			// added.
			if (!ignoreOpenDrawerState && openDrawerMode != 1) {
				removeFromStates("IGNORE-CashDrawerConst.CASH_SUE_DRAWEROPEN");
				removeFromStates("CashDrawerConst.CASH_SUE_DRAWEROPEN");
				addToStates("CashDrawerConst.CASH_SUE_DRAWERCLOSED");
			} else {
				removeFromStates("CashDrawerConst.CASH_SUE_DRAWEROPEN");
				removeFromStates("IGNORE-CashDrawerConst.CASH_SUE_DRAWEROPEN");
				addToStates("CashDrawerConst.CASH_SUE_DRAWERCLOSED");
			}
			break;
		}
		}
	}

	@GetMapping(path = "/states")
	public List<String> getStates() {
		// Returns a copy, so callers can iterate it without holding the list lock; unlike errors,
		// states are not cleared on read.
		List<String> sendStates = new ArrayList<String>(states);

		if (sendStates.size() > 0) {
			LOGGER.debug("getStates: {}", sendStates);
		}
		return sendStates;
	}

	@Override
	public void errorOccurred(ErrorEvent e) {
		// Only the listed extended printer error codes are recorded; any other error event is
		// ignored.
		switch (e.getErrorCodeExtended()) {
		case POSPrinterConst.JPOS_EPTR_COVER_OPEN:
			errorsAdd("POSPrinterConst.JPOS_EPTR_COVER_OPEN");
			break;
		case POSPrinterConst.JPOS_EPTR_JRN_EMPTY:
			errorsAdd("POSPrinterConst.JPOS_EPTR_JRN_EMPTY");
			break;
		case POSPrinterConst.JPOS_EPTR_REC_EMPTY:
			errorsAdd("POSPrinterConst.JPOS_EPTR_REC_EMPTY");
			break;
		case POSPrinterConst.JPOS_EPTR_SLP_EMPTY:
			errorsAdd("POSPrinterConst.JPOS_EPTR_SLP_EMPTY");
			break;
		case POSPrinterConst.JPOS_EPTR_BADFORMAT:
			errorsAdd("POSPrinterConst.JPOS_EPTR_BADFORMAT");
			break;
		case POSPrinterConst.JPOS_EPTR_JRN_CARTRIDGE_REMOVED:
			errorsAdd("POSPrinterConst.JPOS_EPTR_JRN_CARTRIDGE_REMOVED");
			break;
		case POSPrinterConst.JPOS_EPTR_JRN_CARTRIDGE_EMPTY:
			errorsAdd("POSPrinterConst.JPOS_EPTR_JRN_CARTRIDGE_EMPTY");
			break;
		case POSPrinterConst.JPOS_EPTR_JRN_HEAD_CLEANING:
			errorsAdd("POSPrinterConst.JPOS_EPTR_JRN_HEAD_CLEANING");
			break;
		case POSPrinterConst.JPOS_EPTR_REC_CARTRIDGE_REMOVED:
			errorsAdd("POSPrinterConst.JPOS_EPTR_REC_CARTRIDGE_REMOVED");
			break;
		case POSPrinterConst.JPOS_EPTR_REC_CARTRIDGE_EMPTY:
			errorsAdd("POSPrinterConst.JPOS_EPTR_REC_CARTRIDGE_EMPTY");
			break;
		case POSPrinterConst.JPOS_EPTR_REC_HEAD_CLEANING:
			errorsAdd("POSPrinterConst.JPOS_EPTR_REC_HEAD_CLEANING");
			break;
		case POSPrinterConst.JPOS_EPTR_SLP_CARTRIDGE_REMOVED:
			errorsAdd("POSPrinterConst.JPOS_EPTR_SLP_CARTRIDGE_REMOVED");
			break;
		case POSPrinterConst.JPOS_EPTR_SLP_CARTRIDGE_EMPTY:
			errorsAdd("POSPrinterConst.JPOS_EPTR_SLP_CARTRIDGE_EMPTY");
			break;
		case POSPrinterConst.JPOS_EPTR_SLP_HEAD_CLEANING:
			errorsAdd("POSPrinterConst.JPOS_EPTR_SLP_HEAD_CLEANING");
			break;
		}
		if (errors.size() > 0) {
			LOGGER.debug("errors.added: {}", errors);
		}
	}

	private void errorsAdd(String error) {
		// No duplicate check: the same error is added once per event until getErrors clears the
		// list.
		synchronized (errors) {
			errors.add(error);
			StateManager.addState(error);
		}
	}

	/**
	 * Removes each error from StateManager before clearing; getErrors calls it while holding the
	 * errors monitor.
	 */
	private void errorsClear() {
		for (String e : errors) {
			StateManager.removeState(e);
		}
		errors.clear();
	}

	@GetMapping(path = "/errors")
	public List<String> getErrors() {
		List<String> sendErrors;
		// Copy and clear happen under one lock, so an error that arrives meanwhile lands in this
		// read or the next, never in neither.
		synchronized (errors) {
			sendErrors = new ArrayList<String>(errors);
			errorsClear();
		}
		if (sendErrors.size() > 0) {
			LOGGER.debug("getErrors: {}", sendErrors);
		}
		return sendErrors;
	}

	/**
	 * Plain ArrayList guarded by its own monitor in errorsAdd and getErrors.
	 */
	protected List<String> errors = new ArrayList<String>();

	/**
	 * positive list of output complete notifications
	 */
	protected List<Integer> outputCompleted = new ArrayList<Integer>();

	@Override
	public void outputCompleteOccurred(OutputCompleteEvent e) {
		synchronized (outputCompleted) {
			// Stores the output ID of each finished asynchronous output until the next
			// getOutputCompleted call.
			outputCompleted.add(Integer.valueOf(e.getOutputID()));
		}
	}

	@GetMapping(path = "/outputCompleted")
	public List<Integer> getOutputCompleted() {
		List<Integer> sendOC;
		synchronized (outputCompleted) {
			// Read-and-clear under one lock, so each ID is returned exactly once.
			sendOC = new ArrayList<Integer>(outputCompleted);
			outputCompleted.clear();
		}
		if (sendOC.size() > 0) {
			LOGGER.debug("getOutputCompleted: {}", sendOC);
		}
		return sendOC;
	}
	
	/**
	 * Synchronized list; addToStates and removeFromStates also lock it explicitly, because their
	 * check and change must run as one step.
	 */
	protected List<String> states = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Set only by the constructor; selects between printing stored printer bitmaps and sending the
	 * image with each print.
	 */
	private boolean useUploadedBitmapInPrinter = false;

	/**
	 * Modification time of the config file at the last registry load; compared by
	 * configFileHasChanged.
	 */
	private long lastModified;

	/**
	 * Read timeout in milliseconds for each scale, filled when the scale is claimed.
	 */
	private Map<String, Integer> communicationTimeouts = new HashMap<String, Integer>();

	private Timer openTimer;

	/**
	 * Set by setOpenDrawer: 1 records openings under the IGNORE- name, 2 skips opening, other
	 * values open normally.
	 */
	private int openDrawerMode = 0;

	/**
	 * Seconds between forced reclaims; 0 disables them, and the field stays null in tray
	 * integration mode.
	 */
	private Integer performReclaimInSeconds;

	private List<String> unconfiguredDevices = new ArrayList<String>();

	/**
	 * Set from the IgnoreOpenDrawerState property of the drawer claimed last, shared by all
	 * drawers.
	 */
	private boolean ignoreOpenDrawerState = false;

	public void setConfigFile(String pConfigFile) {
		LOGGER.debug("setConfigFile({})", pConfigFile);

		// A new path only causes a reload when configFileHasChanged finds a modification time
		// different from the one stored for the previous file.
		configFile = pConfigFile;
	}
}
