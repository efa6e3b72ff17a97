// Stand-in for the platform's field definition
// com.cyteto.v20.document.template.impl.SimpleDocumentField (the platform is not available here).
package com.cyteto.v20.document.template.impl;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.locale.LocalizedString;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A field definition held in memory. Flags are the properties "1"/"true": IsRequired (or
 * Required), Visible and Enabled (both on unless "0"), Descriptive, Persistent (on unless "0").
 */
public class SimpleDocumentField implements DocumentField {

   private String name;
   private byte type;
   private LocalizedString caption;
   private final Map<String, Value> properties = new LinkedHashMap<String, Value>();

   public SimpleDocumentField( String name, byte type ) {
      this.name = name;
      this.type = type;
   }

   /**
    * A string field without a name yet.
    */
   public SimpleDocumentField() {
      this( null, Value.TYPE_STRING );
   }

   /**
    * A copy of the other field's name, type and properties.
    */
   public SimpleDocumentField( DocumentField field ) {
      this( field.getName(), field.getType() );
      properties.putAll( field.getPropertiesMap() );
   }

   public void setName( String name ) {
      this.name = name;
   }

   public void setType( byte type ) {
      this.type = type;
   }

   public void setCaption( LocalizedString caption ) {
      this.caption = caption;
   }

   /** The caption category of the field's values (kept as its property CaptionsCategory). */
   public void setCaptionsCategory( String category ) {
      setProperty( "CaptionsCategory", category );
   }

   public String getName() {
      return name;
   }

   public byte getType() {
      return type;
   }

   public Value getProperty( String property ) {
      return properties.get( property );
   }

   public Map<String, Value> getPropertiesMap() {
      return properties;
   }

   public void setProperty( String property, String value ) {
      properties.put( property, new Value( value ) );
   }

   public void setProperty( String property, boolean value ) {
      properties.put( property, new Value( value ) );
   }

   public void setVisible( boolean visible ) {
      setProperty( "Visible", visible );
   }

   public LocalizedString getCaption() {
      if( this.caption != null ) {
         return this.caption;
      }
      Value caption = getProperty( "Caption" );
      String text = caption == null ? name : caption.stringValue();
      // a reference ${Category:Key} is the caption of the key in that category
      if( text.matches( "\\$\\{[^:}]+:[^}]+\\}" ) ) {
         return new LocalizedString( text.substring( 2, text.indexOf( ':' ) ), text.substring( text.indexOf( ':' ) + 1, text.length() - 1 ) );
      }
      return new LocalizedString( "Field", text );
   }

   public String getAllowedDocumentType() {
      Value type = getProperty( "AllowedDocumentType" );
      return type == null ? null : type.stringValue();
   }

   /**
    * The "Default" property in the field's type (a link field's: the linked document), else an empty value of that type.
    */
   public Value getDefaultValue() {
      Value value = new Value( type );
      Value preset = getProperty( "Default" );
      if( preset != null && type == Value.TYPE_DOCUMENT_LINK && preset.getType() == Value.TYPE_DOCUMENT_LINK && !preset.isNull() ) {
         return new Value( preset.documentLinkValue() );
      }
      if( preset != null && !preset.isNull() && type != Value.TYPE_COLLECTION && type != Value.TYPE_DOCUMENT_LINK ) {
         value.setValue( TemplateValues.parse( type, preset.stringValue() ) );
      }
      return value;
   }

   public Integer getSize() {
      Value size = getProperty( "Size" );
      return size == null || size.isNull() ? null : Integer.valueOf( size.intValue() );
   }

   private boolean flag( String property, boolean unset ) {
      Value value = getProperty( property );
      return value == null || value.isNull() ? unset : value.booleanValue();
   }

   public boolean isRequired() {
      return flag( "IsRequired", false ) || flag( "Required", false );
   }

   public boolean isVisible() {
      return flag( "Visible", true );
   }

   public boolean isEnabled() {
      return flag( "Enabled", true );
   }

   public boolean isDescriptive() {
      return flag( "Descriptive", false );
   }

   public boolean isPersistent() {
      return flag( "Persistent", true );
   }

}
