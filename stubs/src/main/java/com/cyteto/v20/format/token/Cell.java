// Stand-in for the platform's table cell com.cyteto.v20.format.token.Cell (the platform is not
// available here).
package com.cyteto.v20.format.token;

import com.cyteto.v20.document.ValueFormat;

/**
 * A cell of a table.
 */
public interface Cell {

   public void setFormat( ValueFormat format );

   public void setValue( double value );

   /**
    * The text the cell shows.
    */
   public String getTokenString();

}
