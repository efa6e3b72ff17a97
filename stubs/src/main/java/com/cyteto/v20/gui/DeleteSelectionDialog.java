// Stand-in for com.cyteto.v20.gui.DeleteSelectionDialog of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui;

public class DeleteSelectionDialog extends com.cyteto.v20.gui.View {

   private com.cyteto.v20.document.ValueList selection;

   public DeleteSelectionDialog() {
   }

   /**
    * A dialog that offers the selected documents (links) for deletion into the archive; the host
    * shows it and deletes what the user confirms.
    */
   public DeleteSelectionDialog( com.cyteto.v20.application.Application application, Object unused,
      com.cyteto.v20.document.ValueList selection, com.cyteto.v20.archive.ArchiveManagerContainer archives ) {
      this.selection = selection;
   }

}
