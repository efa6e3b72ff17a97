// Stand-in for the platform's report framework (not in this repository): the written files of a
// performed report.
package com.cyteto.v20.report.selection;

import com.cyteto.v20.gui.View;

import java.io.File;

public class ReportResult {

   private final File file;
   private View view;

   public ReportResult( File file ) {
      this.file = file;
   }

   public File getFile() {
      return file;
   }

   /** The view showing the report, when a GUI made one; null otherwise. */
   public View getView() {
      return view;
   }

   public void setView( View view ) {
      this.view = view;
   }
}
