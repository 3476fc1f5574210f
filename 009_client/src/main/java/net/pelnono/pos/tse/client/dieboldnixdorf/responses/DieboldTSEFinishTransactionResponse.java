package net.pelnono.pos.tse.client.dieboldnixdorf.responses;

/**
 * Represents the response from the TSE to a {@link DieboldTSEFinishTransactionRequest}
 *
 */
public class DieboldTSEFinishTransactionResponse extends DieboldTSETransactionResponse {

}
