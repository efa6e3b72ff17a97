/*
 * Supplies the icon column of the planning view: the cell image is built from each row entity's
 * type name, and the column has no caption text, tool tip or action. Visibility is its only
 * mutable state; every other answer is fixed. A row without an entity gets no image and counts as
 * absent.
 */
package de.norvovex.projectPlanning.config;

import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.projectPlanning.EntityTypeColumn;

import java.io.Serializable;

/**
 * The icon column showing the type of the row's entity.
 */
public class EntityTypeColumnImpl implements EntityTypeColumn, Serializable {

   private static final long serialVersionUID = 1L;

   private boolean visible = true;


   public byte getType() {
      return ICON;
   }

   public LocalizedString getCaption() {
      // The caption is an empty text, so the column header carries no words.
      return new LocalizedString( null, "" );
   }

   public boolean getVisible() {
      return visible;
   }

   public void setVisible( boolean visible ) {
      this.visible = visible;
   }

   /**
    * The icon is named after the entity type, e.g. "job.gif".
    */
   public String getImage( Entity entity ) {
      return entity == null ? null : entity.getEntityType().getName().toLowerCase() + ".gif";
   }

   public LocalizedString getToolTip() {
      return null;
   }

   public String getAction() {
      return null;
   }

   public boolean getAbsent( Entity entity, boolean calculateBackward ) {
      return entity == null;
   }

   public boolean isTimeColumn() {
      return false;
   }

}
