// Stand-in for the platform's XML document builder com.cyteto.v20.util.xml.Xml (the platform is not
// available here): a tree of elements with attributes, written out as XML text. Holds only the members
// the project calls.
package com.cyteto.v20.util.xml;

public class Xml {

   private XmlNode root;

   /** Makes an element of that name the document's root and returns it. */
   public XmlNode setRoot( String name ) {
      root = new XmlNode( name );
      return root;
   }

   /** The document as XML text, laid out as the style says. */
   public String format( XmlStyle style ) {
      StringBuilder text = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" ).append( style.newline );
      if( root != null ) {
         root.write( text, style, 0 );
      }
      return text.toString();
   }

}
