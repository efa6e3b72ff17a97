// Stand-in for the platform's report framework (not in this repository): the built-in report
// layouts.
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;

public enum DefaultReport {

   FULL( "Full report" );

   private final String caption;

   DefaultReport( String caption ) {
      this.caption = caption;
   }

   /** The caption of the layout (with "Report: " in front when withPrefix). */
   public String getCaption( Application application, boolean withPrefix ) {
      return withPrefix ? "Report: " + caption : caption;
   }
}
