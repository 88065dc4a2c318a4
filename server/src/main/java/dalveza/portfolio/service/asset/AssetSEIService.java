/*
 * Builds a JAX-WS client for the asset service: a static block parses one fixed WSDL URL when the
 * class loads, each constructor passes a WSDL location and service QName to javax.xml.ws.Service,
 * and the getAssetSEIPort methods ask the base class for an AssetSEI proxy bound to the
 * AssetSEIPort port. Constructors that take no URL get it from __getWsdlLocation, which rethrows
 * any parse failure recorded at load time.
 */
package dalveza.portfolio.service.asset;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "AssetSEIService", 
                  wsdlLocation = "file:/Volumes/Secondary/jenkins/portfolio_installers_new/label_exp/osx/dam-server/build/generated/AssetSEIService.wsdl",
                  targetNamespace = "http://portfolio.dalveza/service/asset") 
public class AssetSEIService extends Service {

    private final static URL ASSETSEISERVICE_WSDL_LOCATION;
    /**
     * Stores the parse failure instead of throwing it from the static block, so the class still
     * loads and the error appears only when a constructor needs the stored URL.
     */
    private final static WebServiceException ASSETSEISERVICE_EXCEPTION;
    private final static QName ASSETSEISERVICE_QNAME = new QName("http://portfolio.dalveza/service/asset", "AssetSEIService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/Volumes/Secondary/jenkins/portfolio_installers_new/label_exp/osx/dam-server/build/generated/AssetSEIService.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        // After the try, exactly one of url and e is non-null, and both finals are assigned once
        // here.
        ASSETSEISERVICE_WSDL_LOCATION = url;
        ASSETSEISERVICE_EXCEPTION = e;
    }

    public AssetSEIService() {
        super(__getWsdlLocation(), ASSETSEISERVICE_QNAME);
    }

    public AssetSEIService(WebServiceFeature ... features) {
        super(__getWsdlLocation(), ASSETSEISERVICE_QNAME, features);
    }

    /**
     * Passing a URL bypasses the stored location, so a recorded parse failure does not affect
     * these constructors.
     */
    public AssetSEIService(URL wsdlLocation) {
        super(wsdlLocation, ASSETSEISERVICE_QNAME);
    }

    public AssetSEIService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, ASSETSEISERVICE_QNAME, features);
    }

    public AssetSEIService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public AssetSEIService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }

    

    /**
     * 
     * @return
     *     returns AssetSEI
     */
    @WebEndpoint(name = "AssetSEIPort")
    public AssetSEI getAssetSEIPort() {
        // Builds the port QName on each call and lets Service.getPort return a proxy typed to
        // AssetSEI.
        return super.getPort(new QName("http://portfolio.dalveza/service/asset", "AssetSEIPort"), AssetSEI.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns AssetSEI
     */
    @WebEndpoint(name = "AssetSEIPort")
    public AssetSEI getAssetSEIPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://portfolio.dalveza/service/asset", "AssetSEIPort"), AssetSEI.class, features);
    }

    private static URL __getWsdlLocation() {
        // Checking the stored exception first keeps a null location from reaching the Service
        // constructor when the fixed URL failed to parse.
        if (ASSETSEISERVICE_EXCEPTION!= null) {
            throw ASSETSEISERVICE_EXCEPTION;
        }
        return ASSETSEISERVICE_WSDL_LOCATION;
    }

}
