package dalveza.portfolio.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * A class for keeping track of statuses of different things in 
 * an import or update.  
 *
 */
public class FetchImportStatus {
    // The different types.
    public static final String FIELDS = "Field Definitions";
    /**
     * These strings are both map keys and display labels in the "type: N" lines.
     */
    public static final String ASSETS = "Records";
    public static final String GALLERIES = "Static Galleries";
    public static final String SMART = "Smart Galleries";
    public static final String MAPPINGS = "Metadata Mappings";
    public static final String AUTOSYNC = "Watch Folders";
    public static final String METADATA = "Metadata Definitions";
    /**
     * The map is static while the class is a singleton; every access goes through the synchronized
     * instance methods.
     */
    private static Map<String, StatusBlock> statusUpdates = new HashMap<>();
    private static FetchImportStatus instance;

    private FetchImportStatus() {}

    /**
     * @return The singleton instance. 
     */
    public static FetchImportStatus getInstance() {
        if (instance == null) {
            instance = new FetchImportStatus();
        }
        return instance;
    }
    
    public synchronized void reset() {
        statusUpdates.clear();
    }
    
    /**
     * Return a list of Status blocks.  It should give you
     * a type with associated amount of items updated.  
     * 
     * @return A list of updates to print: each String
     * is "type: Number"
     */
    public synchronized List<String> getStatusUpdates() {
        
        // The map is a HashMap, so the order of the returned lines is unspecified.
        Set<String> keys = statusUpdates.keySet();
        List<String> updates = new ArrayList<>();
        for (String key : keys) {
            StatusBlock status = statusUpdates.get(key);
            
            // Only return something if there are updates.
            if (status.getDisplayed() == false && 
                    status.getAmount() > 0) {
                updates.add(status.getType() + ": " + status.getAmount());
            }
        }
        
        return updates;
    }
    
    /**
     * Count one more update of a given type, adding its status
     * block on the first.  
     * 
     * @param update The type of the update to add.
     */
    public synchronized void addStatusUpdate(String update) {
        if (statusUpdates.containsKey(update) == false) {
            statusUpdates.put(update, new StatusBlock(update));
        }
        statusUpdates.get(update).updateAmount();
    }
    
    /**
     * A class of status block, which is something we can 
     * use for an update.   
     */
    private class StatusBlock {
        private String type;
        private Integer amount;
        private Boolean displayed = false;
        
        /**
         * Build a status block!  To start an update. 
         * 
         * @param update The type of this status update. 
         */
        public StatusBlock(String update) {
            type = update;
            amount = 0;
        }
       
        public String getType() {
            displayed = true;
            return type;
        }
        
        public Boolean getDisplayed() {
            return displayed;
        }
        
        public Integer getAmount() {
            // Marking displayed when the type is the indicator
            // to print.  
            displayed = true;
            return amount;
        }
        
        /**
         * Update our amount
         */
        public void updateAmount() {
            // Clearing displayed makes the next getStatusUpdates() report the new total.
            amount++;
            // Mark for display again.
            displayed = false;
        }
    }
}
