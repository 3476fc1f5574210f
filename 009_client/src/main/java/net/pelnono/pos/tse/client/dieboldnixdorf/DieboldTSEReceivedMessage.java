/*
 * Base type for messages received from the device; it declares no fields or methods.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf;

public class DieboldTSEReceivedMessage {
}
