// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.list.ColumnConfig (the renderer is not rebuilt
// here): the columns a list field shows. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.list;

import java.util.List;

public interface ColumnConfig {

   List<ListColumn> getColumns();

}
