/*
 * Declares the Receipt entity of the REST API as getter and setter pairs. References such as
 * project, travel, employee, cost, currency and tax are plain strings, and the date is a PureDate.
 * Amounts are boxed Doubles and the breakfast flag a Boolean, so each of them can be null when it
 * is unset.
 */
package de.norvovex.api.tracking;

import com.cyteto.v20.util.time.PureDate;

/**
 * The Receipt entity of the REST API, as its bean ReceiptBean holds it.
 */
public interface Receipt {

   String getId();

   void setId( String value );

   String getProject();

   void setProject( String value );

   String getTravel();

   void setTravel( String value );

   String getEmployee();

   void setEmployee( String value );

   PureDate getDate();

   void setDate( PureDate value );

   String getDescription();

   void setDescription( String value );

   String getCost();

   void setCost( String value );

   Double getAmount();

   void setAmount( Double value );

   String getCurrency();

   void setCurrency( String value );

   Double getCurrencyAmount();

   void setCurrencyAmount( Double value );

   String getValueAddedTax();

   void setValueAddedTax( String value );

   Double getAmountTotal();

   void setAmountTotal( Double value );

   String getNote();

   void setNote( String value );

   Boolean getBreakfastHotel();

   void setBreakfastHotel( Boolean value );

   String getMealBreakfastHotel();

   void setMealBreakfastHotel( String value );

}
