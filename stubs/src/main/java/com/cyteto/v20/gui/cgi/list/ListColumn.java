// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.list.ListColumn (the renderer is not rebuilt
// here): a column of a list field (the field it shows and how). Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.gui.Align;

public class ListColumn {

   private String field;
   private Align align;
   private int dropDownWidth;

   private boolean sortable;
   private int width;
   private boolean enableColumnMenu;
   private boolean serverSide;
   private boolean enabled;
   private boolean forceLoadOnExpand;
   private boolean visible;
   private String columnAction;
   private String multiSummaryField;
   private boolean industrial;

   public ListColumn() {
   }

   private com.cyteto.bsm.api.gui.FieldDescription fieldDescription;

   /** How the column's values are shown (e.g. as a duration in hours or days). */
   public void setFieldDescription( com.cyteto.bsm.api.gui.FieldDescription fieldDescription ) {
      this.fieldDescription = fieldDescription;
   }

   /**
    * A column showing the document field of that name, with its caption, first sort order, its
    * document field or value format, formats,
    * kind, whether a sum row adds it up, and its editor.
    */
   public ListColumn( String name, com.cyteto.v20.locale.LocalizeableObject caption, com.cyteto.v20.util.SortOrder sortOrder,
      Object documentFieldOrFormat, com.cyteto.v20.document.format.ValueBasedFormats formats,
      ColumnType type, Object unused, boolean sum, EditorType editor, Object unused2 ) {
      this.field = name;
   }

   /** A column as above whose values are shown in the value format. */
   public ListColumn( String name, com.cyteto.v20.locale.LocalizeableObject caption, com.cyteto.v20.util.SortOrder sortOrder,
      com.cyteto.v20.document.ValueFormat valueFormat, com.cyteto.v20.document.format.ValueBasedFormats formats,
      ColumnType type, Object unused, boolean sum, EditorType editor, Object unused2 ) {
      this.field = name;
   }

   public void setSortable( boolean sortable ) {
      this.sortable = sortable;
   }

   public void setWidth( int width ) {
      this.width = width;
   }

   public void setEnableColumnMenu( boolean enableColumnMenu ) {
      this.enableColumnMenu = enableColumnMenu;
   }

   public void setServerSide( boolean serverSide ) {
      this.serverSide = serverSide;
   }

   public void setEnabled( boolean enabled ) {
      this.enabled = enabled;
   }

   public boolean getEnabled() {
      return enabled;
   }

   public void setForceLoadOnExpand( boolean forceLoadOnExpand ) {
      this.forceLoadOnExpand = forceLoadOnExpand;
   }

   public void setVisible( boolean visible ) {
      this.visible = visible;
   }

   public boolean getVisible() {
      return visible;
   }

   public void setColumnAction( String columnAction ) {
      this.columnAction = columnAction;
   }

   public void setMultiSummaryField( String multiSummaryField ) {
      this.multiSummaryField = multiSummaryField;
   }

   public void setIndustrial( boolean industrial ) {
      this.industrial = industrial;
   }
   public void setAlign( Align align ) {
      this.align = align;
   }

   public void setDropDownWidth( int dropDownWidth ) {
      this.dropDownWidth = dropDownWidth;
   }

   public String getField() {
      return field;
   }

}
