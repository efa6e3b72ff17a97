// Stand-in for com.cyteto.v20.gui.layouts.base.TemplateBasedButtons of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;

/**
 * The buttons a field's definition asks for by its properties New, Remove, Goto and Invert (where
 * not set: new, remove and go to, no invert).
 */
public class TemplateBasedButtons implements com.cyteto.v20.gui.layouts.Buttons {

   private final DocumentField field;

   public TemplateBasedButtons( DocumentField field ) {
      this.field = field;
   }

   private boolean flag( String name, boolean defaultValue ) {
      Value value = field.getProperty( name );
      return value == null || value.isNull() ? defaultValue : value.booleanValue();
   }

   public boolean getNew() {
      return flag( "New", true );
   }

   public boolean getRemove() {
      return flag( "Remove", true );
   }

   public boolean getGoto() {
      return flag( "Goto", true );
   }

   public boolean getInvert() {
      return flag( "Invert", false );
   }

}
