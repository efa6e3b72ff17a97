/*
 * Backs a production-unit entity with a NamedDataSupport store. Every property accessor forwards
 * to the inherited data object, using the keys from ProductionUnitFields. The four constructors
 * differ only in where that store comes from. Each one passes PRODUCTION_UNIT as the type and
 * FIELD_ID as the identifying field to the base class.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ProductionUnit;

import java.util.Collection;

public class ProductionUnitImpl extends AbstractEntityImpl
	implements ProductionUnit {

	public ProductionUnitImpl( EntityRealm realm, NamedDataSupport data ) {
		super( realm, PMKernelEntityRealmType.PRODUCTION_UNIT, data, ProductionUnitFields.FIELD_ID );
	}

	/**
	 * Wraps a raw Document for the given realm. Because of the cast, the realm must be an
	 * AbstractEntityRealm, or construction fails with ClassCastException.
	 */
	public ProductionUnitImpl( EntityRealm realm, Document document ) {
    super( realm, PMKernelEntityRealmType.PRODUCTION_UNIT, new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), ProductionUnitFields.FIELD_ID );
  }

	/**
	 * Starts from a new, empty SimpleNamedDataSupport instead of an existing store.
	 */
	public ProductionUnitImpl( EntityRealm realm ) {
		super( realm, PMKernelEntityRealmType.PRODUCTION_UNIT, new SimpleNamedDataSupport(), ProductionUnitFields.FIELD_ID );
	}

	/**
	 * Takes its store from entity.getData() instead of building one; entity must not be null.
	 */
	public ProductionUnitImpl( EntityRealm realm, AbstractEntityImpl entity ) {
		super( realm, PMKernelEntityRealmType.PRODUCTION_UNIT, entity.getData(), ProductionUnitFields.FIELD_ID );
	}

  @Override
  public String getId() {
    // The id is stored under "Id" like any other property, so setId and setNull_Id change the same
    // key that the base class was given as the identifying field.
    return data.stringValue( ProductionUnitFields.FIELD_ID );
  }

  @Override
  public void setId( String value ) {
    data.setValue( ProductionUnitFields.FIELD_ID, value );
  }

  @Override
  public boolean getNull_Id() {
    return data.getNull( ProductionUnitFields.FIELD_ID );
  }
  
  @Override
  public void setNull_Id() {
    data.setNull( ProductionUnitFields.FIELD_ID );
  }
	
  @Override
  public String getName() {
    return data.stringValue( ProductionUnitFields.FIELD_NAME );
  }

  @Override
  public void setName( String value ) {
    data.setValue( ProductionUnitFields.FIELD_NAME, value );
  }

  @Override
  public boolean getNull_Name() {
    return data.getNull( ProductionUnitFields.FIELD_NAME );
  }
  
  @Override
  public void setNull_Name() {
    data.setNull( ProductionUnitFields.FIELD_NAME );
  }
	
  @Override
  public String getDescription() {
    return data.stringValue( ProductionUnitFields.FIELD_DESCRIPTION );
  }

  @Override
  public void setDescription( String value ) {
    data.setValue( ProductionUnitFields.FIELD_DESCRIPTION, value );
  }

  @Override
  public boolean getNull_Description() {
    return data.getNull( ProductionUnitFields.FIELD_DESCRIPTION );
  }
  
  @Override
  public void setNull_Description() {
    data.setNull( ProductionUnitFields.FIELD_DESCRIPTION );
  }
	
  @Override
  public Collection getRequirements() {
    // No fallback is applied here, unlike in the snapshot classes, so a missing key yields
    // whatever collectionValue returns for it.
    return data.collectionValue( ProductionUnitFields.FIELD_REQUIREMENTS );
  }

  @Override
  public void setRequirements( Collection value ) {
    data.setValue( ProductionUnitFields.FIELD_REQUIREMENTS, value );
  }

  @Override
  public boolean getNull_Requirements() {
    return data.getNull( ProductionUnitFields.FIELD_REQUIREMENTS );
  }
  
  @Override
  public void setNull_Requirements() {
    data.setNull( ProductionUnitFields.FIELD_REQUIREMENTS );
  }
	
}
