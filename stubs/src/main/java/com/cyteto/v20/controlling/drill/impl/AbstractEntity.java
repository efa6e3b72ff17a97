// Stand-in for the platform's controlling drill-down (not in this repository): base of the drill
// entities: one stored document, loaded when first needed; equal when the links are.
package com.cyteto.v20.controlling.drill.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.controlling.drill.DrillInstance;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

public abstract class AbstractEntity implements DrillInstance {

   protected final Application application;
   private final DocumentLink link;
   private Document document;

   public AbstractEntity( Application application, DocumentLink link ) {
      this.application = application;
      this.link = link;
   }

   public AbstractEntity( Application application, Document document ) {
      this.application = application;
      this.document = document;
      this.link = document.createDocumentLink();
   }

   public DocumentLink getDocumentLink() {
      return link;
   }

   /** The entity's document, loaded from its datastore on first use. */
   public Document getDocument() throws DataNotFoundException {
      if( document == null ) {
         Datastore datastore = application.getDatastore( link.getDatastoreName() );
         if( datastore == null ) {
            datastore = application.getDefaultDatastore();
         }
         try {
            document = datastore.getDocument( link );
         }
         catch( DataNotFoundException ex ) {
            throw ex;
         }
         catch( DatastoreException ex ) {
            throw new DataNotFoundException( ex.getMessage() );
         }
      }
      return document;
   }

   public Value getValue() {
      return new Value( link );
   }

   public boolean equals( Object o ) {
      return o instanceof AbstractEntity && o.getClass() == getClass() && link.equals( ( (AbstractEntity)o ).link );
   }

   public int hashCode() {
      return link.hashCode();
   }

   public String toString() {
      return String.valueOf( link );
   }
}
