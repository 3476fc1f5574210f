/*
 * Stand-in for the OSBP host's card turnover bean (the host is served by no registry):
 * the count and sum of the bookings of one card type in a payment terminal's end of day.
 */
package org.eclipse.osbp.ui.api.pos;

public class CardTurnover {

	private IZVTTransactionData.CardType cardType;
	private int count;
	private double sum;

	public IZVTTransactionData.CardType getCardType() {
		return cardType;
	}

	public void setCardType(IZVTTransactionData.CardType cardType) {
		this.cardType = cardType;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public double getSum() {
		return sum;
	}

	public void setSum(double sum) {
		this.sum = sum;
	}

	@Override
	public String toString() {
		return cardType + ": " + count + " / " + sum;
	}
}
