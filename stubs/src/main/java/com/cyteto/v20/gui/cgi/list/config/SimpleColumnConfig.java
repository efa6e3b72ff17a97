// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig (the renderer is
// not rebuilt here): columns of a list added one by one. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListColumn;

import java.util.ArrayList;
import java.util.List;

public class SimpleColumnConfig implements ColumnConfig {

   private final Application application;
   private final List<ListColumn> columns = new ArrayList<ListColumn>();

   public SimpleColumnConfig( Application application ) {
      this.application = application;
   }

   public void add( ListColumn column ) {
      columns.add( column );
   }

   public List<ListColumn> getColumns() {
      return columns;
   }

}
