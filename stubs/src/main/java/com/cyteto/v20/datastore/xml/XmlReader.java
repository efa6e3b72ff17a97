// Stand-in for the platform's XML document reader com.cyteto.v20.datastore.xml.XmlReader (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore.xml;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.TemplateValues;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a document from an XML file in the form XmlWriter writes.
 */
public class XmlReader {

   public static Document read( File file, String clientId )
      throws IOException, SAXException, ParserConfigurationException {
      return read( file, clientId, null );
   }

   /**
    * The document in the file, of the client, for the application (may be null).
    */
   public static Document read( File file, String clientId, Application application )
      throws IOException, SAXException, ParserConfigurationException {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file ).getDocumentElement();
      Document document = new Document( application );
      document.setType( root.getAttribute( "type" ) );
      document.setClientId( clientId );
      for( Node node = root.getFirstChild(); node != null; node = node.getNextSibling() ) {
         if( !( node instanceof Element ) ) {
            continue;
         }
         Element element = (Element) node;
         String name = element.getAttribute( "name" );
         if( element.getTagName().equals( "Property" ) ) {
            document.setProperty( name, value( element ) );
         } else if( element.getTagName().equals( "Field" ) ) {
            document.setValue( name, value( element ) );
            for( Node child = element.getFirstChild(); child != null; child = child.getNextSibling() ) {
               if( child instanceof Element && ( (Element) child ).getTagName().equals( "Property" ) ) {
                  document.setProperty( name, ( (Element) child ).getAttribute( "name" ), value( (Element) child ) );
               }
            }
         }
      }
      return document;
   }

   private static Value value( Element element ) throws IOException {
      byte type = TemplateValues.type( element.getAttribute( "type" ) );
      Value value = new Value( type );
      if( type == Value.TYPE_COLLECTION ) {
         for( Node child = element.getFirstChild(); child != null; child = child.getNextSibling() ) {
            if( child instanceof Element && ( (Element) child ).getTagName().equals( "Entry" ) ) {
               value.collectionValue().add( value( (Element) child ) );
            }
         }
      } else if( element.hasAttribute( "value" ) ) {
         String text = element.getAttribute( "value" );
         if( type == Value.TYPE_DATE || type == Value.TYPE_DATETIME ) {
            value.setValue( new Date( Long.parseLong( text ) ) );
         } else if( type == Value.TYPE_DOCUMENT_LINK ) {
            try {
               value.setValue( new DocumentLink( text ) );
            } catch( MalformedDocumentLinkException ex ) {
               throw new IOException( ex );
            }
         } else {
            value = new Value( text, type );
         }
      }
      return value;
   }

}
