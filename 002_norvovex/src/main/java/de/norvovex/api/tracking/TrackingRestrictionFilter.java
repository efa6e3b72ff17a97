/*
 * Reads which tracking restrictions to list from the request's query parameters, once
 * DefaultFilter's constructor has received the resource. By default only the authenticated user's
 * entries are asked for, and giving another employee's id clears that unless the query decides it
 * itself.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing tracking restrictions.
 */
@ApiNote( "Filter criteria for tracking restrictions" )
public class TrackingRestrictionFilter extends DefaultFilter {

   private String employeeId;

   private boolean showMine = true;


   @ApiNote( "Find only entities of authenticated user" )
   @ApiSample( "true" )
   public boolean getShowMine() {
      return showMine;
   }


   @ApiNote( "Show entities of employee with this id" )
   @ApiSample( "100" )
   public String getEmployeeId() {
      return employeeId;
   }


   public TrackingRestrictionFilter( ServerResource resource ) {
      super( resource );
      // A null resource leaves the defaults, showMine true and employeeId null.
      if ( resource == null ) {
         return;
      }
      String param;

      // Remembers an explicit showMine so the employeeId branch can respect it: with
      // ?employeeId=100 showMine becomes false, with ?employeeId=100&showMine=true it stays true.
      boolean showMineIsGiven = false;
      param = resource.getQueryValue( "showMine" );
      if ( J.notNull( param ) ) {
         showMine = Value.toBoolean( param );
         showMineIsGiven = true;
      }
      param = decode( resource.getQueryValue( "employeeId" ) );
      if ( J.notNull( param ) ) {
         employeeId = param;
         if ( !showMineIsGiven ) {
            showMine = false;
         }
      }
   }

}
