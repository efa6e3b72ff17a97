/*
 * Declares get/set pairs for one meal record of the REST API: the project, travel and employee it
 * belongs to as strings, its day as a PureDate without time of day, and its food cost, number,
 * amount and receipt.
 */
package de.norvovex.api.tracking;

import com.cyteto.v20.util.time.PureDate;

/**
 * The Food entity of the REST API, as its bean FoodBean holds it.
 */
public interface Food {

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

   String getFoodCost();

   void setFoodCost( String value );

   Integer getNumber();

   void setNumber( Integer value );

   Double getAmount();

   void setAmount( Double value );

   String getReceipt();

   void setReceipt( String value );

}
