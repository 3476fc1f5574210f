// Stand-in for the JavaPOS device services (no hardware here): the part every device shares.
package net.pelnono.pos.stubs.javapos;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Open, claim, enable, release and close of one device, its status events and its statistics.
 * A call the control makes that the device has no public method for ends in JPOS_E_ILLEGAL, as on
 * a device without that capability. Open devices are found by logical name through {@link #find}.
 */
public abstract class StubService implements InvocationHandler {
	private static final Map<String, StubService> OPEN = new ConcurrentHashMap<>();

	protected JposEntry entry;
	private String logicalName;
	private EventCallbacks callbacks;
	private int state = JposConst.JPOS_S_CLOSED;
	private boolean claimed;
	private boolean deviceEnabled;
	private final Map<String, Integer> statistics = new TreeMap<>();

	/** The device open under this logical name, or null. */
	public static StubService find(String logicalName) {
		return OPEN.get(logicalName);
	}

	void configure(JposEntry jposEntry) throws JposException {
		this.entry = jposEntry;
	}

	/** A setting of the device's jpos.xml entry, or the default. */
	protected String prop(String name, String defaultValue) {
		Object value = entry == null ? null : entry.getPropertyValue(name);
		return value == null ? defaultValue : value.toString();
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Method own;
		try {
			own = getClass().getMethod(method.getName(), method.getParameterTypes());
		} catch (NoSuchMethodException e) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, method.getName() + " is not supported by " + getPhysicalDeviceName());
		}
		try {
			synchronized (this) {
				return own.invoke(this, args);
			}
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public void open(String name, EventCallbacks eventCallbacks) {
		this.logicalName = name;
		this.callbacks = eventCallbacks;
		state = JposConst.JPOS_S_IDLE;
		OPEN.put(name, this);
	}

	public void close() {
		claimed = false;
		deviceEnabled = false;
		state = JposConst.JPOS_S_CLOSED;
		OPEN.remove(logicalName, this);
	}

	public void deleteInstance() {
		close();
	}

	public void claim(int timeout) throws JposException {
		checkOpen();
		claimed = true;
	}

	public void release() throws JposException {
		checkOpen();
		deviceEnabled = false;
		claimed = false;
	}

	public boolean getClaimed() {
		return claimed;
	}

	public boolean getDeviceEnabled() {
		return deviceEnabled;
	}

	public void setDeviceEnabled(boolean enabled) throws JposException {
		if (!claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, logicalName + " is not claimed");
		deviceEnabled = enabled;
	}

	public int getState() {
		return state;
	}

	public int getDeviceServiceVersion() {
		return 1015000;
	}

	public String getDeviceServiceDescription() {
		return "stand-in " + getClass().getSimpleName();
	}

	public String getPhysicalDeviceName() {
		return prop("productName", getClass().getSimpleName());
	}

	public String getPhysicalDeviceDescription() {
		return prop("productDescription", getClass().getSimpleName());
	}

	public boolean getCapStatisticsReporting() {
		return true;
	}

	/** Answers every counter in UPOS statistics XML in element 0. */
	public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
		checkEnabled();
		StringBuilder xml = new StringBuilder("<UPOSStat><Equipment><DeviceCategory>")
				.append(prop(JposEntry.DEVICE_CATEGORY_PROP_NAME, "")).append("</DeviceCategory></Equipment>");
		for (Map.Entry<String, Integer> e : statistics.entrySet())
			xml.append("<Statistic><Name>").append(e.getKey()).append("</Name><Value>").append(e.getValue()).append("</Value></Statistic>");
		statisticsBuffer[0] = xml.append("</UPOSStat>").toString();
	}

	protected void count(String statistic) {
		statistics.merge(statistic, 1, Integer::sum);
	}

	protected void checkOpen() throws JposException {
		if (state == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED, "device is closed");
	}

	protected void checkEnabled() throws JposException {
		checkOpen();
		if (!claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, logicalName + " is not claimed");
		if (!deviceEnabled)
			throw new JposException(JposConst.JPOS_E_DISABLED, logicalName + " is disabled");
	}

	/** Sends a status update to the control's listeners while the device is enabled. */
	protected void fireStatusUpdate(int status) {
		EventCallbacks cb = callbacks;
		if (cb != null && deviceEnabled)
			cb.fireStatusUpdateEvent(new StatusUpdateEvent(cb.getEventSource(), status));
	}
}
