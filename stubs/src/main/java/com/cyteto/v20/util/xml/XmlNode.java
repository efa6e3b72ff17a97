// Stand-in for the platform's XML element com.cyteto.v20.util.xml.XmlNode (the platform is not available
// here): an element with its attributes (in the order set) and child elements. Holds only the members
// the project calls.
package com.cyteto.v20.util.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XmlNode {

   private final String name;
   private final Map<String, String> attributes = new LinkedHashMap<String, String>();
   private final List<XmlNode> children = new ArrayList<XmlNode>();

   XmlNode( String name ) {
      this.name = name;
   }

   /** Adds a child element of that name and returns it. */
   public XmlNode add( String name ) {
      XmlNode child = new XmlNode( name );
      children.add( child );
      return child;
   }

   public XmlNode setAttribute( String name, Object value ) {
      attributes.put( name, String.valueOf( value ) );
      return this;
   }

   void write( StringBuilder text, XmlStyle style, int depth ) {
      for( int i = 0; i < depth; i++ ) {
         text.append( style.indent );
      }
      text.append( '<' ).append( name );
      for( Map.Entry<String, String> attribute : attributes.entrySet() ) {
         text.append( ' ' ).append( attribute.getKey() ).append( "=\"" ).append( escape( attribute.getValue() ) ).append( '"' );
      }
      if( children.isEmpty() ) {
         text.append( "/>" ).append( style.newline );
         return;
      }
      text.append( '>' ).append( style.newline );
      for( XmlNode child : children ) {
         child.write( text, style, depth + 1 );
      }
      for( int i = 0; i < depth; i++ ) {
         text.append( style.indent );
      }
      text.append( "</" ).append( name ).append( '>' ).append( style.newline );
   }

   private static String escape( String value ) {
      return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
   }

}
