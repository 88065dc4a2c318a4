package dalveza.portfolio.preferences;

/**
 * Identifies the Portfolio server's preferences.
 */
public class PortfolioPrefsId {
}
