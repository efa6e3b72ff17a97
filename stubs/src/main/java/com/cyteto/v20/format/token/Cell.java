// Stand-in for the platform's table cell com.cyteto.v20.format.token.Cell (the platform is not
// available here).
package com.cyteto.v20.format.token;

/**
 * A cell of a table; a plain cell holds the tokens written after it until it is closed (e.g. an
 * image), a SimpleCell holds a text or a number.
 */
public class Cell {

   public Cell() {
   }

   /**
    * The text the cell shows: none of its own for a plain cell.
    */
   public String getTokenString() {
      return "";
   }

}
