/*
 * Backs the Unit entity with realm named data: each accessor reads or writes one capitalised key,
 * such as "Unit", "UnitManagers" or "ParentUnit", on the data object inherited from
 * AbstractEntityImpl. The four constructors differ only in where that data object comes from, and
 * all of them pass realm type UNIT and the key "Unit" to the superclass. Each of the seven fields
 * has the same four calls: a getter, a setter, a null test and a null setter.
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
import de.norvovex.pmkernel2.entities.Unit;

import java.util.Collection;

/**
 * In PM universelle Einheit oder eine Untereinheit mit Hierarchiefähigkeit
 * 
 */
public 
class UnitImpl
extends AbstractEntityImpl
implements Unit
{


  /**
   * Uses the caller's data object itself as the backing store, so later writes through this entity
   * go to that same object.
   */
  public UnitImpl( EntityRealm realm, NamedDataSupport data ) {

    super( realm, PMKernelEntityRealmType.UNIT, data, "Unit" );

  }

  /**
   * Wraps a stored Document; the cast requires realm to be an AbstractEntityRealm, otherwise
   * construction throws ClassCastException.
   */
  public UnitImpl( EntityRealm realm, Document doc ) {

    super( realm, PMKernelEntityRealmType.UNIT,
        new DocumentNamedDataSupport( ((AbstractEntityRealm) realm), doc ),
        "Unit" );

  }

  /**
   * Starts from a new SimpleNamedDataSupport instead of a Document or a data object supplied by
   * the caller.
   */
  public UnitImpl( EntityRealm realm ) {

    super( realm, PMKernelEntityRealmType.UNIT,
        new SimpleNamedDataSupport(), "Unit" );

  }

  /**
   * Builds a Unit over the data object returned by the other entity's getData(), so the Unit keys
   * are read from that entity's data.
   */
  public UnitImpl( EntityRealm realm, AbstractEntityImpl entity ) {

    super( realm, PMKernelEntityRealmType.UNIT,
        entity.getData(), "Unit" );

  }

/**
 * Kürzel oder Rufzeichen der Einheit
 */

  @Override
  public String getUnit(){
    return data.stringValue( "Unit" );
  }

  @Override
  public void setUnit( String unit ){
    // Writes the same key that every constructor passes to the superclass, and the same value that
    // getId returns.
    data.setValue( "Unit", unit );
  }

  @Override
  public boolean getNull_Unit(){
    return data.getNull( "Unit" );
  }

  @Override
  public void setNull_Unit(){
    data.setNull( "Unit" );
  }

/**
 * Bezeichnung der Einheit
 */

  @Override
  public String getDescription(){
    return data.stringValue( "Description" );
  }

  @Override
  public void setDescription( String description ){
    data.setValue( "Description", description );
  }

  @Override
  public boolean getNull_Description(){
    return data.getNull( "Description" );
  }

  @Override
  public void setNull_Description(){
    data.setNull( "Description" );
  }

/**
 * PMMitarbeiter welche zum Management der Einheit gehören
 */

  @Override
  public Collection getUnitManagers(){
    return data.collectionValue( "UnitManagers" );
  }

  @Override
  public void setUnitManagers( Collection value ){
    data.setValue( "UnitManagers", value );
  }

  @Override
  public boolean getNull_UnitManagers(){
    return data.getNull( "UnitManagers" );
  }

  @Override
  public void setNull_UnitManagers(){
    data.setNull( "UnitManagers" );
  }

/**
 * PMMitarbeiter, die Mitglied der Einheit sind
 */

  @Override
  public Collection getUnitMembers(){
    return data.collectionValue( "UnitMembers" );
  }

  @Override
  public void setUnitMembers( Collection value ){
    data.setValue( "UnitMembers", value );
  }

  @Override
  public boolean getNull_UnitMembers(){
    return data.getNull( "UnitMembers" );
  }

  @Override
  public void setNull_UnitMembers(){
    data.setNull( "UnitMembers" );
  }

/**
 * PMÜbergeordnete PMEinheit dieser PMEinheit
 */

  @Override
  public Entity getParentUnit()
  throws DataNotFoundException {
    // Goes through data.entityValue, which may throw DataNotFoundException; the UnitSnapshot copy
    // constructor catches that case and leaves its own parent unset.
    return data.entityValue( "ParentUnit" );
  }

  @Override
  public void setParentUnit( Entity value ){
    data.setValue( "ParentUnit", value );
  }

  @Override
  public boolean getNull_ParentUnit(){
    return data.getNull( "ParentUnit" );
  }

  @Override
  public void setNull_ParentUnit(){
    data.setNull( "ParentUnit" );
  }

/**
 * PM.Untereinheiten, die dies  Einheit enthält
 */

  @Override
  public Collection getSubunits(){
    return data.collectionValue( "Subunits" );
  }

  @Override
  public void setSubunits( Collection value ){
    data.setValue( "Subunits", value );
  }

  @Override
  public boolean getNull_Subunits(){
    return data.getNull( "Subunits" );
  }

  @Override
  public void setNull_Subunits(){
    data.setNull( "Subunits" );
  }

/**
 * Notiz zu der Einheit
 */

  @Override
  public String getNote(){
    return data.stringValue( "Note" );
  }

  @Override
  public void setNote( String value ){
    data.setValue( "Note", value );
  }

  @Override
  public boolean getNull_Note(){
    return data.getNull( "Note" );
  }

  @Override
  public void setNull_Note(){
    data.setNull( "Note" );
  }

  /**
   * Gets Unit.
   */
  @Override
  public String getId() {

    // The ID and the Unit code are one stored value: after setUnit("A") this returns "A", and
    // setId below writes the same key.
    return getUnit();

  }

  /**
   * Sets Unit.
   */
  public void setId( String id ) {

    setUnit(id);

  }

}
