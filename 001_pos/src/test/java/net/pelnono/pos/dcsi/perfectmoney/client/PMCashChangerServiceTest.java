/*
 * Drives PMCashChangerService the way the host does: open with credentials, request a payment,
 * poll getPaymentResult, cancel and close. Each test runs against its own PerfectMoneyStandIn
 * server, addressed by its WSDL URL. The service reports to the state machine through schedule,
 * and a proxy turns those calls into a list of event ids for the assertions.
 */
package net.pelnono.pos.dcsi.perfectmoney.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.osbp.ui.api.message.MessageEvent;
import org.eclipse.osbp.ui.api.statemachine.IStateMachine;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.pelnono.pos.dsci.perfectmoney.client.PerfectMoneyWSSoap;
import net.pelnono.pos.stubs.perfectmoney.PerfectMoneyStandIn;

/** The cash changer component against the PerfectMoney stand-in, as the host uses it. */
class PMCashChangerServiceTest {

	private PerfectMoneyStandIn standIn;
	private String url;
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final PMCashChangerService service = new PMCashChangerService();

	@BeforeEach
	void start() throws Exception {
		standIn = new PerfectMoneyStandIn(0, "cashier", "secret", 500);
		url = standIn.getWsdlUrl();
		// Only schedule is recorded, as the id of its third argument; every other state machine
		// call returns null.
		service.setStatemachine((IStateMachine) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IStateMachine.class }, (proxy, method, args) -> {
					if (method.getName().equals("schedule"))
						events.add(((MessageEvent) args[2]).getId());
					return null;
				}));
	}

	@AfterEach
	void stop() {
		standIn.stop();
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 seconds). -1 means the payment has not finished,
	 * and -1 is also returned if it never finishes.
	 */
	private int awaitResult() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			int res = service.getPaymentResult(url);
			if (res != -1)
				return res;
			Thread.sleep(50);
		}
		return -1;
	}

	@Test
	void opensPaysAndCloses() throws Exception {
		assertTrue(service.open(url, "cashier", "secret"));
		service.requestPayment(url, "Anna", "Receipt 1", 500);
		assertEquals(0, awaitResult());
		service.close(url);
		assertEquals("onCashChangerReady", events.get(0));
		assertTrue(events.contains("onCashChangerSuccess"));
		assertEquals("onCashChangerClosed", events.get(events.size() - 1));
	}

	@Test
	void cancelsRunningPayment() throws Exception {
		service.open(url, "cashier", "secret");
		service.requestPayment(url, "Anna", "Receipt 2", 500);
		boolean cancelled = false;
		// cancelTransaction is retried up to 20 times, 10 ms apart, until it reports true.
		for (int i = 0; i < 20 && !cancelled; i++) {
			cancelled = service.cancelTransaction(url);
			Thread.sleep(10);
		}
		assertTrue(cancelled);
		int res = awaitResult();
		// The cancelled payment must end with neither the success value 0 nor the still-running
		// -1.
		assertNotEquals(0, res);
		assertNotEquals(-1, res);
		assertEquals("onCashChangerError", events.get(events.size() - 1));
	}

	@SuppressWarnings("unchecked")
	@Test
	void reportsFailures() throws Exception {
		// With the wrong password open returns false and schedule is called only with
		// onCashChangerFailure.
		assertFalse(service.open(url, "cashier", "wrong"));
		assertEquals(List.of("onCashChangerFailure"), events);
		service.open(url, "cashier", "secret");
		// An amount of 0 ends as an error, and the next payment of 500 must still get its own
		// result of 0.
		service.requestPayment(url, "Anna", "Receipt 3", 0);
		int res = awaitResult();
		assertNotEquals(0, res);
		assertNotEquals(-1, res);
		assertEquals("onCashChangerError", events.get(events.size() - 1));
		// the next payment is not answered by the failed one
		service.requestPayment(url, "Anna", "Receipt 4", 500);
		assertEquals(0, awaitResult());
		// a payment that the port cannot start ends polling as a failure
		Field ports = PMCashChangerService.class.getDeclaredField("perfectMoneyWSPorts");
		ports.setAccessible(true);
		((Map<String, Object>) ports.get(service)).put(url, Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PerfectMoneyWSSoap.class }, (proxy, method, args) -> {
					throw new IllegalStateException("no connection");
				}));
		service.requestPayment(url, "Anna", "Receipt 5", 500);
		assertEquals(-2, service.getPaymentResult(url));
	}
}
