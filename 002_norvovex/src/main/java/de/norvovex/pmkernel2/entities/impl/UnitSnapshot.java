/*
 * Holds a Unit's seven fields in memory, one SnapshotValue per field, instead of in realm data. A
 * field is in one of three states: unset (null reference), set to a value, or set with a
 * SnapshotValue that reports null. Getters return the interface's DEFAULT_ constant for the first
 * and third states, and has() is the only way to tell the first state apart. The copy constructor
 * fills every field from another Unit. The entity-level methods at the end return fixed answers:
 * no realm, no type, not persistent.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Unit;

import java.util.Collection;

/**
 * In PM universelle Einheit oder eine Untereinheit mit Hierarchiefähigkeit
 * 
 */
public 
class UnitSnapshot
extends AbstractSnapshotEntity
implements Unit
{

  /**
   * Each reference is null until its setter runs and again after its setNull_ method; a setter
   * always stores a new SnapshotValue, even for a null argument.
   */
  private SnapshotValue unit;
  private SnapshotValue description;
  private SnapshotValue unitManagers;
  private SnapshotValue unitMembers;
  private SnapshotValue parentUnit;
  private SnapshotValue subunits;
  private SnapshotValue note;

  /**
   * Leaves all seven fields unset, so each getter returns its DEFAULT_ value and has() is false
   * for every name.
   */
  public UnitSnapshot(){

    ;

  }

/**
 * Initialize this snapshot from another entity.
 */

  public UnitSnapshot( Unit original ){

    // Every setter here runs even when the source field is null or defaulted, so afterwards has()
    // is true for each field, with parentUnit as the one possible exception.
    setUnit( original.getUnit() );
    setDescription( original.getDescription() );
    setUnitManagers( original.getUnitManagers() );
    setUnitMembers( original.getUnitMembers() );

    // If the source cannot resolve its parent, the exception is swallowed and parentUnit stays
    // unset: getParentUnit then returns DEFAULT_ParentUnit and has("parentUnit") is false.
    try {
      setParentUnit( original.getParentUnit() );
    } catch( DataNotFoundException ex ){
      ;
    }

    setSubunits( original.getSubunits() );
    setNote( original.getNote() );

  }

/**
 * Kürzel oder Rufzeichen der Einheit
 */

  @Override
  public String getUnit(){

    // Example: after setUnit("A") this returns "A"; after setNull_Unit() or on a fresh snapshot it
    // returns DEFAULT_Unit.
    if( getNull_Unit() ){
      return DEFAULT_Unit;
    }
    else {
      return unit.stringValue();
    }

  }

  @Override
  public void setUnit( String value ){

    this.unit =
      new SnapshotValue( value );

  }

  @Override
  public boolean getNull_Unit(){

    // True both when the field was never set or was cleared, and when the stored SnapshotValue
    // itself reports null.
    return unit == null || unit.isNull();

  }

  /**
   * Clearing drops the SnapshotValue entirely, which also makes has("unit") return false.
   */
  @Override
  public void setNull_Unit(){

    unit = null;

  }

/**
 * Bezeichnung der Einheit
 */

  @Override
  public String getDescription(){

    if( getNull_Description() ){
      return DEFAULT_Description;
    }
    else {
      return description.stringValue();
    }

  }

  @Override
  public void setDescription( String value ){

    this.description =
      new SnapshotValue( value );

  }

  @Override
  public boolean getNull_Description(){

    return description == null || description.isNull();

  }

  @Override
  public void setNull_Description(){

    description = null;

  }

/**
 * PMMitarbeiter welche zum Management der Einheit gehören
 */

  @Override
  public Collection getUnitManagers(){

    if( getNull_UnitManagers() ){
      return DEFAULT_UnitManagers;
    }
    else {
      return unitManagers.collectionValue();
    }

  }

  @Override
  public void setUnitManagers( Collection value ){

    this.unitManagers =
      new SnapshotValue( value );

  }

  @Override
  public boolean getNull_UnitManagers(){

    return unitManagers == null || unitManagers.isNull();

  }

  @Override
  public void setNull_UnitManagers(){

    unitManagers = null;

  }

/**
 * PMMitarbeiter, die Mitglied der Einheit sind
 */

  @Override
  public Collection getUnitMembers(){

    if( getNull_UnitMembers() ){
      return DEFAULT_UnitMembers;
    }
    else {
      return unitMembers.collectionValue();
    }

  }

  @Override
  public void setUnitMembers( Collection value ){

    this.unitMembers =
      new SnapshotValue( value );

  }

  @Override
  public boolean getNull_UnitMembers(){

    return unitMembers == null || unitMembers.isNull();

  }

  @Override
  public void setNull_UnitMembers(){

    unitMembers = null;

  }

/**
 * PMÜbergeordnete PMEinheit dieser PMEinheit
 */

  @Override
  public Entity getParentUnit()
  throws DataNotFoundException {

    // Unlike UnitImpl, this reads the Entity held in the SnapshotValue rather than going through
    // data.entityValue.
    if( getNull_ParentUnit() ){
      return DEFAULT_ParentUnit;
    }
    else {
      return parentUnit.entityValue();
    }

  }

  @Override
  public void setParentUnit( Entity value ){

    this.parentUnit =
      new SnapshotValue( value );

  }

  @Override
  public boolean getNull_ParentUnit(){

    return parentUnit == null || parentUnit.isNull();

  }

  @Override
  public void setNull_ParentUnit(){

    parentUnit = null;

  }

/**
 * PM.Untereinheiten, die dies  Einheit enthält
 */

  @Override
  public Collection getSubunits(){

    if( getNull_Subunits() ){
      return DEFAULT_Subunits;
    }
    else {
      return subunits.collectionValue();
    }

  }

  @Override
  public void setSubunits( Collection value ){

    this.subunits =
      new SnapshotValue( value );

  }

  @Override
  public boolean getNull_Subunits(){

    return subunits == null || subunits.isNull();

  }

  @Override
  public void setNull_Subunits(){

    subunits = null;

  }

/**
 * Notiz zu der Einheit
 */

  @Override
  public String getNote(){

    if( getNull_Note() ){
      return DEFAULT_Note;
    }
    else {
      return note.stringValue();
    }

  }

  @Override
  public void setNote( String value ){

    this.note =
      new SnapshotValue( value );

  }

  @Override
  public boolean getNull_Note(){

    return note == null || note.isNull();

  }

  @Override
  public void setNull_Note(){

    note = null;

  }

  /**
   * Gets Unit.
   */
  @Override
  public String getId() {

    // Uses the Unit code as the ID, as UnitImpl.getId does, so an unset code gives DEFAULT_Unit as
    // the ID and setId overwrites the code.
    return getUnit();

  }

  /**
   * Sets Unit.
   */
  public void setId( String id ) {

    setUnit(id);

  }

  /**
   * Keys are lower camel case field names, for example "unitManagers", not the capitalised data
   * keys. The result is true when the field is set, and any unknown name gives false.
   */
  @Override
  public boolean has( String field ){

    // Only the presence of the SnapshotValue is checked, so after setNote(null) has("note") is
    // true while getNull_Note() is also true. A null name makes field.equals throw
    // NullPointerException.
    if( field.equals( "unit" ) ){
      return unit != null;
    }
    else if( field.equals( "description" ) ){
      return description != null;
    }
    else if( field.equals( "unitManagers" ) ){
      return unitManagers != null;
    }
    else if( field.equals( "unitMembers" ) ){
      return unitMembers != null;
    }
    else if( field.equals( "parentUnit" ) ){
      return parentUnit != null;
    }
    else if( field.equals( "subunits" ) ){
      return subunits != null;
    }
    else if( field.equals( "note" ) ){
      return note != null;
    }
    else {
      return false;
    }

  }

  /**
   * getEntityType, getRealm, checkValid, getCaption, createView and getIndividualAccessRights all
   * return null, so a snapshot carries no type, realm, validity result, caption, view or access
   * rights.
   */
  @Override
  public EntityType getEntityType(){

    return null;

  }

  @Override
  public EntityRealm getRealm(){

    return null;

  }

  @Override
  public DocumentValidity checkValid(){

    return null;

  }

  /**
   * save, remove, reload and setIndividualAccessRights have empty bodies, so none of them reaches
   * the datastore for a snapshot.
   */
  @Override
  public void save()
  throws ApplicationException, DatastoreException {

  }

  @Override
  public void save( UpdateHints updateHints )
  throws ApplicationException, DatastoreException {

  }

  @Override
  public void remove()
  throws ApplicationException, DatastoreException {

  }

  /**
   * Removal is reported as not allowed, while reading and updating are allowed; isPersistent and
   * rightsHaveChanged are false.
   */
  @Override
  public boolean getRemoveAllowed(){

    return false;

  }

  @Override
  public boolean getUpdateAllowed(){

    return true;

  }

  @Override
  public String getCaption( boolean includingName ){

    return null;

  }

  @Override
  public void reload()
  throws DatastoreException {

  }

  /**
   * Overloads rather than overrides Object.equals because its parameter is Entity; any call with
   * an Entity argument gets false.
   */
  public boolean equals( Entity entity ){

    return false;

  }

  public boolean isPersistent(){

    return false;

  }

  @Override
  public boolean getReadAllowed(){

    return true;

  }

  @Override
  public View createView( Application application ){

    return null;

  }

  @Override
  public IndividualAccessRights getIndividualAccessRights(){

    return null;

  }

  @Override
  public void setIndividualAccessRights(
    IndividualAccessRights individualRights ){

  }

  @Override
  public boolean rightsHaveChanged(){

    return false;

  }

}
