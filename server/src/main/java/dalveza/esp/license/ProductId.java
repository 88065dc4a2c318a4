/*
 * Maps each product to the two-letter code that starts a serial number, and maps codes back to
 * products. knownCodes lists the code of every constant except Unknown, and validateIdCode finds
 * the constant for a code string, falling back to Unknown when none matches.
 */
package dalveza.esp.license;

import java.util.ArrayList;
import java.util.List;

/**
 * Product codes used at the start of serial numbers.
 */
public enum ProductId {
	Unknown (""),

	// Font Server
	FontServer ("TP"),
	FontServerLite ("TL"),
	FontServerLdap ("TD"),
	FontServerSqlServer ("TM"),
	FontServerPostgres ("TG"),
	FontServerMySql ("TY"),
	FontServerCoreClient ("TC"),
	
	// Suitcase
	SuitcaseClient ("SC"),
	SuitcaseFusion ("SF"),
	
	// Portfolio
	PortfolioStudio ("PS"),
	PortfolioEnterprise ("PE"),
	PortfolioProfessional ("PP"),
	NetPublish ("NP"),
	PortfolioMobile ("PM"),
	PortfolioMediaEngine ("ME"),
	
	PortfolioUserConnection ("PC"),
	PortfolioSingleSignOn ("SO"),
	PortfolioNetPublishReporting ("NR");

	private String productIdCode;
	
	ProductId (String productIdCode) {
		this.productIdCode = productIdCode;
	}
	
	public String productIdCode () {
		return productIdCode;
	}
	
	/**
	 * Collect enumerated code strings.
	 */
	public static List<String> knownCodes () {
		List<String> knownCodes = new ArrayList<String>();
		
		for (ProductId productId : ProductId.values()) {
			// Unknown is left out so its placeholder code is never listed as a real product code.
			if (!productId.equals(Unknown))
				knownCodes.add(productId.productIdCode);
		}
		
		return knownCodes;
	}
	
	public static ProductId validateIdCode (String productIdCode) {
		ProductId result = Unknown;
		
		// Scans every constant without stopping early; no two codes in the list are equal, so at
		// most one matches. A null or unmatched code leaves result as Unknown.
		for (ProductId product : ProductId.values()) {
			if (product.productIdCode.equals(productIdCode))
				result = product;
		}
		
		return result;
	}
}
