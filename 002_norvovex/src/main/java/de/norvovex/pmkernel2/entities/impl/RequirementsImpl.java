/*
 * Maps the Requirements entity's fields onto the inherited named-data store, with a getter,
 * setter, null test and null setter per field on one shared key. The constructors pick the store:
 * one given, a wrapped Document, an empty one, or another entity's. They always fix realm type
 * REQUIREMENTS with Id as the key field. ProductionUnit is the only link, cast to its interface
 * type on reading.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ProductionUnit;
import de.norvovex.pmkernel2.entities.Requirements;


/**
 * Entity Requirements, its fields kept in named data under the field names; "Id" is the key field.
 */
public 
class RequirementsImpl
extends AbstractEntityImpl
implements Requirements
{


  public RequirementsImpl( EntityRealm realm, NamedDataSupport data ) {

    super( realm, PMKernelEntityRealmType.REQUIREMENTS, data, "Id" );

  }

  public RequirementsImpl( EntityRealm realm, Document doc ) {

    // The cast requires an AbstractEntityRealm; any other realm throws ClassCastException.
    super( realm, PMKernelEntityRealmType.REQUIREMENTS,
        new DocumentNamedDataSupport( ((AbstractEntityRealm) realm), doc ),
        "Id" );

  }

  public RequirementsImpl( EntityRealm realm ) {

    super( realm, PMKernelEntityRealmType.REQUIREMENTS,
        new SimpleNamedDataSupport(), "Id" );

  }

  public RequirementsImpl( EntityRealm realm, AbstractEntityImpl entity ) {

    // Uses whatever store entity.getData() returns; a null entity throws NullPointerException.
    super( realm, PMKernelEntityRealmType.REQUIREMENTS,
        entity.getData(), "Id" );

  }

  @Override
  public String getId() {
    return data.stringValue( "Id" );
  }

  @Override
  public void setId( String value ){
    data.setValue( "Id", value );
  }

  @Override
  public boolean getNull_Id(){
    return data.getNull( "Id" );
  }

  @Override
  public void setNull_Id(){
    data.setNull( "Id" );
  }

  @Override
  public String getName() {
    return data.stringValue( "Name" );
  }

  @Override
  public void setName( String value ){
    data.setValue( "Name", value );
  }

  @Override
  public boolean getNull_Name(){
    return data.getNull( "Name" );
  }

  @Override
  public void setNull_Name(){
    data.setNull( "Name" );
  }

  @Override
  public ProductionUnit getProductionUnit()
  throws DataNotFoundException {
    // Throws ClassCastException if the link holds another entity type; DataNotFoundException from
    // entityValue passes to the caller.
    return (ProductionUnit) data.entityValue( "ProductionUnit" );
  }

  @Override
  public void setProductionUnit( ProductionUnit value ){
    // The typed parameter keeps writes to ProductionUnit entities, so the cast in
    // getProductionUnit holds for values set here.
    data.setValue( "ProductionUnit", value );
  }

  @Override
  public boolean getNull_ProductionUnit(){
    return data.getNull( "ProductionUnit" );
  }

  @Override
  public void setNull_ProductionUnit(){
    data.setNull( "ProductionUnit" );
  }

  @Override
  public String getText() {
    return data.stringValue( "Text" );
  }

  @Override
  public void setText( String value ){
    data.setValue( "Text", value );
  }

  @Override
  public boolean getNull_Text(){
    return data.getNull( "Text" );
  }

  @Override
  public void setNull_Text(){
    data.setNull( "Text" );
  }

}
