/*
 * Declares six layout strategy constants; reordering them changes each constant's ordinal.
 */
package net.pelnono.pos.rksv.model.datatypes;

public enum LayoutingStrategies {
	Form2,
	Form3,
	Horizontal,
	Vertical,
	Grid, 
	Css;
}
