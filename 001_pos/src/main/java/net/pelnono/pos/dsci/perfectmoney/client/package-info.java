/**
 * Puts every element that the JAXB classes of this package bind, local elements included, into the
 * webservice's namespace.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://localhost/webservices/", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package net.pelnono.pos.dsci.perfectmoney.client;
