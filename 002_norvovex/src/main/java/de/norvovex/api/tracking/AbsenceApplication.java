package de.norvovex.api.tracking;

import com.cyteto.v20.util.time.PureDate;

/**
 * The AbsenceApplication entity of the REST API, as its bean AbsenceApplicationBean holds it.
 */
public interface AbsenceApplication {

   String getId();

   void setId( String value );

   String getEmployee();

   void setEmployee( String value );

   String getAbsenceType();

   void setAbsenceType( String value );

   PureDate getStartDate();

   void setStartDate( PureDate value );

   PureDate getEndDate();

   void setEndDate( PureDate value );

   /**
    * The getter returns a Boolean, but the setter takes a primitive boolean, so null cannot be set
    * through it.
    */
   Boolean getIsDeleteRequest();

   void setIsDeleteRequest( boolean value );

   String getComment();

   void setComment( String value );

}
