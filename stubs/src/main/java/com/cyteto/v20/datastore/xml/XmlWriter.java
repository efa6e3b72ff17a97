// Stand-in for the platform's XML document writer com.cyteto.v20.datastore.xml.XmlWriter (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore.xml;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Writes a document as one XML file, the form an installation keeps its configuration documents
 * in (config/TYPE_KEY.xml), read back by XmlReader:
 * <pre>
 * &lt;Document type="TYPE"&gt;
 *    &lt;Property name="NAME" type="STRING" value="..."/&gt;           a document property
 *    &lt;Field name="NAME" type="BOOLEAN" value="true"&gt;             a field and its value
 *       &lt;Property name="Type" type="STRING" value="BOOLEAN"/&gt;    a property of the field
 *       &lt;Entry type="STRING" value="..."/&gt;                       an entry of a collection
 *    &lt;/Field&gt;
 * &lt;/Document&gt;
 * </pre>
 * A value's type is its type name (Value.typeName), an empty value has no attribute value, a date
 * is written as milliseconds.
 */
public class XmlWriter {

   /** Chooses the serializer; there is only one here. */
   public static boolean useNewSerializer = false;

   private final Document document;

   public XmlWriter( Document document ) {
      this.document = document;
   }

   /**
    * Writes the document into the file (replacing it), indented when pretty.
    */
   public void write( File file, boolean pretty ) throws IOException {
      org.w3c.dom.Document xml;
      try {
         xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      } catch( ParserConfigurationException ex ) {
         throw new IOException( ex );
      }
      Element root = xml.createElement( "Document" );
      root.setAttribute( "type", document.getType() );
      xml.appendChild( root );
      for( Object name : document.getPropertyNames() ) {
         root.appendChild( value( xml, "Property", (String) name, document.getProperty( (String) name ) ) );
      }
      for( Object name : document.getFieldNames() ) {
         String field = (String) name;
         Element element = value( xml, "Field", field, document.getValue( field ) );
         for( Object property : document.getFieldPropertyNames( field ) ) {
            element.appendChild( value( xml, "Property", (String) property, document.getProperty( field, (String) property ) ) );
         }
         root.appendChild( element );
      }
      file.getAbsoluteFile().getParentFile().mkdirs();
      try {
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
         if( pretty ) {
            transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
            transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "3" );
         }
         transformer.transform( new DOMSource( xml ), new StreamResult( file ) );
      } catch( TransformerException ex ) {
         throw new IOException( ex );
      }
   }

   private static Element value( org.w3c.dom.Document xml, String tag, String name, Value value ) {
      Element element = xml.createElement( tag );
      if( name != null ) {
         element.setAttribute( "name", name );
      }
      element.setAttribute( "type", Value.typeName( value.getType() ) );
      if( value.getType() == Value.TYPE_COLLECTION ) {
         for( Value entry : value.collectionValue() ) {
            element.appendChild( value( xml, "Entry", null, entry ) );
         }
      } else if( !value.isNull() ) {
         element.setAttribute( "value", value.getObject() instanceof Date
            ? String.valueOf( ( (Date) value.getObject() ).getTime() ) : value.stringValue() );
      }
      return element;
   }

}
