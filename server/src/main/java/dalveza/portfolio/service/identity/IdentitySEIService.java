/*
 * Builds JAX-WS client proxies for the identity service. A static initializer parses the built-in
 * WSDL URL once and keeps either that URL or the wrapped parse failure. The constructors without a
 * URL fetch the location through __getWsdlLocation, which rethrows any stored failure, so a bad
 * built-in URL only surfaces when one of those constructors runs. The other constructors take a
 * WSDL URL from the caller and optionally a service name. The port getters return an IdentitySEI
 * proxy bound to the IdentitySEIPort endpoint.
 */
package dalveza.portfolio.service.identity;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "IdentitySEIService", targetNamespace = "http://portfolio.dalveza/service/identity", wsdlLocation = "file:/Volumes/Secondary/jenkins/portfolio_installers_new/label_exp/osx/dam-server/build/generated/IdentitySEIService.wsdl")
public class IdentitySEIService
    extends Service
{

    private final static URL IDENTITYSEISERVICE_WSDL_LOCATION;
    private final static WebServiceException IDENTITYSEISERVICE_EXCEPTION;
    private final static QName IDENTITYSEISERVICE_QNAME = new QName("http://portfolio.dalveza/service/identity", "IdentitySEIService");

    static {
        // Locals are used so that each static final field is assigned exactly once, whichever
        // branch runs.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/Volumes/Secondary/jenkins/portfolio_installers_new/label_exp/osx/dam-server/build/generated/IdentitySEIService.wsdl");
        } catch (MalformedURLException ex) {
            // The failure is stored rather than thrown, so class loading still succeeds and
            // constructors given their own URL keep working.
            e = new WebServiceException(ex);
        }
        IDENTITYSEISERVICE_WSDL_LOCATION = url;
        IDENTITYSEISERVICE_EXCEPTION = e;
    }

    public IdentitySEIService() {
        super(__getWsdlLocation(), IDENTITYSEISERVICE_QNAME);
    }

    public IdentitySEIService(WebServiceFeature... features) {
        super(__getWsdlLocation(), IDENTITYSEISERVICE_QNAME, features);
    }

    /**
     * This constructor uses the caller's URL, so a stored parse failure is never thrown here.
     */
    public IdentitySEIService(URL wsdlLocation) {
        super(wsdlLocation, IDENTITYSEISERVICE_QNAME);
    }

    public IdentitySEIService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, IDENTITYSEISERVICE_QNAME, features);
    }

    public IdentitySEIService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public IdentitySEIService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns IdentitySEI
     */
    @WebEndpoint(name = "IdentitySEIPort")
    public IdentitySEI getIdentitySEIPort() {
        return super.getPort(new QName("http://portfolio.dalveza/service/identity", "IdentitySEIPort"), IdentitySEI.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns IdentitySEI
     */
    @WebEndpoint(name = "IdentitySEIPort")
    public IdentitySEI getIdentitySEIPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://portfolio.dalveza/service/identity", "IdentitySEIPort"), IdentitySEI.class, features);
    }

    private static URL __getWsdlLocation() {
        // The same stored exception instance is thrown on every call.
        if (IDENTITYSEISERVICE_EXCEPTION!= null) {
            throw IDENTITYSEISERVICE_EXCEPTION;
        }
        return IDENTITYSEISERVICE_WSDL_LOCATION;
    }

}
