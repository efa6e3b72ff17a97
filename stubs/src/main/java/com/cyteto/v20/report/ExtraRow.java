// Stand-in for the platform's report framework (not in this repository): an extra row of a report
// (above the header or below the footer) with texts spanning columns.
package com.cyteto.v20.report;

import java.util.ArrayList;
import java.util.List;

public class ExtraRow {

   /** One text of the row, from a column over a number of columns. */
   public static class ExtraCell {
      public final int column;
      public final int span;
      public final String text;

      ExtraCell( int column, int span, String text ) {
         this.column = column;
         this.span = span;
         this.text = text;
      }
   }

   private final ExtraRowPosition position;
   private final List<ExtraCell> cells = new ArrayList<>();

   public ExtraRow( ExtraRowPosition position ) {
      this.position = position;
   }

   public ExtraRowPosition getPosition() {
      return position;
   }

   public void addCell( int column, int span, String text ) {
      cells.add( new ExtraCell( column, span, text ) );
   }

}
