// Stand-in for the platform's field definition com.cyteto.v20.document.template.DocumentField (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document.template;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Map;

/**
 * One field of a document type: its name, value type (Value.TYPE_...) and properties such as
 * Caption, IsRequired, Visible, Size, AllowedDocumentType.
 */
public interface DocumentField {

   public String getName();

   public byte getType();

   /**
    * The property, or null when the field does not have it.
    */
   public Value getProperty( String name );

   /**
    * The property named as the constant, or null when the field does not have it.
    */
   public default Value getProperty( com.cyteto.bsm.api.document.FieldProperty property ) {
      return getProperty( property.name() );
   }

   /**
    * The property, or the default value when the field has none.
    */
   public default Value getProperty( String name, Value defaultValue ) {
      Value value = getProperty( name );
      return value == null || value.isNull() ? defaultValue : value;
   }

   /**
    * Whether the field's values are chosen from a list (properties Collection, Query or an allowed
    * document type).
    */
   public default boolean hasValueSelection() {
      Value collection = getProperty( "Collection" );
      Value query = getProperty( "Query" );
      String type = getAllowedDocumentType();
      return collection != null && !collection.isNull() || query != null && !query.isNull()
         || type != null && type.length() > 0;
   }

   /**
    * The value as the user reads it: the caption of a linked document, else the caption of the
    * value in the field's caption category.
    */
   public default String formatAndLocalize( com.cyteto.v20.application.Application application, Value value ) {
      if( value == null || value.isNull() ) {
         return "";
      }
      if( value.getType() == Value.TYPE_DOCUMENT_LINK ) {
         return application.getCaption( value.documentLinkValue() );
      }
      return application.getCaption( getCaptionsCategory(), value.stringValue() );
   }

   public default String getCaptionsCategory() {
      Value value = getProperty( "CaptionsCategory" );
      return value == null || value.isNull() ? getName() : value.stringValue();
   }

   /**
    * The values the field may take: the named value list (property Collection), else links to the
    * documents of the allowed type; null when the field offers no choice.
    */
   public default com.cyteto.v20.document.ValueList getAvailableValues( com.cyteto.v20.application.Application application,
         com.cyteto.v20.document.Document document, com.cyteto.v20.gui.view.FieldComponent component ) {
      Value collection = getProperty( "Collection" );
      if( collection != null && !collection.isNull() ) {
         com.cyteto.v20.document.ValueList values = application.getCollectionManager().getCollection( collection.stringValue() );
         return values == null ? null : new com.cyteto.v20.document.ValueList( values );
      }
      String type = getAllowedDocumentType();
      if( type == null || type.length() == 0 ) {
         return null;
      }
      com.cyteto.v20.document.ValueList values = new com.cyteto.v20.document.ValueList();
      for( com.cyteto.v20.document.Document option : application.perform( com.cyteto.v20.datastore.Query.create( true, type ) ) ) {
         values.add( new Value( option.createDocumentLink() ) );
      }
      return values;
   }

   public Map<String, Value> getPropertiesMap();

   public void setProperty( String name, String value );

   public void setProperty( String name, boolean value );

   public default void setProperty( String name, Value value ) {
      getPropertiesMap().put( name, value );
   }

   public LocalizedString getCaption();

   public String getAllowedDocumentType();

   public Value getDefaultValue();

   /** The field's size; null when it has none. */
   public Integer getSize();

   public boolean isRequired();

   public boolean isVisible();

   public boolean isEnabled();

   public boolean isDescriptive();

   public boolean isPersistent();

   /**
    * The values the field offers for selection: for a link field, links to all stored documents
    * of the allowed type; otherwise none.
    */
   public default ValueList getAvailableValues( Application application ) {
      ValueList values = new ValueList();
      if( getAllowedDocumentType() != null ) {
         for( Document document : application.perform( Query.create( false, getAllowedDocumentType() ) ) ) {
            values.add( new Value( document ) );
         }
      }
      return values;
   }

   /**
    * The value type as the REST layer names it.
    */
   public default com.cyteto.bsm.api.document.ValueType getValueType() {
      switch( getType() ) {
         case Value.TYPE_INT:
            return com.cyteto.bsm.api.document.ValueType.INTEGER;
         case Value.TYPE_DOUBLE:
            return com.cyteto.bsm.api.document.ValueType.FLOAT;
         case Value.TYPE_BOOLEAN:
            return com.cyteto.bsm.api.document.ValueType.BOOLEAN;
         case Value.TYPE_DATE:
            return com.cyteto.bsm.api.document.ValueType.DATE;
         case Value.TYPE_DATETIME:
            return com.cyteto.bsm.api.document.ValueType.DATETIME;
         case Value.TYPE_COLLECTION:
            return com.cyteto.bsm.api.document.ValueType.COLLECTION;
         case Value.TYPE_DOCUMENT_LINK:
            return com.cyteto.bsm.api.document.ValueType.DOCUMENT_LINK;
         default:
            return com.cyteto.bsm.api.document.ValueType.STRING;
      }
   }

   /**
    * The values offered for the field of the document: the list its field property Collection
    * names there, else the one of the definition.
    */
   public default com.cyteto.v20.document.ValueList getAvailableValues( com.cyteto.v20.application.Application application,
         com.cyteto.v20.document.Document document, Object component ) {
      Value name = document == null ? null : document.getProperty( getName(), "Collection" );
      if( name == null || name.isNull() ) {
         return getAvailableValues( application );
      }
      com.cyteto.v20.document.ValueList values = application.getCollectionManager().getCollection( name.stringValue() );
      return values == null ? new com.cyteto.v20.document.ValueList() : values;
   }

}
