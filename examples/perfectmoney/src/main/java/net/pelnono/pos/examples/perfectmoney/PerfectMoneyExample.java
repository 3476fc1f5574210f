package net.pelnono.pos.examples.perfectmoney;

import java.lang.reflect.Proxy;

import org.eclipse.osbp.ui.api.message.MessageEvent;
import org.eclipse.osbp.ui.api.statemachine.IStateMachine;

import net.pelnono.pos.dcsi.perfectmoney.client.PMCashChangerService;

/**
 * The OSBP host's part for the PerfectMoney cash changer: creates the component, hands it a state
 * machine that prints the events, then opens, pays 5.00, tries a payment of 0.00, cancels a payment
 * and closes.
 * <p>
 * Arguments: the service's WSDL URL, user, password.
 */
public class PerfectMoneyExample {

	public static void main(String[] args) throws Exception {
		String url = args[0];
		PMCashChangerService service = new PMCashChangerService();
		service.setStatemachine((IStateMachine) Proxy.newProxyInstance(PerfectMoneyExample.class.getClassLoader(),
				new Class<?>[] { IStateMachine.class }, (proxy, method, methodArgs) -> {
					if (method.getName().equals("schedule"))
						System.out.println("event: " + ((MessageEvent) methodArgs[2]).getId());
					return null;
				}));

		if (!service.open(url, args[1], args[2]))
			return;
		service.requestPayment(url, "cashier", "Receipt 1", 500);
		System.out.println("payment of 5.00: " + awaitResult(service, url));
		service.requestPayment(url, "cashier", "Receipt 2", 0);
		System.out.println("payment of 0.00: " + awaitResult(service, url));
		service.requestPayment(url, "cashier", "Receipt 3", 250);
		Thread.sleep(500);
		System.out.println("cancel: " + service.cancelTransaction(url));
		System.out.println("payment of 2.50: " + awaitResult(service, url));
		service.close(url);
	}

	private static int awaitResult(PMCashChangerService service, String url) throws InterruptedException {
		int res;
		while ((res = service.getPaymentResult(url)) == -1)
			Thread.sleep(1000);
		return res;
	}
}
