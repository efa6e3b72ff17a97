package de.norvovex.api.project;

/**
 * The Occupation entity of the REST API, as its bean OccupationBean holds it.
 */
public interface Occupation {

   String getId();

   void setId( String value );

   String getDescription();

   void setDescription( String value );

   String getParentOccupation();

   void setParentOccupation( String value );

   String getNote();

   void setNote( String value );

   /**
    * Both flags are primitive booleans and are never null; hourlyPrice is a Double and may be
    * null.
    */
   boolean getActiveOccupation();

   void setActiveOccupation( boolean value );

   boolean getTravelOccupation();

   void setTravelOccupation( boolean value );

   Double getHourlyPrice();

   void setHourlyPrice( Double value );

}
