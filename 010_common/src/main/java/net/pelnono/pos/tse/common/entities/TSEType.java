/*
 * Lists the two TSE kinds as plain constants with no data.
 */
package net.pelnono.pos.tse.common.entities;

public enum TSEType {
	CRYPTOVISION, DIEBOLD_NIXDORF;
}
