package net.pelnono.pos.tse.client;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The Class TSEPayments. This is a collection of payments in different currencies.
 */
public class TSEPayments {

	/** The collection of payments. */
	private ArrayList<CashAndNoncashPayments> payments = new ArrayList<CashAndNoncashPayments>();
	
	/**
	 * Instantiates new TSE payments with given payments in EUR.
	 *
	 * @param cashPaymentEuro the cash payment in euro
	 * @param noncashPaymentEuro the noncash payment in euro
	 */
	public TSEPayments(double cashPaymentEuro, double noncashPaymentEuro) {
		addForeignCurrencyPayment("EUR", cashPaymentEuro, noncashPaymentEuro);
	}
	
	/**
	 * Adds a payment in a foreign currency.
	 *
	 * @param currency the currency (ISO 4217)
	 * @param cashPayment the cash payment
	 * @param noncashPayment the noncash payment
	 */
	public void addForeignCurrencyPayment(String currency, double cashPayment, double noncashPayment) {
		payments.add(new CashAndNoncashPayments(currency, cashPayment, noncashPayment));
	}

	/**
	 * Gets the sorted payments (EUR first, then all other currencies).
	 *
	 * @return the sorted payments
	 */
	public ArrayList<CashAndNoncashPayments> getSortedPayments() {
		Collections.sort(payments);
		return payments;
	}
}
