package de.norvovex.api.tracking;

import com.cyteto.v20.util.time.PureDate;

/**
 * The Absence entity of the REST API, as its bean AbsenceBean holds it.
 */
public interface Absence {

   String getId();

   void setId( String value );

   String getEmployee();

   void setEmployee( String value );

   String getAbsenceType();

   void setAbsenceType( String value );

   PureDate getDate();

   void setDate( PureDate value );

   /**
    * Duration is a boxed Double, so it may be null rather than zero.
    */
   Double getDuration();

   void setDuration( Double value );

}
