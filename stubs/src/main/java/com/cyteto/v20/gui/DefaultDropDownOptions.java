// Stand-in for the platform GUI's com.cyteto.v20.gui.DefaultDropDownOptions (the renderer is not rebuilt
// here): the drop-down options of a field of a view, taken from the view. Holds only the members the
// project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.protocol.Column;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.List;

public class DefaultDropDownOptions implements DropDownOptions {

   protected final Application application;
   /** Columns beside the options, made on first use by subclasses. */
   protected List<Column> cols;
   private final View view;
   private final String fieldName;

   public DefaultDropDownOptions( View view, String fieldName ) {
      this.view = view;
      this.fieldName = fieldName;
      this.application = view.getApplication();
   }

   public Application getApplication() {
      return application;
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

   /** The text shown for a column of an option's row (its value, untranslated). */
   public LocalizeableObject getDisplayValue( Document row, String column ) {
      return new LocalizedString( "*", String.valueOf( row.getValue( column ) ) );
   }

   public List<Column> getAdditionalColumns() {
      return new ArrayList<Column>();
   }

}
