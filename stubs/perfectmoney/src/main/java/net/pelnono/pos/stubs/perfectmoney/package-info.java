/*
 * Stand-in for the PerfectMoney cash changer web service (a vendor's server that can't be had):
 * its types and elements stand in the service's namespace, qualified.
 */
@XmlSchema(namespace = PerfectMoneyWebService.NS, elementFormDefault = XmlNsForm.QUALIFIED)
package net.pelnono.pos.stubs.perfectmoney;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
