// Stand-in for the platform GUI's com.cyteto.bsm.api.gui.FieldDescription (the renderer is not
// rebuilt here): how a field's values are shown. Holds only the members the project calls.
package com.cyteto.bsm.api.gui;

import com.cyteto.bsm.api.document.SubType;
import com.cyteto.bsm.api.document.ValueType;

public class FieldDescription {

   private String name;
   private SubType subType;
   private ValueType valueType;
   private boolean showHours;
   private boolean showDays;
   private double hoursPerDay;

   public void setName( String name ) {
      this.name = name;
   }

   public void setSubType( SubType subType ) {
      this.subType = subType;
   }

   public void setValueType( ValueType valueType ) {
      this.valueType = valueType;
   }

   /** For a duration: whether it is shown in hours. */
   public void setShowHours( boolean showHours ) {
      this.showHours = showHours;
   }

   /** For a duration: whether it is shown in days (of hoursPerDay hours). */
   public void setShowDays( boolean showDays ) {
      this.showDays = showDays;
   }

   public void setHoursPerDay( double hoursPerDay ) {
      this.hoursPerDay = hoursPerDay;
   }

}
