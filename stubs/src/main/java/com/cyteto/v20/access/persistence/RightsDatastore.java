// Stand-in for the platform's access datastore "Rights" (the platform is not available here): the
// user groups the access manager keeps, read as documents of the type Group (Id, Name, IsRole and
// Users, links to the Rights users by their ids). The access manager stays their only store.
package com.cyteto.v20.access.persistence;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.StopEvents;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.Iterator;

public class RightsDatastore implements Datastore {

   public static final String DATASTORE_NAME = "Rights";

   private final Application application;
   private boolean actionsActive = true;

   public RightsDatastore( Application application ) {
      this.application = application;
   }

   public String getName() {
      return DATASTORE_NAME;
   }

   public Application getApplication() {
      return application;
   }

   public Document getDocument( DocumentLink link ) throws DatastoreException {
      for( Document document : query( Query.create( false, link.getType() ) ).toList() ) {
         if( document.getKeyValue().stringValue().equals( link.getKey().stringValue() ) ) {
            return document;
         }
      }
      throw new DataNotFoundException( "No document " + link );
   }

   /** The groups of the application's client that meet the query, each as a Group document. */
   public CollectionDocument query( Query query ) {
      CollectionDocument result = new CollectionDocument( application );
      if( !"Group".equals( query.getDocumentType() ) ) {
         return result;
      }
      for( Iterator<Group> groups = AccessManager.getInstance().getGroups( application.getClientId() ); groups.hasNext(); ) {
         Group group = groups.next();
         Document document = new Document( application );
         document.setType( "Group" );
         document.setDatastore( this );
         document.setValue( "Id", new Value( group.getId().intValue() ) );
         document.setValue( "Name", new Value( group.getName() ) );
         document.setValue( "IsRole", new Value( group.isRole() ) );
         ValueList users = new ValueList();
         for( Integer user : group.getUsers() ) {
            users.add( new Value( new DocumentLink( DATASTORE_NAME, "User", new Value( user.intValue() ) ) ) );
         }
         document.setValue( "Users", new Value( users ) );
         document.setPersistent( true );
         document.setUnchanged();
         if( query.matches( document, this ) ) {
            result.addDocument( document );
         }
      }
      return result;
   }

   public void insert( Document document ) throws DatastoreException {
      throw new DatastoreException( "The access manager keeps the groups" );
   }

   public void update( Document document ) throws DatastoreException {
      throw new DatastoreException( "The access manager keeps the groups" );
   }

   public void delete( Document document ) throws DatastoreException {
      throw new DatastoreException( "The access manager keeps the groups" );
   }

   public void activateActions( boolean active ) {
      actionsActive = active;
   }

   public boolean actionsActivated() {
      return actionsActive;
   }

   public StopEvents stopEvents() {
      return new StopEvents( this );
   }

}
