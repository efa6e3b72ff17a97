package de.norvovex.api.baseData;

import com.cyteto.v20.util.time.PureDate;

/**
 * The ValueAddedTax entity of the REST API, as its bean ValueAddedTaxBean holds it.
 */
public interface ValueAddedTax {

   /**
    * The id, tax code and country are strings. The tax amount is a boxed Double and may be null.
    */
   String getId();

   String getValueAddedTax();

   void setValueAddedTax( String value );

   void setId( String value );

   String getDescription();

   void setDescription( String value );

   String getCountry();

   void setCountry( String value );

   PureDate getDate();

   void setDate( PureDate value );

   Double getTaxAmount();

   void setTaxAmount( Double value );

   String getBillexTaxCode();

   void setBillexTaxCode( String value );

}
