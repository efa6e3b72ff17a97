/*
 * Declares getter and setter pairs for a project: number, active marker, description, planned
 * begin and end, external flag, customer, contact, unit, and string lists of managers, team
 * members and subprojects.
 */
package de.norvovex.api.project;

import com.cyteto.v20.util.time.PureDate;
import java.util.List;

/**
 * The Project entity of the REST API, as its bean ProjectBean holds it.
 */
public interface Project {

   String getId();

   void setId( String value );

   String getNumber();

   void setNumber( String value );

   /**
    * The active marker is typed String, not Boolean as external is, so callers compare its text
    * instead of testing a flag.
    */
   String getActive();

   void setActive( String value );

   String getDescription();

   void setDescription( String value );

   PureDate getProjectBeginDatePlanning();

   void setProjectBeginDatePlanning( PureDate value );

   PureDate getProjectEndDatePlanning();

   void setProjectEndDatePlanning( PureDate value );

   Boolean getExternal();

   void setExternal( Boolean value );

   String getCustomer();

   void setCustomer( String value );

   String getContact();

   void setContact( String value );

   String getUnit();

   void setUnit( String value );

   List<String> getProjectManagers();

   void setProjectManagers( List<String> value );

   List<String> getProjectTeam();

   void setProjectTeam( List<String> value );

   List<String> getSubprojects();

   void setSubprojects( List<String> value );

}
