// Stand-in for the platform's com.cyteto.v20.datastore.MappingEnabledDatastore (the platform is
// not available here): a datastore whose document types are mapped onto those of another one.
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;

public interface MappingEnabledDatastore extends Datastore {

   /** How the types of this datastore map onto the types of the default datastore. */
   public TemplateMappingProcessor getTemplateMappingProcessor();

}
