// Stand-in for the platform's entity com.cyteto.v20.entity.Entity (the platform is not available
// here). Holds only the members the project calls.
package com.cyteto.v20.entity;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.gui.View;

/**
 * A typed object view of a stored document, found and created through its realm.
 */
public interface Entity {

   public String getId();

   public boolean has( String field );

   public EntityType getEntityType();

   public EntityRealm getRealm();

   public DocumentValidity checkValid();

   public void save() throws ApplicationException, DatastoreException;

   public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException;

   public void remove() throws ApplicationException, DatastoreException;

   public boolean getRemoveAllowed();

   public boolean getUpdateAllowed();

   public boolean getReadAllowed();

   public String getCaption( boolean includingName );

   public void reload() throws DatastoreException;

   public boolean isPersistent();

   public View createView( Application application );

   public IndividualAccessRights getIndividualAccessRights();

   public void setIndividualAccessRights( IndividualAccessRights individualRights );

   public boolean rightsHaveChanged();

}
