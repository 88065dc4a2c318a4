package dalveza.esp.preferences;

/**
 * Identifies the ESP's own preferences when no product supplies its own identifier class.
 */
public class DefaultPreferences {
}
