/*
 * Collects four optional criteria for the comment listing, ticketId, type, title and text, from
 * the request query; each is run through the inherited decode and kept only if present, so the
 * fields are independent and any combination can be sent.
 */
package de.norvovex.api.productmanagement;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing comments.
 */
@ApiNote( "Filter criteria for comments" )
public class CommentFilter extends DefaultFilter {

   private String ticketId;
   private String type;
   private String title;
   private String text;


   @ApiNote( "Comments of the ticket with this id" )
   @ApiSample( "4711" )
   public String getTicketId() {
      return ticketId;
   }


   @ApiNote( "Comments of this type" )
   @ApiSample( "Note" )
   public String getType() {
      return type;
   }


   @ApiNote( "Comments whose title contains this text" )
   @ApiSample( "Crash" )
   public String getTitle() {
      return title;
   }


   @ApiNote( "Comments whose text contains this text" )
   @ApiSample( "login" )
   public String getText() {
      return text;
   }


   /**
    * A null resource returns right after the super call, so all four criteria stay null.
    */
   public CommentFilter( ServerResource resource ) {
      super( resource );
      if ( resource == null ) {
         return;
      }
      String param;

      // Same pattern for every parameter: decode, then assign only when the J.notNull check
      // passes; for example ?type=Note&title=Crash sets type and title and leaves ticketId and
      // text null.
      param = decode( resource.getQueryValue( "ticketId" ) );
      if ( J.notNull( param ) ) {
         ticketId = param;
      }

      param = decode( resource.getQueryValue( "type" ) );
      if ( J.notNull( param ) ) {
         type = param;
      }

      param = decode( resource.getQueryValue( "title" ) );
      if ( J.notNull( param ) ) {
         title = param;
      }

      param = decode( resource.getQueryValue( "text" ) );
      if ( J.notNull( param ) ) {
         text = param;
      }
   }

}
