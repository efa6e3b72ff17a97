/*
 * Declares getter and setter pairs for a project job: number, description, closing date,
 * occupation, project, employee, planned begin and end, external flag and price, free flag, top
 * project, and a map of extra fields.
 */
package de.norvovex.api.project;

import com.cyteto.v20.util.time.PureDate;

import java.util.Map;

/**
 * The Job entity of the REST API, as its bean JobBean holds it.
 */
public interface Job {

   String getId();

   void setId( String value );

   String getNumber();

   void setNumber( String value );

   String getDescription();

   void setDescription( String value );

   PureDate getClosed();

   void setClosed( PureDate value );

   String getOccupation();

   void setOccupation( String value );

   String getProject();

   void setProject( String value );

   String getEmployee();

   void setEmployee( String value );

   PureDate getBeginDatePlanning();

   void setBeginDatePlanning( PureDate value );

   PureDate getEndDatePlanning();

   void setEndDatePlanning( PureDate value );

   Boolean getExternal();

   void setExternal( Boolean value );

   Double getExternalPrice();

   void setExternalPrice( Double value );

   Boolean getFree();

   void setFree( Boolean value );

   String getTopProject();

   void setTopProject( String value );

   /**
    * Extra fields travel as a map from name to untyped Object value, so their types depend on
    * whoever fills the map.
    */
   Map<String, Object> getBsmExtraFields();

   void setBsmExtraFields( Map<String, Object> bsmExtraFields );

}
