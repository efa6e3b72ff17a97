/*
 * Maps the Item entity's fields onto the named-data store `data`, which it inherits from
 * AbstractEntityImpl. Each field has a getter, a setter, a null test and a null setter, and all
 * four read or write the same key. The constructors differ only in where that store comes from:
 * one passed in, one wrapping a Document, an empty one, or the one another entity's getData
 * returns. The realm type is always ITEM and the key field is always "Item". getId and setId route
 * through the Item accessors, so the id and the Item field are one stored value.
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

import de.norvovex.pmkernel2.entities.Item;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;


/**
 * Entity Item, its fields kept in named data under the field names; "Item" is the key field.
 */
public 
class ItemImpl
extends AbstractEntityImpl
implements Item
{


  /**
   * Uses the given store as the entity's data, so the fields read whatever that store already
   * holds under their names.
   */
  public ItemImpl( EntityRealm realm, NamedDataSupport data ) {

    super( realm, PMKernelEntityRealmType.ITEM, data, "Item" );

  }

  public ItemImpl( EntityRealm realm, Document doc ) {

    // The cast requires the realm to be an AbstractEntityRealm; any other EntityRealm throws
    // ClassCastException before the superclass constructor runs.
    super( realm, PMKernelEntityRealmType.ITEM,
        new DocumentNamedDataSupport( ((AbstractEntityRealm) realm), doc ),
        "Item" );

  }

  public ItemImpl( EntityRealm realm ) {

    // Starts from an empty SimpleNamedDataSupport, so fields get values only through later
    // setters.
    super( realm, PMKernelEntityRealmType.ITEM,
        new SimpleNamedDataSupport(), "Item" );

  }

  public ItemImpl( EntityRealm realm, AbstractEntityImpl entity ) {

    // Takes whatever store entity.getData() returns as this Item's data; a null entity throws
    // NullPointerException here.
    super( realm, PMKernelEntityRealmType.ITEM,
        entity.getData(), "Item" );

  }

  @Override
  public String getItem() {
    return data.stringValue( "Item" );
  }

  @Override
  public void setItem( String value ){
    data.setValue( "Item", value );
  }

  @Override
  public boolean getNull_Item(){
    return data.getNull( "Item" );
  }

  @Override
  public void setNull_Item(){
    data.setNull( "Item" );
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

  @Override
  public String getGroup() {
    return data.stringValue( "Group" );
  }

  @Override
  public void setGroup( String value ){
    data.setValue( "Group", value );
  }

  @Override
  public boolean getNull_Group(){
    return data.getNull( "Group" );
  }

  @Override
  public void setNull_Group(){
    data.setNull( "Group" );
  }

  @Override
  public String getUnit() {
    return data.stringValue( "Unit" );
  }

  @Override
  public void setUnit( String value ){
    data.setValue( "Unit", value );
  }

  @Override
  public boolean getNull_Unit(){
    return data.getNull( "Unit" );
  }

  @Override
  public void setNull_Unit(){
    data.setNull( "Unit" );
  }

  @Override
  public double getPurchasePrice() {
    // The result is a primitive double, so an unset price cannot come back as null; use
    // getNull_PurchasePrice to tell it apart.
    return data.doubleValue( "PurchasePrice" );
  }

  @Override
  public void setPurchasePrice( double value ){
    data.setValue( "PurchasePrice", value );
  }

  @Override
  public boolean getNull_PurchasePrice(){
    return data.getNull( "PurchasePrice" );
  }

  @Override
  public void setNull_PurchasePrice(){
    data.setNull( "PurchasePrice" );
  }

  @Override
  public double getSellingPrice() {
    return data.doubleValue( "SellingPrice" );
  }

  @Override
  public void setSellingPrice( double value ){
    data.setValue( "SellingPrice", value );
  }

  @Override
  public boolean getNull_SellingPrice(){
    return data.getNull( "SellingPrice" );
  }

  @Override
  public void setNull_SellingPrice(){
    data.setNull( "SellingPrice" );
  }

  @Override
  public double getStock() {
    return data.doubleValue( "Stock" );
  }

  @Override
  public void setStock( double value ){
    data.setValue( "Stock", value );
  }

  @Override
  public boolean getNull_Stock(){
    return data.getNull( "Stock" );
  }

  @Override
  public void setNull_Stock(){
    data.setNull( "Stock" );
  }

  @Override
  public double getMinStock() {
    return data.doubleValue( "MinStock" );
  }

  @Override
  public void setMinStock( double value ){
    data.setValue( "MinStock", value );
  }

  @Override
  public boolean getNull_MinStock(){
    return data.getNull( "MinStock" );
  }

  @Override
  public void setNull_MinStock(){
    data.setNull( "MinStock" );
  }

  @Override
  public double getGarantie() {
    return data.doubleValue( "Garantie" );
  }

  @Override
  public void setGarantie( double value ){
    data.setValue( "Garantie", value );
  }

  @Override
  public boolean getNull_Garantie(){
    return data.getNull( "Garantie" );
  }

  @Override
  public void setNull_Garantie(){
    data.setNull( "Garantie" );
  }

  @Override
  public Entity getSupplier()
  throws DataNotFoundException {
    // The link is returned as a plain Entity with no cast, and DataNotFoundException from
    // entityValue passes straight to the caller.
    return data.entityValue( "Supplier" );
  }

  @Override
  public void setSupplier( Entity value ){
    data.setValue( "Supplier", value );
  }

  @Override
  public boolean getNull_Supplier(){
    return data.getNull( "Supplier" );
  }

  @Override
  public void setNull_Supplier(){
    data.setNull( "Supplier" );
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
   * Gets Item.
   */
  @Override
  public String getId() {

    // The id is the Item field itself, matching the key field given to the superclass, so setItem
    // also changes what getId returns.
    return getItem();

  }

  /**
   * Sets Item.
   */
  public void setId( String id ) {

    // Writes through setItem, so there is no separate id value that could drift from the Item
    // field.
    setItem( id );

  }

}
