// Stand-in for the platform's report framework (not in this repository): the standard report of a
// document type: one column per field of a sample document.
package com.cyteto.v20.report.definition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;

public class StandardReport extends ReportDefinition {

   public StandardReport( Application application, String name, DocumentTemplate template ) {
      this( application, name, template, DefaultReport.FULL );
   }

   /** The report of the layout (FULL: every field of the template). */
   public StandardReport( Application application, String name, DocumentTemplate template, DefaultReport layout ) {
      super( name );
      setTemplate( template );
   }

   public StandardReport( Application application, String name, Document sample ) {
      super( name );
      if( sample != null ) {
         setDocumentType( sample.getType() );
         for( Object field : sample.getFieldNames() ) {
            add( new ReportColumn( (String)field ) );
         }
      }
   }
}
