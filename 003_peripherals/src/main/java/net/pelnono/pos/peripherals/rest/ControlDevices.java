/*
 * Exposes JavaPOS peripherals (receipt printers, cash drawers, line displays and scales) as REST
 * endpoints under /devices, addressing each device by its logical name in a JavaPOS XML setup
 * file. initJavaPOS loads the device registry from that file, and claimDevice builds the control
 * class named by an entry's deviceCategory, then opens, claims and enables it and stores it in a
 * shared map. Most endpoints claim their device on demand before acting. The class also listens
 * for status, error and output-complete events and turns them into string or ID lists that clients
 * poll through /states, /errors and /outputCompleted. Uploaded images are converted into
 * monochrome BMP files that are either registered on the printer or remembered by path for later
 * printing.
 */
package net.pelnono.pos.peripherals.rest;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import jp.co.epson.uposcommon.util.JposEnv;

import jpos.BaseControl;
import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.CashDrawerControl12;
import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayControl12;
import jpos.LineDisplayControl16;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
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
import jpos.services.CashDrawerService14;
import jpos.services.POSPrinterService14;
import jpos.util.DefaultProperties;
import jpos.util.JposProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Implementing JposConst lets constants such as JPOS_S_CLOSED and JPOS_E_CLOSED be used
 * unqualified. The three listener interfaces let this object register itself directly on the
 * printers and drawers it claims.
 */
@Controller
@RestController
@RequestMapping(path = "/devices")
/**
 * maintains all those external devices
 * <ul>
 * <li>CashDrawer
 * <li>POSPrinter
 * <li>LineDisplay
 * <li>Scale
 * </ul>
 */
@Import(value = { SignatureDeviceController.class })
// abstract: built only as the base of CashChangerController, so it is not mapped on /devices beside PosDevicesController
public abstract class ControlDevices implements StatusUpdateListener, ErrorListener, OutputCompleteListener, JposConst {

	protected static final Logger LOGGER = LoggerFactory.getLogger(ControlDevices.class);

	// Claimed and enabled controls, keyed by the logical name used to claim them. An entry is
	// added only after claim and enable both succeed, and releaseDevice removes it by value.
	protected Map<String, BaseControl> devices = new HashMap<String, BaseControl>();

	// One counter shared by all line displays. createWindow increments it. destroyWindow,
	// clearDisplay and releaseDevice decrement it once for each window they destroy.
	protected int windowsCreated = 0;
	// Entry registry loaded by initJavaPOS. It stays null until a setup file has been loaded, and
	// claimDevice and getPOSParameters read from it.
	protected JposEntryRegistry props;
	// Set only after a registry has been loaded. Most endpoints refuse to act while it is false,
	// even if a device is present in the map.
	private boolean isInit = false;
	// Stored and reported by its two endpoints. Nothing else in this class reads it.
	private boolean slipNotificationsEnabled = false;
	// Current device states, held as constant-name strings with no duplicates. Mutually exclusive
	// states replace each other, and polling does not clear the list.
	protected List<String> states = new ArrayList<String>();
	// Error names appended by errorOccurred, repeats included. getErrors drains the list.
	protected List<String> errors = new ArrayList<String>();
	// Output IDs appended by outputCompleteOccurred. getOutputCompleted drains the list.
	protected List<Integer> outputCompleted = new ArrayList<Integer>();
	// Configurable properties
	private String configFile;

	// Signature pad collaborator. initJavaPOS opens it, and getPOSParameters reports its model and
	// capabilities.
	@Autowired
	SignatureDeviceController signatureDevice;

	// Is POS Printer bitmap somewhere on the filesystem or are they uploaded
	private boolean uploadedBitmaps = false;
	// Keep an association between the logical name of the bitmap and the
	// absolute filesystem path
	private Map<Integer, String> printerBitmaps = new HashMap<Integer, String>();
	// The single ESC control character (octal 33). It prefixes the raw printer escape sequences
	// built in setPrintCut, linefeedToPapercut and setPrintBitmap.
	private String esc = "\033";
	// Read from the claimed drawer's IgnoreOpenDrawerState property. When true, drawer states are
	// recorded with an IGNORE- prefix instead of the plain names.
	private boolean ignoreOpenDrawerState = false;
	// Logical names already reported as missing from the setup file, so each one is logged once
	// rather than on every request.
	private List<String> unconfiguredDevices = new ArrayList<String>();

	// Modification time of the setup file at its last load. initJavaPOS compares it to decide
	// whether a reload is needed.
	@SuppressWarnings("unused")
	private long lastModified;

	// Claims a device by logical name and returns true only when it ends up claimed, enabled and
	// stored in devices. The sequence is: release any earlier claim, reload the setup file if it
	// changed, look up the entry, load the native libraries, then instantiate, open, claim and
	// enable the control. Any exception is logged and yields false. An unknown name yields false
	// and is logged once.
	@PutMapping(path = "/claim")
	public boolean claimDevice(@RequestParam(name = "deviceName", required = true) String deviceName) {
		// a claimed device is released before it is claimed again
		if (devices.containsKey(deviceName)) {
			LOGGER.debug("releasing before next claim of {}", deviceName);
			// Releasing first means the device is closed before it is opened again. The explicit
			// remove also drops the map entry if releaseDevice skipped a device that was already
			// closed.
			releaseDevice(devices.getOrDefault(deviceName, null));
			devices.remove(deviceName);
		}

		// initJavaPOS returns early when the file is unchanged, so this call reloads the registry
		// only after the setup file has been modified.
		if (!configFile.isEmpty()) {
			initJavaPOS(configFile);
		}

		// Returns null for names absent from the setup file. That case goes to the unconfigured
		// branch below.
		@SuppressWarnings("rawtypes")
		SimpleEntry entry = (SimpleEntry) props.getJposEntry(deviceName);

		JposEnv.loadLibrary("");

		if (entry != null) {
			LOGGER.debug("claiming {}", deviceName);
			try {
				// Each native library load is tried independently, and a failure is only logged. A
				// missing library therefore shows up later, as an exception from open or claim.
				try {
					JposEnv.loadLibrary("PortConfig");
				} catch (Throwable t) {
					LOGGER.debug("failed to load PortConfig");
				}
				try {
					JposEnv.loadLibrary("epsonjpos");
				} catch (Throwable t) {
					LOGGER.debug("failed to load epsonjpos");
				}
				// the control class is derived from the deviceCategory property of the setup file
				String className = "jpos." + entry.getProp("deviceCategory").getValueAsString();

				// General Section
				BaseControl device = (BaseControl) Class.forName(className).getConstructor().newInstance();

				// Pre-configuring
				device.open(deviceName);
				// claim waits up to 1000 ms for exclusive access before it throws.
				device.claim(1000);
				device.setDeviceEnabled(true);

				// Specific Section
				if (device instanceof POSPrinter) {
					// Clearing the printer states first means the freshly claimed printer's events
					// rebuild the state list from scratch. The leading newline print, the listener
					// registration, metric map mode and letter quality prepare the receipt station
					// for the print endpoints.
					clearPrinterStates();
					((POSPrinter) device).printNormal(POSPrinterConst.PTR_S_RECEIPT, "\n");
					((POSPrinter) device).addStatusUpdateListener(this);
					((POSPrinter) device).addErrorListener(this);
					((POSPrinter) device).addOutputCompleteListener(this);
					((POSPrinter) device).setMapMode(POSPrinterConst.PTR_MM_METRIC);
					((POSPrinter) device).setRecLetterQuality(true);
				}
				if (device instanceof CashDrawer) {
					clearCashDrawerStates();
					((CashDrawer) device).addStatusUpdateListener(this);
					// The property is optional. A missing property, or any value other than the
					// exact string "true", selects the plain drawer state names.
					JposEntry.Prop prop = entry.getProp("IgnoreOpenDrawerState");
					if (prop != null)
						ignoreOpenDrawerState = "true".equals(prop.getValueAsString());
					else
						ignoreOpenDrawerState = false;
					// The current drawer position is turned into the matching status code and
					// decoded once, so /states reflects the drawer before any status event
					// arrives.
					int drawerStatus = ((CashDrawer) device).getDrawerOpened() ? CashDrawerConst.CASH_SUE_DRAWEROPEN : CashDrawerConst.CASH_SUE_DRAWERCLOSED;
					// initial update of event state
					decodeCashDrawerStatus(drawerStatus);
				}

				// Some services accept claim and enable without actually switching state. Such a
				// device is not stored, and the call reports failure.
				if (!device.getClaimed() || !device.getDeviceEnabled())
					return false;

				devices.put(deviceName, device);
				LOGGER.info("claimed {}", deviceName);

				return true;
			} catch (Exception ex) {
				LOGGER.error("device init error: ", ex);
				if (ex instanceof JposException) {
					if (((JposException) ex).getOrigException() != null) {
						LOGGER.error(((JposException) ex).getOrigException().getMessage());
					}
				}
				// Logging java.library.path shows where the native libraries were searched for
				// when an init error occurs.
				LOGGER.error("check path for dll access:{}", System.getProperty("java.library.path"));
				return false;
			}
		} else {
			// Recording the name keeps repeated requests for an unconfigured device from flooding
			// the error log.
			if (!unconfiguredDevices.contains(deviceName)) {
				unconfiguredDevices.add(deviceName);
				LOGGER.error("{} is not configured", deviceName);
			}
		}
		return false;
	}

	// Releases every stored device and empties the map. It returns true whatever the individual
	// releases did, because their errors are only logged.
	@PutMapping(path = "/release")
	public boolean releaseDevices() {
		LOGGER.debug("releaseDevices");
		// The loop iterates over a copy because releaseDevice removes each device from
		// devices.values(). Iterating the map itself would fail on that concurrent change.
		for (BaseControl device : new ArrayList<>(devices.values())) {
			releaseDevice(device);
		}
		devices.clear();
		return true;
	}

	// Detaches this listener, clears the cached states for the device type, and tears down line
	// display windows. It then disables, releases and closes the device and removes it from
	// devices. Null or closed devices are ignored. An exception stops the sequence and is logged,
	// which leaves a device in the map if the failure happens before the removal.
	protected void releaseDevice(BaseControl device) {
		if (device != null && device.getState() != JPOS_S_CLOSED) {
			String deviceName = "";
			try {
				deviceName = device.getPhysicalDeviceName();
				LOGGER.debug("releasing {} ...", deviceName);
				if (device instanceof CashDrawer) {
					((CashDrawer) device).removeStatusUpdateListener(this);
					clearCashDrawerStates();
				}
				if (device instanceof POSPrinter) {
					((POSPrinter) device).removeStatusUpdateListener(this);
					clearPrinterStates();
				}
				if (device instanceof LineDisplay) {
					try {
						// All windows counted in windowsCreated are destroyed. If destroyWindow
						// fails, the loop stops and the counter keeps the remaining count.
						while (windowsCreated > 0) {
							((LineDisplay) device).destroyWindow();
							windowsCreated--;
						}
					} catch (JposException e) {

					}
					// reset
					((LineDisplay) device).clearText();
				}

				// Disable, release, close is the reverse of the enable, claim, open order used in
				// claimDevice.
				device.setDeviceEnabled(false);
				device.release();
				device.close();
				// Removing by value works whatever logical name the device was stored under.
				devices.values().remove(device);
				LOGGER.info("released {}", deviceName);
			} catch (Exception e) {
				LOGGER.error("Error releasing {}.", deviceName, e);
			}
		}
	}

	// Loads the JavaPOS entry registry from the given setup file and opens the signature tablet.
	// It returns whether a registry is loaded. The reload is skipped when one is already loaded
	// and the file's modification time has not changed. An empty name is logged as invalid, and
	// the method then returns the earlier isInit value.
	public boolean initJavaPOS(String configFile) {
		File cf = new File(configFile);
		// File.lastModified returns 0 for a missing file. A missing file therefore keeps matching
		// its earlier 0 and is not reloaded on each call.
		if (isInit == true && lastModified == cf.lastModified())
			return true;
		lastModified = cf.lastModified();
		this.configFile = configFile;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("ConfigFile={}", configFile);
			LOGGER.debug("Library path={}", System.getProperty("java.library.path"));
			LOGGER.debug("PATH={}", System.getenv("PATH"));
		}

		// A null name would make the new File call above throw before reaching this check, so in
		// practice this branch catches the empty string.
		if (configFile == null || configFile.length() <= 0) {
			LOGGER.error("POS setupfile is invalid {}", configFile);
		} else {
			// A string that parses as a URL is passed to the loader as a URL property. Anything
			// else, such as a plain filesystem path, is passed as a file property.
			try {
				new URL(configFile);
				System.setProperty("jpos.config.populatorFileURL", configFile);
			} catch (MalformedURLException e) {
				System.setProperty("jpos.config.populatorFile", configFile);
		    }
			// And uses the following property then to know the class that knows how to
			// parse the xml. This extra level of indirection allows to use different
			// populators that know how to read different files.
			System.setProperty("jpos.config.regPopulatorClass", "jpos.config.simple.xml.SimpleXmlRegPopulator");
			// The populator and service manager classes are set as system properties before the
			// JavaPOS properties are loaded below.
			System.setProperty("jpos.config.serviceManagerClass", "jpos.loader.simple.SimpleServiceManager");
			// The service manager is responsible to create the service control objects
			// using a helper class based on the registration file parsed earlier

			JposProperties jposProperties = new DefaultProperties();
			// DefaultProperties must be loaded before the service manager is built from it. Its
			// registry then parses the setup file into entries.
			jposProperties.loadJposProperties();
			SimpleServiceManager serviceManager = new SimpleServiceManager(jposProperties);
			serviceManager.getEntryRegistry().load();
			// Replacing props here is what makes newly added or changed entries visible to
			// claimDevice.
			props = serviceManager.getEntryRegistry();

			isInit = true;
			LOGGER.info("POS is initialized");
		}
		// The tablet is opened on every full load and also after an invalid name, but not on the
		// early return for an unchanged file.
		signatureDevice.openTablet();
		return isInit;
	}

	// Builds a plain text diagnostic listing: host, library path, setup file, claimed names,
	// signature pad details, then each registry entry with its properties between braces. It reads
	// props without a null check, so initJavaPOS must have run first.
	@SuppressWarnings("rawtypes")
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
		response.add("ConfigFile: " + configFile);
		response.add("Claimed devices:" + devices.keySet());
		// Pad details are listed only when both the information and capability objects exist.
		// Otherwise the pad is reported as not present.
		if ((signatureDevice.getInformation() != null) && (signatureDevice.getCapability() != null)) {
			response.add("Signature pad: " + signatureDevice.getInformation().getModelName());
			response.add("Version: " + signatureDevice.getInformation().getFirmwareMajorVersion() + "."
					+ signatureDevice.getInformation().getFirmwareMinorVersion());
			response.add("Resolution: " + signatureDevice.getCapability().getResolution());
			response.add("Width: " + signatureDevice.getCapability().getScreenWidth());
			response.add("Height: " + signatureDevice.getCapability().getScreenHeight());
		} else {
			response.add("Signature pad: not present");
		}
		Iterator i;
		JposEntry e;
		// Each entry produces a "DEVICE:" line when it has a logical name, followed by one line
		// per named property inside braces.
		Enumeration es = props.getEntries();
		while (es.hasMoreElements()) {
			e = (JposEntry) es.nextElement();
			i = e.getProps();
			if (e.getLogicalName() != null) {
				response.add("DEVICE: " + e.getLogicalName());
			}
			response.add("{");
			JposEntry.Prop p;
			while (i.hasNext()) {
				p = (JposEntry.Prop) i.next();
				if (p.getName() != null) {
					if (p.getValueAsString() != null) {
						// Each property line has the form name: 'value, with no closing quote, for
						// example deviceCategory: 'POSPrinter.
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
	
	// Returns the statistics strings of a scale, drawer, printer or line display that supports
	// statistics reporting. It claims the device if it is not stored yet. If the device still
	// cannot be found, it throws a JposException with JPOS_E_CLOSED. Devices without the
	// capability get a single marker string back.
	@GetMapping(path = "/retrieveStatistics")
	public String[] retrieveStatistics(@RequestParam(name = "deviceName", required = true) String deviceName) throws JposException {
	
		boolean bClaimedLocally = false;
		boolean bOpenedLocally = false;
		boolean bEnabledLocally = false;
		
		// The bClaimedLocally, bOpenedLocally and bEnabledLocally flags record what this call set
		// up itself, so the unsupported branch can undo exactly those steps.
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
			bClaimedLocally = true;
		}
	
		// claimDevice reports failure only through its return value, so the map is checked again
		// to detect a failed claim.
		if (!devices.containsKey(deviceName)) { 
			LOGGER.error("device {} not opened!",deviceName);
			throw new JposException(JPOS_E_CLOSED, "Device "+deviceName+" not opened");
		}
		
	    BaseControl device = devices.get(deviceName);
				
		// A stored device is normally already opened by claimDevice. This open covers a device
		// that was closed while still in the map.
		if(device.getState()==JPOS_S_CLOSED){
			device.open(deviceName);
			bOpenedLocally=true;
		}


		if(!device.getDeviceEnabled()){
			device.setDeviceEnabled(true);
			bEnabledLocally=true;
		}

			
		if (device instanceof Scale && ((Scale) device).getCapStatisticsReporting()) {
			try {
				// A 13-slot buffer is passed to the device's retrieveStatistics, and the same
				// array is returned as the device fills it.
				String[] statisticsBuffer = new String[13];
				((Scale) device).retrieveStatistics(statisticsBuffer);
				return statisticsBuffer;
			} catch (Exception ex) {
				LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
				throw ex;
			}
		} else if (device instanceof CashDrawer && ((CashDrawer) device).getCapStatisticsReporting()) {
			try {
				String[] statisticsBuffer = new String[13];
				statisticsBuffer[0] = ""; 	
				((CashDrawer) device).retrieveStatistics(statisticsBuffer);
				return statisticsBuffer;
			} catch (Exception ex) {
				LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
				throw ex;
			}
		} else if (device instanceof POSPrinter && ((POSPrinter) device).getCapStatisticsReporting()) {
			try {
				String[] statisticsBuffer = new String[13];
				statisticsBuffer[0] = ""; 	
				((POSPrinter) device).retrieveStatistics(statisticsBuffer);
				return statisticsBuffer;
			} catch (Exception ex) {
				LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
				throw ex;
			}
		} else if (device instanceof LineDisplay && ((LineDisplay) device).getCapStatisticsReporting()) {
			try {
				String[] statisticsBuffer = new String[13];
				statisticsBuffer[0] = ""; 	
				((LineDisplay) device).retrieveStatistics(statisticsBuffer);
				return statisticsBuffer;
			} catch (Exception ex) {
				LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
				throw ex;
			}
		} else {
			// The undo runs in reverse order: disable, close, then release and remove the device
			// claimed just for this call.
			if(bEnabledLocally){
				device.setDeviceEnabled(false);
			}
			if(bOpenedLocally){
				device.close();
			}
			if(bClaimedLocally){
				releaseDevice(device);
			}
			String[] res = new String[1];
			res[0]="Statisticsreporting_NOT_SUPPORTED!";
			return res;
		}
		
	}

	// Returns "net gross tare" as three space-separated integers read from the scale, waiting up
	// to 2000 ms. When the device cannot be claimed, the three -10000 placeholders are returned
	// followed by a notice text. A read error is only logged, so the placeholders come back as
	// ordinary values.
	@GetMapping(path = "/readAllWeights")
	public String getAllWeights(@RequestParam(name = "deviceName", required = true) String deviceName) {
		// -10000 in all three slots marks values that the scale did not supply, for example
		// "-10000 -10000 -10000".
		int[] weightData = new int[3];
		weightData[2] = -10000;
		weightData[1] = -10000;
		weightData[0] = -10000;
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		// isInit is checked after the claim attempt because claimDevice itself may load the setup
		// file.
		if (isInit == false || devices.containsKey(deviceName) == false) {
			return Integer.toString(weightData[0]) + " " + Integer.toString(weightData[1]) + " "
					+ Integer.toString(weightData[2]) + " device not claimed or not configured";
		} else {
			// The cast assumes the logical name refers to a scale. Any other control fails the
			// cast, which is caught and logged by the generic handler.
			try {
				((Scale) devices.get(deviceName)).readWeight(weightData, 2000);
			} catch (jpos.JposException e) {
				LOGGER.error("general error readAllWeights for device:{} ex:", deviceName, e);
			} catch (Exception ex) {
				LOGGER.error("general error readAllWeights for device:{} ex:", deviceName, ex);
			}
			LOGGER.debug("readAllWeights from {}: net:{}, gross:{}, tare:{}", deviceName, weightData[0], weightData[1], weightData[2]);
			// The log labels the slots net, gross and tare in index order 0, 1, 2.
			return Integer.toString(weightData[0]) + " " + Integer.toString(weightData[1]) + " "
					+ Integer.toString(weightData[2]);
		}
	}

	// Returns the first weight slot divided by 1000. A reading of 1250 becomes 1.25, and the
	// -10000000 placeholder becomes -10000.0 when nothing was read or the device is unavailable.
	@GetMapping(path = "/readNetWeight")
	public Double getReadWeight(@RequestParam(name = "deviceName", required = true) String deviceName) {
		int[] weightData = new int[3];
		weightData[2] = -10000000;
		weightData[1] = -10000000;
		weightData[0] = -10000000;
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if (isInit == false || devices.containsKey(deviceName) == false) {
			// With the placeholder untouched, the result is -10000000 / 1000.0 = -10000.0.
			return ((1.0 * weightData[0]) / 1000.0);
		} else {
			try {
				((Scale) devices.get(deviceName)).readWeight(weightData, 2000);
			} catch (jpos.JposException e) {
				LOGGER.error("general error readNetWeight for device:{} ex:", deviceName, e);
			} catch (Exception ex) {
				LOGGER.error("general error readNetWeight for device:{} ex:", deviceName, ex);
			}
			// Multiplying by 1.0 forces floating-point division. Without it, 1250 / 1000 would
			// truncate to 1.
			Double result = (1.0 * weightData[0]) / 1000.0;
			LOGGER.debug("readNetWeight from {}: {}", deviceName, result);
			return result;
		}
	}

	// Returns the scale's tare weight divided by 1000, for example 500 becomes 0.5. A scale
	// without tare capability yields 0.0. The -10000000 placeholder (-10000.0) remains when the
	// device is unavailable or the read throws.
	@GetMapping(path = "/readTareWeight")
	public Double getReadTareWeight(@RequestParam(name = "deviceName", required = true) String deviceName) {
		int tareWeight = -10000000;

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}

		if (isInit == false || devices.containsKey(deviceName) == false) {
			return ((1.0 * tareWeight) / 1000.0);
		} else {
			try {
				// Checking the capability first avoids calling getTareWeight on scales that do not
				// report a tare.
				if (((Scale) devices.get(deviceName)).getCapTareWeight()) {
					tareWeight = ((Scale) devices.get(deviceName)).getTareWeight();
				} else {
					tareWeight = 0;
				}
			} catch (jpos.JposException e) {
				LOGGER.error("general error readWeight for device:{} ex:", deviceName, e);
			} catch (Exception ex) {
				LOGGER.error("general error readWeight for device:{} ex:", deviceName, ex);
			}

			// An exception above leaves the placeholder, so the caller receives -10000.0 rather
			// than an error.
			Double result = (1.0 * tareWeight) / 1000.0;
			LOGGER.debug("readTareWeight from {}: {}", deviceName, result);
			return result;
		}
	}

	// Maps the scale's weight unit constant to "g", "kg", "oz" or "pound". An unrecognised
	// constant gives an empty string. null is returned when the device is unavailable or the read
	// throws.
	@GetMapping(path = "/weightUnit")
	public String getWeightUnit(@RequestParam(name = "deviceName", required = true) String deviceName) {
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}

		if (isInit == false || devices.containsKey(deviceName) == false) {
			return null;
		} else {
			try {
				String result = "";
				int unitType = ((Scale) devices.get(deviceName)).getWeightUnit();
				// The switch has no default, so any other unit leaves result as "".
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
			} catch (jpos.JposException e) {
				LOGGER.error("general error getWeightUnit for device:{} ex:", deviceName, e);
			} catch (Exception ex) {
				LOGGER.error("general error getWeightUnit for device:{} ex:", deviceName, ex);
			}
			return null;
		}
	}

	// Shows text on the scale's own display when the scale reports that capability. Unavailable
	// devices and unsupported scales are skipped silently, and failures are only logged.
	@PutMapping(path="/scaleDisplayText")
	public void setScaleDisplayText(@RequestParam(name = "deviceName", required = true) String deviceName,
									@RequestParam(name = "displayText", required = true) String displayText)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}

		// The empty branch means an unclaimable device is ignored without a response value.
		if (isInit == false || devices.containsKey(deviceName) == false) {
		}
		else
		{
			try {
				if(((Scale) devices.get(deviceName)).getCapDisplayText()) {
					((Scale) devices.get(deviceName)).displayText(displayText);
					LOGGER.debug("setScaleDisplayText on {}: {}", deviceName, displayText);
				}
			} catch (JposException e) {
				LOGGER.error("general error scaleDisplayText for device:{} text:{} ex:", deviceName, displayText, e);
			} catch (Exception ex) {
				LOGGER.error("general error scaleDisplayText for device:{} text:{} ex:", deviceName, displayText, ex);
			}
		}
	}

	// Sets the scale's tare from a decimal string. Null or empty input is treated as "0". Nothing
	// happens when the scale lacks tare capability. A non-numeric string raises
	// NumberFormatException, which the generic handler logs.
	@PutMapping(path="/tareWeight")
	public void setTareWeight(@RequestParam(name = "deviceName", required = true) String deviceName,
									@RequestParam(name = "tareWeight", required = true) String tareWeightInGramms)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}

		if (isInit == false || devices.containsKey(deviceName) == false) {
		}
		else
		{
			try {
				if (null == tareWeightInGramms || tareWeightInGramms.isEmpty()) {
					tareWeightInGramms = "0";
				}
				if(((Scale) devices.get(deviceName)).getCapTareWeight()) {
					// parseInt is applied only after the capability check, so invalid input on a
					// scale without tare support goes unnoticed.
					int tareWeight = Integer.parseInt(tareWeightInGramms);
					((Scale) devices.get(deviceName)).setTareWeight(tareWeight);
					LOGGER.debug("setTareWeight on {}: {}", deviceName, tareWeight);
				}
			} catch (JposException e) {
				LOGGER.error("general error tareWeight for device:{} text:{} ex:", deviceName, tareWeightInGramms, e);
			} catch (Exception ex) {
				LOGGER.error("general error tareWeight for device:{} text:{} ex:", deviceName, tareWeightInGramms, ex);
			}
		}
	}

	// Zeroes the scale when it reports zeroing capability. Unavailable or unsupported devices are
	// skipped, and exceptions are only logged.
	@PostMapping(path="/zeroScale")
	public void setZeroScale(@RequestParam(name = "deviceName", required = true) String deviceName)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}

		if (isInit == false || devices.containsKey(deviceName) == false) {
		}
		else
		{
			try {
				if(((Scale) devices.get(deviceName)).getCapZeroScale()) {
					((Scale) devices.get(deviceName)).zeroScale();
					LOGGER.debug("setZeroScale {} ",deviceName);
				}
			} catch (JposException e) {
				LOGGER.error("general error zeroScale for device:{} ex:", deviceName, e);
			} catch (Exception ex) {
				LOGGER.error("general error zeroScale for device:{} ex:", deviceName, ex);
			}
		}
}


	// Shows text on a line display. The input "text|attribute" becomes displayText(text,
	// attribute), so "Hello|1" passes attribute 1, and a bare "Hello" passes 0. A non-numeric
	// attribute or a wrong device type is caught and yields false.
	@PutMapping(path="/displayLine")
	public boolean setDisplayLine(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "displayLine", required = true) String displayLine)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}

		if (isInit == false || devices.containsKey(deviceName) == false) {
			return false;
		}
		else
		{
			// Text is cut at the first bar. Only parts[0] is shown and parts[1] is the attribute,
			// so any further bar-separated pieces are dropped.
			String[] parts = displayLine.split("\\|");
			try {
				if( parts.length > 1)
					((LineDisplay)devices.get(deviceName)).displayText(parts[0],new Integer(parts[1].trim()));
				else
					((LineDisplay)devices.get(deviceName)).displayText(parts[0],0);
				LOGGER.debug("setDisplayLine: {}",displayLine);
				return true;
			} catch (JposException e) {
				LOGGER.error("general error displayLine for device:{} text:{} ex:", deviceName, displayLine, e);
			} catch (Exception ex) {
				LOGGER.error("general error displayLine for device:{} text:{} ex:", deviceName, displayLine, ex);
			}
			return false;
		}
	}

	// Selects how setPrinterBitmap and setPrintBitmap handle bitmaps. true registers them on the
	// printer and prints them by escape sequence. false stores the file path and prints from the
	// file.
	@PutMapping(path="/uploadedBitmaps")
	public boolean setUploadedBitmap(
			@RequestParam(name = "uploadedBitmaps", required = true) boolean uploadedBitmaps)
	{
		this.uploadedBitmaps  = uploadedBitmaps;
		LOGGER.debug("setUploadedBitmap ");		
		return true;

	}

	// Turns an uploaded image into a 200x80 one-bit BMP temp file and offers it to every stored
	// printer that reports receipt bitmap capability. It returns true once the file exists, even
	// if no printer took it, and false when the registry is not loaded or the conversion failed.
	@PostMapping(path="/printerBitmap")
	public boolean setPrinterBitmap(
			@RequestPart("registerId") String registerId,
			@RequestPart("image") MultipartFile image)
	{		
		if (isInit == false) {
			return false;
		}
		else
		{
			File tempFile = null;
			// Every upload is stretched to this fixed 200x80 size whatever its aspect ratio. For
			// example, a 400x400 image becomes 200x80.
			int imgWidth = 200;
			int imgHeight = 80;

			// rescale and convert the byte array from image of an unexpected format into a BMP format
			try {
				InputStream bais;
				bais = new ByteArrayInputStream(image.getBytes());
				BufferedImage img = ImageIO.read(bais);
				// BYTE_BINARY should generate a monochrome bitmap with 1 bit per pixel after saving
				BufferedImage blackWhite = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_BYTE_BINARY);
				Graphics2D g2d = blackWhite.createGraphics();
				// This drawImage overload scales the whole source rectangle into the target
				// rectangle. Drawing into a TYPE_BYTE_BINARY image reduces each pixel to black or
				// white.
				g2d.drawImage(img, 0, 0, imgWidth, imgHeight, 0, 0, img.getWidth(), img.getHeight(), null);
				g2d.dispose();
				// The temp file is not deleted here. With uploadedBitmaps false, its path must
				// stay valid for later printBitmap calls.
				tempFile = File.createTempFile("printerBitmap", ".bmp");			
				ImageIO.write(blackWhite, "BMP", tempFile);
			} catch (IOException ioex) {
				LOGGER.error("",ioex);
			}
			
			// A failed read or write leaves tempFile null, so no printer is touched and the method
			// returns false.
			if(tempFile != null){
				for (BaseControl device : devices.values()) {
					String deviceName="";
					try {
						String path = tempFile.getPath();
						deviceName = device.getPhysicalDeviceName();
						// Non-printer devices in the map are skipped by this check, so one upload
						// can go to several printers.
						if(device instanceof POSPrinterControl12 && ((POSPrinterControl12)device).getCapRecBitmap()) { 
							POSPrinterControl12 dev = (POSPrinterControl12)device;
							if(uploadedBitmaps){
								// registerId is parsed as the bitmap number. The width is half the
								// receipt line width, for example 512 gives 256, and the image is
								// centered.
								dev.setBitmap((new Integer(registerId)).intValue(), POSPrinterConst.PTR_S_RECEIPT, path, dev.getRecLineWidth()/2, POSPrinterConst.PTR_BM_CENTER);
							}else {
								// In file mode the path is stored under the numeric id, and a
								// second upload with the same id replaces it.
								printerBitmaps.put((new Integer(registerId)).intValue(), path);
							}
						}
						LOGGER.debug("setPrinterBitmap");
					} catch(JposException jex){
						LOGGER.error("jpos error setRegisterBitmap for device:{} ex:", deviceName, jex);
					} catch (Exception ex) {
						LOGGER.error("general error registerBitmap for device:{} ex:", deviceName, ex);
					}
				}
				return true;
			}
			return false;
		}
	}

	// Sets a line display's brightness. The cast assumes the device supports the version 1.2
	// display interface. A JposException gives false, and an unclaimable device also gives false.
	@PutMapping(path="/deviceBrightness")
	public boolean setDeviceBrightness(@RequestParam(name = "deviceName", required = true) String deviceName,
									   @RequestParam(name = "deviceBrightness", required = true) Integer deviceBrightness)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			try {
				((LineDisplayControl12)devices.get(deviceName)).setDeviceBrightness(deviceBrightness);
				LOGGER.debug("setDeviceBrightness: {}",deviceBrightness);
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error deviceBrightness for device:{} and:{} ex:", deviceName, deviceBrightness, e);
				return false;
			}
		}
		return false;
	}

	// Sets the blink rate only on displays implementing the version 1.6 interface. Other devices
	// are skipped, yet the method still returns true.
	@PutMapping(path="/blinkRate")
	public boolean setBlinkRate(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "blinkRate", required = true) Integer blinkRate)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			try {
				BaseControl device = devices.get(deviceName);
				if(device instanceof LineDisplayControl16) {
					((LineDisplayControl16)device).setBlinkRate(blinkRate);
				}
				LOGGER.debug("setBlinkRate: {}",blinkRate);
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error blinkRate for device:{} and:{} ex:", deviceName, blinkRate, e);
				return false;
			}
		}
		return false;
	}

	// Sets the cursor type only on version 1.6 displays. As with the blink rate, other devices are
	// passed over and the result is true.
	@PutMapping(path="/cursorType")
	public boolean setCursorType(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "cursorType", required = true) Integer cursorType)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			try {
				BaseControl device = devices.get(deviceName);
				if(device instanceof LineDisplayControl16) {
					((LineDisplayControl16)device).setCursorType(cursorType);
				}
				LOGGER.debug("setCursorType: {}",cursorType);
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error cursorType for device:{} and:{} ex:", deviceName, cursorType, e);
				return false;
			}
		}
		return false;
		
	}

	// Sets the marquee format on the display. This endpoint and the three marquee ones after it
	// follow the same claim, check, cast and set sequence.
	@PutMapping(path="/marqueeFormat")
	public boolean setMarqueeFormat(@RequestParam(name = "deviceName", required = true) String deviceName,
									   @RequestParam(name = "marqueeFormat", required = true) Integer marqueeFormat)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			try {
				((LineDisplayControl12)devices.get(deviceName)).setMarqueeFormat(marqueeFormat);
				LOGGER.debug("setMarqueeFormat: {}",marqueeFormat);
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error marqueeFormat for device:{} and:{} ex:", deviceName, marqueeFormat, e);
				return false;
			}
		}
		return false;
		
	}

	@PutMapping(path="/marqueeRepeatWait")
	public boolean setMarqueeRepeatWait(@RequestParam(name = "deviceName", required = true) String deviceName,
									   @RequestParam(name = "marqueeRepeatWait", required = true) Integer marqueeRepeatWait)
	{
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			try {
				((LineDisplayControl12)devices.get(deviceName)).setMarqueeRepeatWait(marqueeRepeatWait);
				LOGGER.debug("setMarqueeRepeatWait: {}",marqueeRepeatWait);
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error marqueeRepeatWait for device:{} and:{} ex:", deviceName, marqueeRepeatWait, e);
				return false;
			}
		}
		return false;
		
	}

	@PutMapping(path="/marqueeType")
	public boolean setMarqueeType(@RequestParam(name = "deviceName", required = true) String deviceName,
									   @RequestParam(name = "marqueeType", required = true) Integer marqueeType)
	{
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			try {
				((LineDisplayControl12)devices.get(deviceName)).setMarqueeType(marqueeType);
				LOGGER.debug("setMarqueeType: {}",marqueeType);
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error marqueeType for device:{} and:{} ex:", deviceName, marqueeType, e);
				return false;
			}
		}
		return false;
	}

	@PutMapping(path="/marqueeUnitWait")
	public boolean setMarqueeUnitWait(@RequestParam(name = "deviceName", required = true) String deviceName,
									   @RequestParam(name = "marqueeUnitWait", required = true) Integer marqueeUnitWait)
	{
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			try {
				((LineDisplayControl12)devices.get(deviceName)).setMarqueeUnitWait(marqueeUnitWait);
				LOGGER.debug("setMarqueeUnitWait: {}",marqueeUnitWait);
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error marqueeUnitWait for device:{} and:{} ex:", deviceName, marqueeUnitWait, e);
				return false;
			}
		}
		return false;
	}

	// Creates a display window from six bar-separated integers, passed in order as the six
	// createWindow arguments, for example "0|0|2|20|2|40". Fewer parts or a non-number is caught
	// by the generic handler and gives false.
	@PutMapping(path="/createWindow")
	public boolean setCreateWindow(@RequestParam(name = "deviceName", required = true) String deviceName,
									   @RequestParam(name = "createWindow", required = true) String createWindow)
	{
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			String[] parts = createWindow.split("\\|");
			try {
				((LineDisplayControl12)devices.get(deviceName)).createWindow(new Integer(parts[0].trim()),
						new Integer(parts[1].trim()),
						new Integer(parts[2].trim()),
						new Integer(parts[3].trim()),
						new Integer(parts[4].trim()),
						new Integer(parts[5].trim())
						);
				// The counter rises only after createWindow succeeds, so releaseDevice and
				// destroyWindow do not try to remove windows that were never made.
				windowsCreated++;
				LOGGER.debug("setCreateWindow: {}",createWindow);
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error createWindow for device:{} and:{} ex:", deviceName, createWindow, e);
			} catch (Exception ex) {
				LOGGER.error("jpos error createWindow for device:{} and:{} genericex:", deviceName, createWindow, ex);
			}
			return false;
		}
		return false;
	}

	// Destroys one window when the counter shows any exist. The destroyWindow text is only logged.
	// With no windows counted, the method still returns true.
	@PutMapping(path="/destroyWindow")
	public boolean setDestroyWindow(@RequestParam(name = "deviceName", required = true) String deviceName,
			   @RequestParam(name = "destroyWindow", required = true) String destroyWindow)
	{
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			try {
    			if (windowsCreated > 0) {
    				((LineDisplayControl12)devices.get(deviceName)).destroyWindow();
    				windowsCreated--;
    				LOGGER.debug("setDestroyWindow: {}",destroyWindow);
    			}
    			return true;
			} catch(JposException e){
				LOGGER.error("jpos error destroyWindow for device:"+deviceName+" ",e);
				return false;
			}
		}
		return false;
	}

	// Scrolls display text using "direction|units", both parsed as integers and passed to
	// scrollText in that order. A missing second part or a non-number is caught and gives false.
	@PutMapping(path="/scroll")
	public boolean setScroll(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "scroll", required = true) String scroll)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			String[] parts = scroll.split("\\|");
			try {
				((LineDisplayControl12)devices.get(deviceName)).scrollText(new Integer(parts[0].trim()), new Integer(parts[1].trim()));
				LOGGER.debug("setScroll: {}",scroll);
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error scroll for device:{} and:{} ex:", deviceName, scroll, e);
			}catch(Exception ex){
				LOGGER.error("jpos error scroll for device:{} and:{} genericex:", deviceName, scroll, ex);
			}
			return false;
		}
		return false;
	}

	// Sets the display's inter-character wait through the version 1.2 interface. It returns false
	// on a JposException or when the device is unavailable.
	@PutMapping(path="/interCharacterWait")
	public boolean setInterCharacterWait(@RequestParam(name = "deviceName", required = true) String deviceName,
									   @RequestParam(name = "interCharacterWait", required = true) Integer interCharacterWait)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			try {
				((LineDisplayControl12)devices.get(deviceName)).setInterCharacterWait(interCharacterWait);
				LOGGER.debug("setCharacterWait: {}",interCharacterWait);
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error interCharacterWait for device:{} and:{} ex:", deviceName, interCharacterWait, e);
				return false;
			}
		}		
		return false;		
	}

	// Writes text at a position using "row|column|text|attribute". A three-part value uses
	// attribute 0, for example "1|0|Total" writes "Total" at row 1, column 0. Fewer than three
	// parts or non-numeric coordinates are caught and give false.
	@PutMapping(path="/displayTextAt")
	public boolean setDisplayTextAt(@RequestParam(name = "deviceName", required = true) String deviceName,
			   @RequestParam(name = "displayTextAt", required = true) String displayTextAt)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			String[] parts = displayTextAt.split("\\|");
			try {
				if(parts.length>3)		
					((LineDisplayControl12)devices.get(deviceName)).displayTextAt(new Integer(parts[0].trim()), new Integer(parts[1].trim()), parts[2], new Integer(parts[3].trim()));
				else
					((LineDisplayControl12)devices.get(deviceName)).displayTextAt(new Integer(parts[0].trim()), new Integer(parts[1].trim()), parts[2], 0);
				LOGGER.debug("setDisplayTextAt: {}",displayTextAt);
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error displayTextAt for device:{} and:{} ex:", deviceName, displayTextAt, e);
			} catch (Exception ex) {
				LOGGER.error("jpos error displayTextAt for device:{} and:{} genericex:", deviceName, displayTextAt, ex);
			}
			return false;
		}
		return false;
	}

	// Destroys one counted window, if any, before clearing the text, so the clear acts on the base
	// display rather than the last window. The clearDisplay argument is only logged.
	@PutMapping(path="/clearDisplay")
	public boolean setClearDisplay(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "clearDisplay", required = true) String clearDisplay)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			try {
	 			if (windowsCreated > 0) {
	    				((LineDisplayControl12)devices.get(deviceName)).destroyWindow();
	    				windowsCreated--;
	 			}
				((LineDisplayControl12)devices.get(deviceName)).clearText();
				LOGGER.debug("setClearDisplay: {}",clearDisplay);
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error clearDisplay for device:{} and:{} ex:", deviceName, clearDisplay, e);
				return false;
			}		
		}
		return false;
	}

	// Opens a cash drawer after claiming it if needed. The cast assumes the named device is a
	// drawer. A JposException gives false.
	@PutMapping(path="/openDrawer")
	public boolean setOpenDrawer(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "openDrawer", required = true) Integer openDrawer) 
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		boolean containsKey = devices.containsKey(deviceName);
		if(isInit == true && containsKey == true) {
			try {
				CashDrawerControl12 device = (CashDrawerControl12) devices.get(deviceName);
				LOGGER.debug("call openDrawer {} - {}" ,deviceName, device.getPhysicalDeviceName());
				device.openDrawer();
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error openDrawer for device: {} ", deviceName, e);
				return false;
			}	
		}
		LOGGER.debug("setOpenDrawer {} - not initialized or not in devices list {}", deviceName, devices);
		return false;
	}

	// GET variant of openDrawer. If the first claim leaves the device missing, it logs and tries
	// claimDevice a second time before giving up with false.
	@GetMapping(path="/openDrawer")
	public boolean setOpenDrawer(@RequestParam(name = "deviceName", required = true) String deviceName) 
	{
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		boolean containsKey = devices.containsKey(deviceName);
		
		if(isInit == false || containsKey == false) {
			LOGGER.debug("setOpenDrawer {} - not initialized or not in devices list {}", deviceName, devices);
			claimDevice(deviceName);
			if(isInit == false || !devices.containsKey(deviceName)) {
				return false;
			}
		}
			try {
				CashDrawerControl12 device = (CashDrawerControl12) devices.get(deviceName);
				device.getDeviceServiceVersion();
				LOGGER.debug("call openDrawer {} - {}" ,deviceName, device.getPhysicalDeviceName());
				device.openDrawer();
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error openDrawer for device: {} ", deviceName, e);
				return false;
			}	
	}

	// Prints the given text on the receipt station as is, so any escape sequences inside it reach
	// the printer unchanged.
	@PutMapping(path="/printNormal")
	public boolean setPrintNormal(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "printNormal", required = true) String printNormal)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}
		if(isInit == true && devices.containsKey(deviceName) == true) {
			try {
				((POSPrinterControl12)devices.get(deviceName)).printNormal(POSPrinterConst.PTR_S_RECEIPT, printNormal);
				LOGGER.debug("setPrintNormal: {}",printNormal);
				return true;
			} catch(JposException e){
				LOGGER.error("jpos error printNormal for device:"+deviceName+" ",e);
				return false;
			}
		}
		return false;
	}

	// Prints a sample page: one text line, then a caption and a barcode for each listed symbology
	// in a 20-digit and a 22-digit variant, then a footer and a cut. It returns false only when
	// the registry is not loaded, and throws JPOS_E_CLOSED when the device cannot be claimed.
	@GetMapping(path="/printerTest")
	public boolean printerTest(@RequestParam(name = "deviceName", required = true) String deviceName) throws JposException	
	{
		boolean bClaimedLocally = false;
		boolean bOpenedLocally = false;
		boolean bEnabledLocally = false;
		
		// Unlike retrieveStatistics, this method returns before any claim attempt when the
		// registry is not loaded.
		if(isInit == false)
			return false;
		
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
			bClaimedLocally = true;
		}
	
		if (!devices.containsKey(deviceName)) { 
			LOGGER.error("device {} not opened!",deviceName);
			throw new JposException(JPOS_E_CLOSED, "Device "+deviceName+" not opened");
		}

		LOGGER.debug("printertest for device {}",deviceName);
		BaseControl device = devices.get(deviceName);

		if(device.getState()==JPOS_S_CLOSED){
			device.open(deviceName);
			bOpenedLocally=true;
		}


		if(!device.getDeviceEnabled()){
			device.setDeviceEnabled(true);
			bEnabledLocally=true;
		}
		
		// prints a sample of every supported barcode symbology
		String printNormal;
		// The results of the individual print calls are ignored, so one failed barcode does not
		// stop the page, and the method still returns true.
		printNormal = "This is one line of text!\n";
		setPrintNormal(deviceName,printNormal);		

		printNormal = "UPC-A Barcode as used in slips (20 digits):\n";
		setPrintNormal(deviceName,printNormal);
		// Each barcode string is "data|symbology|height" in the format parsed by setPrintBarcode.
		// Here that is 20 digits of data, code 101 and height 1500.
		setPrintBarcode(deviceName,"00000015572134000101|101|1500");


		printNormal = "UPC-A Barcode as used in vouchers (22 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"0000000015572134000101|101|1500");
		
		printNormal = "UPC-E Barcode as used in slips (20 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"00000015572134000101|102|1500");

		printNormal = "UPC-E Barcode as used in vouchers (22 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"0000000015572134000101|102|1500");

		printNormal = "EAN 8 Barcode as used in slips (20 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"00000015572134000101|103|1500");

		printNormal = "EAN 8 Barcode as used in vouchers (22 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"0000000015572134000101|103|1500");

		printNormal = "EAN 13 Barcode as used in slips (20 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"00000015572134000101|104|1500");

		printNormal = "EAN 13 Barcode as used in vouchers (22 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"0000000015572134000101|104|1500");

		printNormal = " Interleaved 2 of 5 Barcode as used in slips (20 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"00000015572134000101|106|1500");

		printNormal = " Interleaved 2 of 5 Barcode as used in vouchers (22 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"0000000015572134000101|106|1500");
	
		printNormal = "Codabar(NW-7) Barcode as used in slips (20 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"00000015572134000101|107|1500");

		printNormal = "Codabar(NW-7) Barcode as used in vouchers (22 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"0000000015572134000101|107|1500");

		printNormal = "Code 39 Barcode as used in slips (20 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"00000015572134000101|108|1500");

		printNormal = "Code 39 Barcode as used in vouchers (22 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"0000000015572134000101|108|1500");

		printNormal = "Code 93 Barcode as used in slips (20 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"00000015572134000101|109|1500");

		printNormal = "Code 93 Barcode as used in vouchers (22 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"0000000015572134000101|109|1500");

		printNormal = "EAN128 Barcode as used in slips (20 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"00000015572134000101|110|1000");

		printNormal = "EAN128 Barcode as used in vouchers (22 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"0000000015572134000101|110|1000");

		printNormal = "PDF 417 Barcode as used in slips (20 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"00000015572134000101|201|1000");

		printNormal = "PDF 417 Barcode as used in vouchers (22 digits):\n";
		setPrintNormal(deviceName,printNormal);
		setPrintBarcode(deviceName,"0000000015572134000101|201|1000");
		
		// The cut runs last so that all samples end up above it.
		setPrintCut(deviceName,"The footer line");
		// The local enable, open and claim are undone in reverse order once the cut is done.
		if(bEnabledLocally){
			device.setDeviceEnabled(false);
		}
		if(bOpenedLocally){
			device.close();
		}
		if(bClaimedLocally){
			releaseDevice(device);
		}
		return true;
	}
	
	// Prints an optional footer, feeds the paper to the cutter when the printer reports cut
	// capability, and cuts. On a JposException it falls back to printing ESC followed by "i" as a
	// raw cut command.
	@PutMapping(path="/printCut")
	public boolean setPrintCut(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "printCut", required = true) String footer)
	{
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}

		if (isInit == true && devices.containsKey(deviceName) == true) {
			POSPrinterControl12 device = (POSPrinterControl12)devices.get(deviceName);
			try {
				LOGGER.debug("setPrintCut: {}",footer);
                // An empty footer prints nothing, so a cut can be requested without extra text.
                if (!footer.isEmpty()) {
        			device.printNormal(POSPrinterConst.PTR_S_RECEIPT, footer);
                }
				// Feeding first moves the last printed line past the cutter, so the cut does not
				// go through the text.
				if (device.getCapRecPapercut()) {
					linefeedToPapercut(device);
				}
				device.cutPaper(99);
			} catch (JposException eAll) {
				LOGGER.debug("jpos error printCut for device: {} - try printNormal (<ESC>i)", deviceName);
				try {
					device.printNormal(POSPrinterConst.PTR_S_RECEIPT, esc+"i");
				} catch(JposException e){
					LOGGER.error("retry jpos error printCut for device: {}", deviceName, e);
				}
				return false;
			}
		}
		return false;
	}

	// Feeds the receipt enough lines to reach the cutter. It first tries the escape form ESC|nlF,
	// then ESC d with the count as a single character. Failures are logged and never thrown.
	private void linefeedToPapercut(POSPrinterControl12 device) throws JposException {
		// One extra line is added to the printer's reported distance. For example, 4 lines to cut
		// gives 5, and the first attempt sends ESC|5lF.
		int linesToPaperCut = device.getRecLinesToPaperCut() + 1;
		try {
			LOGGER.debug("setLinefeedToPaperCut");
			device.printNormal(POSPrinterConst.PTR_S_RECEIPT, esc + "|" + linesToPaperCut + "lF");
		} catch (JposException e) {
			LOGGER.debug("jpos error linefeedToPapercut - try alternate variant to forward the paper ");
			try {
				// The count is sent as a raw character value here, so 5 becomes the character with
				// code 5, not the digit "5".
				device.printNormal(POSPrinterConst.PTR_S_RECEIPT, esc + "d" + (char) (linesToPaperCut)
						);
			} catch (JposException e2) {
				LOGGER.error("jpos error linefeedToPapercut - all variants failed\n {} \n", e, e2);					
			}
		}
	}
	
	// Prints bitmap number printBitmap when the printer supports receipt bitmaps. In upload mode
	// it sends ESC|nB for the registered number, for example ESC|2B for 2. Otherwise it prints
	// from the path stored for that number. It returns false when the capability is missing.
	@PutMapping(path="/printBitmap")
	public boolean setPrintBitmap(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "printBitmap", required = true) Integer printBitmap)
	{		
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}

		if(isInit == true && devices.containsKey(deviceName) == true) {
			try {
				POSPrinterControl12 device = (POSPrinterControl12) devices.get(deviceName);
				if(device.getCapRecBitmap()) { 
					LOGGER.debug("setPrintBitmap: {}",printBitmap);
					if(uploadedBitmaps){
						device.printNormal(POSPrinterConst.PTR_S_RECEIPT, esc+"|"+printBitmap.toString()+"B");
					}else {
						// The path is looked up under the same integer that setPrinterBitmap
						// stored. An id that was never uploaded passes null to printBitmap.
						device.printBitmap(POSPrinterConst.PTR_S_RECEIPT, printerBitmaps.get(printBitmap), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
					}
					return true;
				}
			} catch(JposException e){
				LOGGER.error("jpos error setPrintBitmap for device: {} and: {} : ",deviceName, printBitmap, e.getMessage());
				return false;
			}		
		}
		return false;
	}

	// Only makes sure the device is claimed. It returns true when the device is available and
	// displays nothing.
	@PutMapping(path="/showBitmap")
	public boolean setShowBitmap(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "displayBitmap", required = true) Integer displayBitmap)
	{

		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}

		if(isInit == true && devices.containsKey(deviceName) == true) {
			// the bitmap itself is not shown on the display
			return true;
		}
		return false;
	}
	
	// Prints a centered receipt barcode with the text below it, from "data|symbology|height". The
	// width is the line width minus 10. For example, "12345|101|1500" prints "12345" with code 101
	// at height 1500. The height is 0 when omitted, and at least two parts are expected.
	@PutMapping(path="/printBarcode")
	public boolean setPrintBarcode(@RequestParam(name = "deviceName", required = true) String deviceName,
				@RequestParam(name = "printBarcode", required = true) String data)
	{
		if (!devices.containsKey(deviceName)) {
			claimDevice(deviceName);
		}

		if(isInit == true && devices.containsKey(deviceName) == true) {
			LOGGER.debug("setPrintBarCode: {}",data);
			// The data itself cannot contain a bar, because everything after the first bar is read
			// as parameters.
			String[] parts = data.split("\\|");
			try {
				POSPrinterControl12 device = (POSPrinterControl12) devices.get(deviceName);
				if(device.getCapRecBarCode()) {
					String value = parts[0];
					int code = Integer.parseInt(parts[1].trim());
					int height = 0;
					if( parts.length > 2)
						height = Integer.parseInt(parts[2].trim());
					 if(device.getCapRecBarCode()) {
						 // The capability is checked twice. The second check repeats the outer one
						 // and changes nothing.
						 device.printBarCode(POSPrinterConst.PTR_S_RECEIPT, value, code, height, device.getRecLineWidth()-10, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);
					 }
					return true;
				}
			} catch(JposException e){
				LOGGER.error("jpos error setPrintBitmap for device:"+deviceName+" and:"+data+" ",e);
			}
		}
		return false;
	}

	// GET alias of /printBarcode so that a simple URL can trigger a barcode print.
	@GetMapping(path="/printBarcode")
	public boolean getPrintBarcode(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "printBarcode", required = true) String data)
	{
		return setPrintBarcode(deviceName, data);
	}

	// Stores the flag and returns true. No other method in this class reads it.
	@PutMapping(path="/slipNotificationsEnabled")
	public boolean setSlipNotificationsEnabled(
			@RequestParam(name = "slipNotificationsEnabled", required = true)
							boolean slipNotificationsEnabled)
	{
			this.slipNotificationsEnabled = slipNotificationsEnabled;
			LOGGER.debug("setSlipNotificationEnabled: {}",slipNotificationsEnabled);
		return true;
	}

	@GetMapping(path="/isSlipNotificationsEnabled")
	public boolean isSlipNotificationsEnabled()
	{
			LOGGER.debug("isSlipNotificationEnabled: {}",slipNotificationsEnabled);
		return slipNotificationsEnabled;
	}

	// shared by printers and cash drawers; a printer service may also report drawer states
	@Override
	public void statusUpdateOccurred(StatusUpdateEvent e) {
		// Routes each status event to the printer or drawer decoder according to its source. A
		// printer service whose physical description contains "Cash Drawer" is decoded as a
		// drawer, because such a printer may report drawer states.
		LOGGER.debug(" statusUpdateOccurred({})",e);
		Object source = e.getSource();
		// When the description cannot be read, the JposException is swallowed and the event is not
		// decoded by this branch.
		if(source instanceof  POSPrinterService14) {
			try {
				String serviceDescription = ((POSPrinterService14) source).getPhysicalDeviceDescription();
				if(serviceDescription.contains("Cash Drawer")){		
					decodeCashDrawerStatus(e.getStatus());					
				} else {
					decodePOSPrinterStatus(e.getStatus());
				}
			} catch (JposException e1) {
				// ignore
			}
		}
		// Drawer events are decoded whether the source is the CashDrawer control or its service
		// object.
		if(source instanceof  CashDrawer || source instanceof CashDrawerService14) {
			decodeCashDrawerStatus(e.getStatus());
		}
		if(source instanceof  POSPrinter) {
			decodePOSPrinterStatus(e.getStatus());
		}
	}

	// Adds a state only if it is absent, which keeps the list free of duplicates.
	private void addToStates(String state) {
		int index = states.indexOf(state);
        if (index < 0) {
			LOGGER.debug("addToStates: {}",state);
        	states.add(state);
        }
	}

	// Removing an absent state is a no-op, so the decoders can clear opposites unconditionally.
	private void removeFromStates(String state) {		
	    int index = states.indexOf(state);
        if (index >= 0) {
			LOGGER.debug("removeFromStates: {}",state);
        	states.remove(index);
			}
	}
	
	// This is just for DRY code via clean all states first and then decode.
	private void clearPrinterStates() {
    	// Removes every printer state name so that a claimed or released printer starts with no
    	// stale entries. Drawer names are left in place.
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
	}

	// adds and removes State to buffer ( if not yet) meant only for a consumer poll
	private void decodePOSPrinterStatus(int status) {
		// Each status adds its own name and removes the names it excludes. For example, REC_EMPTY
		// removes REC_PAPEROK and REC_NEAREMPTY. Head cleaning removes only the matching
		// CARTDRIGE_OK name, and CARTDRIGE_OK clears cleaning together with the empty states.
		// Unknown codes are ignored.
		switch (status) {
		case POSPrinterConst.PTR_SUE_COVER_OPEN:
       			removeFromStates("POSPrinterConst.PTR_SUE_COVER_OK");
       			addToStates("POSPrinterConst.PTR_SUE_COVER_OPEN");
			break;
		case POSPrinterConst.PTR_SUE_COVER_OK:
       			removeFromStates("POSPrinterConst.PTR_SUE_COVER_OPEN");
       			addToStates("POSPrinterConst.PTR_SUE_COVER_OK");
			break;
		case POSPrinterConst.PTR_SUE_JRN_EMPTY:
       			removeFromStates("POSPrinterConst.PTR_SUE_JRN_PAPEROK");
       			removeFromStates("POSPrinterConst.PTR_SUE_JRN_NEAREMPTY");
       			addToStates("POSPrinterConst.PTR_SUE_JRN_EMPTY");
			break;
		case POSPrinterConst.PTR_SUE_JRN_NEAREMPTY:
       			removeFromStates("POSPrinterConst.PTR_SUE_JRN_EMPTY");
    			removeFromStates("POSPrinterConst.PTR_SUE_JRN_PAPEROK");
    			addToStates("POSPrinterConst.PTR_SUE_JRN_NEAREMPTY");
			break;
		case POSPrinterConst.PTR_SUE_JRN_PAPEROK:
       			removeFromStates("POSPrinterConst.PTR_SUE_JRN_EMPTY");
       			removeFromStates("POSPrinterConst.PTR_SUE_JRN_NEAREMPTY");
       			addToStates("POSPrinterConst.PTR_SUE_JRN_PAPEROK");
			break;
		case POSPrinterConst.PTR_SUE_REC_EMPTY:
       			removeFromStates("POSPrinterConst.PTR_SUE_REC_PAPEROK");
       			removeFromStates("POSPrinterConst.PTR_SUE_REC_NEAREMPTY");
				addToStates("POSPrinterConst.PTR_SUE_REC_EMPTY");
			break;
		case POSPrinterConst.PTR_SUE_REC_NEAREMPTY:
       			removeFromStates("POSPrinterConst.PTR_SUE_REC_PAPEROK");
       			removeFromStates("POSPrinterConst.PTR_SUE_REC_EMPTY");
       			addToStates("POSPrinterConst.PTR_SUE_REC_NEAREMPTY");
			break;
		case POSPrinterConst.PTR_SUE_REC_PAPEROK:
       			removeFromStates("POSPrinterConst.PTR_SUE_REC_EMPTY");
       			removeFromStates("POSPrinterConst.PTR_SUE_REC_NEAREMPTY");
       			addToStates("POSPrinterConst.PTR_SUE_REC_PAPEROK");
			break;
		case POSPrinterConst.PTR_SUE_SLP_EMPTY:
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_PAPEROK");
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_NEAREMPTY");
       			addToStates("POSPrinterConst.PTR_SUE_SLP_EMPTY");
			break;
		case POSPrinterConst.PTR_SUE_SLP_NEAREMPTY:
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_EMPTY");
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_PAPEROK");
       			addToStates("POSPrinterConst.PTR_SUE_SLP_NEAREMPTY");
			break;
		case POSPrinterConst.PTR_SUE_SLP_PAPEROK:
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_EMPTY");
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_NEAREMPTY");
       			addToStates("POSPrinterConst.PTR_SUE_SLP_PAPEROK");
			break;
		case POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY:
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTDRIGE_OK");
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_NEAREMPTY");
			addToStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY");
			break;
		case POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_NEAREMPTY:
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTDRIGE_OK");
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY");
			addToStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_NEAREMPTY");
			break;
		case POSPrinterConst.PTR_SUE_JRN_HEAD_CLEANING:
			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTDRIGE_OK");
			addToStates("POSPrinterConst.PTR_SUE_JRN_HEAD_CLEANING");
			break;
		case POSPrinterConst.PTR_SUE_JRN_CARTDRIGE_OK:
       			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_EMPTY");
       			removeFromStates("POSPrinterConst.PTR_SUE_JRN_CARTRIDGE_NEAREMPTY");
       			removeFromStates("POSPrinterConst.PTR_SUE_JRN_HEAD_CLEANING");
       			addToStates("POSPrinterConst.PTR_SUE_JRN_CARTDRIGE_OK");
			break;
		case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY:
    			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY");
    			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTDRIGE_OK");
       			addToStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY");
			break;
		case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY:
    			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY");
    			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTDRIGE_OK");
       			addToStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY");
			break;
		case POSPrinterConst.PTR_SUE_REC_HEAD_CLEANING:
       			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTDRIGE_OK");
       			addToStates("POSPrinterConst.PTR_SUE_REC_HEAD_CLEANING");
			break;
		case POSPrinterConst.PTR_SUE_REC_CARTDRIGE_OK:
    			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY");
    			removeFromStates("POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY");
    			removeFromStates("POSPrinterConst.PTR_SUE_REC_HEAD_CLEANING");
    			addToStates("POSPrinterConst.PTR_SUE_REC_CARTDRIGE_OK");
			break;
		case POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY:
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTDRIGE_OK");
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY");
       			addToStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY");
			break;
		case POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY:
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTDRIGE_OK");
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY");
       			addToStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY");
			break;
		case POSPrinterConst.PTR_SUE_SLP_HEAD_CLEANING:
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTDRIGE_OK");
       			addToStates("POSPrinterConst.PTR_SUE_SLP_HEAD_CLEANING");
			break;
		case POSPrinterConst.PTR_SUE_SLP_CARTDRIGE_OK:
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_EMPTY");
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_CARTRIDGE_NEAREMPTY");
       			removeFromStates("POSPrinterConst.PTR_SUE_SLP_HEAD_CLEANING");
       			addToStates("POSPrinterConst.PTR_SUE_SLP_CARTDRIGE_OK");
			break;
		default:
			break;
		}
	}

	// This is just for DRY code via clean all states first and then decode.
	private void clearCashDrawerStates() {
		// Removes both the plain and the IGNORE- variants, so a change of the
		// IgnoreOpenDrawerState property between claims leaves no mixed entries.
		removeFromStates("CashDrawerConst.CASH_SUE_DRAWERCLOSED");
		removeFromStates("CashDrawerConst.CASH_SUE_DRAWEROPEN");
		removeFromStates("IGNORE-CashDrawerConst.CASH_SUE_DRAWERCLOSED");
		removeFromStates("IGNORE-CashDrawerConst.CASH_SUE_DRAWEROPEN");
	}

	private void decodeCashDrawerStatus(int status) {
		// Open and closed replace each other within the same naming variant. With
		// ignoreOpenDrawerState true, an open drawer is recorded as
		// IGNORE-CashDrawerConst.CASH_SUE_DRAWEROPEN, and other status codes are ignored.
		switch (status) {
		case CashDrawerConst.CASH_SUE_DRAWERCLOSED:
			if(ignoreOpenDrawerState) {
				removeFromStates("IGNORE-CashDrawerConst.CASH_SUE_DRAWEROPEN");
				addToStates("IGNORE-CashDrawerConst.CASH_SUE_DRAWERCLOSED");
			}else {
				removeFromStates("CashDrawerConst.CASH_SUE_DRAWEROPEN");
				addToStates("CashDrawerConst.CASH_SUE_DRAWERCLOSED");
			}
			break;		
		case CashDrawerConst.CASH_SUE_DRAWEROPEN:
			if(ignoreOpenDrawerState) {
				removeFromStates("IGNORE-CashDrawerConst.CASH_SUE_DRAWERCLOSED");
				addToStates("IGNORE-CashDrawerConst.CASH_SUE_DRAWEROPEN");
			}else {
				removeFromStates("CashDrawerConst.CASH_SUE_DRAWERCLOSED");
				addToStates("CashDrawerConst.CASH_SUE_DRAWEROPEN");
			}
			break;		
		}

	}

	@GetMapping(path="/states")
	public List<String> getStates() 
	{
		// A copy is returned and the list is kept, so each poll sees the current states again.
		List<String> sendStates = new ArrayList<String>(states);
		if(sendStates.size()>0)
			LOGGER.debug("getStates: {}",sendStates);
		return sendStates;
	}

	// Appends the name of each known printer extended error code. Repeated errors are added again,
	// and unlisted codes add nothing.
	@Override
	public void errorOccurred(ErrorEvent e)
	{			
		// Only the extended code is inspected, so errors from other device types whose codes match
		// none of these cases are dropped.
		switch (e.getErrorCodeExtended()) {
		case POSPrinterConst.JPOS_EPTR_COVER_OPEN:
			errors.add("POSPrinterConst.JPOS_EPTR_COVER_OPEN");
			break;
		case POSPrinterConst.JPOS_EPTR_JRN_EMPTY:
			errors.add("POSPrinterConst.JPOS_EPTR_JRN_EMPTY");
			break;
		case POSPrinterConst.JPOS_EPTR_REC_EMPTY:
			errors.add("POSPrinterConst.JPOS_EPTR_REC_EMPTY");
			break;
		case POSPrinterConst.JPOS_EPTR_SLP_EMPTY:
			errors.add("POSPrinterConst.JPOS_EPTR_SLP_EMPTY");
			break;
		case POSPrinterConst.JPOS_EPTR_BADFORMAT:
			errors.add("POSPrinterConst.JPOS_EPTR_BADFORMAT");
			break;
		case POSPrinterConst.JPOS_EPTR_JRN_CARTRIDGE_REMOVED:
			errors.add("POSPrinterConst.JPOS_EPTR_JRN_CARTRIDGE_REMOVED");
			break;
		case POSPrinterConst.JPOS_EPTR_JRN_CARTRIDGE_EMPTY:
			errors.add("POSPrinterConst.JPOS_EPTR_JRN_CARTRIDGE_EMPTY");
			break;
		case POSPrinterConst.JPOS_EPTR_JRN_HEAD_CLEANING:
			errors.add("POSPrinterConst.JPOS_EPTR_JRN_HEAD_CLEANING");
			break;
		case POSPrinterConst.JPOS_EPTR_REC_CARTRIDGE_REMOVED:
			errors.add("POSPrinterConst.JPOS_EPTR_REC_CARTRIDGE_REMOVED");
			break;
		case POSPrinterConst.JPOS_EPTR_REC_CARTRIDGE_EMPTY:
			errors.add("POSPrinterConst.JPOS_EPTR_REC_CARTRIDGE_EMPTY");
			break;
		case POSPrinterConst.JPOS_EPTR_REC_HEAD_CLEANING:
			errors.add("POSPrinterConst.JPOS_EPTR_REC_HEAD_CLEANING");
			break;
		case POSPrinterConst.JPOS_EPTR_SLP_CARTRIDGE_REMOVED:
			errors.add("POSPrinterConst.JPOS_EPTR_SLP_CARTRIDGE_REMOVED");
			break;
		case POSPrinterConst.JPOS_EPTR_SLP_CARTRIDGE_EMPTY:
			errors.add("POSPrinterConst.JPOS_EPTR_SLP_CARTRIDGE_EMPTY");
			break;
		case POSPrinterConst.JPOS_EPTR_SLP_HEAD_CLEANING:
			errors.add("POSPrinterConst.JPOS_EPTR_SLP_HEAD_CLEANING");
			break;
		}	
		if(errors.size()>0)
			LOGGER.debug("errors.added: {}",errors);
	}

	@GetMapping(path="/errors")
	public List<String> getErrors() 
	{
		// Copy then clear: each error is delivered to a single poll and then discarded.
		List<String> sendErrors = new ArrayList<String>(errors);
		errors.clear();
		if(errors.size()>0)
			LOGGER.debug("getErrors: {}",sendErrors);
		return sendErrors;
	}

	// Collects each completed asynchronous output ID for polling.
	@Override
	public void outputCompleteOccurred(OutputCompleteEvent e)
	{			
		outputCompleted.add(e.getOutputID());
	}

	// Returns the IDs collected since the last poll and then empties the list, so each ID is
	// reported once.
	@GetMapping(path="/outputCompleted")
	public List<Integer> getOutputCompleted() 
	{
		List<Integer> sendOC = new ArrayList<Integer>(outputCompleted);
		outputCompleted.clear();
		if(sendOC.size()>0)
			LOGGER.debug("getOutputCompleted: {}",sendOC);
		return sendOC;
	}

}
