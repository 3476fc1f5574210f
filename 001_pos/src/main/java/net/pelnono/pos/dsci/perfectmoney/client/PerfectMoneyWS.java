/*
 * Builds JAX-WS client proxies for the service named by PERFECTMONEYWS_QNAME, using a WSDL
 * location fixed at class load. The static block turns the hard-coded file URL into either a
 * stored URL or a stored WebServiceException. Constructors without a URL argument fetch the
 * location through __getWsdlLocation, which rethrows that stored exception. The getter pairs then
 * ask the base Service for a PerfectMoneyWSSoap proxy bound to one of two port names.
 */
package net.pelnono.pos.dsci.perfectmoney.client;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "PerfectMoneyWS", targetNamespace = "http://localhost/webservices/", wsdlLocation = "file:/lunifera/server/jenkins/workspace/jobs/daily-net.pelnono.pos/workspace/net.pelnono.pos/resources/wsdl/service.wsdl")
public class PerfectMoneyWS
    extends Service
{

    private final static URL PERFECTMONEYWS_WSDL_LOCATION;
    private final static WebServiceException PERFECTMONEYWS_EXCEPTION;
    private final static QName PERFECTMONEYWS_QNAME = new QName("http://localhost/webservices/", "PerfectMoneyWS");

    static {
        // Both locals start as null, so each static final below is assigned exactly once,
        // whichever branch runs.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/lunifera/server/jenkins/workspace/jobs/daily-net.pelnono.pos/workspace/net.pelnono.pos/resources/wsdl/service.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        PERFECTMONEYWS_WSDL_LOCATION = url;
        PERFECTMONEYWS_EXCEPTION = e;
    }

    public PerfectMoneyWS() {
        super(__getWsdlLocation(), PERFECTMONEYWS_QNAME);
    }

    public PerfectMoneyWS(WebServiceFeature... features) {
        super(__getWsdlLocation(), PERFECTMONEYWS_QNAME, features);
    }

    /**
     * A caller-supplied WSDL URL bypasses the stored exception entirely, so this still works when
     * the built-in location is malformed.
     */
    public PerfectMoneyWS(URL wsdlLocation) {
        super(wsdlLocation, PERFECTMONEYWS_QNAME);
    }

    public PerfectMoneyWS(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, PERFECTMONEYWS_QNAME, features);
    }

    /**
     * The caller's service QName replaces PERFECTMONEYWS_QNAME, so it must match a service in the
     * given WSDL.
     */
    public PerfectMoneyWS(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public PerfectMoneyWS(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns PerfectMoneyWSSoap
     */
    @WebEndpoint(name = "PerfectMoneyWSSoap")
    public PerfectMoneyWSSoap getPerfectMoneyWSSoap() {
        // The port QName picks the endpoint in the WSDL; all four getters return the same
        // PerfectMoneyWSSoap interface and differ only in port name and optional features.
        return super.getPort(new QName("http://localhost/webservices/", "PerfectMoneyWSSoap"), PerfectMoneyWSSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns PerfectMoneyWSSoap
     */
    @WebEndpoint(name = "PerfectMoneyWSSoap")
    public PerfectMoneyWSSoap getPerfectMoneyWSSoap(WebServiceFeature... features) {
        return super.getPort(new QName("http://localhost/webservices/", "PerfectMoneyWSSoap"), PerfectMoneyWSSoap.class, features);
    }

    /**
     * 
     * @return
     *     returns PerfectMoneyWSSoap
     */
    @WebEndpoint(name = "PerfectMoneyWSSoap12")
    public PerfectMoneyWSSoap getPerfectMoneyWSSoap12() {
        return super.getPort(new QName("http://localhost/webservices/", "PerfectMoneyWSSoap12"), PerfectMoneyWSSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns PerfectMoneyWSSoap
     */
    @WebEndpoint(name = "PerfectMoneyWSSoap12")
    public PerfectMoneyWSSoap getPerfectMoneyWSSoap12(WebServiceFeature... features) {
        return super.getPort(new QName("http://localhost/webservices/", "PerfectMoneyWSSoap12"), PerfectMoneyWSSoap.class, features);
    }

    private static URL __getWsdlLocation() {
        // The same stored exception instance is thrown on every call that needs the default
        // location.
        if (PERFECTMONEYWS_EXCEPTION!= null) {
            throw PERFECTMONEYWS_EXCEPTION;
        }
        return PERFECTMONEYWS_WSDL_LOCATION;
    }

}
