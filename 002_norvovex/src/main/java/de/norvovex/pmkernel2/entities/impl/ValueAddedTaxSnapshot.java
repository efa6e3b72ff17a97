/*
 * Keeps a value added tax record's six fields in memory, one SnapshotValue each, with the same
 * three states as UnitSnapshot: unset, set, or set to a value that reports null. Getters fall back
 * to the interface's DEFAULT_ constants, except getTaxAmount, which falls back to 0. The ID is
 * computed from rate, date and country as in ValueAddedTaxImpl. The entity-level methods return
 * fixed answers: no realm, no type, not persistent.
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
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.ValueAddedTax;

import java.util.Date;

/**
 * Mehrwertsteuersatz mit Gültigkeitsdatum
 * 
 */
public 
class ValueAddedTaxSnapshot
extends AbstractSnapshotEntity
implements ValueAddedTax
{

  /**
   * Each reference is null until its setter runs and again after setNull_; every setter stores a
   * new SnapshotValue, even for a null argument.
   */
  private SnapshotValue valueAddedTax;
  private SnapshotValue date;
  private SnapshotValue description;
  private SnapshotValue country;
  private SnapshotValue taxAmount;
  private SnapshotValue billexTaxCode;

  public ValueAddedTaxSnapshot(){

    ;

  }

/**
 * Initialize this snapshot from another entity.
 */

  public ValueAddedTaxSnapshot( ValueAddedTax original ){

    // All six setters run unconditionally, so has() is true for every field afterwards; the source
    // getters declare no checked exception, so no try block is needed here, unlike the parent
    // lookup in UnitSnapshot.
    setValueAddedTax( original.getValueAddedTax() );
    setDate( original.getDate() );
    setDescription( original.getDescription() );
    setCountry( original.getCountry() );
    // getTaxAmount returns a primitive double, so the copy receives the source's numeric amount,
    // not its null state; check getNull_TaxAmount on the source to tell the two apart.
    setTaxAmount( original.getTaxAmount() );
    setBillexTaxCode( original.getBillexTaxCode() );

  }

/**
 * Mehrwertsteuersatz
 */

  @Override
  public String getValueAddedTax(){

    // Example: after setValueAddedTax("A") this returns "A"; on a fresh snapshot or after
    // setNull_ValueAddedTax() it returns DEFAULT_ValueAddedTax.
    if( getNull_ValueAddedTax() ){
      return DEFAULT_ValueAddedTax;
    }
    else {
      return valueAddedTax.stringValue();
    }

  }

  @Override
  public void setValueAddedTax( String value ){

    this.valueAddedTax =
      new SnapshotValue( value );

  }

  @Override
  public boolean getNull_ValueAddedTax(){

    return valueAddedTax == null || valueAddedTax.isNull();

  }

  @Override
  public void setNull_ValueAddedTax(){

    valueAddedTax = null;

  }

/**
 * Gültigkeitsdatum
 */

  @Override
  public Date getDate(){

    if( getNull_Date() ){
      return DEFAULT_Date;
    }
    else {
      return date.dateValue();
    }

  }

  @Override
  public void setDate( Date value ){

    this.date =
      new SnapshotValue( value );

  }

  @Override
  public boolean getNull_Date(){

    return date == null || date.isNull();

  }

  @Override
  public void setNull_Date(){

    date = null;

  }

/**
 * Beschreibung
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
 * Land
 */

  @Override
  public String getCountry(){

    if( getNull_Country() ){
      return DEFAULT_Country;
    }
    else {
      return country.stringValue();
    }

  }

  @Override
  public void setCountry( String value ){

    this.country =
      new SnapshotValue( value );

  }

  @Override
  public boolean getNull_Country(){

    return country == null || country.isNull();

  }

  @Override
  public void setNull_Country(){

    country = null;

  }

/**
 * Anrechenbarer Steuersatz
 */

  @Override
  public double getTaxAmount(){

    if( getNull_TaxAmount() ){
      // Falls back to the literal 0 rather than a DEFAULT_ constant, so an unset amount and an
      // amount of 0 both read as 0 here; getNull_TaxAmount tells them apart.
      return 0;
    }
    else {
      return taxAmount.doubleValue();
    }

  }

  @Override
  public void setTaxAmount( double value ){

    this.taxAmount =
      new SnapshotValue( value );

  }

  @Override
  public boolean getNull_TaxAmount(){

    return taxAmount == null || taxAmount.isNull();

  }

  @Override
  public void setNull_TaxAmount(){

    taxAmount = null;

  }

/**
 * Steuerkürzel für den Belegabile-Steuercode
 */

  @Override
  public String getBillexTaxCode(){

    if( getNull_BillexTaxCode() ){
      return DEFAULT_BillexTaxCode;
    }
    else {
      return billexTaxCode.stringValue();
    }

  }

  @Override
  public void setBillexTaxCode( String value ){

    this.billexTaxCode =
      new SnapshotValue( value );

  }

  @Override
  public boolean getNull_BillexTaxCode(){

    return billexTaxCode == null || billexTaxCode.isNull();

  }

  @Override
  public void setNull_BillexTaxCode(){

    billexTaxCode = null;

  }

  /**
   * Get ID.
   */
  @Override
  public String getId() {

    try {
      // Passes the same three getters in the same order as ValueAddedTaxImpl.getId, so a copy
      // reports the ID of its source whenever those three getters return the same values on both.
      return EntityUtils.getId( getValueAddedTax(), getDate(), getCountry() );
    } catch( Exception ex ){
      return null;
    }

  }

  public void setId( String id ) {


  }

  /**
   * Keys are lower camel case field names. The result is true when the field is set, not null, and
   * any unknown name gives false.
   */
  @Override
  public boolean has( String field ){

    // Only the presence of the SnapshotValue is checked: after setCountry(null), has("country") is
    // true while getNull_Country() is also true. A null name throws NullPointerException.
    if( field.equals( "valueAddedTax" ) ){
      return valueAddedTax != null;
    }
    else if( field.equals( "date" ) ){
      return date != null;
    }
    else if( field.equals( "description" ) ){
      return description != null;
    }
    else if( field.equals( "country" ) ){
      return country != null;
    }
    else if( field.equals( "taxAmount" ) ){
      return taxAmount != null;
    }
    else if( field.equals( "billexTaxCode" ) ){
      return billexTaxCode != null;
    }
    else {
      return false;
    }

  }

  /**
   * getEntityType, getRealm, checkValid, getCaption, createView and getIndividualAccessRights all
   * return null for a snapshot.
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
   * save, remove, reload and setIndividualAccessRights have empty bodies and leave the datastore
   * untouched.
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
