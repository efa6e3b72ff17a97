// Stand-in for the platform's LDAP datastore com.cyteto.v20.datastore.ldap.LdapDatastore (the
// platform and a directory server are not available here): the directory's entries are held by a
// plain source datastore and mapped onto the default datastore like any mapping datastore.
package com.cyteto.v20.datastore.ldap;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.mapping.action.Action_UpdateDefaultDSDocument;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;

public class LdapDatastore extends MappingDatastore {

   private final LDAPGateway gateway = new LDAPGateway();

   public LdapDatastore( Datastore source, TemplateMappingProcessor processor ) {
      super( source, processor );
   }

   /**
    * Reads the mapped fields of the default document anew from its directory entry (found by the
    * key mapper among the entries of the mapped type); the document is not saved.
    *
    * @throws TemplateMappingProcessorException where the document has no entry
    */
   public void load( Document defaultDocument, TemplateMappingProcessor processor ) throws TemplateMappingProcessorException {
      Query query = new Query();
      query.setDocumentType( processor.getMappingEntity( defaultDocument.getType(), false ).getCustomDSTemplateName() );
      Document entry = processor.findCustomDSDocument( defaultDocument, query( query ) );
      if( entry == null ) {
         throw new TemplateMappingProcessorException( "No directory entry of " + defaultDocument );
      }
      new Action_UpdateDefaultDSDocument( entry, defaultDocument, processor ).execute();
   }

   /** The connection to the directory. */
   public LDAPGateway getLDAPGateway() {
      return gateway;
   }

   /**
    * The connection to the directory: the stand-in reads its source datastore on each query, so
    * it keeps no cache and holds no connection to close.
    */
   public static class LDAPGateway {

      public void clearCache() {
      }

      public void dispose() {
      }

   }

}
