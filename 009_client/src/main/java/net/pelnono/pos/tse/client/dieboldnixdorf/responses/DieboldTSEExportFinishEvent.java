/*
 * Export event type that adds no fields, so only its class tells it apart from the other
 * DieboldTSEExportEvent subclasses.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.responses;

public class DieboldTSEExportFinishEvent extends DieboldTSEExportEvent {

}
