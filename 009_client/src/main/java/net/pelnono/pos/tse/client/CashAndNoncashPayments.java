package net.pelnono.pos.tse.client;

/**
 * The Class CashAndNoncashPayments. Internal class for handling payments in different currencies.
 */
public class CashAndNoncashPayments implements Comparable<CashAndNoncashPayments> {

	/** the currency (ISO 4217), for currencies other than EUR the currency code is given (example: US-Dollar = "USD"). */
	private String currency;
	
	/** the cash payment. */
	private double cashPayment;
	
	/**  the noncash payment. */
	private double noncashPayment;

	/**
	 * Gets the currency.
	 *
	 * @return the currency
	 */
	public String getCurrency() {
		return currency;
	}

	/**
	 * Gets the cash payment.
	 *
	 * @return the cash payment
	 */
	public double getCashPayment() {
		return cashPayment;
	}

	/**
	 * Gets the noncash payment.
	 *
	 * @return the noncash payment
	 */
	public double getNoncashPayment() {
		return noncashPayment;
	}

	/**
	 * Instantiates new cash and noncash payments.
	 *
	 * @param currency the currency
	 * @param cash the cash
	 * @param noncash the noncash
	 */
	public CashAndNoncashPayments(String currency, double cash, double noncash) {
		this.currency = currency;
		this.cashPayment = cash;
		this.noncashPayment = noncash;
	}

	@Override
	public int compareTo(CashAndNoncashPayments other) {
		// EUR is always first, else alphabetical order.
		if (this.currency.equals("EUR") && !other.currency.equals("EUR"))
			return -1;
		else if (!this.currency.equals("EUR") && other.currency.equals("EUR"))
			return 1;
		else
			return currency.compareTo(other.currency);
	}
}
