// Stand-in for the platform's XML layout com.cyteto.v20.util.xml.XmlStyle (the platform is not
// available here): how written XML is indented. Holds only the members the project calls.
package com.cyteto.v20.util.xml;

public class XmlStyle {

   final String indent;
   final String newline;

   private XmlStyle( String indent, String newline ) {
      this.indent = indent;
      this.newline = newline;
   }

   /** One element a line, indented by two spaces a level. */
   public static XmlStyle DEFAULT() {
      return new XmlStyle( "  ", "\n" );
   }

}
