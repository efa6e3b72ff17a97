/*
 * Backs the value added tax entity with realm named data, reading and writing six capitalised keys
 * (ValueAddedTax, Date, Description, Country, TaxAmount, BillexTaxCode) that match the constants
 * in ValueAddedTaxFields. The constructors choose the data source in the same four ways as
 * UnitImpl, passing realm type VALUE_ADDED_TAX and the key "Country" to the superclass. The ID is
 * not stored under any key: getId derives it on each call from the rate, the date and the country.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.entity.util.EntityUtils;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ValueAddedTax;

import java.util.Date;

/**
 * Mehrwertsteuersatz mit Gültigkeitsdatum
 * 
 */
public 
class ValueAddedTaxImpl
extends AbstractEntityImpl
implements ValueAddedTax
{


  /**
   * Uses the caller's data object itself as the backing store, so writes through this entity go to
   * that object.
   */
  public ValueAddedTaxImpl( EntityRealm realm, NamedDataSupport data ) {

    super( realm, PMKernelEntityRealmType.VALUE_ADDED_TAX,
        data, "Country" );

  }

  /**
   * The cast requires realm to be an AbstractEntityRealm, otherwise construction throws
   * ClassCastException.
   */
  public ValueAddedTaxImpl( EntityRealm realm, Document doc ) {

    super( realm, PMKernelEntityRealmType.VALUE_ADDED_TAX,
        new DocumentNamedDataSupport( ((AbstractEntityRealm) realm), doc ),
        "Country" );

  }

  public ValueAddedTaxImpl( EntityRealm realm ) {

    super( realm, PMKernelEntityRealmType.VALUE_ADDED_TAX,
        new SimpleNamedDataSupport(), "Country" );

  }

  public ValueAddedTaxImpl( EntityRealm realm, AbstractEntityImpl entity ) {

    super( realm, PMKernelEntityRealmType.VALUE_ADDED_TAX,
        entity.getData(), "Country" );

  }

/**
 * Mehrwertsteuersatz
 */

  @Override
  public String getValueAddedTax(){
    return data.stringValue( "ValueAddedTax" );
  }

  @Override
  public void setValueAddedTax( String value ){
    data.setValue( "ValueAddedTax", value );
  }

  @Override
  public boolean getNull_ValueAddedTax(){
    return data.getNull( "ValueAddedTax" );
  }

  @Override
  public void setNull_ValueAddedTax(){
    data.setNull( "ValueAddedTax" );
  }

/**
 * Gültigkeitsdatum
 */

  @Override
  public Date getDate(){
    return data.dateValue( "Date" );
  }

  @Override
  public void setDate( Date value ){
    data.setValue( "Date", value );
  }

  @Override
  public boolean getNull_Date(){
    return data.getNull( "Date" );
  }

  @Override
  public void setNull_Date(){
    data.setNull( "Date" );
  }

/**
 * Beschreibung
 */

  @Override
  public String getDescription(){
    return data.stringValue( "Description" );
  }

  @Override
  public void setDescription( String value ){
    data.setValue( "Description", value );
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
 * Land
 */

  @Override
  public String getCountry(){
    return data.stringValue( "Country" );
  }

  @Override
  public void setCountry( String value ){
    data.setValue( "Country", value );
  }

  @Override
  public boolean getNull_Country(){
    return data.getNull( "Country" );
  }

  @Override
  public void setNull_Country(){
    data.setNull( "Country" );
  }

/**
 * Anrechenbarer Steuersatz
 */

  @Override
  public double getTaxAmount(){
    // Returns a primitive double, so this getter cannot show an unset amount; getNull_TaxAmount is
    // the way to tell.
    return data.doubleValue( "TaxAmount" );
  }

  @Override
  public void setTaxAmount( double value ){
    data.setValue( "TaxAmount", value );
  }

  @Override
  public boolean getNull_TaxAmount(){
    return data.getNull( "TaxAmount" );
  }

  @Override
  public void setNull_TaxAmount(){
    data.setNull( "TaxAmount" );
  }

/**
 * Steuerkürzel für den Belegabile-Steuercode
 */

  @Override
  public String getBillexTaxCode(){
    return data.stringValue( "BillexTaxCode" );
  }

  @Override
  public void setBillexTaxCode( String value ){
    data.setValue( "BillexTaxCode", value );
  }

  @Override
  public boolean getNull_BillexTaxCode(){
    return data.getNull( "BillexTaxCode" );
  }

  @Override
  public void setNull_BillexTaxCode(){
    data.setNull( "BillexTaxCode" );
  }

  /**
   * Get ID.
   */
  @Override
  public String getId() {

    try {
      // The ID combines ValueAddedTax, Date and Country in that order, so two records that differ
      // only in description, tax amount or tax code get the same ID.
      return EntityUtils.getId( getValueAddedTax(), getDate(), getCountry() );
    } catch( Exception ex ){
      // Any exception from the three getters or from EntityUtils.getId becomes a null ID instead
      // of reaching the caller.
      return null;
    }

  }

  public void setId( String id ) {


  }

}
