// Stand-in for the platform's report framework (not in this repository): the report that formats
// its rows for an output format (see Report).
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

public class FormatingReport extends Report {

   /** The text formats a report is laid out for. */
   public enum Format {
      CSV, RTF
   }

   FormatingReport( Application application, ReportDefinition definition, CollectionDocument data, OutputFormat format,
         String urlBase, Document parameters ) {
      super( application, definition, data, format, urlBase, parameters );
   }
}
