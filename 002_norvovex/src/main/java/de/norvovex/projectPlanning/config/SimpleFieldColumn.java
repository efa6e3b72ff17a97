/*
 * Describes a column bound to one named field: the protected constructor sets the field, a caption
 * built from "Document" and the field name, and the editor width in text columns. Values are read,
 * written and created by field name through EntityUtils, and whether a cell exists or can be
 * edited depends on EntityUtils.isSupported for the row's entity type. Writing checks isReadOnly
 * first, so a read-only or unsupported cell is never written; subclasses narrow behavior by
 * overriding isReadOnly or isTimeColumn.
 */
package de.norvovex.projectPlanning.config;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.projectPlanning.FieldColumn;
import de.norvovex.projectPlanning.column.PlanningColumns;

import java.io.Serializable;

/**
 * A planning column showing one planning field of the entities; reads and writes go through
 * EntityUtils, which maps the field to the entity type.
 */
public class SimpleFieldColumn implements FieldColumn, Serializable {

   private static final long serialVersionUID = 1L;

   private LocalizedString caption;
   private LocalizedString toolTip;
   private String field;
   private boolean visible = true;
   private boolean readOnly;
   private int textColumns = 10;


   /**
    * Leaves field and caption null for bean-style setup through the setters; the width stays 10.
    */
   public SimpleFieldColumn() {
   }


   protected SimpleFieldColumn( String field, int textColumns ) {
      this.field = field;
      this.caption = new LocalizedString( "Document", field );
      this.textColumns = textColumns;
   }


   public byte getType() {
      return FIELD;
   }

   public LocalizedString getCaption() {
      return caption;
   }

   public void setCaption( LocalizedString caption ) {
      this.caption = caption;
   }

   public boolean getVisible() {
      return visible;
   }

   public void setVisible( boolean visible ) {
      this.visible = visible;
   }

   public String getImage( Entity entity ) {
      return null;
   }

   public LocalizedString getToolTip() {
      return toolTip;
   }

   public void setToolTip( LocalizedString toolTip ) {
      this.toolTip = toolTip;
   }

   public String getAction() {
      return null;
   }

   /**
    * A field column has no cell in a row without entity or for an entity type without the field.
    */
   public boolean getAbsent( Entity entity, boolean calculateBackward ) {
      return entity == null || !EntityUtils.isSupported( entity.getEntityType(), this );
   }

   public boolean isTimeColumn() {
      return false;
   }

   public String getField() {
      return field;
   }

   public void setField( String field ) {
      this.field = field;
   }

   /**
    * getField and getFieldName return the same field, so setField changes both.
    */
   public String getFieldName() {
      return field;
   }

   public String getLocalizedValue( Entity entity, PlanningColumns planningColumns ) {
      return EntityUtils.getLocalizedValue( entity, field, planningColumns );
   }

   public Value getValue( Entity entity, PlanningColumns planningColumns ) {
      return EntityUtils.getValue( entity, field, planningColumns );
   }

   public void tuneComponent( ViewComponent component, Document document ) {
      // The width is given in em units; for example textColumns 8 becomes "8em".
      component.setWidth( textColumns + "em" );
   }

   public void setValue( DocumentEntityFactory factory, Entity entity, Value value, PlanningColumns planningColumns ) {
      setValue( factory, entity, value, planningColumns, false );
   }

   public void setValue( DocumentEntityFactory factory, Entity entity, Value value, PlanningColumns planningColumns,
         boolean ignoreErrors ) {
      // Checked with rowEdit false, so a read-only flag or an unsupported entity type drops the
      // value without an error even when ignoreErrors is false.
      if ( isReadOnly( entity, false ) ) {
         return;
      }
      try {
         EntityUtils.setValue( factory, entity, field, value, planningColumns, false );
      }
      catch ( RuntimeException ex ) {
         // Only RuntimeExceptions are caught; with ignoreErrors true the call then returns
         // normally.
         if ( !ignoreErrors ) {
            throw ex;
         }
      }
   }

   public Value newValue() {
      return EntityUtils.newValue( field );
   }

   public boolean isReadOnly( Entity element, boolean rowEdit ) {
      // A null element skips the type check, so for a missing entity only the readOnly flag
      // decides.
      return readOnly || ( element != null && !EntityUtils.isSupported( element.getEntityType(), this ) );
   }

   public void setReadOnly( boolean b ) {
      readOnly = b;
   }

   public boolean getLocked( Entity entity, boolean rowEdit, byte version, boolean binder ) {
      // The version and binder arguments play no part; a cell is locked exactly when it is
      // read-only.
      return isReadOnly( entity, rowEdit );
   }

   public int getTextColumns() {
      return textColumns;
   }

   public void setTextColumns( int i ) {
      textColumns = i;
   }

}
