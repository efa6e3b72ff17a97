/*
 * Caption consolidation for Employee documents under the key EmployeeCaptions, with captions
 * written in the single language of the datastore's application.
 */
package de.norvovex.pmkernel.consolidation.employeeCaptions;

import com.cyteto.v20.datastore.Datastore;

import de.norvovex.pmkernel.consolidation.captions.CaptionsConsolidator;

/**
 * Collects employees
 */
public class ConsolidatorEMPCAP extends CaptionsConsolidator {


    public ConsolidatorEMPCAP( Datastore datastore ) {
        super( datastore,
               datastore.getApplication().getLanguage(),
               "Employee",
               "EmployeeCaptions" );
    }

}
