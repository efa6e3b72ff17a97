// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.views.NewDocumentLink (the renderer is not
// rebuilt here): the link of a row not yet saved in a list field of a view ("<field>:<index>"). Holds only
// the members the project calls.
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.gui5.Gui5Ref;

public class NewDocumentLink extends com.cyteto.v20.document.DocumentLink {

   private final String field;
   private final int index;
   private Gui5Ref parent;
   private Document document;

   public NewDocumentLink( String field, int index ) {
      this.field = field;
      this.index = index;
   }

   public NewDocumentLink( String field, int index, Gui5Ref parent, Document document ) {
      this( field, index );
      this.parent = parent;
      this.document = document;
   }

   /**
    * Reads "<field>:<index>".
    *
    * @throws com.cyteto.v20.document.MalformedDocumentLinkException if the text is no such link
    */
   public static NewDocumentLink parse( String text ) throws com.cyteto.v20.document.MalformedDocumentLinkException {
      int colon = text == null ? -1 : text.lastIndexOf( ':' );
      try {
         if( colon >= 0 ) {
            return new NewDocumentLink( text.substring( 0, colon ), Integer.parseInt( text.substring( colon + 1 ) ) );
         }
      } catch( NumberFormatException e ) {
         // not a row link
      }
      throw new com.cyteto.v20.document.MalformedDocumentLinkException( "No row link: " + text );
   }

   public String getField() {
      return field;
   }

   public int getIndex() {
      return index;
   }

   public Document getDocument() {
      return document;
   }

   /** The list field stands for the type of the row. */
   public String getType() {
      return field;
   }

   public boolean equals( Object o ) {
      return o instanceof NewDocumentLink && toString().equals( o.toString() );
   }

   public int hashCode() {
      return toString().hashCode();
   }

   public String toString() {
      return field + ":" + index;
   }

}
