/*
 * Declares the getter and setter pairs for an order confirmation record of the REST API. The
 * interface has no behaviour of its own, so an implementing class decides how values are stored
 * and checked. Related records such as project, employee, original offer and order contact are
 * typed as String here, not as their own entity types.
 */
package de.norvovex.api.accounting;

import com.cyteto.v20.util.time.PureDate;
import java.util.List;

/**
 * The ConfirmationHeader entity of the REST API, as its bean ConfirmationHeaderBean holds it.
 */
public interface ConfirmationHeader {

   String getId();

   void setId( String value );

   String getDescription();

   void setDescription( String value );

   String getProject();

   void setProject( String value );

   String getGroupingOption();

   void setGroupingOption( String value );

   /**
    * Amount, gross margin, rate and confirmation total use boxed Double, so an implementation can
    * hold null for an unset value and callers must check before unboxing.
    */
   Double getAmount();

   void setAmount( Double value );

   String getValueAddedTax();

   void setValueAddedTax( String value );

   Double getGrossMargin();

   void setGrossMargin( Double value );

   Double getRate();

   void setRate( Double value );

   String getEmployee();

   void setEmployee( String value );

   PureDate getConfirmationDate();

   void setConfirmationDate( PureDate value );

   PureDate getValidUntilDate();

   void setValidUntilDate( PureDate value );

   String getOriginalOffer();

   void setOriginalOffer( String value );

   String getNote();

   void setNote( String value );

   /**
    * Confirmation lines come as a List of String, not as line entities.
    */
   List<String> getConfirmationLines();

   void setConfirmationLines( List<String> value );

   String getOrderContact();

   void setOrderContact( String value );

   String getConfirmationStatus();

   void setConfirmationStatus( String value );

   Double getConfirmationTotal();

   void setConfirmationTotal( Double value );

   List<String> getResponsibleEmployees();

   void setResponsibleEmployees( List<String> value );

   String getResponsibleEmployee1();

   void setResponsibleEmployee1( String value );

   String getResponsibleEmployee2();

   void setResponsibleEmployee2( String value );

   String getOrderNumber();

   void setOrderNumber( String value );

   /**
    * Unlike the confirmation and valid-until dates, which use PureDate, the order date is typed as
    * String.
    */
   String getOrderDate();

   void setOrderDate( String value );

   String getOriginalConfirmation();

   void setOriginalConfirmation( String value );

}
