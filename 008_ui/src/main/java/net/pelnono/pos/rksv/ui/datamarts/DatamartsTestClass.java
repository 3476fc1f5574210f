/*
 * Runs each RKSV datamart's own test method as a JUnit test, first giving it a user named
 * "Administrator", since getResults hands the user on to the cell sets it builds, as
 * RksvExportsDatamart shows.
 */
package net.pelnono.pos.rksv.ui.datamarts;

import org.eclipse.osbp.user.User;
import org.junit.Test;

public class DatamartsTestClass  {
	
	@Test
		public void testRksvTurnovers() {
			RksvTurnoversDatamart rksvTurnoversDatamart = new RksvTurnoversDatamart();
			rksvTurnoversDatamart.setUser(new User("Administrator"));
		rksvTurnoversDatamart.TestRksvTurnovers();
	}
	
	@Test
		public void testRksvProtocols() {
			RksvProtocolsDatamart rksvProtocolsDatamart = new RksvProtocolsDatamart();
			rksvProtocolsDatamart.setUser(new User("Administrator"));
		rksvProtocolsDatamart.TestRksvProtocols();
	}
	
	@Test
		public void testRksvExports() {
			RksvExportsDatamart rksvExportsDatamart = new RksvExportsDatamart();
			rksvExportsDatamart.setUser(new User("Administrator"));
		rksvExportsDatamart.TestRksvExports();
	}
	


}
