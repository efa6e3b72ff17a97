// Stand-in for the platform GUI's com.cyteto.v20.gui.Rows (the renderer is not rebuilt here): the rows of
// a list field of a web GUI view, each a document. Holds only the members the project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.ArrayList;
import java.util.List;

public class Rows implements Iterable<Document> {

   private final Gui5Ref parent;
   private final String field;
   private final boolean gui5;
   private final List<Document> rows = new ArrayList<Document>();

   public Rows( Gui5Ref parent, String field, boolean gui5 ) {
      this.parent = parent;
      this.field = field;
      this.gui5 = gui5;
   }

   public void addRow( Document row ) {
      rows.add( row );
   }

   public int size() {
      return rows.size();
   }

   public Document getDocument( int index ) {
      return rows.get( index );
   }

   /** The row documents in their order. */
   public java.util.Iterator<Document> iterator() {
      return rows.iterator();
   }

   /** Links to the row documents (holding them) as a value list. */
   public ValueList getList() {
      ValueList list = new ValueList();
      for( Document row : rows ) {
         DocumentLink link = new DocumentLink( row );
         link.setDocument( row );
         list.add( new Value( link ) );
      }
      return list;
   }

}
