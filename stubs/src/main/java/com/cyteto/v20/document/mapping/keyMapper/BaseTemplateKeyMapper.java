// Stand-in for the platform's com.cyteto.v20.document.mapping.keyMapper.BaseTemplateKeyMapper (the
// platform is not available here): finds the document of the default datastore that a record of
// the mapping datastore stands for.
package com.cyteto.v20.document.mapping.keyMapper;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

/**
 * Subclasses override the ways they support; the others report that they are not implemented.
 */
public abstract class BaseTemplateKeyMapper {

   protected Datastore defaultDatastore;

   protected MappingEnabledDatastore customDatastore;

   public BaseTemplateKeyMapper( Datastore defaultDatastore, MappingEnabledDatastore customDatastore ) {
      this.defaultDatastore = defaultDatastore;
      this.customDatastore = customDatastore;
   }

   /** A document of the default datastore to query the record's document by. */
   public Document buildDefaultDSQueryDocument( Document customDocument ) throws TemplateKeyMappingException {
      notImplemented();
      return null;
   }

   /** A record of the mapping datastore to query a default document's record by. */
   public Document buildCustomDSQueryDocument( Document defaultDocument ) throws TemplateKeyMappingException {
      notImplemented();
      return null;
   }

   /** The one of the candidates the record stands for, null for none. */
   public Document identifyDefaultDSDocument( Document customDocument, CollectionDocument candidates )
         throws TemplateKeyMappingException {
      notImplemented();
      return null;
   }

   protected void error( String message ) throws TemplateKeyMappingException {
      throw new TemplateKeyMappingException( message );
   }

   protected void notImplemented() throws TemplateKeyMappingException {
      error( getClass().getName() + ": not implemented" );
   }

}
