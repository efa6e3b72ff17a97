// Stand-in for the platform's XML schema helper com.cyteto.v20.util.xsd.XsdUtils (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.util.xsd;

import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

public class XsdUtils {

   /**
    * Checks the XML against the schema at the URL (only that it is well formed when the URL is
    * null). Null when it is valid, else what is wrong.
    */
   public static String validate( InputStream xml, URL xsd ) throws Exception {
      try {
         if( xsd == null ) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            factory.newDocumentBuilder().parse( xml );
         } else {
            SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI ).newSchema( xsd )
               .newValidator().validate( new StreamSource( xml ) );
         }
         return null;
      } catch( org.xml.sax.SAXException ex ) {
         return ex.getMessage();
      }
   }

}
