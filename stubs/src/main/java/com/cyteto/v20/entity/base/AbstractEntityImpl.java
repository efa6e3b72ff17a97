// Stand-in for the platform's document-backed entity com.cyteto.v20.entity.base.AbstractEntityImpl
// (the platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.entity.base;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.gui.View;

import java.util.Iterator;
import java.util.Map;

/**
 * An entity whose fields live in a NamedDataSupport. A new entity keeps them in memory until the
 * first save stores them as a document of the entity type's name in the realm's datastore.
 */
public abstract class AbstractEntityImpl implements Entity {

   private final EntityRealm realm;
   private final EntityType entityType;
   private final String keyField;
   protected NamedDataSupport data;
   private IndividualAccessRights individualAccessRights;

   public AbstractEntityImpl( EntityRealm realm, EntityType entityType, NamedDataSupport data, String keyField ) {
      this.realm = realm;
      this.entityType = entityType;
      this.data = data;
      this.keyField = keyField;
   }

   /**
    * An entity of the child's type with the child's fields, and the master's where the child has a
    * field empty (a config inheriting from a super-ordinated one). Writes go to the child.
    */
   public AbstractEntityImpl( AbstractEntityImpl master, AbstractEntityImpl child ) {
      this( child.realm, child.entityType, new InheritedData( master.data, child.data ), child.keyField );
   }

   /**
    * The child's values, falling back to the master's.
    */
   private static class InheritedData implements NamedDataSupport {

      private final NamedDataSupport master;
      private final NamedDataSupport child;

      InheritedData( NamedDataSupport master, NamedDataSupport child ) {
         this.master = master;
         this.child = child;
      }

      private NamedDataSupport from( String name ) {
         return child.has( name ) && !child.getNull( name ) || !master.has( name ) ? child : master;
      }

      public String stringValue( String name ) {
         return from( name ).stringValue( name );
      }

      public double doubleValue( String name ) {
         return from( name ).doubleValue( name );
      }

      public int intValue( String name ) {
         return from( name ).intValue( name );
      }

      public boolean booleanValue( String name ) {
         return from( name ).booleanValue( name );
      }

      public java.util.Date dateValue( String name ) {
         return from( name ).dateValue( name );
      }

      public java.util.Date dateTimeValue( String name ) {
         return from( name ).dateTimeValue( name );
      }

      public Entity entityValue( String name ) throws com.cyteto.v20.datastore.DataNotFoundException {
         return from( name ).entityValue( name );
      }

      public java.util.Collection collectionValue( String name ) {
         return from( name ).collectionValue( name );
      }

      public boolean has( String name ) {
         return child.has( name ) || master.has( name );
      }

      public boolean getNull( String name ) {
         return from( name ).getNull( name );
      }

      public void setNull( String name ) {
         child.setNull( name );
      }

      public void setValue( String name, Object value ) {
         child.setValue( name, value );
      }

   }

   public NamedDataSupport getData() {
      return data;
   }

   /**
    * The document behind this entity, or null while it is not stored.
    */
   public Document getDocument() {
      return data instanceof DocumentNamedDataSupport ? ((DocumentNamedDataSupport) data).getDocument() : null;
   }

   public EntityType getEntityType() {
      return entityType;
   }

   public EntityRealm getRealm() {
      return realm;
   }

   public boolean has( String field ) {
      return data.has( field );
   }

   public DocumentValidity checkValid() {
      return null;
   }

   public void save() throws ApplicationException, DatastoreException {
      if( data instanceof SimpleNamedDataSupport ) {
         AbstractEntityRealm documentRealm = (AbstractEntityRealm) realm;
         Document document = new Document( (Application) null );
         document.setDatastore( documentRealm.getDatastore() );
         document.setType( entityType.getName() );
         Map values = ((SimpleNamedDataSupport) data).getValues();
         for( Iterator i = values.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            document.setValue( (String) e.getKey(),
                               DocumentNamedDataSupport.toValue( e.getValue(), documentRealm.getDatastoreName() ) );
         }
         if( !document.hasValue( entityType.getName() ) && getId() != null ) {
            document.setValue( entityType.getName(), new Value( getId() ) );
         }
         document.save();
         data = new DocumentNamedDataSupport( documentRealm, document );
      }
      else {
         getDocument().save();
      }
   }

   public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
      save();
   }

   public void remove() throws ApplicationException, DatastoreException {
      if( getDocument() != null ) {
         getDocument().delete();
      }
   }

   public void reload() throws DatastoreException {
      if( getDocument() != null ) {
         getDocument().reload();
      }
   }

   public boolean isPersistent() {
      return getDocument() != null && getDocument().isPersistent();
   }

   public boolean getRemoveAllowed() {
      return true;
   }

   public boolean getUpdateAllowed() {
      return true;
   }

   public boolean getReadAllowed() {
      return true;
   }

   public String getCaption( boolean includingName ) {
      return entityType.getName() + " " + getId();
   }

   /**
    * A view in the application on the entity's document, bound to the view listener of its type;
    * while the entity is not stored, on a new document of its type holding its values.
    */
   public View createView( Application application ) {
      Document document = getDocument();
      if( document == null ) {
         document = application.create( entityType.getName() );
         if( data instanceof SimpleNamedDataSupport ) {
            for( Iterator i = ((SimpleNamedDataSupport) data).getValues().entrySet().iterator(); i.hasNext(); ) {
               Map.Entry e = (Map.Entry) i.next();
               document.setValue( (String) e.getKey(), DocumentNamedDataSupport.toValue( e.getValue(),
                  ((AbstractEntityRealm) realm).getDatastoreName() ) );
            }
         }
      }
      try {
         return application.createDocumentView( document );
      }
      catch( ApplicationException ex ) {
         throw new IllegalStateException( "No view of " + getCaption( true ), ex );
      }
   }

   public IndividualAccessRights getIndividualAccessRights() {
      return individualAccessRights;
   }

   public void setIndividualAccessRights( IndividualAccessRights individualRights ) {
      this.individualAccessRights = individualRights;
   }

   public boolean rightsHaveChanged() {
      return false;
   }

   /**
    * Entities are equal when they have the same type and id.
    */
   public boolean equals( Object o ) {
      if( !(o instanceof Entity) ) {
         return false;
      }
      Entity other = (Entity) o;
      return entityType == other.getEntityType() && getId() != null && getId().equals( other.getId() );
   }

   public int hashCode() {
      return getId() == null ? 0 : getId().hashCode();
   }

   public String toString() {
      return getCaption( true );
   }

}
