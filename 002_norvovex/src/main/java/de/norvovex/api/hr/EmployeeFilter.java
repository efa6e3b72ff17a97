/*
 * Reads four optional query parameters of an employee listing request, on top of the common
 * parameters that DefaultFilter reads. userId is converted to a Long and activeOnly to a boolean.
 * The two name parameters are decoded and kept as text.
 */
package de.norvovex.api.hr;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing employees.
 */
@ApiNote( "Filter criteria for employees" )
public class EmployeeFilter extends DefaultFilter {

   /**
    * Boxed, so it stays null when no userId is given.
    */
   private Long userId;
   /**
    * A primitive, so it is false unless activeOnly is given.
    */
   private boolean activeOnly;
   private String lastName;
   private String firstName;


   @ApiNote( "The employee of the user with this id" )
   @ApiSample( "17" )
   public Long getUserId() {
      return userId;
   }


   @ApiNote( "Only active employees" )
   @ApiSample( "true" )
   public boolean getActiveOnly() {
      return activeOnly;
   }


   @ApiNote( "Employees whose last name contains this text" )
   @ApiSample( "Miller" )
   public String getLastName() {
      return lastName;
   }


   @ApiNote( "Employees whose first name contains this text" )
   @ApiSample( "Anna" )
   public String getFirstName() {
      return firstName;
   }


   public EmployeeFilter( ServerResource resource ) {
      super( resource );
      if ( resource == null ) {
         return;
      }
      String param;

      // userId and activeOnly are read without decode, unlike the two name parameters below.
      param = resource.getQueryValue( "userId" );
      if ( J.notNull( param ) ) {
         // The text goes through Value.toInt and is then turned into a Long by Long.valueOf.
         userId = Long.valueOf( Value.toInt( param ) );
      }

      param = resource.getQueryValue( "activeOnly" );
      if ( J.notNull( param ) ) {
         activeOnly = Value.toBoolean( param );
      }

      // Name values are decoded first. If J.notNull rejects one, its field stays null.
      param = decode( resource.getQueryValue( "lastName" ) );
      if ( J.notNull( param ) ) {
         lastName = param;
      }

      param = decode( resource.getQueryValue( "firstName" ) );
      if ( J.notNull( param ) ) {
         firstName = param;
      }
   }

}
