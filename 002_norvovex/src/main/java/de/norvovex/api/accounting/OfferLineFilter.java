/*
 * Reads the project, customer and offerHeader query parameters of a request into a filter for
 * listing offer lines. It builds on whatever DefaultFilter takes from the same resource. The
 * fields are written only in the constructor and are reported by their getters.
 */
package de.norvovex.api.accounting;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing offer lines.
 */
@ApiNote( "Filter criteria for offer lines" )
public class OfferLineFilter extends DefaultFilter {

   private String project;
   private String customer;
   private String offerHeader;


   @ApiNote( "Offer lines of the project with this id" )
   @ApiSample( "1234" )
   public String getProject() {
      return project;
   }


   @ApiNote( "Offer lines of the customer with this id" )
   @ApiSample( "100" )
   public String getCustomer() {
      return customer;
   }


   @ApiNote( "Lines of the offer with this id" )
   @ApiSample( "2013-0001" )
   public String getOfferHeader() {
      return offerHeader;
   }


   public OfferLineFilter( ServerResource resource ) {
      super( resource );
      // With a null resource, all three fields stay null after the base constructor has run.
      if ( resource == null ) {
         return;
      }
      String param;

      // Each parameter takes the first query value, or null, passes it through decode, and assigns
      // it only if the J.notNull check passes.
      param = decode( resource.getQueryValue( "project" ) );
      if ( J.notNull( param ) ) {
         project = param;
      }

      param = decode( resource.getQueryValue( "customer" ) );
      if ( J.notNull( param ) ) {
         customer = param;
      }

      // For ?offerHeader=2013-0001 the decoded text becomes the result of getOfferHeader, while an
      // absent parameter leaves it null.
      param = decode( resource.getQueryValue( "offerHeader" ) );
      if ( J.notNull( param ) ) {
         offerHeader = param;
      }
   }

}
