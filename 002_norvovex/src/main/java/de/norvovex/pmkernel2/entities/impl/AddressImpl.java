/*
 * Presents an Address record as typed accessors over the named-data store in the inherited data
 * field. Each property has a getter, a setter and a getNull_/setNull_ pair under its field name.
 * Only Customer is an entity reference: it is fetched by entityValue and cast, so its getter
 * declares DataNotFoundException. getId and setId reuse the Address field as the identifier.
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

import de.norvovex.pmkernel2.entities.Address;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;


/**
 * Entity Address, its fields kept in named data under the field names; "Address" is the key field.
 */
public 
class AddressImpl
extends AbstractEntityImpl
implements Address
{


  /**
   * The key field name "Address" passed here is the same string getAddress reads, and getId
   * returns getAddress().
   */
  public AddressImpl( EntityRealm realm, NamedDataSupport data ) {

    super( realm, PMKernelEntityRealmType.ADDRESS, data, "Address" );

  }

  /**
   * The realm must be an AbstractEntityRealm, since it is cast before the Document is wrapped. Any
   * other realm type throws ClassCastException.
   */
  public AddressImpl( EntityRealm realm, Document doc ) {

    super( realm, PMKernelEntityRealmType.ADDRESS,
        new DocumentNamedDataSupport( ((AbstractEntityRealm) realm), doc ),
        "Address" );

  }

  /**
   * A new SimpleNamedDataSupport gives an Address to be filled through the setters.
   */
  public AddressImpl( EntityRealm realm ) {

    super( realm, PMKernelEntityRealmType.ADDRESS,
        new SimpleNamedDataSupport(), "Address" );

  }

  /**
   * Reads fields from entity.getData() under Address field names, with no check on the other
   * entity's type.
   */
  public AddressImpl( EntityRealm realm, AbstractEntityImpl entity ) {

    super( realm, PMKernelEntityRealmType.ADDRESS,
        entity.getData(), "Address" );

  }

  @Override
  public String getAddress() {
    return data.stringValue( "Address" );
  }

  @Override
  public void setAddress( String value ){
    data.setValue( "Address", value );
  }

  /**
   * Each getNull_/setNull_ pair uses the same field string as its getter and setter, so renaming a
   * field means changing all four.
   */
  @Override
  public boolean getNull_Address(){
    return data.getNull( "Address" );
  }

  @Override
  public void setNull_Address(){
    data.setNull( "Address" );
  }

  /**
   * A stored reference of a type other than Customer makes the cast throw ClassCastException.
   */
  @Override
  public Customer getCustomer()
  throws DataNotFoundException {
    return (Customer) data.entityValue( "Customer" );
  }

  @Override
  public void setCustomer( Customer value ){
    data.setValue( "Customer", value );
  }

  @Override
  public boolean getNull_Customer(){
    return data.getNull( "Customer" );
  }

  @Override
  public void setNull_Customer(){
    data.setNull( "Customer" );
  }

  @Override
  public String getStreet() {
    return data.stringValue( "Street" );
  }

  @Override
  public void setStreet( String value ){
    data.setValue( "Street", value );
  }

  @Override
  public boolean getNull_Street(){
    return data.getNull( "Street" );
  }

  @Override
  public void setNull_Street(){
    data.setNull( "Street" );
  }

  /**
   * The postal code is typed as a String, so this class never parses it as a number.
   */
  @Override
  public String getPostalCode() {
    return data.stringValue( "PostalCode" );
  }

  @Override
  public void setPostalCode( String value ){
    data.setValue( "PostalCode", value );
  }

  @Override
  public boolean getNull_PostalCode(){
    return data.getNull( "PostalCode" );
  }

  @Override
  public void setNull_PostalCode(){
    data.setNull( "PostalCode" );
  }

  @Override
  public String getCity() {
    return data.stringValue( "City" );
  }

  @Override
  public void setCity( String value ){
    data.setValue( "City", value );
  }

  @Override
  public boolean getNull_City(){
    return data.getNull( "City" );
  }

  @Override
  public void setNull_City(){
    data.setNull( "City" );
  }

  @Override
  public String getCountry() {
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

  @Override
  public String getAddressCode() {
    return data.stringValue( "AddressCode" );
  }

  @Override
  public void setAddressCode( String value ){
    data.setValue( "AddressCode", value );
  }

  @Override
  public boolean getNull_AddressCode(){
    return data.getNull( "AddressCode" );
  }

  @Override
  public void setNull_AddressCode(){
    data.setNull( "AddressCode" );
  }

  @Override
  public String getAddressType() {
    return data.stringValue( "AddressType" );
  }

  @Override
  public void setAddressType( String value ){
    data.setValue( "AddressType", value );
  }

  @Override
  public boolean getNull_AddressType(){
    return data.getNull( "AddressType" );
  }

  @Override
  public void setNull_AddressType(){
    data.setNull( "AddressType" );
  }

  /**
   * Gets Address.
   */
  @Override
  public String getId() {

    // Returns the value of the Address field, so the key and getAddress() cannot differ.
    return getAddress();

  }

  /**
   * Sets Address.
   */
  public void setId( String id ) {

    // setId("Main") is the same as setAddress("Main"). It overwrites the Address field, which is
    // also the key.
    setAddress( id );

  }

}
