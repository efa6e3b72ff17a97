// Stand-in for the platform GUI's com.cyteto.v20.gui.view.FieldComponent (the renderer is not rebuilt
// here): an editor of one field of the view's document, with its list settings for collection fields.
// Holds only the members the project calls.
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.Buttons;

public class FieldComponent extends ViewComponent implements LocalizeableComponent {

   private String collection;
   private String query;
   private ListConfig listConfig;
   private ColumnConfig columnConfig;
   private ListStyle listStyle;
   private Buttons buttons;
   private int textColumns;
   private int textRows;
   private boolean enabled = true;
   private boolean autoTranslate = true;

   private String caption;

   /** A caption shown with the field. */
   public void setCaption( String caption ) {
      this.caption = caption;
   }

   /** The field of the view's document this component edits. */
   public String getField() {
      return getName();
   }

   public String getCollection() {
      return collection;
   }

   public void setCollection( String collection ) {
      this.collection = collection;
   }

   public String getQuery() {
      return query;
   }

   public void setQuery( String query ) {
      this.query = query;
   }

   public ListConfig getListConfig() {
      return listConfig;
   }

   public void setListConfig( ListConfig listConfig ) {
      this.listConfig = listConfig;
   }

   public ColumnConfig getColumnConfig() {
      return columnConfig;
   }

   public void setColumnConfig( ColumnConfig columnConfig ) {
      this.columnConfig = columnConfig;
   }

   public void setListStyle( ListStyle listStyle ) {
      this.listStyle = listStyle;
   }

   public Buttons getButtons() {
      return buttons;
   }

   public void setTextColumns( int textColumns ) {
      this.textColumns = textColumns;
   }

   public void setTextRows( int textRows ) {
      this.textRows = textRows;
   }

   public boolean getEnabled() {
      return enabled;
   }

   public void setEnabled( boolean enabled ) {
      this.enabled = enabled;
   }

   public void setAutoTranslate( boolean autoTranslate ) {
      this.autoTranslate = autoTranslate;
   }


   private final java.util.Map<String, Object> properties = new java.util.HashMap<>();

   /** A setting of the field's editor (e.g. "ShowNew", "ColumnConfig"). */
   public void setProperty( String name, Object value ) {
      properties.put( name, value );
   }

}
