/*
 * Maps a Bank record onto string-valued accessors over the named-data store in the inherited data
 * field. Each of its five properties has a getter, a setter and a getNull_/setNull_ pair keyed by
 * the field name. None of them refers to another entity, so no accessor declares
 * DataNotFoundException. The Bank field doubles as the identifier through getId and setId.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Bank;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;


/**
 * Entity Bank, its fields kept in named data under the field names; "Bank" is the key field.
 */
public 
class BankImpl
extends AbstractEntityImpl
implements Bank
{


  /**
   * The key name "Bank" is the field getBank reads, so getId and the key field return the same
   * value.
   */
  public BankImpl( EntityRealm realm, NamedDataSupport data ) {

    super( realm, PMKernelEntityRealmType.BANK, data, "Bank" );

  }

  /**
   * Casts the realm to AbstractEntityRealm to wrap the Document. Any other realm type throws
   * ClassCastException.
   */
  public BankImpl( EntityRealm realm, Document doc ) {

    super( realm, PMKernelEntityRealmType.BANK,
        new DocumentNamedDataSupport( ((AbstractEntityRealm) realm), doc ),
        "Bank" );

  }

  /**
   * Starts with an empty SimpleNamedDataSupport.
   */
  public BankImpl( EntityRealm realm ) {

    super( realm, PMKernelEntityRealmType.BANK,
        new SimpleNamedDataSupport(), "Bank" );

  }

  /**
   * Uses entity.getData() as the data for this Bank without checking the source entity's type.
   */
  public BankImpl( EntityRealm realm, AbstractEntityImpl entity ) {

    super( realm, PMKernelEntityRealmType.BANK,
        entity.getData(), "Bank" );

  }

  @Override
  public String getBank() {
    return data.stringValue( "Bank" );
  }

  @Override
  public void setBank( String value ){
    data.setValue( "Bank", value );
  }

  @Override
  public boolean getNull_Bank(){
    return data.getNull( "Bank" );
  }

  @Override
  public void setNull_Bank(){
    data.setNull( "Bank" );
  }

  /**
   * Number and BankNumber are separate stored fields, written under different names.
   */
  @Override
  public String getNumber() {
    return data.stringValue( "Number" );
  }

  @Override
  public void setNumber( String value ){
    data.setValue( "Number", value );
  }

  @Override
  public boolean getNull_Number(){
    return data.getNull( "Number" );
  }

  @Override
  public void setNull_Number(){
    data.setNull( "Number" );
  }

  @Override
  public String getBankNumber() {
    return data.stringValue( "BankNumber" );
  }

  @Override
  public void setBankNumber( String value ){
    data.setValue( "BankNumber", value );
  }

  @Override
  public boolean getNull_BankNumber(){
    return data.getNull( "BankNumber" );
  }

  @Override
  public void setNull_BankNumber(){
    data.setNull( "BankNumber" );
  }

  @Override
  public String getBankName() {
    return data.stringValue( "BankName" );
  }

  @Override
  public void setBankName( String value ){
    data.setValue( "BankName", value );
  }

  @Override
  public boolean getNull_BankName(){
    return data.getNull( "BankName" );
  }

  @Override
  public void setNull_BankName(){
    data.setNull( "BankName" );
  }

  @Override
  public String getNote() {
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
   * Gets Bank.
   */
  @Override
  public String getId() {

    return getBank();

  }

  /**
   * Sets Bank.
   */
  public void setId( String id ) {

    // setId("B1") calls setBank("B1"), which writes the Bank field, so the identifier and
    // getBank() read the same stored value.
    setBank( id );

  }

}
