package de.norvovex.modules.productManagement;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;

/**
 *  Add this to Ticketlists to filter displayed values.
 *
 */
public interface TicketFilter {


    /**
     * Identifies this filter.
     */
    public String getId();


    /**
     *  Modify the query. 
     */
    public void applyQueryFilter( Query q );
    
    
    /**
     *  Return a new collection document that is reduced to the effect of
     *  this ticket filter. If no reduction is required, the method returns
     *  <code>collectionDocument</code>.
     */
    public CollectionDocument applyCollectionFilter( CollectionDocument collectionDocument );
    

    /**
     *  Release memorized filter state, like the current selections.
     */
    public void reset();


}
