/*
 * Checks that the protocols datamart narrows its rows first by the register filter and then by a
 * date range, and that the first of its row ids comes back as a Long.
 */
package net.pelnono.pos.rksv.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.pelnono.pos.rksv.ui.datamarts.RksvProtocolsDatamart;

import org.eclipse.osbp.ui.api.datamart.DatamartFilter;
import org.eclipse.osbp.user.User;
import org.junit.jupiter.api.Test;

class DatamartsTest {

	static {
		// Touching the factory runs UiHost's static setup, so the services are bound and the seed
		// rows exist before the datamart is built.
		UiHost.EMF.isOpen();
	}

	@Test
	void protocolsNarrowByRegisterAndDateAndKeepTheRowIds() {
		RksvProtocolsDatamart datamart = new RksvProtocolsDatamart();
		datamart.setUser(new User("Administrator"));
		datamart.renderFilters();
		DatamartFilter register = datamart.getFilters().get(0);
		DatamartFilter time = datamart.getFilters().get(1);
		assertEquals(List.of("A", "B"), register.getOptions());

		assertEquals(3, datamart.getResults(true, null, null).getRows().size());
		assertEquals(3, datamart.getPrimaryListKeys("__RksvProto__ID__").size());

		register.setSelectedData(List.of("A"));
		assertEquals(2, datamart.getResults(true, null, null).getRows().size());

		// The range keeps only the later register-A receipt, which leaves one row; its column 4
		// holds that receipt's code.
		time.setDateRange(UiHost.day("2026-02-01"), UiHost.day("2026-04-01"));
		List<Object[]> rows = datamart.getResults(true, null, null).getRows();
		assertEquals(1, rows.size());
		assertEquals("codeA2", rows.get(0)[4]);
		assertEquals(Long.class, datamart.getPrimaryListKeys("__RksvProto__ID__").get(0).getClass());
	}
}
