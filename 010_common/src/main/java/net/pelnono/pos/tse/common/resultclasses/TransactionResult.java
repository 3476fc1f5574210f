package net.pelnono.pos.tse.common.resultclasses;

/**
 * The common part of the results of start, update and finish transaction: the log time, the
 * serial number of the key, the signature counter and the signature.
 */
public class TransactionResult {

    public TransactionResult() {
    }

    public TransactionResult(long logTime, byte[] serialNumber, long signatureCounter, byte[] signatureValue) {
        this.logTime = logTime;
        this.serialNumber = serialNumber;
        this.signatureCounter = signatureCounter;
        this.signatureValue = signatureValue;
    }

    public long logTime;
    public byte[] serialNumber;
    public long signatureCounter;
    public byte[] signatureValue;
}
