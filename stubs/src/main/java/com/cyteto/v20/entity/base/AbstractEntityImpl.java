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

   public View createView( Application application ) {
      return null;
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
