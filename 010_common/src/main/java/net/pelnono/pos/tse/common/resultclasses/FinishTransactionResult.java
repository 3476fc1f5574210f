/*
 * Result of finishing a transaction; it adds nothing and hands log time, serial number, signature
 * counter and signature value to TransactionResult.
 */
package net.pelnono.pos.tse.common.resultclasses;

public class FinishTransactionResult extends TransactionResult {

    public FinishTransactionResult() {
        super();
    }

    public FinishTransactionResult(long logTime, byte[] serialNumber,
            long signatureCounter, byte[] signatureValue) {
        super(logTime, serialNumber, signatureCounter, signatureValue);
    }
}
