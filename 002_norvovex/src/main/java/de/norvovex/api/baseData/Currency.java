package de.norvovex.api.baseData;

/**
 * The Currency entity of the REST API, as its bean CurrencyBean holds it.
 */
public interface Currency {

   /**
    * All properties are boxed, so euro and currency precision may be null when unset.
    */
   String getId();

   void setId( String value );

   String getDescription();

   void setDescription( String value );

   String getCountry();

   void setCountry( String value );

   Boolean getEuro();

   void setEuro( Boolean value );

   Integer getCurrencyPrecision();

   void setCurrencyPrecision( Integer value );

   String getPrintConstant();

   void setPrintConstant( String value );

}
