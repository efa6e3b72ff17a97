// Stand-in for the platform's consolidator (not in this repository): a consolidation: its run
// (documents) and the result it sums them into.
package com.cyteto.v20.consolidator.base;

import com.cyteto.v20.consolidator.Run;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;

public abstract class AbstractConsolidator {

   /** Identifies the consolidation (same key, same result). */
   public abstract String getKey();

   public abstract Run getRun();

   protected abstract AbstractResult createResult();

   /** Runs over the run's documents into a new result. */
   public AbstractResult consolidate( boolean useAccessControl ) {
      AbstractResult result = createResult();
      Run run = getRun();
      Query query = new Query();
      query.setDocumentType( run.getDocumentType() );
      CollectionDocument documents = run.getDatastore().query( query );
      if( run instanceof SimpleRun && ( (SimpleRun) run ).getOrder() instanceof java.util.Comparator ) {
         documents.sort( (java.util.Comparator<com.cyteto.v20.document.Document>) ( (SimpleRun) run ).getOrder() );
      }
      for( int i = 0; i < documents.getDocumentCount(); ++i ) {
         if( !result.iterate( documents.getDocument( i ), useAccessControl ) ) {
            break;
         }
      }
      result.finish();
      return result;
   }

   /** Makes the result ready for documents fed to it directly instead of through consolidate. */
   protected void init() {
      createResult();
   }

}
