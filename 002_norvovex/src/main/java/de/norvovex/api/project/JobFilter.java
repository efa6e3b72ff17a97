/*
 * Turns the query parameters showMine, employeeId and activeJobs into job-listing criteria, with
 * showMine starting true unless the request changes it.
 */
package de.norvovex.api.project;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing jobs.
 */
@ApiNote( "Filter criteria for jobs" )
public class JobFilter extends DefaultFilter {

   private String employeeId;

   /**
    * True by default, so a request with no parameters asks only for the authenticated user's jobs.
    */
   private boolean showMine = true;
   private boolean activeJobs;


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


   @ApiNote( "Only open jobs of active projects" )
   @ApiSample( "true" )
   public boolean getActiveJobs() {
      return activeJobs;
   }


   public JobFilter( ServerResource resource ) {
      super( resource );
      if ( resource == null ) {
         return;
      }
      String param;

      // showMine is read before employeeId so the code knows whether it was sent explicitly:
      // ?employeeId=100 alone gives showMine false, while ?employeeId=100&showMine=true keeps it
      // true.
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

      // activeJobs is read without decode and stays false when absent or when the resource is
      // null.
      param = resource.getQueryValue( "activeJobs" );
      if ( J.notNull( param ) ) {
         activeJobs = Value.toBoolean( param );
      }
   }

}
