// Stand-in for the platform's document type definition
// com.cyteto.v20.document.template.DocumentTemplate (the platform is not available here). Holds
// only the members the project calls.
package com.cyteto.v20.document.template;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.List;
import java.util.Map;

/**
 * The definition of a document type: its name, its fields in order and its properties.
 */
public interface DocumentTemplate extends Iterable<DocumentField> {

   /**
    * The fields in order.
    */
   public default java.util.Iterator<DocumentField> iterator() {
      java.util.List<DocumentField> fields = new java.util.ArrayList<DocumentField>();
      for( int i = 0; i < size(); i++ ) {
         fields.add( getField( i ) );
      }
      return fields.iterator();
   }

   /**
    * The document type name.
    */
   public String getType();

   /**
    * The value type of the field (Value.TYPE_...).
    */
   public byte getType( String field );

   public String getDatastore();

   public int size();

   public DocumentField getField( String name );

   public DocumentField getField( int index );

   public int getIndex( String name );

   public String getName( int index );

   public java.util.Iterator<String> getNames();

   /**
    * Whether the type has the field.
    */
   public boolean has( String name );

   /**
    * The same as has: whether the type has the field.
    */
   public boolean hasValue( String name );

   /**
    * A property of the type, or null.
    */
   public Value getProperty( String name );

   public Map<String, Value> getProperties();

   /**
    * The "Icon" property, or null.
    */
   public String getIcon();

   /**
    * A new, unsaved document of the type with every field at its default.
    */
   public Document createNew( Application application, Datastore datastore );

   /**
    * The same as createNew.
    */
   public Document createQuietly( Application application, Datastore datastore );


   /**
    * Adds the field to the type (a field of the same name is replaced).
    */
   public void add( DocumentField field );
}
