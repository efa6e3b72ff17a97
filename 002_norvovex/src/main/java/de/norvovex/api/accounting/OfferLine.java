/*
 * Declares the getter and setter pairs for one line of an offer in the REST API. The interface has
 * no behaviour of its own. The owning offer, position, cost and source are typed as String.
 */
package de.norvovex.api.accounting;

/**
 * The OfferLine entity of the REST API, as its bean OfferLineBean holds it.
 */
public interface OfferLine {

   String getId();

   void setId( String value );

   String getDescription();

   void setDescription( String value );

   String getOffer();

   void setOffer( String value );

   String getPosition();

   void setPosition( String value );

   /**
    * Hours, unit price and every amount, discount and margin value is a boxed Double, so each may
    * be null and needs a check before arithmetic.
    */
   Double getHours();

   void setHours( Double value );

   Double getUnitPrice();

   void setUnitPrice( Double value );

   Double getAmountExternalOriginal();

   void setAmountExternalOriginal( Double value );

   Double getTradeDiscount();

   void setTradeDiscount( Double value );

   Double getAmountExternal();

   void setAmountExternal( Double value );

   Double getAmountInternal();

   void setAmountInternal( Double value );

   Double getGrossMargin();

   void setGrossMargin( Double value );

   String getCost();

   void setCost( String value );

   String getNote();

   void setNote( String value );

   String getSource();

   void setSource( String value );

}
