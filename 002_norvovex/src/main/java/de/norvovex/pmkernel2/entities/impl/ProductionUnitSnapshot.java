/*
 * Keeps an in-memory copy of a production unit in four SnapshotValue holders, filled by the
 * setters or all at once by the copying constructor. Each property follows the same pattern: the
 * setter wraps the value in a new holder, setNull_ drops it, getNull_ reports a missing holder or
 * one wrapping null, and the getter then falls back to a DEFAULT_ constant. has() checks only
 * whether the holder exists. The remaining Entity methods return fixed values or have empty
 * bodies.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.ProductionUnit;

import java.util.Collection;

public class ProductionUnitSnapshot extends AbstractSnapshotEntity
	implements ProductionUnit {

	/**
	 * A null field means never set or cleared. The getters dereference these only after getNull_
	 * has confirmed a holder exists.
	 */
	private SnapshotValue id;
	private SnapshotValue name;
	private SnapshotValue description;
	private SnapshotValue requirements;
	
	public ProductionUnitSnapshot() {
		super();
	}
	
	/**
	 * Copies all four properties without catching anything. Afterwards has() is true for each of
	 * them, even if the original held null, and an exception from any getter aborts construction.
	 */
	public ProductionUnitSnapshot( ProductionUnit original ) {
		super();
	  setId( original.getId() );
	  setName( original.getName() );
	  setDescription( original.getDescription() );
	  setRequirements( original.getRequirements() );
	}

  @Override
  public String getId() {
    // A missing holder and one wrapping null both yield DEFAULT_Id.
    if( getNull_Id() ) return DEFAULT_Id;
    return id.stringValue();
  }

  @Override
  public void setId( String value ) {
    // Wrapping null still leaves a non-null holder, so has("id") returns true afterwards.
    id = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Id() {
    return id == null || id.isNull();
  }

  @Override
  public void setNull_Id() {
    // Only the setNull_ methods make has() return false for a field once it has been set.
    id = null;
  }
	
  @Override
  public String getName() {
    if( getNull_Name() ) return DEFAULT_Name;
    return name.stringValue();
  }

  @Override
  public void setName( String value ) {
    name = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Name() {
    return name == null || name.isNull();
  }

  @Override
  public void setNull_Name() {
    name = null;
  }
	
  @Override
  public String getDescription() {
    if( getNull_Description() ) return DEFAULT_Description;
    return description.stringValue();
  }

  @Override
  public void setDescription( String value ) {
    description = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Description() {
    return description == null || description.isNull();
  }

  @Override
  public void setNull_Description() {
    description = null;
  }
	
  @Override
  public Collection getRequirements() {
    // An unset list yields DEFAULT_Requirements, which looks like a stored value to the caller.
    // Only getNull_Requirements() or has("requirements") tells the two apart.
    if( getNull_Requirements() ) return DEFAULT_Requirements;
    return requirements.collectionValue();
  }

  @Override
  public void setRequirements( Collection value ) {
    requirements = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Requirements() {
    return requirements == null || requirements.isNull();
  }

  @Override
  public void setNull_Requirements() {
    requirements = null;
  }
	
	/**
	 * The keys here are lowercase field names, not the ProductionUnitFields constants such as
	 * "Id". True means the field's holder is not Java-null. Unknown names return false, and a null
	 * name throws NullPointerException.
	 */
	@Override
  public boolean has( String field ) {

    if( field.equals( "id" ) )
      return id != null;

    if( field.equals( "name" ) )
      return name != null;

    if( field.equals( "description" ) )
      return description != null;

    if( field.equals( "requirements" ) )
      return requirements != null;

    return false;
  }

  @Override
  public EntityType getEntityType() {
    return null;
  }

  @Override
  public EntityRealm getRealm() {
    return null;
  }

  @Override
  public DocumentValidity checkValid() {
    return null;
  }

  @Override
  public void save() throws ApplicationException, DatastoreException {
  }

  @Override
  public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
  }

  @Override
  public void remove() throws ApplicationException, DatastoreException {
  }

  /**
   * These answers are fixed: the snapshot reports that it may be read and updated but never
   * removed, and they do not depend on any access rights.
   */
  @Override
  public boolean getRemoveAllowed() {
    return false;
  }

  @Override
  public boolean getUpdateAllowed() {
    return true;
  }

  @Override
  public String getCaption( boolean includeType ) {
    return null;
  }

  @Override
  public void reload() throws DatastoreException {
  }

  public boolean equals( Entity entity ) {
    return false;
  }

  /**
   * Always false; save, remove and reload have empty bodies, so nothing in the snapshot reaches a
   * datastore.
   */
  public boolean isPersistent() {
    return false;
  }

  @Override
  public boolean getReadAllowed() {
    return true;
  }

  @Override
  public View createView( Application application ) {
    return null;
  }

  @Override
  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }

  @Override
  public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
  }

  @Override
  public boolean rightsHaveChanged() {
    return false;
  }

}
