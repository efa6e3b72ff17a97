/*
 * Declares the vehicle entity of the REST API as getter and setter pairs. It holds id, employee
 * and make strings, three Double values, three PureDate dates, a registration document string, a
 * company car flag and a note.
 */
package de.norvovex.api.baseData;

import com.cyteto.v20.util.time.PureDate;

/**
 * The Vehicle entity of the REST API, as its bean VehicleBean holds it.
 */
public interface Vehicle {

   String getId();

   void setId( String s );

   String getEmployee();

   void setEmployee( String s );

   String getMake();

   void setMake( String s );

   Double getPrice();

   void setPrice( Double d );

   Double getPriceExternal();

   void setPriceExternal( Double d );

   Double getDistanceFlatRatePassenger();

   void setDistanceFlatRatePassenger( Double d );

   PureDate getRegistrationDate();

   void setRegistrationDate( PureDate d );

   PureDate getASUDate();

   void setASUDate( PureDate d );

   PureDate getTUEVDate();

   void setTUEVDate( PureDate d );

   String getRegistrationDocument();

   void setRegistrationDocument( String s );

   /**
    * The flag is a boxed Boolean, so it can be null as well as true or false.
    */
   Boolean getCompanyCar();

   void setCompanyCar( Boolean b );

   String getNote();

   void setNote( String s );

}
