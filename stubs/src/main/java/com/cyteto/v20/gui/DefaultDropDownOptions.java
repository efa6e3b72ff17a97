// Stand-in for the platform GUI's com.cyteto.v20.gui.DefaultDropDownOptions (the renderer is not rebuilt
// here): the drop-down options of a field of a view, taken from the view. Holds only the members the
// project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.protocol.Column;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;

import java.util.ArrayList;
import java.util.List;

public class DefaultDropDownOptions implements DropDownOptions {

   private final View view;
   private final String fieldName;

   public DefaultDropDownOptions( View view, String fieldName ) {
      this.view = view;
      this.fieldName = fieldName;
   }

   public View getView() {
      return view;
   }

   public String getFieldName() {
      return fieldName;
   }

   public ValueList getOptions() {
      return view.getOptions( fieldName );
   }

   public String getCaption( Value option ) {
      return option == null ? "" : option.toString();
   }

   public List<Column> getAdditionalColumns() {
      return new ArrayList<Column>();
   }

}
