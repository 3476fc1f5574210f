/*
 * Runs EpayClient's requests against an EpayServer on localhost and checks result codes, balances,
 * ids and print data. One static client and one server serve all tests, and each giftcard test
 * uses its own PAN. The client gets its settings through Configuration, which answers the EPAY
 * category from a map and reports readiness from a flag that the test can change.
 */
package net.pelnono.pos.epay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.eclipse.osbp.system.configuration.api.IConfigurationService;
import org.eclipse.osbp.ui.api.statemachine.IStateMachine;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.pelnono.pos.stubs.epay.EpayServer;

class EpayClientTest {

	private static final String TERMINAL = "T1";
	private static EpayServer server;
	private static Map<String, String> settings;
	private static final EpayClient client = new EpayClient();

	static class Configuration implements IConfigurationService {
		/**
		 * Volatile because the test thread sets the flag while the bind call under
		 * assertTimeoutPreemptively runs on another thread.
		 */
		volatile boolean ready;

		Configuration(boolean ready) {
			this.ready = ready;
		}

		@Override
		public boolean isReady() {
			return ready;
		}

		@Override
		public String getConfigurationString(String category, String key, String defaultValue) {
			// Only the EPAY category is answered from the settings; any other category, or a
			// missing key, gets the caller's default.
			return "EPAY".equals(category) ? settings.getOrDefault(key, defaultValue) : defaultValue;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Two accounts on one server, one for the normal endpoint and one for the giftcard
		// endpoint; the settings point both addresses at this server.
		server = new EpayServer(0, Map.of("shop", "secret", "giftshop", "giftsecret"));
		String address = "http://localhost:" + server.getPort() + "/";
		settings = Map.of("EPAY_IP", address, "EPAY_USERNAME", "shop", "EPAY_PASSWORD", "secret", "EPAY_GIFTCARD_IP",
				address, "EPAY_GIFTCARD_USERNAME", "giftshop", "EPAY_GIFTCARD_PASSWORD", "giftsecret", "EPAY_PROXY", "");
		// Bound once for all tests, ready from the start.
		client.bindConfigurationService(new Configuration(true));
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	private static String tx() {
		return UUID.randomUUID().toString();
	}

	@Test
	void bindingDoesNotWaitForTheConfiguration() {
		Configuration configuration = new Configuration(false);
		try {
			// The bind must return within one second although the configuration is not ready. The
			// finally sets ready even if the timeout fails, and isEpayConfigured must be true
			// afterwards.
			assertTimeoutPreemptively(Duration.ofSeconds(1), () -> client.bindConfigurationService(configuration));
		} finally {
			configuration.ready = true;
		}
		assertTrue(EpayClient.isEpayConfigured());
	}

	@Test
	void diagnostic() {
		EpayResponse response = client.sendDiagnosticRequest();
		assertEquals(0, response.getResultCode());
		assertNotNull(response.getServerTime());
		assertNotNull(response.getClientTime());
	}

	@Test
	void internalGiftcard() {
		String pan = "9000000001";
		// The card's life in result codes and cents: the check gives 0 before activation and 3
		// after. The balance is 2000 after activating 20.00, 1500 after redeeming 5.00, and 2000
		// again once the redeem is cancelled by its transaction id. Status gives 0 before
		// deactivation and 6 after.
		assertEquals(0, client.sendInternalGiftcardCheckRequest(tx(), TERMINAL, pan).getResultCode());
		assertEquals(0, client.sendInternalGiftcardActivationRequest(tx(), TERMINAL, pan, 20.00).getResultCode());
		assertEquals(3, client.sendInternalGiftcardCheckRequest(tx(), TERMINAL, pan).getResultCode());
		assertEquals(2000, client.sendInternalGiftcardBalanceRequest(tx(), TERMINAL, pan).getOldBalance());
		String redeem = tx();
		EpayResponse redeemed = client.sendInternalGiftcardRedeemRequest(redeem, TERMINAL, pan, 5.00);
		assertEquals(0, redeemed.getResultCode());
		assertEquals(redeem, redeemed.getClientTransactionId());
		assertEquals(1500, client.sendInternalGiftcardBalanceRequest(tx(), TERMINAL, pan).getOldBalance());
		assertEquals(0, client.sendInternalGiftcardCancellationRequest(tx(), TERMINAL, redeem, pan, 5.00).getResultCode());
		assertEquals(2000, client.sendInternalGiftcardBalanceRequest(tx(), TERMINAL, pan).getOldBalance());
		assertEquals(0, client.sendInternalGiftcardStatusRequest(tx(), TERMINAL, pan).getResultCode());
		assertEquals(0, client.sendInternalGiftcardDeactivationRequest(tx(), TERMINAL, pan).getResultCode());
		assertEquals(6, client.sendInternalGiftcardStatusRequest(tx(), TERMINAL, pan).getResultCode());
	}

	@Test
	void redeemingMoreThanTheBalanceIsRefused() {
		String pan = "9000000002";
		client.sendInternalGiftcardActivationRequest(tx(), TERMINAL, pan, 10.00);
		EpayResponse response = client.sendInternalGiftcardRedeemRequest(tx(), TERMINAL, pan, 15.00);
		assertEquals(9, response.getResultCode());
		// The proxy answers every call with its first argument in angle brackets, which shows the
		// keys getErrorMessage hands to the state machine. For code 9 that is EpayInvalidAmount;
		// for code 30 it is the server's description itself. Both are followed by the errorCode
		// key and the number.
		IStateMachine sm = (IStateMachine) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IStateMachine.class }, (proxy, method, args) -> "<" + args[0] + ">");
		assertEquals("<EpayInvalidAmount> (<errorCode> 9)",
				client.getErrorMessage(sm, response.getResultCode(), response.getResultDescription()));
		assertEquals("<original transaction unknown> (<errorCode> 30)", client.getErrorMessage(sm, 30,
				client.sendInternalGiftcardCancellationRequest(tx(), TERMINAL, "none", pan, 0).getResultDescription()));
	}

	@Test
	void externalGiftcard() {
		String ean = "4000000000001";
		String pan = "123456";
		assertEquals(0, client.sendExternalGiftcardCheckRequest(tx(), TERMINAL, ean, pan).getResultCode());
		String activation = tx();
		EpayResponse activated = client.sendExternalGiftcardActivationRequest(activation, TERMINAL, ean, pan);
		assertEquals(0, activated.getResultCode());
		assertTrue(activated.getReceiptText().contains("ACTIVATE"));
		// Cancelling the activation by its transaction id gives 0, and deactivation afterwards
		// returns 6.
		assertEquals(0, client.sendExternalGiftcardCancellationRequest(tx(), TERMINAL, activation, ean, pan)
				.getResultCode());
		assertEquals(6, client.sendExternalGiftcardDeactivationRequest(tx(), TERMINAL, ean, pan).getResultCode());
	}

	@Test
	void ePinSale() {
		String sale = tx();
		EpayResponse sold = client.sendPINRequest(sale, TERMINAL, "4000000000099", 15.00);
		assertEquals(0, sold.getResultCode());
		// The print lines hold "PIN " followed by the PIN of the response.
		assertTrue(sold.getPrintLines().contains("PIN " + sold.getPin()));
		assertEquals(0, client.sendPINCancellationRequest(tx(), TERMINAL, sale, "4000000000099", 15.00).getResultCode());
		// A second cancellation of the same sale gets 31 instead of 0.
		assertEquals(31, client.sendPINCancellationRequest(tx(), TERMINAL, sale, "4000000000099", 15.00).getResultCode());
	}

	@Test
	void requestsGoOnWhenTheConfigurationIsUnbound() {
		assertEquals(0, client.sendDiagnosticRequest().getResultCode());
		Configuration configuration = new Configuration(true);
		// A different, ready configuration object is unbound, and the diagnostic request must
		// still succeed; rebinding in finally leaves the client configured for later tests.
		client.unbindConfigurationService(configuration);
		try {
			assertEquals(0, client.sendDiagnosticRequest().getResultCode());
		} finally {
			client.bindConfigurationService(configuration);
		}
	}
}
