// Stand-in for the platform's document type definition read from a document
// com.cyteto.v20.document.template.impl.DocumentBasedTemplate (the platform is not available here).
package com.cyteto.v20.document.template.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A document type defined by a definition document (as DocumentHelper builds it): its value
 * "DocumentType" names the type, every other field is a field of the type with the definition's
 * field properties ("Type" the type name, "Caption", "IsRequired" ...), and the document
 * properties are the type's properties.
 */
public class DocumentBasedTemplate implements DocumentTemplate {

   private final String type;
   private final com.cyteto.v20.document.DocumentLink definitionLink;
   private final String datastoreName;
   private final Map<String, DocumentField> fields = new LinkedHashMap<String, DocumentField>();
   private final Map<String, Value> properties = new LinkedHashMap<String, Value>();

   /**
    * @param datastoreName the datastore the type belongs to
    */
   public DocumentBasedTemplate( Document definition, String datastoreName, boolean unused ) {
      String named = definition.hasValue( DocumentHelper.DOCUMENT_TYPE ) ? definition.stringValue( DocumentHelper.DOCUMENT_TYPE ) : null;
      // a prototype document of the type (without the field DocumentType) gives its own type
      this.type = named != null ? named : definition.getType();
      this.definitionLink = definition.createDocumentLink();
      this.datastoreName = datastoreName;
      for( Object name : definition.getFieldNames() ) {
         String field = (String) name;
         // the definition's own key (a stored definition's DocumentTemplate) is no field of the type, nor
         // DocumentType unless the definition gives it a type (a type's own field DocumentType)
         if( field.equals( DocumentHelper.DOCUMENT_TYPE ) && definition.getProperty( field, "Type" ) == null
               || field.equals( definition.getType() ) ) {
            continue;
         }
         Value typeName = definition.getProperty( field, "Type" );
         SimpleDocumentField documentField =
            new SimpleDocumentField( field, TemplateValues.type( typeName == null ? null : typeName.stringValue() ) );
         for( Object property : definition.getFieldPropertyNames( field ) ) {
            Value value = definition.getProperty( field, (String) property );
            documentField.getPropertiesMap().put( (String) property, value );
         }
         fields.put( field, documentField );
      }
      for( Object property : definition.getPropertyNames() ) {
         properties.put( (String) property, definition.getProperty( (String) property ) );
      }
   }

   /**
    * The link to the definition document the type is read from.
    */
   public com.cyteto.v20.document.DocumentLink getDocumentLink() {
      return definitionLink;
   }

   public String getType() {
      return type;
   }

   public byte getType( String field ) {
      DocumentField f = getField( field );
      return f == null ? Value.TYPE_STRING : f.getType();
   }

   public String getDatastore() {
      return datastoreName;
   }

   public int size() {
      return fields.size();
   }

   public DocumentField getField( String name ) {
      return fields.get( name );
   }

   public DocumentField getField( int index ) {
      return getField( getName( index ) );
   }

   public int getIndex( String name ) {
      return new ArrayList<String>( fields.keySet() ).indexOf( name );
   }

   public String getName( int index ) {
      return new ArrayList<String>( fields.keySet() ).get( index );
   }

   public java.util.Iterator<String> getNames() {
      return new ArrayList<String>( fields.keySet() ).iterator();
   }

   public boolean has( String name ) {
      return fields.containsKey( name );
   }

   public boolean hasValue( String name ) {
      return has( name );
   }

   public Value getProperty( String name ) {
      return properties.get( name );
   }

   public Map<String, Value> getProperties() {
      return properties;
   }

   public String getIcon() {
      Value icon = getProperty( "Icon" );
      return icon == null ? null : icon.stringValue();
   }

   public Document createNew( Application application, Datastore datastore ) {
      Document document = new DocumentImpl( application );
      if( datastore != null ) {
         document.setDatastore( datastore );
      }
      document.setType( type );
      // the type's own properties (e.g. the file name of an export target) are the document's
      for( Map.Entry<String, Value> property : properties.entrySet() ) {
         document.setProperty( property.getKey(), property.getValue() );
      }
      for( DocumentField field : fields.values() ) {
         document.setValue( field.getName(), field.getDefaultValue() );
         for( Map.Entry<String, Value> property : field.getPropertiesMap().entrySet() ) {
            document.setProperty( field.getName(), property.getKey(), property.getValue() );
         }
      }
      return document;
   }

   public Document createQuietly( Application application, Datastore datastore ) {
      return createNew( application, datastore );
   }


   public void add( DocumentField field ) {
      fields.put( field.getName(), field );
   }
}
