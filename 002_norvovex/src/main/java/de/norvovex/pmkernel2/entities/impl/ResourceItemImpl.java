/*
 * Implements a resource item as a thin view over a named data store held in the inherited data
 * field. Each property getter and setter passes one ResourceItemFields name to that store's typed
 * read, setValue, getNull or setNull call, and keeps no state of its own. The four constructors
 * differ only in where the store comes from: a caller's store, a wrapped Document, a fresh empty
 * store, or another entity's data. All four hand Resource to the superclass, the same field that
 * getId and setId read and write. Every property has four methods: a typed get, a set, a getNull_
 * test and a setNull_ clear.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ResourceItem;

import java.util.Collection;
import java.util.Date;

public class ResourceItemImpl extends AbstractEntityImpl implements ResourceItem, ResourceItemFields {

  /**
   * Uses the given store as it is, with the realm and the RESOURCE_ITEM type passed on unchanged.
   */
  public ResourceItemImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, PMKernelEntityRealmType.RESOURCE_ITEM,
           data, FIELD_RESOURCE );
  }

  /**
   * Wraps the document in a DocumentNamedDataSupport; the realm is cast to AbstractEntityRealm, so
   * any other EntityRealm implementation throws ClassCastException here.
   */
  public ResourceItemImpl( EntityRealm realm, Document document ) {
    super( realm, PMKernelEntityRealmType.RESOURCE_ITEM,
           new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), FIELD_RESOURCE );
  }

  /**
   * Starts from a new, empty SimpleNamedDataSupport rather than from any stored document or
   * entity.
   */
  public ResourceItemImpl( EntityRealm realm ) {
    super( realm, PMKernelEntityRealmType.RESOURCE_ITEM, new SimpleNamedDataSupport(), FIELD_RESOURCE );
  }

  /**
   * Takes its store from entity.getData() instead of building one, so the new item reads that
   * entity's data under the resource item field names; a null entity throws NullPointerException.
   */
  public ResourceItemImpl( EntityRealm realm, AbstractEntityImpl entity ) {
    super( realm, PMKernelEntityRealmType.RESOURCE_ITEM,
           entity.getData(), FIELD_RESOURCE );
  }

  @Override
  public String getResource() {
    // Reads the Resource field as a string; getId returns this same value.
    return data.stringValue( FIELD_RESOURCE );
  }

  @Override
  public void setResource( String resource ) {
    // Writes the Resource field, which also changes what getId returns.
    data.setValue( FIELD_RESOURCE, resource );
  }

  @Override
  public boolean getNull_Resource() {
    return data.getNull( FIELD_RESOURCE );
  }

  @Override
  public void setNull_Resource() {
    data.setNull( FIELD_RESOURCE );
  }

  @Override
  public String getDescription() {
    return data.stringValue( FIELD_DESCRIPTION );
  }

  @Override
  public void setDescription( String description ) {
    data.setValue( FIELD_DESCRIPTION, description );
  }

  @Override
  public boolean getNull_Description() {
    return data.getNull( FIELD_DESCRIPTION );
  }

  @Override
  public void setNull_Description() {
    data.setNull( FIELD_DESCRIPTION );
  }

  @Override
  public double getAmount() {
    // The result is a primitive, so the store's doubleValue conversion decides what a missing
    // amount reads as.
    return data.doubleValue( FIELD_AMOUNT );
  }

  @Override
  public void setAmount( double amount ) {
    data.setValue( FIELD_AMOUNT, amount );
  }

  @Override
  public boolean getNull_Amount() {
    // Asks the store whether Amount is null, which getAmount cannot show because it always returns
    // a double; check this first when an absent amount must be told apart from a number.
    return data.getNull( FIELD_AMOUNT );
  }

  @Override
  public void setNull_Amount() {
    data.setNull( FIELD_AMOUNT );
  }

  @Override
  public String getEntity() {
    return data.stringValue( FIELD_ENTITY );
  }

  @Override
  public void setEntity( String entity ) {
    data.setValue( FIELD_ENTITY, entity );
  }

  @Override
  public boolean getNull_Entity() {
    return data.getNull( FIELD_ENTITY );
  }

  @Override
  public void setNull_Entity() {
    data.setNull( FIELD_ENTITY );
  }

  @Override
  public String getType() {
    return data.stringValue( FIELD_TYPE );
  }

  @Override
  public void setType( String type ) {
    data.setValue( FIELD_TYPE, type );
  }

  @Override
  public boolean getNull_Type() {
    return data.getNull( FIELD_TYPE );
  }

  @Override
  public void setNull_Type() {
    data.setNull( FIELD_TYPE );
  }

  @Override
  public Entity getOccupation() throws DataNotFoundException {
    // Resolves the Occupation field to an Entity through the store; a reference that cannot be
    // found comes back as DataNotFoundException, which callers must handle.
    return data.entityValue( FIELD_OCCUPATION );
  }

  @Override
  public void setOccupation( Entity occupation ) {
    data.setValue( FIELD_OCCUPATION, occupation );
  }

  @Override
  public boolean getNull_Occupation() {
    return data.getNull( FIELD_OCCUPATION );
  }

  @Override
  public void setNull_Occupation() {
    data.setNull( FIELD_OCCUPATION );
  }

  @Override
  public double getPriceInternal() {
    return data.doubleValue( FIELD_PRICE_INTERNAL );
  }

  @Override
  public void setPriceInternal( double priceInternal ) {
    data.setValue( FIELD_PRICE_INTERNAL, priceInternal );
  }

  @Override
  public boolean getNull_PriceInternal() {
    return data.getNull( FIELD_PRICE_INTERNAL );
  }

  @Override
  public void setNull_PriceInternal() {
    data.setNull( FIELD_PRICE_INTERNAL );
  }

  @Override
  public double getPriceExternal() {
    return data.doubleValue( FIELD_PRICE_EXTERNAL );
  }

  @Override
  public void setPriceExternal( double priceExternal ) {
    data.setValue( FIELD_PRICE_EXTERNAL, priceExternal );
  }

  @Override
  public boolean getNull_PriceExternal() {
    return data.getNull( FIELD_PRICE_EXTERNAL );
  }

  @Override
  public void setNull_PriceExternal() {
    data.setNull( FIELD_PRICE_EXTERNAL );
  }

  @Override
  public Date getStart() {
    return data.dateValue( FIELD_START );
  }

  @Override
  public void setStart( Date start ) {
    data.setValue( FIELD_START, start );
  }

  @Override
  public boolean getNull_Start() {
    return data.getNull( FIELD_START );
  }

  @Override
  public void setNull_Start() {
    data.setNull( FIELD_START );
  }

  @Override
  public Date getEnd() {
    return data.dateValue( FIELD_END );
  }

  @Override
  public void setEnd( Date end ) {
    data.setValue( FIELD_END, end );
  }

  @Override
  public boolean getNull_End() {
    return data.getNull( FIELD_END );
  }

  @Override
  public void setNull_End() {
    data.setNull( FIELD_END );
  }

  @Override
  public Entity getResponsible() throws DataNotFoundException {
    // Resolves Responsible the same way as Occupation, so it can also throw DataNotFoundException.
    return data.entityValue( FIELD_RESPONSIBLE );
  }

  @Override
  public void setResponsible( Entity responsible ) {
    data.setValue( FIELD_RESPONSIBLE, responsible );
  }

  @Override
  public boolean getNull_Responsible() {
    return data.getNull( FIELD_RESPONSIBLE );
  }

  @Override
  public void setNull_Responsible() {
    data.setNull( FIELD_RESPONSIBLE );
  }

  @Override
  public String getFiliale() {
    return data.stringValue( FIELD_FILIALE );
  }

  @Override
  public void setFiliale( String filiale ) {
    data.setValue( FIELD_FILIALE, filiale );
  }

  @Override
  public boolean getNull_Filiale() {
    return data.getNull( FIELD_FILIALE );
  }

  @Override
  public void setNull_Filiale() {
    data.setNull( FIELD_FILIALE );
  }

  @Override
  public Collection getUnit() {
    // Unit and Employees hold raw Collections; setUnit and setEmployees hand the caller's
    // collection to setValue unchanged.
    return data.collectionValue( FIELD_UNIT );
  }

  @Override
  public void setUnit( Collection units ) {
    data.setValue( FIELD_UNIT, units );
  }

  @Override
  public boolean getNull_Unit() {
    return data.getNull( FIELD_UNIT );
  }

  @Override
  public void setNull_Unit() {
    data.setNull( FIELD_UNIT );
  }

  @Override
  public Collection getEmployees() {
    return data.collectionValue( FIELD_EMPLOYEES );
  }

  @Override
  public void setEmployees( Collection employees ) {
    data.setValue( FIELD_EMPLOYEES, employees );
  }

  @Override
  public boolean getNull_Employees() {
    return data.getNull( FIELD_EMPLOYEES );
  }

  @Override
  public void setNull_Employees() {
    data.setNull( FIELD_EMPLOYEES );
  }

  @Override
  public boolean getOverlap() {
    // Overlap comes back through booleanValue as a primitive, so use getNull_Overlap to tell a
    // null flag from false.
    return data.booleanValue( FIELD_OVERLAP );
  }

  @Override
  public void setOverlap( boolean overlap ) {
    data.setValue( FIELD_OVERLAP, overlap );
  }

  @Override
  public boolean getNull_Overlap() {
    return data.getNull( FIELD_OVERLAP );
  }

  @Override
  public void setNull_Overlap() {
    data.setNull( FIELD_OVERLAP );
  }

  @Override
  public String getNote() {
    return data.stringValue( FIELD_NOTE );
  }

  @Override
  public void setNote( String note ) {
    data.setValue( FIELD_NOTE, note );
  }

  @Override
  public boolean getNull_Note() {
    return data.getNull( FIELD_NOTE );
  }

  @Override
  public void setNull_Note() {
    data.setNull( FIELD_NOTE );
  }

  @Override
  public String getId() {
    return getResource();
  }

  /**
   * Writes the Resource field, so setId("X") followed by getResource() returns "X".
   */
  public void setId( String id ) {
    setResource( id );
  }

}
