// Stand-in for the platform's report framework (not in this repository): names the report
// definition a report selection entry uses: a stored one by name, or the default report.
package com.cyteto.v20.report;

public class ReportDefinitionAdapter {

   private final String name;

   /** The stored definition of that name; null or empty for the default report. */
   public ReportDefinitionAdapter( String name ) {
      this.name = name == null || name.isEmpty() ? null : name;
   }

   public String getName() {
      return name;
   }

   public boolean isDefaultReport() {
      return name == null;
   }
}
