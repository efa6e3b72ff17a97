/*
 * Declares a confirmation line as thirteen properties, each a getter and setter pair. Hours, unit
 * price, both amounts and gross margin are Double and the rest are String; ConfirmationLineBean
 * implements all of them over named keys.
 */
package de.norvovex.api.accounting;

public interface ConfirmationLine {

	String getId();
	void setId( String id );
	String getConfirmation();
	void setConfirmation( String confirmation );
	String getPosition();
	void setPosition( String position );
	String getDescription();
	void setDescription( String description );
	Double getHours();
	void setHours( Double hours );
	Double getUnitPrice();
	void setUnitPrice( Double unitPrice );
	Double getAmountExternal();
	void setAmountExternal( Double amountExternal );
	Double getAmountInternal();
	void setAmountInternal( Double amountInternal );
	Double getGrossMargin();
	void setGrossMargin( Double grossMargin );
	String getCost();
	void setCost( String cost );
	String getNote();
	void setNote( String note );
	String getSource();
	void setSource( String source );
	String getOriginalOfferLine();
	void setOriginalOfferLine( String originalOfferLine );

}
