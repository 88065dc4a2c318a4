package dalveza.esp.deployer.command;

import dalveza.esp.preferences.FileBasedPreferencesFactory;
import dalveza.esp.preferences.PreferencesManager;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

/**
 * Moves values from the default system preferences node into the file-based store and removes them
 * from the old node.
 */
public class ConvertPreferencesCommand implements Command {

    private static final String PREFERENCES_FACTORY_SYSTEM_KEY 	= "java.util.prefs.PreferencesFactory";
    public static final String CREATE_PREFERENCE_OPTION 	= "convertprefs";

    @Override
    public boolean execute(Context context) throws Exception {

        // Clear out the preference factory property
        System.clearProperty(PREFERENCES_FACTORY_SYSTEM_KEY);

        // Collect the old-style preferences so they can be converted
        Map<String, String> oldPrefs = new HashMap<String, String>();
        Preferences defaultPrefs = null;
        try {
            // A NullPointerException here is taken to mean there are no old preferences, and the
            // chain continues.
            defaultPrefs = Preferences.systemNodeForPackage(PreferencesManager.productPreferencesIdentifierClass);
        } catch (NullPointerException npe) {
            System.out.println("No default preferences found.");
            return false;
        }

        try {
            String value = null;
            for (String key : defaultPrefs.keys()) {
                // Keys whose value is null are skipped.
                value = defaultPrefs.get(key, null);
                if (null != value) oldPrefs.put(key,value);
            }
        } catch (BackingStoreException bse) {
            bse.printStackTrace();
            return false;
        }

        // If we have old preferences, transfer them to the new style prefs
        if (oldPrefs.size() > 0) {

            // Get a new preferences factory
            PreferencesFactory pf = new FileBasedPreferencesFactory();
            // Keys land at the root of the new store, not under a package node.
            Preferences prefs = pf.systemRoot();

            for (String key : oldPrefs.keySet()) {
                // Each key is written to the new store before it is removed from the old one.
                prefs.put(key, oldPrefs.get(key));
                // Remove the entry from the default preferences
                defaultPrefs.remove(key);
            }

            // Flush out the values
            prefs.flush();
            // Both stores are flushed only after every key has moved, the new store first.
            defaultPrefs.flush();
        }
        // True ends the chain, even when nothing was converted.
        return true;
    }
}
