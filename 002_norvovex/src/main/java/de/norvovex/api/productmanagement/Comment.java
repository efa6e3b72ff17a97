/*
 * Declares getter and setter pairs for a product-management comment: id, ticket, number, type,
 * title, text, and who created and last changed it, and when.
 */
package de.norvovex.api.productmanagement;

import java.util.Date;

/**
 * The Comment entity of the REST API, as its bean CommentBean holds it.
 */
public interface Comment {

   String getId();

   void setId( String value );

   String getTicket();

   void setTicket( String value );

   /**
    * The number is a boxed Integer, so an implementation may report null when none is set.
    */
   Integer getNumber();

   void setNumber( Integer value );

   String getType();

   void setType( String value );

   String getTitle();

   void setTitle( String value );

   String getText();

   void setText( String value );

   String getCreatedBy();

   void setCreatedBy( String value );

   Date getCreationDate();

   void setCreationDate( Date value );

   String getChangedBy();

   void setChangedBy( String value );

   Date getChangedDate();

   void setChangedDate( Date value );

}
