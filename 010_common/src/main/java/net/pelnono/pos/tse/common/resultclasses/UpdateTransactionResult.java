/*
 * Result of updating a transaction; unlike StartTransactionResult it holds no transaction number
 * and only hands its four values to TransactionResult.
 */
package net.pelnono.pos.tse.common.resultclasses;

public class UpdateTransactionResult extends TransactionResult {

    public UpdateTransactionResult() {
        super();
    }

    public UpdateTransactionResult(long logTime, byte[] serialNumber,
            long signatureCounter, byte[] signatureValue) {
        super(logTime, serialNumber, signatureCounter, signatureValue);
    }
}
