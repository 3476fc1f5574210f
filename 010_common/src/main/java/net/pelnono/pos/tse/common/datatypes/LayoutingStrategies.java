/*
 * Enumerates named layouting strategies as plain constants with no data.
 */
package net.pelnono.pos.tse.common.datatypes;

public enum LayoutingStrategies {
	Form2,
	Form3,
	Horizontal,
	Vertical,
	Grid,
	Css,
}
