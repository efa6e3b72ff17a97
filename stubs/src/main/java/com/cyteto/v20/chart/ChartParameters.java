// Stand-in for the platform's chart framework (not in this repository): the parameters of one chart
// run, kept in a parameter document.
package com.cyteto.v20.chart;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

public interface ChartParameters {

   Document getDocument();

   boolean has( String name );

   /** The named parameter's value. */
   Value get( String name );

   /** Name of the report selection to use, null for the default one. */
   String getReportSelection();

   /** Reloads the input documents listed in the parameters from the datastore. */
   void reloadInputs();
}
