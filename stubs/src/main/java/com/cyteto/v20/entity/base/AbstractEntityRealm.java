// Stand-in for the platform's entity realm com.cyteto.v20.entity.base.AbstractEntityRealm (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.entity.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;
import com.cyteto.v20.entity.RealmWorld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A realm whose entities are documents of one datastore: the document type names the entity type,
 * and the type's default implementation wraps the document.
 */
public class AbstractEntityRealm implements EntityRealm {

   private final Datastore datastore;
   private final RealmWorld world;
   private final EntityTypes types;

   public AbstractEntityRealm( Datastore datastore, RealmWorld world, EntityTypes types ) {
      this.datastore = datastore;
      this.world = world;
      this.types = types;
   }

   public Datastore getDatastore() {
      return datastore;
   }

   public String getDatastoreName() {
      return datastore == null ? null : datastore.getName();
   }

   /**
    * The entity for the document, created by its type's default implementation.
    */
   public Entity create( Document document ) {
      try {
         EntityType type = types.get( document.getType() );
         return (Entity) type.getDefaultImplementation()
            .getConstructor( new Class[] { EntityRealm.class, Document.class } )
            .newInstance( new Object[] { this, document } );
      }
      catch( ClassNotFoundException ex ) {
         throw new IllegalArgumentException( "No entity type for documents of type " + document.getType() );
      }
      catch( Exception ex ) {
         throw new IllegalStateException( "Cannot create entity for " + document.getType(), ex );
      }
   }

   /**
    * The entity of the document the link points at.
    */
   public Entity follow( DocumentLink link ) throws DataNotFoundException {
      try {
         return create( datastore.getDocument( link ) );
      }
      catch( DataNotFoundException ex ) {
         throw ex;
      }
      catch( DatastoreException ex ) {
         throw new DataNotFoundException( ex.getMessage() );
      }
   }

   /**
    * The entity at the address, or null.
    */
   public Entity find( String clientId, com.cyteto.v20.entity.EntityAddress address ) {
      return find( clientId, address.getType(), address.getId() );
   }

   public Entity find( String clientId, EntityType type, String id ) {
      try {
         return follow( new DocumentLink( getDatastoreName(), type.getName(), new Value( id ) ) );
      }
      catch( DataNotFoundException ex ) {
         return null;
      }
   }

   public Collection findAll( Application application, EntityType type ) {
      Query query = new Query();
      query.setDocumentType( type.getName() );
      List result = new ArrayList();
      CollectionDocument documents = datastore.query( query );
      for( int i = 0; i < documents.getDocumentCount(); i++ ) {
         result.add( create( documents.getDocument( i ) ) );
      }
      return result;
   }

}
