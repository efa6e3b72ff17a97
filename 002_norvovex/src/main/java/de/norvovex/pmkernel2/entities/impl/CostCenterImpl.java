/*
 * Presents a CostCenter record through typed accessors over the named-data store held in the
 * inherited data field. Its properties are strings and two validity dates, each with a getter, a
 * setter and a getNull_/setNull_ pair keyed by field name. No property refers to another entity,
 * so no accessor declares DataNotFoundException. getId and setId go through the CostCenter field.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.CostCenter;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;


/**
 * Entity CostCenter, its fields kept in named data under the field names; "CostCenter" is the key field.
 */
public 
class CostCenterImpl
extends AbstractEntityImpl
implements CostCenter
{


  /**
   * The fourth argument, "CostCenter", is the key field name, the same string getCostCenter reads.
   */
  public CostCenterImpl( EntityRealm realm, NamedDataSupport data ) {

    super( realm, PMKernelEntityRealmType.COST_CENTER, data, "CostCenter" );

  }

  /**
   * Requires the realm to be an AbstractEntityRealm for the cast, otherwise ClassCastException is
   * thrown.
   */
  public CostCenterImpl( EntityRealm realm, Document doc ) {

    super( realm, PMKernelEntityRealmType.COST_CENTER,
        new DocumentNamedDataSupport( ((AbstractEntityRealm) realm), doc ),
        "CostCenter" );

  }

  /**
   * Starts with an empty SimpleNamedDataSupport.
   */
  public CostCenterImpl( EntityRealm realm ) {

    super( realm, PMKernelEntityRealmType.COST_CENTER,
        new SimpleNamedDataSupport(), "CostCenter" );

  }

  /**
   * Builds on entity.getData() with no check of the source entity's type.
   */
  public CostCenterImpl( EntityRealm realm, AbstractEntityImpl entity ) {

    super( realm, PMKernelEntityRealmType.COST_CENTER,
        entity.getData(), "CostCenter" );

  }

  @Override
  public String getCostCenter() {
    return data.stringValue( "CostCenter" );
  }

  @Override
  public void setCostCenter( String value ){
    data.setValue( "CostCenter", value );
  }

  @Override
  public boolean getNull_CostCenter(){
    return data.getNull( "CostCenter" );
  }

  @Override
  public void setNull_CostCenter(){
    data.setNull( "CostCenter" );
  }

  @Override
  public String getDescription() {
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
   * BookingID is a separate String field, not the key; the key is the CostCenter field.
   */
  @Override
  public String getBookingID() {
    return data.stringValue( "BookingID" );
  }

  @Override
  public void setBookingID( String value ){
    data.setValue( "BookingID", value );
  }

  @Override
  public boolean getNull_BookingID(){
    return data.getNull( "BookingID" );
  }

  @Override
  public void setNull_BookingID(){
    data.setNull( "BookingID" );
  }

  /**
   * ValidBeginDate and ValidEndDate are stored independently, and no ordering between them is
   * enforced here.
   */
  @Override
  public Date getValidBeginDate() {
    return data.dateValue( "ValidBeginDate" );
  }

  @Override
  public void setValidBeginDate( Date value ){
    data.setValue( "ValidBeginDate", value );
  }

  /**
   * getNull_ValidBeginDate reads the null state of the same field name as the date getter, so keep
   * the strings in step when renaming.
   */
  @Override
  public boolean getNull_ValidBeginDate(){
    return data.getNull( "ValidBeginDate" );
  }

  @Override
  public void setNull_ValidBeginDate(){
    data.setNull( "ValidBeginDate" );
  }

  @Override
  public Date getValidEndDate() {
    return data.dateValue( "ValidEndDate" );
  }

  @Override
  public void setValidEndDate( Date value ){
    data.setValue( "ValidEndDate", value );
  }

  @Override
  public boolean getNull_ValidEndDate(){
    return data.getNull( "ValidEndDate" );
  }

  @Override
  public void setNull_ValidEndDate(){
    data.setNull( "ValidEndDate" );
  }

  /**
   * ShortText and Description are two separate String fields.
   */
  @Override
  public String getShortText() {
    return data.stringValue( "ShortText" );
  }

  @Override
  public void setShortText( String value ){
    data.setValue( "ShortText", value );
  }

  @Override
  public boolean getNull_ShortText(){
    return data.getNull( "ShortText" );
  }

  @Override
  public void setNull_ShortText(){
    data.setNull( "ShortText" );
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
   * Gets CostCenter.
   */
  @Override
  public String getId() {

    // The id is the CostCenter field, so getId and getCostCenter return the same value.
    return getCostCenter();

  }

  /**
   * Sets CostCenter.
   */
  public void setId( String id ) {

    // setId("CC-10") calls setCostCenter("CC-10"), overwriting the CostCenter field that serves as
    // the key.
    setCostCenter( id );

  }

}
