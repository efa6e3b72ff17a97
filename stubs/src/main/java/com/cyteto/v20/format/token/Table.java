// Stand-in for the platform's table token com.cyteto.v20.format.token.Table (the platform is not
// available here).
package com.cyteto.v20.format.token;

/**
 * Opens a table of the given number of columns; the cells written after it fill it row by row.
 */
public class Table {

   private final int columns;
   private byte align;
   private int border;
   private int cellpadding;
   private int cellspacing;
   private int widthAbsolute;

   public Table( int columns ) {
      this.columns = columns;
   }

   public int getColumns() {
      return columns;
   }

   public void setAlign( byte align ) {
      this.align = align;
   }

   public void setBorder( int border ) {
      this.border = border;
   }

   public int getBorder() {
      return border;
   }

   public void setCellpadding( int cellpadding ) {
      this.cellpadding = cellpadding;
   }

   public int getCellpadding() {
      return cellpadding;
   }

   public void setCellspacing( int cellspacing ) {
      this.cellspacing = cellspacing;
   }

   public void setWidthAbsolute( int widthAbsolute ) {
      this.widthAbsolute = widthAbsolute;
   }

}
