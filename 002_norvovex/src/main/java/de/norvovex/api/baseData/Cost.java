/*
 * Declares the cost entity that the REST API exchanges, as getter and setter pairs. It holds an id
 * and a description, a parent cost and a list of subcosts as strings, a value added tax reference,
 * four belongs-to flags and a cost account string.
 */
package de.norvovex.api.baseData;

import java.util.List;

/**
 * The Cost entity of the REST API, as its bean CostBean holds it.
 */
public interface Cost {

   String getId();

   void setId( String value );

   String getDescription();

   void setDescription( String value );

   String getParentCost();

   void setParentcost( String value );

   List<String> getSubcosts();

   void setSubcosts( List<String> value );

   String getValueAddedTax();

   void setValueAddedTax( String value );

   /**
    * Each belongs-to flag is a boxed Boolean, so null is possible as well as true and false.
    */
   Boolean getBelongsToReceipt();

   void setBelongsToReceipt( Boolean value );

   Boolean getBelongsToDrive();

   void setBelongsToDrive( Boolean value );

   Boolean getBelongsToTravel();

   void setBelongsToTravel( Boolean value );

   Boolean getBelongsToFInvLine();

   void setBelongsFInvLine( Boolean value );

   String getDatevCostAccount();

   void setDatevCostAccount( String value );

}
