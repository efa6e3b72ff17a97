/*
 * Holds a button column of the planning view as plain bean state: caption, tool tip, action name
 * and image are set from outside and returned unchanged. A row without an entity has no button,
 * and the column never counts as a time column.
 */
package de.norvovex.projectPlanning.config;

import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.projectPlanning.PlanViewColumn;

import java.io.Serializable;

/**
 * A planning column with a button that starts an action on the row's entity.
 */
public class SimpleButtonColumn implements PlanViewColumn, Serializable {

   private static final long serialVersionUID = 1L;

   private LocalizedString caption;
   private LocalizedString toolTip;
   private String action;
   private String image;
   private boolean visible = true;


   public byte getType() {
      return BUTTON;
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

   /**
    * The entity argument is ignored, so every row gets the image last passed to setImage, or null
    * until then.
    */
   public String getImage( Entity entity ) {
      return image;
   }

   public void setImage( String image ) {
      this.image = image;
   }

   public LocalizedString getToolTip() {
      return toolTip;
   }

   public void setToolTip( LocalizedString toolTip ) {
      this.toolTip = toolTip;
   }

   public String getAction() {
      return action;
   }

   public void setAction( String action ) {
      this.action = action;
   }

   public boolean getAbsent( Entity entity, boolean calculateBackward ) {
      return entity == null;
   }

   public boolean isTimeColumn() {
      return false;
   }

}
