// Stand-in for the platform's chart framework (not in this repository): a cell position (column,
// row) in a chart spreadsheet, absolute or relative.
package com.cyteto.v20.chart;

public class Address {

   private final int x;
   private final int y;
   private final boolean relative;

   public Address( int x, int y, boolean relative ) {
      this.x = x;
      this.y = y;
      this.relative = relative;
   }

   public int getX() {
      return x;
   }

   public int getY() {
      return y;
   }

}
