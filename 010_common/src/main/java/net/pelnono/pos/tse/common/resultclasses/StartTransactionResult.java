/*
 * Result of starting a transaction: the signature data passed to TransactionResult plus the
 * transaction number.
 */
package net.pelnono.pos.tse.common.resultclasses;

public class StartTransactionResult extends TransactionResult {

    public StartTransactionResult() {
        super();
    }

    public StartTransactionResult(long logTime, byte[] serialNumber,
            long signatureCounter, byte[] signatureValue, long transactionNumber) {
        super(logTime, serialNumber, signatureCounter, signatureValue);
        this.transactionNumber = transactionNumber;
    }

    /**
     * Stays 0 when the no-argument constructor is used.
     */
    public long transactionNumber;
}
