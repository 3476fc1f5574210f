/*
 * Wraps the open transactions as a public long array, read either directly or through the getter.
 */
package net.pelnono.pos.tse.common.resultclasses;

/**
 * The result of the GetOpenTransactions method.
 * 
 */
public class GetOpenTransactionsResult {

	public GetOpenTransactionsResult() {

	}

	public GetOpenTransactionsResult(long[] openTransactions) {
		this.openTransactions = openTransactions;
	}

	public long[] openTransactions;

	/**
	 * Returns the stored array itself, null after the empty constructor.
	 */
	public long[] getOpenTransactions() {
		return this.openTransactions;
	}
}
