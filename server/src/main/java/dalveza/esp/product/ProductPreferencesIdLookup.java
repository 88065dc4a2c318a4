/*
 * Tells the preferences layer, through its lookup interface, that PortfolioPrefsId is the product
 * preferences identifier class.
 */
package dalveza.esp.product;

import dalveza.esp.preferences.ProductPreferencesIdLookupIF;
import dalveza.portfolio.preferences.PortfolioPrefsId;

public class ProductPreferencesIdLookup implements ProductPreferencesIdLookupIF { 
 
  @Override
  public Class getProductPreferencesIdClass() {
    return PortfolioPrefsId.class;
  }

}
