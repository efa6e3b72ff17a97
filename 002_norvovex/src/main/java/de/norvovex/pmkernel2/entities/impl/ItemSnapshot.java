/*
 * Holds a detached, in-memory copy of an Item whose fields are each wrapped in a SnapshotValue,
 * where a null wrapper means the field is unset. The copying constructor fills every field through
 * the setters. Each getter falls back to a DEFAULT_ constant for text and supplier fields, or to 0
 * for numeric fields, whenever the matching getNull_ method is true. has() answers only whether a
 * wrapper exists, so it can differ from getNull_. The id is the item field itself, and save,
 * remove and reload have empty bodies, so nothing here reaches a datastore.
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

import de.norvovex.pmkernel2.entities.Item;

public class ItemSnapshot extends AbstractSnapshotEntity implements Item {

	/**
	 * Also serves as the entity id through getId and setId.
	 */
	private SnapshotValue item;

	private SnapshotValue description;

	private SnapshotValue group;

	private SnapshotValue unit;

	private SnapshotValue purchasePrice;

	private SnapshotValue sellingPrice;

	private SnapshotValue stock;

	private SnapshotValue minStock;

	private SnapshotValue garantie;

	private SnapshotValue supplier;

	private SnapshotValue note;

	/**
	 * Leaves every wrapper null, so every getNull_ method returns true, every getter returns its
	 * default, and has() returns false for every name.
	 */
	public ItemSnapshot() {
	}

	/**
	 * Each field is copied through its setter, so afterwards has() is true for every field except
	 * possibly supplier; a null original throws NullPointerException at the first call.
	 */
	public ItemSnapshot( Item original ){
		setItem( original.getItem() );
		setDescription( original.getDescription() );
		setGroup( original.getGroup() );
		setUnit( original.getUnit() );
		setPurchasePrice( original.getPurchasePrice() );
		setSellingPrice( original.getSellingPrice() );
		setStock( original.getStock() );
		setMinStock( original.getMinStock() );
		setGarantie( original.getGarantie() );
		// A DataNotFoundException is swallowed, which leaves supplier null (getNull_Supplier true,
		// has("supplier") false) and lets the note still be copied after it.
		try{
			setSupplier( original.getSupplier() );
		}catch( DataNotFoundException ex ){
		}
		setNote( original.getNote() );
	}

	public String getItem(){
		if( getNull_Item() ){
			return DEFAULT_Item;
		}
		return this.item.stringValue();
	}

	@Override
	public void setItem( String value ){
		// Wraps the value even when it is null; getNull_Item then reports true through isNull()
		// while has("item") reports true.
		this.item = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Item(){
		// True for a cleared field and for a wrapper that isNull() flags, so getItem falls back to
		// DEFAULT_Item in both cases.
		return item == null || item.isNull();
	}

	@Override
	public void setNull_Item(){
		// Drops the wrapper itself, so unlike setItem(null) this also makes has("item") false.
		this.item = null;
	}

	public String getDescription(){
		if( getNull_Description() ){
			return DEFAULT_Description;
		}
		return this.description.stringValue();
	}

	@Override
	public void setDescription( String value ){
		this.description = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Description(){
		return description == null || description.isNull();
	}

	@Override
	public void setNull_Description(){
		this.description = null;
	}

	public String getGroup(){
		if( getNull_Group() ){
			return DEFAULT_Group;
		}
		return this.group.stringValue();
	}

	@Override
	public void setGroup( String value ){
		this.group = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Group(){
		return group == null || group.isNull();
	}

	@Override
	public void setNull_Group(){
		this.group = null;
	}

	public String getUnit(){
		if( getNull_Unit() ){
			return DEFAULT_Unit;
		}
		return this.unit.stringValue();
	}

	@Override
	public void setUnit( String value ){
		this.unit = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Unit(){
		return unit == null || unit.isNull();
	}

	@Override
	public void setNull_Unit(){
		this.unit = null;
	}

	/**
	 * An unset price and a stored 0 both read as 0 here, so callers that must tell them apart
	 * check getNull_PurchasePrice first; for example, a fresh snapshot and one given
	 * setPurchasePrice(0) both return 0.
	 */
	public double getPurchasePrice(){
		if( getNull_PurchasePrice() ){
			return 0;
		}
		return this.purchasePrice.doubleValue();
	}

	@Override
	public void setPurchasePrice( double value ){
		this.purchasePrice = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_PurchasePrice(){
		return purchasePrice == null || purchasePrice.isNull();
	}

	@Override
	public void setNull_PurchasePrice(){
		this.purchasePrice = null;
	}

	public double getSellingPrice(){
		if( getNull_SellingPrice() ){
			return 0;
		}
		return this.sellingPrice.doubleValue();
	}

	@Override
	public void setSellingPrice( double value ){
		this.sellingPrice = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_SellingPrice(){
		return sellingPrice == null || sellingPrice.isNull();
	}

	@Override
	public void setNull_SellingPrice(){
		this.sellingPrice = null;
	}

	public double getStock(){
		if( getNull_Stock() ){
			return 0;
		}
		return this.stock.doubleValue();
	}

	@Override
	public void setStock( double value ){
		this.stock = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Stock(){
		return stock == null || stock.isNull();
	}

	@Override
	public void setNull_Stock(){
		this.stock = null;
	}

	public double getMinStock(){
		if( getNull_MinStock() ){
			return 0;
		}
		return this.minStock.doubleValue();
	}

	@Override
	public void setMinStock( double value ){
		this.minStock = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_MinStock(){
		return minStock == null || minStock.isNull();
	}

	@Override
	public void setNull_MinStock(){
		this.minStock = null;
	}

	public double getGarantie(){
		if( getNull_Garantie() ){
			return 0;
		}
		return this.garantie.doubleValue();
	}

	@Override
	public void setGarantie( double value ){
		this.garantie = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Garantie(){
		return garantie == null || garantie.isNull();
	}

	@Override
	public void setNull_Garantie(){
		this.garantie = null;
	}

	/**
	 * Only entityValue() can raise the declared exception, because an unset supplier returns
	 * DEFAULT_Supplier without touching the wrapper.
	 */
	public Entity getSupplier() throws DataNotFoundException{
		if( getNull_Supplier() ){
			return DEFAULT_Supplier;
		}
		return this.supplier.entityValue();
	}

	@Override
	public void setSupplier( Entity value ){
		this.supplier = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Supplier(){
		return supplier == null || supplier.isNull();
	}

	@Override
	public void setNull_Supplier(){
		this.supplier = null;
	}

	public String getNote(){
		if( getNull_Note() ){
			return DEFAULT_Note;
		}
		return this.note.stringValue();
	}

	@Override
	public void setNote( String value ){
		this.note = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Note(){
		return note == null || note.isNull();
	}

	@Override
	public void setNull_Note(){
		this.note = null;
	}

	/**
	 * An unset item makes the id DEFAULT_Item, and setId overwrites the item field.
	 */
	@Override
	public String getId(){
		return getItem();
	}

	public void setId( String value ){
		setItem( value );
	}

	/**
	 * Matches exact, case-sensitive camelCase names, so has("Item") and any unknown name return
	 * false, and a null name throws NullPointerException from equals.
	 */
	@Override
	public boolean has( String field ){

		if( field.equals( "item" ) ) return item != null ? true : false;
		if( field.equals( "description" ) ) return description != null ? true : false;
		if( field.equals( "group" ) ) return group != null ? true : false;
		if( field.equals( "unit" ) ) return unit != null ? true : false;
		if( field.equals( "purchasePrice" ) ) return purchasePrice != null ? true : false;
		if( field.equals( "sellingPrice" ) ) return sellingPrice != null ? true : false;
		if( field.equals( "stock" ) ) return stock != null ? true : false;
		if( field.equals( "minStock" ) ) return minStock != null ? true : false;
		if( field.equals( "garantie" ) ) return garantie != null ? true : false;
		if( field.equals( "supplier" ) ) return supplier != null ? true : false;
		if( field.equals( "note" ) ) return note != null ? true : false;
		return false;
	}

	/**
	 * Like getRealm, checkValid, getCaption, createView and getIndividualAccessRights, this
	 * returns null, so callers must handle null.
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

	@Override
	public void save() throws ApplicationException, DatastoreException{
	}

	@Override
	public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException{
	}

	@Override
	public void remove() throws ApplicationException, DatastoreException{
	}

	/**
	 * Removal is refused while getUpdateAllowed and getReadAllowed both return true.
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
	public String getCaption( boolean includeType ){
		return null;
	}

	@Override
	public void reload() throws DatastoreException{
	}

	/**
	 * Overloads rather than overrides Object.equals, so it returns false even when given this
	 * object, while collections and equals(Object) still use identity.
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

	/**
	 * The argument is discarded, so getIndividualAccessRights keeps returning null.
	 */
	@Override
	public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ){
	}

	@Override
	public boolean rightsHaveChanged(){
		return false;
	}

}
