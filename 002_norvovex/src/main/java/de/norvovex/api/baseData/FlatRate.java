/*
 * Declares the flat rate entity of the REST API as getter and setter pairs, keyed by an id and a
 * country string. It holds three daily allowances with the suffixes 24, 14 and 08, overnight stay
 * values with and without the Internal suffix, and values for breakfast, hotel breakfast, lunch
 * and dinner, each kept both as a percentage and as an amount.
 */
package de.norvovex.api.baseData;

/**
 * The FlatRate entity of the REST API, as its bean FlatRateBean holds it.
 */
public interface FlatRate {

   String getId();

   void setId( String value );

   String getCountry();

   void setCountry( String value );

   /**
    * Every number here is a boxed Double, so an unset value is null, not 0.
    */
   Double getDailyAllowance24Internal();

   void setDailyAllowance24Internal( Double value );

   Double getDailyAllowance14Internal();

   void setDailyAllowance14Internal( Double value );

   Double getDailyAllowance08Internal();

   void setDailyAllowance08Internal( Double value );

   Double getOvernightStayInternal();

   void setOvernightStayInternal( Double value );

   Double getOvernightStay();

   void setOvernightStay( Double value );

   Double getPercentageBreakfast();

   void setPercentageBreakfast( Double value );

   Double getPercentageBreakfastHotel();

   void setPercentageBreakfastHotel( Double value );

   Double getPercentageLunch();

   void setPercentageLunch( Double value );

   Double getPercentageDinner();

   void setPercentageDinner( Double value );

   Double getAmountBreakfast();

   void setAmountBreakfast( Double value );

   Double getAmountBreakfastHotel();

   void setAmountBreakfastHotel( Double value );

   Double getAmountLunch();

   void setAmountLunch( Double value );

   Double getAmountDinner();

   void setAmountDinner( Double value );

}
