/*
 * Declares the getter and setter pairs for an offer record of the REST API. The interface has no
 * behaviour, so an implementing class decides storage and checks. Compared with a confirmation it
 * adds offer status, offer total, trade discount and payment terms, and it lacks the order and
 * responsible-employee fields.
 */
package de.norvovex.api.accounting;

import com.cyteto.v20.util.time.PureDate;
import java.util.List;

/**
 * The OfferHeader entity of the REST API, as its bean OfferHeaderBean holds it.
 */
public interface OfferHeader {

   String getId();

   void setId( String value );

   String getDescription();

   void setDescription( String value );

   String getProject();

   void setProject( String value );

   String getOfferStatus();

   void setOfferStatus( String value );

   String getGroupingOption();

   void setGroupingOption( String value );

   /**
    * Amount, offer total, gross margin, trade discount and rate are boxed Double values, so any of
    * them may be null and callers must check before unboxing.
    */
   Double getAmount();

   void setAmount( Double value );

   String getValueAddedTax();

   void setValueAddedTax( String value );

   Double getOfferTotal();

   void setOfferTotal( Double value );

   Double getGrossMargin();

   void setGrossMargin( Double value );

   Double getTradeDiscount();

   void setTradeDiscount( Double value );

   Double getRate();

   void setRate( Double value );

   String getEmployee();

   void setEmployee( String value );

   /**
    * Both the offer date and the valid-until date use PureDate.
    */
   PureDate getOfferDate();

   void setOfferDate( PureDate value );

   PureDate getValidUntilDate();

   void setValidUntilDate( PureDate value );

   String getOriginalOffer();

   void setOriginalOffer( String value );

   String getNote();

   void setNote( String value );

   /**
    * Offer lines come as a List of String, not as OfferLine objects.
    */
   List<String> getOfferLines();

   void setOfferLines( List<String> value );

   String getPaymentTerms();

   void setPaymentTerms( String value );

}
