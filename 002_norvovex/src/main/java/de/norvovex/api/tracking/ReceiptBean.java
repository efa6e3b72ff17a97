/*
 * Receipt entity backed by the key-value store of EntityBean: each getter reads a fixed key with
 * get and casts the result, and each setter writes the same key with set. The base class fetches
 * the static rename and retype tables through getRenames and getRetypes; here only one rename is
 * registered and no converters. Most keys match the property name, but the travel property is
 * stored under "trip".
 */
package de.norvovex.api.tracking;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.Map;

public class ReceiptBean extends EntityBean<Receipt> implements Receipt {


	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances and filled once in the static block before any bean exists; its
	 * single entry links the name "receipt" to the "id" key that getId and setId use.
	 */
	private static Map<String, String> renames = new HashMap<String, String>();
	/**
	 * Left empty, so the base class finds no TwoWayConverter for any property of this bean.
	 */
	private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();

	static {
		renames.put( "receipt", "id" );
	}

	
	public ReceiptBean() {
		
		// Hands the Receipt interface type to EntityBean, matching the bean's type parameter.
		super( Receipt.class );
	}

	
	
	@Override
	protected Map<String, String> getRenames() {
		
		return renames;
	}


	@Override
	protected Map<String, TwoWayConverter> getRetypes() {
		
		return retypes;
	}



	@Override
	public String getId() {
		
		// The cast throws ClassCastException if the key holds a non-String value.
		return (String) get( "id" );
	}

	
	
	@Override
	public void setId( String value ) {
		
		set( "id", value );
	}

	
	
	@Override
	public String getProject() {
		
		return (String) get( "project" );
	}

	
	
	@Override
	public void setProject( String value ) {
		
		set( "project", value );
	}

	

	/**
	 * Travel is kept under the key "trip", not "travel", so code reading the raw bean must use
	 * that name.
	 */
	@Override
	public String getTravel() {
		
		return (String) get( "trip" );
	}

	
	
	@Override
	public void setTravel( String value ) {
		
		set( "trip", value );
	}

	
	
	@Override
	public String getEmployee() {
		
		return (String) get( "employee" );
	}

	
	
	@Override
	public void setEmployee( String value ) {
		
		set( "employee", value );
	}

	
	
	@Override
	public PureDate getDate() {
		
		return (PureDate) get( "date" );
	}

	
	
	@Override
	public void setDate( PureDate value ) {
		
		set( "date", value );
	}

	
	
	@Override
	public String getDescription() {
		
		return (String) get( "description" );
	}

	
	
	@Override
	public void setDescription( String value ) {
		
		set( "description", value );
	}

	
	
	/**
	 * Cost and valueAddedTax are Strings, whereas amount, currencyAmount and amountTotal are
	 * Doubles, so these keys must not be mixed up.
	 */
	@Override
	public String getCost() {
		
		return (String) get( "cost" );
	}

	
	
	@Override
	public void setCost( String value ) {
		
		set( "cost", value );
	}

	
	
	@Override
	public Double getAmount() {
		
		return (Double) get( "amount" );
	}

	
	
	@Override
	public void setAmount( Double value ) {
		
		set( "amount", value );
	}

	
	
	/**
	 * Reads the "currency" key that setCurrency writes.
	 */
	@Override
	public String getCurrency() {
		
		return (String) get( "currency" );
	}

	
	
	@Override
	public void setCurrency( String value ) {
		
		set( "currency", value );
	}

	
	
	@Override
	public Double getCurrencyAmount() {
		
		return (Double) get( "currencyAmount" );
	}

	
	
	@Override
	public void setCurrencyAmount( Double value ) {
		
		set( "currencyAmount", value );
	}

	
	
	@Override
	public String getValueAddedTax() {
		
		return (String) get( "valueAddedTax" );
	}

	
	
	@Override
	public void setValueAddedTax( String value ) {
		
		set( "valueAddedTax", value );
	}

	
	
	@Override
	public Double getAmountTotal() {
		
		return (Double) get( "amountTotal" );
	}

	
	
	@Override
	public void setAmountTotal( Double value ) {
		
		set( "amountTotal", value );
	}

	
	
	@Override
	public String getNote() {
		
		return (String) get( "note" );
	}

	
	
	@Override
	public void setNote( String value ) {
		
		set( "note", value );
	}

	
	
	@Override
	public Boolean getBreakfastHotel() {
		
		return (Boolean) get( "breakfastHotel" );
	}

	
	
	@Override
	public void setBreakfastHotel( Boolean value ) {
		
		set( "breakfastHotel", value );
	}


	
	@Override
	public String getMealBreakfastHotel() {
		
		return (String) get( "mealBreakfastHotel" );
	}

	
	
	@Override
	public void setMealBreakfastHotel( String value ) {
		
		set( "mealBreakfastHotel", value );
	}




}
