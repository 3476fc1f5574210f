/*
 * Keeps one sales amount per tax rate in a map keyed by RKSVTaxrates. The five-argument
 * constructor fills Normal, Reduced_1, Reduced_2, Special and NoTax, while the empty constructor
 * leaves the map empty.
 */
package net.pelnono.pos.rksv.common.data;

import java.util.HashMap;

import net.pelnono.pos.rksv.common.constants.entities.RKSVTaxrates;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RKSVSalesPerTaxrate {

	protected static final Logger LOGGER = LoggerFactory.getLogger(RKSVSalesPerTaxrate.class);

	private HashMap<RKSVTaxrates, Double> salesPerTaxrate = new HashMap<RKSVTaxrates, Double>();

	public RKSVSalesPerTaxrate(double salesNormalTax, double salesReducedTax_1, double salesReducedTax_2,
			double salesSpecialTax, double salesNoTax) {
		setSales(RKSVTaxrates.Normal, salesNormalTax);
		setSales(RKSVTaxrates.Reduced_1, salesReducedTax_1);
		setSales(RKSVTaxrates.Reduced_2, salesReducedTax_2);
		setSales(RKSVTaxrates.Special, salesSpecialTax);
		setSales(RKSVTaxrates.NoTax, salesNoTax);
	}

	public RKSVSalesPerTaxrate() {
	}

	public double getSales(RKSVTaxrates taxrate) {
		try {
			// A rate that was never set reads as 0, so a default-constructed instance reports 0
			// for every rate.
			return salesPerTaxrate.getOrDefault(taxrate, 0d);
		} catch (Exception e) {
			LOGGER.error("getSales({}) - exception ", taxrate, e);
		}

		return 0d;
	}

	public void setSales(RKSVTaxrates taxrate, double value) {
		// Replaces any earlier amount for the rate instead of adding to it: setSales(Normal, 10)
		// followed by setSales(Normal, 5) leaves 5.
		salesPerTaxrate.put(taxrate, value);
	}

}
