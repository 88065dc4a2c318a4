/*
 * Supplies JAX-WS client proxies for the admin service by tying its qualified service name to a
 * WSDL location and returning typed AdminSEI ports for the AdminSEIPort endpoint. A static
 * initializer parses the default WSDL URL once. If that parse fails, the error is stored and
 * thrown only when a constructor that relies on the default location runs. Constructors given a
 * URL skip the default entirely, and both getters obtain proxies through Service.getPort.
 */
package dalveza.service.admin;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "AdminSEIService", targetNamespace = "http://dalveza/service/admin", wsdlLocation = "file:/Volumes/Secondary/jenkins/portfolio_installers_new/label_exp/osx/dam-server/build/generated/AdminSEIService.wsdl")
public class AdminSEIService
    extends Service
{

    /**
     * Null when the default URL could not be parsed, in which case the next field holds the cause.
     */
    private final static URL ADMINSEISERVICE_WSDL_LOCATION;
    private final static WebServiceException ADMINSEISERVICE_EXCEPTION;
    private final static QName ADMINSEISERVICE_QNAME = new QName("http://dalveza/service/admin", "AdminSEIService");

    static {
        // Locals let each static final field be assigned exactly once, whichever way the try block
        // ends.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/Volumes/Secondary/jenkins/portfolio_installers_new/label_exp/osx/dam-server/build/generated/AdminSEIService.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping instead of rethrowing keeps class loading from failing.
            e = new WebServiceException(ex);
        }
        ADMINSEISERVICE_WSDL_LOCATION = url;
        ADMINSEISERVICE_EXCEPTION = e;
    }

    public AdminSEIService() {
        // Throws the stored exception, if any, before the Service is built.
        super(__getWsdlLocation(), ADMINSEISERVICE_QNAME);
    }

    public AdminSEIService(WebServiceFeature... features) {
        super(__getWsdlLocation(), ADMINSEISERVICE_QNAME, features);
    }

    public AdminSEIService(URL wsdlLocation) {
        // An explicit location bypasses the default URL and any stored parse error.
        super(wsdlLocation, ADMINSEISERVICE_QNAME);
    }

    public AdminSEIService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, ADMINSEISERVICE_QNAME, features);
    }

    public AdminSEIService(URL wsdlLocation, QName serviceName) {
        // A caller-supplied service name replaces the fixed QName.
        super(wsdlLocation, serviceName);
    }

    public AdminSEIService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns AdminSEI
     */
    @WebEndpoint(name = "AdminSEIPort")
    public AdminSEI getAdminSEIPort() {
        // The port QName must name a port in the loaded WSDL, or getPort fails.
        return super.getPort(new QName("http://dalveza/service/admin", "AdminSEIPort"), AdminSEI.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns AdminSEI
     */
    @WebEndpoint(name = "AdminSEIPort")
    public AdminSEI getAdminSEIPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://dalveza/service/admin", "AdminSEIPort"), AdminSEI.class, features);
    }

    private static URL __getWsdlLocation() {
        if (ADMINSEISERVICE_EXCEPTION!= null) {
            // The same exception instance is thrown on every call.
            throw ADMINSEISERVICE_EXCEPTION;
        }
        return ADMINSEISERVICE_WSDL_LOCATION;
    }

}
