// Stand-in for the platform's row of an imported table, written from the application's callers.
package com.cyteto.v20.importing;

import com.cyteto.v20.document.Value;

public interface RowData
{
   /** The cell of the column as a value of the type (0 text, 2 number); an empty cell gives a null value. */
   Value get( int column, byte type );
}
