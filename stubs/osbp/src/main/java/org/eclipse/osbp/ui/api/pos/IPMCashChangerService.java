/*
 * Stand-in for the OSBP host's PerfectMoney cash changer service interface (the host is served by
 * no registry). Only the members that this project's component implements.
 */
package org.eclipse.osbp.ui.api.pos;

import java.net.MalformedURLException;

public interface IPMCashChangerService {

	boolean open(String url, String user, String password) throws Exception;

	void close(String url);

	void requestPayment(String url, String cashier, String message, int amountInCent);

	int getPaymentResult(String url);

	boolean cancelTransaction(String url) throws MalformedURLException;
}
