/*
 * Configures the JAX-RS application that serves the REST API. The constructor fills a Swagger
 * BeanConfig with the title, description, version, base path and the package to scan. getClasses
 * lists the features, resources, CORS filter and Swagger listing providers the container should
 * register. The BeanConfig is not kept in a field, so its effect comes only from being configured
 * and set to scan during construction. Only the package of RestApiApplication is scanned, so
 * annotated resources in other packages do not appear in the listing.
 */
package dalveza.portfolio.server.service.rest;

import com.wordnik.swagger.jaxrs.config.BeanConfig;
import com.wordnik.swagger.jersey.listing.ApiListingResourceJSON;
import com.wordnik.swagger.jersey.listing.JerseyApiDeclarationProvider;
import com.wordnik.swagger.jersey.listing.JerseyResourceListingProvider;

import dalveza.portfolio.server.service.rest.netpublish.NetPublishApplication;
import dalveza.portfolio.server.service.rest.v1.RestApiApplication;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.glassfish.jersey.jettison.JettisonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * 
 * Class allows Swagger to get the basePath
 */

public class PortfolioRestConfig extends Application {

    public PortfolioRestConfig() {
	BeanConfig beanConfig = new BeanConfig();
	
		beanConfig.setTitle("Portfolio REST API Documentation");
	
		beanConfig.setDescription(getDescriptionString());
        
		beanConfig.setVersion("0.9");	
       
		beanConfig.setBasePath("http://localhost:8090/api");
		
		// The scan root is taken from the class, so moving RestApiApplication to another package
		// moves the documented package with it.
		beanConfig.setResourcePackage(RestApiApplication.class.getPackage().getName());
        
		// Kept last, so the title, description, base path and package are already set when
		// scanning is switched on.
		beanConfig.setScan(true);        
     }

    /**
     * Builds the description as HTML: it uses <br> tags and bullet characters rather than newlines
     * so that the documentation page renders the text with line breaks.
     */
    private String getDescriptionString() {

    	StringBuilder sb = new StringBuilder();
    	sb.append("Welcome to the Portfolio REST API reference. This documentation is for developers who are creating applications that need to communicate with the Portfolio Server."); 
    	sb.append("<br><br>");
	    sb.append("Some of the things that can be accomplished with the Portfolio API are:");
	    sb.append("<br>");
	    sb.append("\u2022 Upload and add assets to a Portfolio catalog.");
	    sb.append("<br>");
	    sb.append("\u2022 Retrieve thumbnails, previews, and asset metadata from a catalog.");
	    sb.append("<br>");
	    sb.append("\u2022 Search for assets based on asset metadata.");
	    sb.append("<br>");
	    sb.append("\u2022 Convert images and video to multiple formats.");
	    sb.append("<br>");
	    sb.append("\u2022 Retrieve original or converted versions of cataloged assets.");
	    sb.append("<br>");
	    sb.append("\u2022 Update asset metadata.");
	    sb.append("<br><br>");
	    sb.append("For additional descriptions and code examples, see http://docs.vendor.example/api/portfolio/index.html");
	    sb.append("<br><br>");
	    sb.append("Questions about Portfolio REST API can be posted at the developer forum: http://forum.vendor.example/viewforum.php?f=26");
	    sb.append("<br>");
	    sb.append("<br>");
	    
	    return sb.toString();
	}

	/* (non-Javadoc)
	 * @see javax.ws.rs.core.Application#getClasses()
	 */
	@Override
	public Set<Class<?>> getClasses() {
		// Classes rather than instances are returned, so the container creates them itself; the
		// HashSet ignores any class that is added twice.
		Set<Class<?>> classes = new HashSet<Class<?>>();
		
		// 1) Register the APIs
		classes.add(MultiPartFeature.class);
		// Enables JSON handling for the Jettison JSONObject and JSONArray types that resources
		// use.
		classes.add(JettisonFeature.class);
		classes.add(NetPublishApplication.class);
		classes.add(RestApiApplication.class); 
		
		// 2) Register the filters & utilities
		classes.add(CORSFilter.class);
		
		// 3) Swagger annotation support
		classes.add(ApiListingResourceJSON.class);
		// Together with ApiListingResourceJSON, these two providers serve the resource listing and
		// the per-API declarations built from the scan.
		classes.add(JerseyApiDeclarationProvider.class);
		classes.add(JerseyResourceListingProvider.class);
		
		return classes;
	}
    
}
