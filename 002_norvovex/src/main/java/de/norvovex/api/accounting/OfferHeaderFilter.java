/*
 * Reads the project and customer query parameters of a request into a filter for listing offers.
 * It builds on whatever DefaultFilter takes from the same resource. The fields are set only in the
 * constructor.
 */
package de.norvovex.api.accounting;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing offers.
 */
@ApiNote( "Filter criteria for offers" )
public class OfferHeaderFilter extends DefaultFilter {

   private String project;
   private String customer;


   @ApiNote( "Offers of the project with this id" )
   @ApiSample( "1234" )
   public String getProject() {
      return project;
   }


   @ApiNote( "Offers of the customer with this id" )
   @ApiSample( "100" )
   public String getCustomer() {
      return customer;
   }


   public OfferHeaderFilter( ServerResource resource ) {
      super( resource );
      // A null resource leaves both fields null once the base constructor has run.
      if ( resource == null ) {
         return;
      }
      String param;

      // The first query value, or null, is passed through decode. It is stored only when the
      // J.notNull check passes, so a missing parameter yields a null getter result.
      param = decode( resource.getQueryValue( "project" ) );
      if ( J.notNull( param ) ) {
         project = param;
      }

      param = decode( resource.getQueryValue( "customer" ) );
      if ( J.notNull( param ) ) {
         customer = param;
      }
   }

}
