// Stand-in for a JavaPOS cash changer service (no hardware here).
package net.pelnono.pos.stubs.javapos;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;

/**
 * A euro cash changer keeping the count of each denomination (in cents) it holds. A deposit is
 * counted between beginDeposit and fixDeposit from the cash the customer inserts (insertCash, or
 * the entry's "insertOnDeposit" setting at each beginDeposit) and kept or handed back at
 * endDeposit. Dispensing takes the largest denominations first and fails with overdispense when
 * the amount cannot be paid out exactly. Counts are written "value:count,..." with coins and bills
 * parted by ';'.
 */
public class StubCashChanger extends StubService {
	private static final String CASH_LIST = "1,2,5,10,20,50,100,200;500,1000,2000,5000,10000,20000";

	private final TreeMap<Integer, Integer> cashCounts = new TreeMap<>();
	private final TreeMap<Integer, Integer> depositCounts = new TreeMap<>();
	private int depositStatus = CashChangerConst.CHAN_STATUS_DEPOSIT_NONE;
	private boolean depositPaused;
	private boolean asyncMode;
	private boolean dataEventEnabled;
	private String currencyCode = "EUR";
	private int currentExit = 1;

	@Override
	void configure(jpos.config.JposEntry jposEntry) throws JposException {
		super.configure(jposEntry);
		for (String v : CASH_LIST.split("[,;]"))
			cashCounts.put(Integer.valueOf(v), 10);
		String initial = prop("cashCounts", null);
		if (initial != null)
			cashCounts.putAll(parse(initial));
	}

	/** The customer puts cash into the running deposit. */
	public synchronized void insertCash(String counts) throws JposException {
		if (depositStatus != CashChangerConst.CHAN_STATUS_DEPOSIT_COUNT || depositPaused)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "no deposit is counting");
		parse(counts).forEach((value, count) -> depositCounts.merge(value, count, Integer::sum));
	}

	public void beginDeposit() throws JposException {
		checkEnabled();
		if (depositStatus == CashChangerConst.CHAN_STATUS_DEPOSIT_COUNT)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "a deposit is already counting");
		depositCounts.clear();
		depositPaused = false;
		depositStatus = CashChangerConst.CHAN_STATUS_DEPOSIT_COUNT;
		String inserted = prop("insertOnDeposit", null);
		if (inserted != null)
			insertCash(inserted);
	}

	public void pauseDeposit(int control) throws JposException {
		checkEnabled();
		if (depositStatus != CashChangerConst.CHAN_STATUS_DEPOSIT_COUNT)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "no deposit is counting");
		if (control != CashChangerConst.CHAN_DEPOSIT_PAUSE && control != CashChangerConst.CHAN_DEPOSIT_RESTART)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown pause control " + control);
		depositPaused = control == CashChangerConst.CHAN_DEPOSIT_PAUSE;
	}

	public void fixDeposit() throws JposException {
		checkEnabled();
		if (depositStatus != CashChangerConst.CHAN_STATUS_DEPOSIT_COUNT)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "no deposit is counting");
		depositStatus = CashChangerConst.CHAN_STATUS_DEPOSIT_END;
	}

	public void endDeposit(int success) throws JposException {
		checkEnabled();
		if (depositStatus != CashChangerConst.CHAN_STATUS_DEPOSIT_END)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "the deposit is not fixed");
		switch (success) {
		// CHAN_DEPOSIT_CHANGE keeps the whole deposit and pays nothing out, just as
		// CHAN_DEPOSIT_NOCHANGE does, whereas a UnifiedPOS cash changer hands back change for it.
		case CashChangerConst.CHAN_DEPOSIT_CHANGE:
		case CashChangerConst.CHAN_DEPOSIT_NOCHANGE:
			depositCounts.forEach((value, count) -> cashCounts.merge(value, count, Integer::sum));
			break;
		case CashChangerConst.CHAN_DEPOSIT_REPAY:
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown deposit end " + success);
		}
		depositStatus = CashChangerConst.CHAN_STATUS_DEPOSIT_NONE;
		count("DepositCount");
	}

	public void dispenseCash(String counts) throws JposException {
		checkEnabled();
		Map<Integer, Integer> wanted = parse(counts);
		for (Map.Entry<Integer, Integer> e : wanted.entrySet())
			if (cashCounts.getOrDefault(e.getKey(), 0) < e.getValue())
				throw new JposException(JposConst.JPOS_E_EXTENDED, CashChangerConst.JPOS_ECHAN_OVERDISPENSE,
						"not enough of " + e.getKey());
		wanted.forEach((value, count) -> cashCounts.merge(value, -count, Integer::sum));
		count("DispenseCount");
	}

	public void dispenseChange(int amount) throws JposException {
		checkEnabled();
		if (amount <= 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "amount must be positive");
		TreeMap<Integer, Integer> paid = new TreeMap<>();
		int rest = amount;
		for (Map.Entry<Integer, Integer> e : cashCounts.descendingMap().entrySet()) {
			int n = Math.min(rest / e.getKey(), e.getValue());
			if (n > 0) {
				paid.put(e.getKey(), n);
				rest -= n * e.getKey();
			}
		}
		if (rest != 0)
			throw new JposException(JposConst.JPOS_E_EXTENDED, CashChangerConst.JPOS_ECHAN_OVERDISPENSE,
					"cannot pay out " + amount + " exactly");
		paid.forEach((value, count) -> cashCounts.merge(value, -count, Integer::sum));
		count("DispenseCount");
	}

	public void readCashCounts(String[] counts, boolean[] discrepancy) throws JposException {
		checkEnabled();
		counts[0] = format(cashCounts);
		discrepancy[0] = false;
	}

	public void adjustCashCounts(String counts) throws JposException {
		checkEnabled();
		cashCounts.putAll(parse(counts));
	}

	public void clearInput() throws JposException {
		checkEnabled();
	}

	public int getDepositAmount() {
		return depositCounts.entrySet().stream().mapToInt(e -> e.getKey() * e.getValue()).sum();
	}

	public String getDepositCounts() {
		return format(depositCounts);
	}

	public int getDepositStatus() {
		return depositStatus;
	}

	public int getDeviceStatus() {
		return cashCounts.values().stream().allMatch(c -> c == 0) ? CashChangerConst.CHAN_STATUS_EMPTY
				: CashChangerConst.CHAN_STATUS_OK;
	}

	public int getFullStatus() {
		return CashChangerConst.CHAN_STATUS_OK;
	}

	public String getCurrencyCashList() {
		return CASH_LIST;
	}

	public String getDepositCashList() {
		return CASH_LIST;
	}

	public String getExitCashList() {
		return CASH_LIST;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) throws JposException {
		if (!"EUR".equals(currencyCode))
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "only EUR is held");
		this.currencyCode = currencyCode;
	}

	public String getCurrencyCodeList() {
		return "EUR";
	}

	public String getDepositCodeList() {
		return "EUR";
	}

	public int getDeviceExits() {
		return 1;
	}

	public int getCurrentExit() {
		return currentExit;
	}

	public void setCurrentExit(int currentExit) throws JposException {
		if (currentExit != 1)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "there is one exit");
		this.currentExit = currentExit;
	}

	public boolean getAsyncMode() {
		return asyncMode;
	}

	/**
	 * asyncMode is only stored. dispenseCash and dispenseChange always finish before they return,
	 * and getAsyncResultCode stays 0. A UnifiedPOS cash changer with AsyncMode true runs them
	 * asynchronously and reports the result through a status update.
	 */
	public void setAsyncMode(boolean asyncMode) {
		this.asyncMode = asyncMode;
	}

	public int getAsyncResultCode() {
		return 0;
	}

	public int getAsyncResultCodeExtended() {
		return 0;
	}

	public int getDataCount() {
		return 0;
	}

	public boolean getDataEventEnabled() {
		return dataEventEnabled;
	}

	public void setDataEventEnabled(boolean dataEventEnabled) {
		this.dataEventEnabled = dataEventEnabled;
	}

	public boolean getCapDeposit() {
		return true;
	}

	public boolean getCapPauseDeposit() {
		return true;
	}

	public boolean getCapRepayDeposit() {
		return true;
	}

	public boolean getCapEmptySensor() {
		return true;
	}

	public boolean getCapDepositDataEvent() {
		return false;
	}

	public boolean getCapDiscrepancy() {
		return false;
	}

	public boolean getCapNearEmptySensor() {
		return false;
	}

	public boolean getCapFullSensor() {
		return false;
	}

	public boolean getCapNearFullSensor() {
		return false;
	}

	public boolean getCapJamSensor() {
		return false;
	}

	public boolean getCapRealTimeData() {
		return false;
	}

	public int getCapPowerReporting() {
		return JposConst.JPOS_PR_NONE;
	}

	public boolean getCapUpdateStatistics() {
		return false;
	}

	public boolean getCapCompareFirmwareVersion() {
		return false;
	}

	public boolean getCapUpdateFirmware() {
		return false;
	}

	private static TreeMap<Integer, Integer> parse(String counts) throws JposException {
		TreeMap<Integer, Integer> result = new TreeMap<>();
		try {
			for (String pair : counts.split("[,;]")) {
				if (pair.isBlank())
					continue;
				String[] vc = pair.trim().split(":");
				int value = Integer.parseInt(vc[0]);
				int count = Integer.parseInt(vc[1]);
				if (!("," + CASH_LIST.replace(';', ',') + ",").contains("," + value + ",") || count < 0)
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "no denomination " + value);
				result.merge(value, count, Integer::sum);
			}
		} catch (RuntimeException e) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "cash counts not readable: " + counts, e);
		}
		return result;
	}

	private static String format(Map<Integer, Integer> counts) {
		StringJoiner coins = new StringJoiner(",");
		StringJoiner bills = new StringJoiner(",");
		counts.forEach((value, count) -> (value < 500 ? coins : bills).add(value + ":" + count));
		return coins + ";" + bills;
	}
}
