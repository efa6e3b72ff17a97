// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.list.ListConfig (the renderer is not rebuilt
// here): how a list field is shown (rows, sums, paging, grouping, row actions). Holds only the members
// the project calls.
package com.cyteto.v20.gui.cgi.list;

import java.util.ArrayList;
import java.util.List;

public class ListConfig {

   private final List<RowAction> rowActions = new ArrayList<RowAction>();

   private int height;
   private boolean showCheckBox;
   private boolean showIcon;
   private boolean rowsClickable;
   private boolean showSum;
   private boolean showIndex;
   private boolean showPagingControls;
   private boolean showQuicksearch;
   private boolean allowAddRow;
   private String openAction;
   private boolean groupSummary;
   private boolean enableColumnHide;
   private String groupField;
   private boolean sumNewRows;
   private boolean groupingEnalbed;
   private boolean dragDrop;
   private boolean showType;
   private boolean attachedToView;
   private String template;
   private String groupHeaderTemplate;

   public void setHeight( int height ) {
      this.height = height;
   }

   public void setShowCheckBox( boolean showCheckBox ) {
      this.showCheckBox = showCheckBox;
   }

   public void setShowIcon( boolean showIcon ) {
      this.showIcon = showIcon;
   }

   public void setRowsClickable( boolean rowsClickable ) {
      this.rowsClickable = rowsClickable;
   }

   public void setShowSum( boolean showSum ) {
      this.showSum = showSum;
   }

   public void setShowIndex( boolean showIndex ) {
      this.showIndex = showIndex;
   }

   public void setShowPagingControls( boolean showPagingControls ) {
      this.showPagingControls = showPagingControls;
   }

   public void setShowQuicksearch( boolean showQuicksearch ) {
      this.showQuicksearch = showQuicksearch;
   }

   public void setAllowAddRow( boolean allowAddRow ) {
      this.allowAddRow = allowAddRow;
   }

   public void setOpenAction( String openAction ) {
      this.openAction = openAction;
   }

   public void setGroupSummary( boolean groupSummary ) {
      this.groupSummary = groupSummary;
   }

   public void setEnableColumnHide( boolean enableColumnHide ) {
      this.enableColumnHide = enableColumnHide;
   }

   public void setGroupField( String groupField ) {
      this.groupField = groupField;
   }

   public void setSumNewRows( boolean sumNewRows ) {
      this.sumNewRows = sumNewRows;
   }

   public void setGroupingEnalbed( boolean groupingEnalbed ) {
      this.groupingEnalbed = groupingEnalbed;
   }

   public void setDragDrop( boolean dragDrop ) {
      this.dragDrop = dragDrop;
   }

   public void setShowType( boolean showType ) {
      this.showType = showType;
   }

   public void setAttachedToView( boolean attachedToView ) {
      this.attachedToView = attachedToView;
   }

   public void setTemplate( String template ) {
      this.template = template;
   }

   public String getTemplate() {
      return template;
   }

   public void setGroupHeaderTemplate( String groupHeaderTemplate ) {
      this.groupHeaderTemplate = groupHeaderTemplate;
   }
   public void addRowAction( RowAction rowAction ) {
      rowActions.add( rowAction );
   }

}
