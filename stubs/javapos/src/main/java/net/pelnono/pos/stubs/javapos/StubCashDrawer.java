// Stand-in for a JavaPOS cash drawer service (no hardware here).
package net.pelnono.pos.stubs.javapos;

import java.util.Timer;
import java.util.TimerTask;

import jpos.CashDrawerConst;
import jpos.JposException;

/**
 * A drawer that opens on request and reports it, and that the cashier closes again after the
 * time set by the entry's "closeAfterMs" setting (default 3000 ms), which it reports as well.
 */
public class StubCashDrawer extends StubService {
	private static final Timer CASHIER = new Timer("cash-drawer-stand-in", true);
	private boolean drawerOpened;

	public boolean getDrawerOpened() {
		return drawerOpened;
	}

	public void openDrawer() throws JposException {
		checkEnabled();
		if (drawerOpened)
			return;
		drawerOpened = true;
		count("DrawerGoodOpenCount");
		fireStatusUpdate(CashDrawerConst.CASH_SUE_DRAWEROPEN);
		CASHIER.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (StubCashDrawer.this) {
					drawerOpened = false;
					fireStatusUpdate(CashDrawerConst.CASH_SUE_DRAWERCLOSED);
				}
			}
		}, Long.parseLong(prop("closeAfterMs", "3000")));
	}
}
