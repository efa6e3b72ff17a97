// Stand-in for the platform's report framework (not in this repository): the view that lets the
// user report a collection of documents; gives the standard definition of a document type.
package com.cyteto.v20.report;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.definition.StandardReport;

public class ReportMaker extends View {

   private final CollectionDocument documents;

   public ReportMaker( CollectionDocument documents ) {
      super( documents.getApplication() );
      this.documents = documents;
      setData( documents );
   }

   /** The standard definition of the documents of that type (one column per field). */
   public ReportDefinition getDefinition( String documentType ) {
      Document sample = null;
      for( int i = 0; sample == null && i < documents.getDocumentCount(); ++i ) {
         if( documentType.equals( documents.getDocument( i ).getType() ) ) {
            sample = documents.getDocument( i );
         }
      }
      return new StandardReport( getApplication(), documentType, sample );
   }
}
