/*
 * Publishes JavaPOS CashChanger controls over HTTP under /devices/CashChanger, using GET for most
 * reads and PUT for writes and actions. Each endpoint looks the device name up in the inherited
 * devices map, casts the stored control to CashChanger, makes one call on it and returns the
 * result as the response body. Other code has to open a device into that map first; only
 * retrieveStatistics claims one itself and releases it again. An unknown name raises JposException
 * with JPOS_E_CLOSED, and any device failure is logged and rethrown unchanged. An inner callback
 * class passes data, direct IO and status events on to three listener lists held by the
 * controller.
 */
package net.pelnono.pos.peripherals.rest;

import java.util.Vector;

import jpos.BaseControl;
import jpos.CashChanger;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.services.CashChangerService110;
import jpos.services.CashChangerService111;
import jpos.services.CashChangerService112;
import jpos.services.CashChangerService113;
import jpos.services.CashChangerService12;
import jpos.services.CashChangerService13;
import jpos.services.CashChangerService14;
import jpos.services.CashChangerService15;
import jpos.services.CashChangerService16;
import jpos.services.CashChangerService17;
import jpos.services.CashChangerService18;
import jpos.services.CashChangerService19;
import jpos.services.EventCallbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring creates one instance of this class, so the devices map, the listener lists and every
 * endpoint below are shared by all requests and all device names. Nothing here is held per
 * request, so concurrent calls for the same name reach the same control object.
 */
@Controller
@RestController
@RequestMapping("/devices/CashChanger")
public class CashChangerController extends ControlDevices {
	// ---- logger
	protected static final Logger LOGGER = LoggerFactory.getLogger(CashChangerController.class);

	protected CashChangerService12 service12;
	protected CashChangerService13 service13;
	protected CashChangerService14 service14;
	protected CashChangerService15 service15;
	protected CashChangerService16 service16;
	protected CashChangerService17 service17;
	protected CashChangerService18 service18;
	protected CashChangerService19 service19;
	protected CashChangerService110 service110;
	protected CashChangerService111 service111;
	protected CashChangerService112 service112;
	protected CashChangerService113 service113;

	/**
	 * Listeners for direct IO events. The vector doubles as its own lock: add, remove and the fire
	 * loop in CashChangerCallbacks all synchronize on it, so another thread cannot change the list
	 * partway through a dispatch pass.
	 */
	protected Vector<DirectIOListener> directIOListeners = new Vector<DirectIOListener>();
	/**
	 * Status update listeners, guarded the same way. Vector keeps duplicates, so a listener added
	 * twice is held twice and is called twice for each event.
	 */
	protected Vector<StatusUpdateListener> statusUpdateListeners = new Vector<StatusUpdateListener>();
	/**
	 * Data listeners. The three lists belong to the controller and are not split by device name,
	 * so every registered listener sees whatever events the callbacks fire.
	 */
	protected Vector<DataListener> dataListeners = new Vector<DataListener>();

	/**
	 * Does no setup beyond logging. The listener vectors come from their field initializers and
	 * the device map from the superclass, so constructing this object touches no hardware.
	 */
	public CashChangerController() {
		LOGGER.debug("CashChanger instantiated.");
	}

	/**
	 * Every endpoint below follows the same steps: reject an unknown name, cast, make one
	 * delegated call, and on failure log and rethrow. Because deviceName is marked required,
	 * Spring rejects a request without it before this body runs. This capability tells a client
	 * whether the discrepancy mark that readCashCounts adds with * carries meaning.
	 */
	@GetMapping(path = "/getCapDiscrepancy")
	public Boolean getCapDiscrepancy(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {

		// The check runs before any device call. An unopened or misspelled name therefore never
		// reaches hardware, and the client gets JposException with JPOS_E_CLOSED rather than a
		// null lookup.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			// The cast is checked at run time. If the control stored under this name is another
			// device type, a ClassCastException is raised here and passes through the catch below
			// like any device error. The primitive boolean is boxed, so the response body is never
			// null.
			return ((CashChanger) devices.get(deviceName)).getCapDiscrepancy();
		} catch (Exception ex) {
			// SLF4J prints the trailing exception argument with its stack trace, because the
			// single {} placeholder takes only deviceName.
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			// Rethrows the same exception object, so the client sees the device's own error code.
			// The method can still declare only JposException because the try body throws no other
			// checked type.
			throw ex;
		}
	}

	/**
	 * Reports whether the service can sense an empty condition, which a client then reads through
	 * getDeviceStatus.
	 */
	@GetMapping(path = "/getCapEmptySensor")
	public Boolean getCapEmptySensor(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapEmptySensor();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * The full-sensor capability goes with getFullStatus below, which reports the fill state when
	 * this flag is true.
	 */
	@GetMapping(path = "/getCapFullSensor")
	public Boolean getCapFullSensor(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {

		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapFullSensor();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Like the empty sensor, a near-empty condition shows up through getDeviceStatus.
	 */
	@GetMapping(path = "/getCapNearEmptySensor")
	public Boolean getCapNearEmptySensor(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {

		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapNearEmptySensor();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Near-full is the second condition read through getFullStatus.
	 */
	@GetMapping(path = "/getCapNearFullSensor")
	public Boolean getCapNearFullSensor(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapNearFullSensor();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Returns an int level rather than a flag. It decides whether setPowerNotify and getPowerState
	 * below have any effect for this device.
	 */
	@GetMapping(path = "/getCapPowerReporting")
	public Integer getCapPowerReporting(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapPowerReporting();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Lets a client find out whether beginDeposit, fixDeposit and endDeposit are supported before
	 * it starts a deposit sequence.
	 */
	@GetMapping(path = "/getCapDeposit")
	public Boolean getCapDeposit(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapDeposit();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * When true, deposit progress arrives as data events, which reach the dataListeners only while
	 * setDataEventEnabled is on.
	 */
	@GetMapping(path = "/getCapDepositDataEvent")
	public Boolean getCapDepositDataEvent(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapDepositDataEvent();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Gates pauseDeposit below; a client should check it before pausing an open deposit.
	 */
	@GetMapping(path = "/getCapPauseDeposit")
	public Boolean getCapPauseDeposit(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapPauseDeposit();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	@GetMapping(path = "/getCapRepayDeposit")
	public Boolean getCapRepayDeposit(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapRepayDeposit();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * This is the same flag retrieveStatistics checks. When it is false, that endpoint returns an
	 * empty array without calling the device.
	 */
	@GetMapping(path = "/getCapStatisticsReporting")
	public Boolean getCapStatisticsReporting(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapStatisticsReporting();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Gates updateStatistics and resetStatistics below.
	 */
	@GetMapping(path = "/getCapUpdateStatistics")
	public Boolean getCapUpdateStatistics(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapUpdateStatistics();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Gates compareFirmwareVersion below.
	 */
	@GetMapping(path = "/getCapCompareFirmwareVersion")
	public Boolean getCapCompareFirmwareVersion(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapCompareFirmwareVersion();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Gates updateFirmware below; that call hands the file name straight to the service.
	 */
	@GetMapping(path = "/getCapUpdateFirmware")
	public Boolean getCapUpdateFirmware(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapUpdateFirmware();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * The jam capability is read the same way as the other sensor flags, with the boxed result
	 * never null.
	 */
	@GetMapping(path = "/getCapJamSensor")
	public Boolean getCapJamSensor(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapJamSensor();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Gates setRealTimeDataEnabled below.
	 */
	@GetMapping(path = "/getCapRealTimeData")
	public Boolean getCapRealTimeData(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCapRealTimeData();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	// -------------------------------
	// Properties
	// -------------------------------
	@GetMapping(path = "/getAsyncMode")
	public Boolean getAsyncMode(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		// AsyncMode decides whether the dispense calls below return before the hardware finishes.
		// In that mode their outcome is read later through getAsyncResultCode and
		// getAsyncResultCodeExtended.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getAsyncMode();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}

	}

	/**
	 * Spring converts the asyncMode text to boolean before the body runs, so a value it cannot
	 * convert fails the request without touching the device.
	 */
	@PutMapping(path = "/setAsyncMode")
	public void setAsyncMode(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "asyncMode", required = true) boolean asyncMode) throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).setAsyncMode(asyncMode);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Only meaningful after an asynchronous dispense has completed. Between operations it holds
	 * whatever the service last stored.
	 */
	@GetMapping(path = "/getAsyncResultCode")
	public Integer getAsyncResultCode(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {

		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getAsyncResultCode();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}

	}

	/**
	 * The extended code is kept separately from getAsyncResultCode and is read by its own request,
	 * so a client needs two calls to see both values.
	 */
	@GetMapping(path = "/getAsyncResultCodeExtended")
	public Integer getAsyncResultCodeExtended(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getAsyncResultCodeExtended();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Served at /getCurrentCashList even though it returns the currency cash list, so clients must
	 * use that path.
	 */
	@GetMapping(path = "/getCurrentCashList")
	public String getCurrencyCashList(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCurrencyCashList();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * The path is /getCurrencycode with a lower-case c. Spring matches paths case-sensitively by
	 * default, so /getCurrencyCode does not reach this method.
	 */
	@GetMapping(path = "/getCurrencycode")
	public String getCurrencyCode(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCurrencyCode();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * The code is passed through as given; whether it must appear in getCurrencyCodeList is left
	 * to the service to enforce.
	 */
	@PutMapping(path = "/setCurrencyCode")
	public void setCurrencyCode(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "currencyCode", required = true) String currencyCode) throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).setCurrencyCode(currencyCode);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Returns the list as the single string the service produces, without splitting it into parts.
	 */
	@GetMapping(path = "/getCurrencyCodeList")
	public String getCurrencyCodeList(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCurrencyCodeList();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * The exit chosen here is the one that getExitCashList and the dispense calls work against.
	 */
	@GetMapping(path = "/getCurrentExit")
	public Integer getCurrentExit(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCurrentExit();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Valid exits are counted by getDeviceExits. There is no range check here, so the service
	 * decides what an out-of-range number does. A non-numeric value fails Spring's int conversion
	 * before the body runs.
	 */
	@PutMapping(path = "/setCurrentExit")
	public void setCurrentExit(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "currentExit", required = true) int currentExit) throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).setCurrentExit(currentExit);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Gives the upper bound for setCurrentExit.
	 */
	@GetMapping(path = "/getDeviceExits")
	public Integer getDeviceExits(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getDeviceExits();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Status conditions reported here include the empty and near-empty states whose sensors the
	 * capabilities above describe.
	 */
	@GetMapping(path = "/getDeviceStatus")
	public Integer getDeviceStatus(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getDeviceStatus();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Depends on the exit selected through setCurrentExit, so two reads can differ if another
	 * client changes the exit in between.
	 */
	@GetMapping(path = "/getExitCashList")
	public String getExitCashList(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getExitCashList();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Full and near-full conditions are reported here, separate from getDeviceStatus.
	 */
	@GetMapping(path = "/getFullStatus")
	public Integer getFullStatus(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getFullStatus();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Only takes effect on devices whose getCapPowerReporting value allows power reporting.
	 */
	@GetMapping(path = "/getPowerNotify")
	public Integer getPowerNotify(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getPowerNotify();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * The int is forwarded unchanged; accepted values and when they may be set are up to the
	 * service.
	 */
	@PutMapping(path = "/setPowerNotify")
	public void setPowerNotify(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "powerNotify", required = true) int powerNotify) throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).setPowerNotify(powerNotify);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Current power state as the service reports it, separate from the notify setting above.
	 */
	@GetMapping(path = "/getPowerState")
	public Integer getPowerState(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getPowerState();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Counts events the device has queued but not yet delivered to the data listeners.
	 */
	@GetMapping(path = "/getDataCount")
	public Integer getDataCount(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getDataCount();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Returns the flag that setDataEventEnabled below writes.
	 */
	@GetMapping(path = "/getDataEventEnabled")
	public Boolean getDataEventEnabled(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getDataEventEnabled();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * While false, data events stay queued and getDataCount grows. While true, they are passed on
	 * through fireDataEvent to every entry in dataListeners.
	 */
	@PutMapping(path = "/setDataEventEnabled")
	public void setDataEventEnabled(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "dataEventEnabled", required = true) boolean dataEventEnabled) throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).setDataEventEnabled(dataEventEnabled);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Reads the running total of the current deposit, so it is only useful between beginDeposit
	 * and endDeposit.
	 */
	@GetMapping(path = "/getDepositAmount")
	public Integer getDepositAmount(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getDepositAmount();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Returns the list as the single string the service produces.
	 */
	@GetMapping(path = "/getDepositCashList")
	public String getDepositCashList(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getDepositCashList();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Returns the list as the single string the service produces.
	 */
	@GetMapping(path = "/getDepositCodeList")
	public String getDepositCodeList(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getDepositCodeList();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Like the amount, these counts describe the deposit currently in progress.
	 */
	@GetMapping(path = "/getDepositCounts")
	public String getDepositCounts(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getDepositCounts();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * A client can poll this status during a deposit to see whether it is counting, paused or
	 * finished.
	 */
	@GetMapping(path = "/getDepositStatus")
	public Integer getDepositStatus(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getDepositStatus();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Index of the active service. getServiceCount gives how many there are.
	 */
	@GetMapping(path = "/getCurrentService")
	public Integer getCurrentService(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getCurrentService();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * The index is forwarded unchanged; its bounds come from getServiceCount and the service
	 * enforces them.
	 */
	@PutMapping(path = "/setCurrentService")
	public void setCurrentService(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "currentService", required = true) int currentService) throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).setCurrentService(currentService);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Reads back the flag written by setRealTimeDataEnabled.
	 */
	@GetMapping(path = "/getRealTimeDataEnabled")
	public Boolean getRealTimeDataEnabled(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getRealTimeDataEnabled();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * The query parameter is named bEnabled, unlike the other setters, which use the property
	 * name.
	 */
	@PutMapping(path = "/setRealTimeDataEnabled")
	public void setRealTimeDataEnabled(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "bEnabled", required = true) boolean bEnabled) throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).setRealTimeDataEnabled(bEnabled);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Upper bound for the index used by setCurrentService.
	 */
	@GetMapping(path = "/getServiceCount")
	public Integer getServiceCount(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getServiceCount();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Index of the current service, as the service reports it.
	 */
	@GetMapping(path = "/getServiceIndex")
	public Integer getServiceIndex(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			return ((CashChanger) devices.get(deviceName)).getServiceIndex();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	// ---------------------------------------
	// Component Methods
	// ---------------------------------------
	@PutMapping(path = "/dispenseCash")
	public void dispenseCash(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "cashCounts", required = true) String cashCounts) throws JposException {
		// Dispenses the counts given as one string, passed to the service without parsing. With
		// AsyncMode on, success or failure is known only later through getAsyncResultCode.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).dispenseCash(cashCounts);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	@PutMapping(path = "/dispenseChange")
	public void dispenseChange(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "amount", required = true) int amount) throws JposException {
		// Dispenses an int amount, forwarded unchanged; the service picks the denominations. A
		// non-numeric amount fails Spring's conversion before the device is touched.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).dispenseChange(amount);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	@GetMapping(path = "/readCashCounts")
	public String readCashCounts(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {
		// Returns a string rather than the two output arrays the JavaPOS call fills, so a client
		// can read the result as plain text.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			// the service writes its results into element 0 of each array
			String[] cashCounts = new String[1];
			boolean[] discrepancy = new boolean[1];
			((CashChanger) devices.get(deviceName)).readCashCounts(cashCounts, discrepancy);
			// Starts empty and grows by one entry per array slot. With one slot this gives "X ;",
			// or "X *;" when the discrepancy flag is set. If the service leaves the slot null,
			// Java concatenation writes the word null in its place.
			String result = "";
			for (int i = 0; i < cashCounts.length; i++) {
				result += cashCounts[i] + " ";
				// The two arrays are read in step, so both must have the same length.
				if (discrepancy[i]) {
					result += "*";
				}
				result += ";";
			}
			return result;
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	@PutMapping(path = "/beginDeposit")
	public void beginDeposit(@RequestParam(name = "deviceName", required = true) String deviceName) throws JposException {
		// Opens a deposit. The expected order is beginDeposit, then optionally pauseDeposit, then
		// fixDeposit, then endDeposit; this controller passes each call on and leaves the order to
		// the service to enforce.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).beginDeposit();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	@PutMapping(path = "/clearInput")
	public void clearInput(@RequestParam(name = "deviceName", required = true) String deviceName) throws JposException {
		// Only endpoint with a separate JposException clause; it changes which errors get logged.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).clearInput();
		} catch (JposException je) {
			// A JposException is rethrown without logging, so only other exception types from
			// clearInput reach the error log. This clause has to come before the Exception clause,
			// which the compiler enforces.
			throw je;
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	@PutMapping(path = "/endDeposit")
	public void endDeposit(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "success", required = true) int success) throws JposException {
		// success is an int code passed through unchanged, so the caller must send one of the
		// service's accepted values. This call closes the sequence begun by beginDeposit.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).endDeposit(success);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	@PutMapping(path = "/fixDeposit")
	public void fixDeposit(@RequestParam(name = "deviceName", required = true) String deviceName) throws JposException {
		// Fixes the current deposit before endDeposit is called.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).fixDeposit();
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	@PutMapping(path = "/pauseDeposit")
	public void pauseDeposit(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "control", required = true) int control) throws JposException {
		// The control int selects between pausing and resuming, and it is forwarded unchanged.
		// Support depends on getCapPauseDeposit.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).pauseDeposit(control);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	@PutMapping(path = "/resetStatistics")
	public void resetStatistics(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "statisticsBuffer", required = true) String statisticsBuffer) throws JposException {
		// The buffer string names which statistics to reset, and it is forwarded as is.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).resetStatistics(statisticsBuffer);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/**
	 * Overrides the superclass version. It is the only endpoint that works when the device was
	 * never opened, because it can claim the device for the length of the request.
	 */
	@Override
	@GetMapping(path = "/retrieveStatistics")
	public String[] retrieveStatistics(@RequestParam(name = "deviceName", required = true) String deviceName)
			throws JposException {

		// Records whether this request did the claiming. Only then does the finally block release
		// the device, so a device opened by earlier calls stays open afterwards.
		boolean bClaimedLocally = false;
		if (!devices.containsKey(deviceName)) {
			// Expected to put the device into the map. The second check below catches the case
			// where it did not.
			claimDevice(deviceName);
			bClaimedLocally = true;
		}

		// If the claim above added nothing, this throws before the try begins, so the finally
		// block is not entered and nothing is released.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		// Kept as BaseControl so the instanceof test below can turn a non-CashChanger entry into
		// an empty result instead of a ClassCastException.
		BaseControl device = devices.get(deviceName);

		try {
			// An exception from getCapStatisticsReporting is not caught by the inner try, so it
			// leaves the method without being logged here, though the finally block still runs.
			if (device instanceof CashChanger && ((CashChanger) device).getCapStatisticsReporting()) {
				try {
					// Thirteen slots are handed to the service to fill. Slots it leaves untouched
					// stay null in the returned array.
					String[] statisticsBuffer = new String[13];
					((CashChanger) device).retrieveStatistics(statisticsBuffer);
					return statisticsBuffer;
				} catch (Exception ex) {
					LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
					throw ex;
				}
			}
			// A device that is not a CashChanger, or that does not report statistics, yields an
			// empty array rather than an error.
			return new String[0];
		} finally {
			// Runs for returns and exceptions alike, so a locally claimed device is released even
			// when retrieveStatistics fails.
			if (bClaimedLocally) {
				releaseDevice(device);
			}
		}
	}

	@PutMapping(path = "/updateStatistics")
	public void updateStatistics(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "statisticsBuffer", required = true) String statisticsBuffer) throws JposException {
		// The statistics buffer is passed through unchanged; it goes with resetStatistics above
		// and needs getCapUpdateStatistics.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).updateStatistics(statisticsBuffer);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	@GetMapping(path = "/compareFirmwareVersion")
	public int[] compareFirmwareVersion(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "firmwareFileName", required = true) String firmwareFileName) throws JposException {
		// Served by GET even though it takes a file name. The name is passed to the service, which
		// resolves it on its own side.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			// the service writes the comparison result into element 0
			int[] result = new int[1];
			((CashChanger) devices.get(deviceName)).compareFirmwareVersion(firmwareFileName, result);
			// Returned as a one-element array, so the client receives a JSON array such as [2]
			// rather than a bare number.
			return result;
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	@PutMapping(path = "/updateFirmware")
	public void updateFirmware(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "firmwareFileName", required = true) String firmwareFileName) throws JposException {
		// The file name is forwarded unchanged. Whether the update runs asynchronously, and how it
		// reports progress, is up to the service.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).updateFirmware(firmwareFileName);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	@PutMapping(path = "/adjustCashCounts")
	public void adjustCashCounts(@RequestParam(name = "deviceName", required = true) String deviceName,
			@RequestParam(name = "cashCounts", required = true) String cashCounts) throws JposException {
		// Overrides the counts the device holds with the given string. It is forwarded unchanged,
		// in the same form dispenseCash takes.
		if (!devices.containsKey(deviceName)) {
			LOGGER.error("device {} not opened!", deviceName);
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device " + deviceName + " not opened");
		}
		try {
			((CashChanger) devices.get(deviceName)).adjustCashCounts(cashCounts);
		} catch (Exception ex) {
			LOGGER.error("unhandled exception from device:{} ex:", deviceName, ex);
			throw ex;
		}
	}

	/***********************************************************************
	 * implementation for Deviceevent callbacks
	 */
	protected EventCallbacks createEventCallbacks() {
		// Each call builds a new CashChangerCallbacks. Because it is an inner class, every
		// instance shares this controller's three listener vectors.
		return new CashChangerCallbacks();
	}

	/**
	 * Synchronizing on the vector makes a registration wait until any dispatch running on another
	 * thread finishes, so a listener is never added partway through a pass.
	 */
	public void addDirectIOListener(DirectIOListener l) {
		synchronized (directIOListeners) {
			directIOListeners.addElement(l);
		}
	}

	/**
	 * removeElement drops only the first match. A listener added twice needs two removals, and
	 * removing one that was never added does nothing.
	 */
	public void removeDirectIOListener(DirectIOListener l) {
		synchronized (directIOListeners) {
			directIOListeners.removeElement(l);
		}
	}

	/**
	 * Uses the same locking as the direct IO list, taken against the status update vector.
	 */
	public void addStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.addElement(l);
		}
	}

	/**
	 * Same rules as removeDirectIOListener: first match only, no error when absent.
	 */
	public void removeStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.removeElement(l);
		}
	}

	/**
	 * Registers for the data events that fireDataEvent delivers while setDataEventEnabled is on.
	 */
	public void addDataListener(DataListener l) {
		synchronized (dataListeners) {
			dataListeners.addElement(l);
		}
	}

	/**
	 * Same rules as the other remove methods.
	 */
	public void removeDataListener(DataListener l) {
		synchronized (dataListeners) {
			dataListeners.removeElement(l);
		}
	}

	/**
	 * Receives events from the device service and passes them to the controller's listener lists.
	 * Error and output-complete events have no list here.
	 */
	protected class CashChangerCallbacks implements EventCallbacks {

		public BaseControl getEventSource() {
			// Hands out the controller itself as the source, so listeners see one source object
			// for events from every device name.
			return (BaseControl) CashChangerController.this;
		}

		public void fireDataEvent(DataEvent e) {
			synchronized (dataListeners) {
				// The lock is held for the whole pass, so a slow listener delays other
				// registrations and dispatches on this list. The size is re-read on every
				// iteration, so a listener removed from the same thread during dispatch shifts
				// later entries down by one.
				for (int x = 0; x < dataListeners.size(); x++) {
					dataListeners.elementAt(x).dataOccurred(e);
				}
			}
		}

		public void fireDirectIOEvent(DirectIOEvent e) {
			synchronized (directIOListeners) {
				// Same dispatch rules as fireDataEvent; listeners run on the thread that delivers
				// the event, in the order they were added.
				for (int x = 0; x < directIOListeners.size(); x++) {
					directIOListeners.elementAt(x).directIOOccurred(e);
				}
			}
		}

		public void fireErrorEvent(ErrorEvent e) {
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent e) {
			synchronized (statusUpdateListeners) {
				// Listeners are called in the order they were added, with duplicates called once
				// for each time they were added.
				for (int x = 0; x < statusUpdateListeners.size(); x++) {
					statusUpdateListeners.elementAt(x).statusUpdateOccurred(e);
				}
			}
		}

	}
}
