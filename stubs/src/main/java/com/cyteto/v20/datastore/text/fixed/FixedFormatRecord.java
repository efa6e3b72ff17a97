// Stand-in for the platform's com.cyteto.v20.datastore.text.fixed.FixedFormatRecord (the platform is
// not available here): a record of a fixed-format text file, its columns written one after the other.
// Holds only the members the project calls.
package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.document.Document;

import java.util.ArrayList;
import java.util.List;

public class FixedFormatRecord {

   private final List<AbstractColumn> columns = new ArrayList<AbstractColumn>();

   public void add( AbstractColumn column ) {
      columns.add( column );
   }

   /** The line of the document: each column's text of its field. */
   public String format( Document document ) throws TextFormatException {
      StringBuilder line = new StringBuilder();
      for( AbstractColumn column : columns ) {
         line.append( column.format( document.getValue( column.getField() ) ) );
      }
      return line.toString();
   }

}
