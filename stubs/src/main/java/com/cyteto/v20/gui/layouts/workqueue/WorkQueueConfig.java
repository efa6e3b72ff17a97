// Stand-in for the platform GUI's com.cyteto.v20.gui.layouts.workqueue.WorkQueueConfig (the renderer is
// not rebuilt here): the levels, query and columns of a work queue view. Holds only the members the
// project calls.
package com.cyteto.v20.gui.layouts.workqueue;

import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.List;

public class WorkQueueConfig {

   private final List<WorkQueueLevel> levels = new ArrayList<WorkQueueLevel>();
   private LocalizedString displayName;
   private String columnConfig;

   public void add( WorkQueueLevel level ) {
      levels.add( level );
   }

   public List<WorkQueueLevel> getLevels() {
      return levels;
   }

   public LocalizedString getDisplayName() {
      return displayName;
   }

   public void setDisplayName( LocalizedString displayName ) {
      this.displayName = displayName;
   }

   private com.cyteto.v20.datastore.DocumentFinder defaultQuery;

   /** The query that finds the documents of the queue's first level. */
   public void setDefaultQuery( com.cyteto.v20.datastore.DocumentFinder defaultQuery ) {
      this.defaultQuery = defaultQuery;
   }

   public String getColumnConfig() {
      return columnConfig;
   }

   public void setColumnConfig( String columnConfig ) {
      this.columnConfig = columnConfig;
   }

}
