package de.norvovex.pmkernel.document;

import com.cyteto.v20.datastore.Datastore;

/**
 *
 * Base implementation of Process as Cyteto-document
 * 
 */
public class ProcessDocument extends de.norvovex.pmkernel.Process
{
    /**
     * The id constructor hands both values to the Process base class, which decides how the id is
     * used.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param datastore Datastore
     */
    public ProcessDocument ( Datastore datastore ) {
        super( datastore );
    }

    
    
    public ProcessDocument ( Datastore datastore, String id ) {
      super( datastore, id );
    }

}
