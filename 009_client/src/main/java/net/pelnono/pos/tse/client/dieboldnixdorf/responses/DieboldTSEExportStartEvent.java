/*
 * Subtype of DieboldTSEExportEvent that adds no fields or behaviour of its own.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.responses;

public class DieboldTSEExportStartEvent extends DieboldTSEExportEvent {

}
