/*
 * Reads the project, customer and confirmationHeader query parameters of a request into a filter
 * for listing confirmation lines. It builds on whatever DefaultFilter takes from the same
 * resource. Each field is written once, in the constructor, and is read back through its getter.
 */
package de.norvovex.api.accounting;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing order confirmation lines.
 */
@ApiNote( "Filter criteria for order confirmation lines" )
public class ConfirmationLineFilter extends DefaultFilter {

   private String project;
   private String customer;
   private String confirmationHeader;


   @ApiNote( "Confirmation lines of the project with this id" )
   @ApiSample( "1234" )
   public String getProject() {
      return project;
   }


   @ApiNote( "Confirmation lines of the customer with this id" )
   @ApiSample( "100" )
   public String getCustomer() {
      return customer;
   }


   @ApiNote( "Lines of the confirmation with this id" )
   @ApiSample( "2013-0001" )
   public String getConfirmationHeader() {
      return confirmationHeader;
   }


   public ConfirmationLineFilter( ServerResource resource ) {
      super( resource );
      // A null resource skips all three parameters and leaves every field null after the base
      // constructor has run.
      if ( resource == null ) {
         return;
      }
      String param;

      // Each parameter follows the same steps: take the first query value, or null, pass it
      // through decode, and assign it only when the J.notNull check passes.
      param = decode( resource.getQueryValue( "project" ) );
      if ( J.notNull( param ) ) {
         project = param;
      }

      param = decode( resource.getQueryValue( "customer" ) );
      if ( J.notNull( param ) ) {
         customer = param;
      }

      // For ?confirmationHeader=2013-0001 the text 2013-0001 is decoded and, if it passes the
      // check, is returned by getConfirmationHeader.
      param = decode( resource.getQueryValue( "confirmationHeader" ) );
      if ( J.notNull( param ) ) {
         confirmationHeader = param;
      }
   }

}
