/*
 * Read-only holder of five sales amounts, one per tax-rate bucket, filled once by the constructor
 * and read back through the getters. Nothing checks the values, so negative or fractional amounts
 * pass through unchanged.
 */
package net.pelnono.pos.tse.client;

public class TSESalesPerTaxrate {

	private double sales19PercentTax;
	
	private double sales7PercentTax;
	
	private double sales10_7PercentTax;
	
	private double sales5_5PercentTax;
	
	private double salesNoTax;
	
	/**
	 * The arguments map by position to the fields in declaration order, so swapping two doubles
	 * still compiles but files the amounts under the wrong rate.
	 */
	public TSESalesPerTaxrate(double sales19PercentTax, double sales7PercentTax,	double sales10_7PercentTax, double sales5_5PercentTax, double salesNoTax) {
		
		this.sales19PercentTax  = sales19PercentTax;
		this.sales7PercentTax = sales7PercentTax;
		this.sales10_7PercentTax = sales10_7PercentTax;
		this.sales5_5PercentTax = sales5_5PercentTax;
		this.salesNoTax = salesNoTax;

	}

	public double getSales19PercentTax() {
		return sales19PercentTax;
	}

	public double getSales7PercentTax() {
		return sales7PercentTax;
	}

	public double getSales10_7PercentTax() {
		return sales10_7PercentTax;
	}

	public double getSales5_5PercentTax() {
		return sales5_5PercentTax;
	}

	public double getSalesNoTax() {
		return salesNoTax;
	}
}
