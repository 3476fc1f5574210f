/*
 * Enumerates the two TSE types this code distinguishes, carrying no data.
 */
package net.pelnono.pos.tse.common.dtos;

@SuppressWarnings("all")
public enum TSEType {
  CRYPTOVISION,
  DIEBOLD_NIXDORF;
}
