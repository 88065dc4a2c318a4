package dalveza.esp.core.identity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class represents the results of a query to an identity service.
 */
public class IdentityServiceQueryResult implements Serializable {

    private static final long serialVersionUID = -310798373230000639L;

    /**
     * Null until setItems or the first addItem, so getItems can return null. setItems keeps the
     * given collection, and later addItem calls add into it.
     */
    Collection<IdentityServiceQueryResultItem> items;

    /**
     * Return the items found by the identity service query.
     *
     * @return collection of IdentityServiceQueryResultItem objects
     */
    public Collection<IdentityServiceQueryResultItem> getItems() {
        return items;
    }

    public void setItems( Collection<IdentityServiceQueryResultItem> itms ) {
        items = itms;
    }

    public void addItem( IdentityServiceQueryResultItem item ) {
        if ( items == null ) {
            items = new ArrayList<IdentityServiceQueryResultItem>();
        }
        items.add( item );
    }

}
