// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.html.Text (the renderer is not rebuilt here): a
// piece of text of an HTML page, written as escaped HTML. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.html;

public class Text {

   private final String text;
   private boolean bold;
   private int size;

   public Text( String text ) {
      this.text = text;
   }

   public void setBold( boolean bold ) {
      this.bold = bold;
   }

   /** HTML font size 1..7; 0 keeps the page's size. */
   public void setSize( int size ) {
      this.size = size;
   }

   public String toString() {
      String html = text == null ? "" : text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
      if( bold ) {
         html = "<b>" + html + "</b>";
      }
      if( size > 0 ) {
         html = "<font size=\"" + size + "\">" + html + "</font>";
      }
      return html;
   }

}
