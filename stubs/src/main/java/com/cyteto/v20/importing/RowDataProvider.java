// Stand-in for the platform's reader of the tables of an imported file, written from the application's callers.
package com.cyteto.v20.importing;

import java.util.List;

public interface RowDataProvider
{
   List<String> getTablesNames();

   /** Starts reading the table at the given row (0 for the first); a table that cannot be read throws UncheckedIOException. */
   void loadTable( String tableName, int firstRow );

   boolean hasMore();

   RowData next();
}
