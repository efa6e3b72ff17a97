package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.modules.notes.NotesExport;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.io.File;
import java.util.Collection;

/** This timed action will perform a notes export as it is defined
 * in the notes import/export package "de.norvovex.modules.notes".
 * The export directory is taken from "NotesExportDirectory" in the
 * "Projectile" customizing block. <br>
 *
 * It is necessary, that <i>projectile.getSettings().getUseNotesExport()
 * </i> returns true, which may
 * be configured in the Projectile-settings.<br>
 *
 */

public class Plugin_ExportNotes extends AbstractPlugin {

  /**
   * No recipients: the export only writes files and sends no mail.
   */
  public Plugin_ExportNotes(TimedActionPlugins timedActions) {
    super(timedActions, "ExportNotes", NO_RECIPIENTS);
  } // constructor


  // implements AbstractPlugin
  public void performAction(Application application,
                             PlannedAction action,
                             Document source,
                             MailRecipient [] receipients,
                             CollectedMails mails) {
    Projectile projectile = application.getComponentOfType(Projectile.class);
    // Nothing happens unless notes export is switched on and an export directory is configured.
    if (projectile.getSettings().getUseNotesExport()) {

      Document config = projectile.getCustomization("Projectile");
      if (config != null && config.hasValue("NotesExportDirectory")) {
        String directory = config.stringValue("NotesExportDirectory");
        // Creates missing parent directories.
        new File(directory).mkdirs();

        // export contacts
        try {
          // The two exports are independent; a failure in the contact export does not stop the
          // time export.
          NotesExport.appendFile(true, directory + File.separator + "ex_pro_dom_contact.csv");
        } catch (Exception ex) { application.handleException(ex); }

        // export times
        try {
          NotesExport.appendFile(false, directory + File.separator + "ex_pro_dom_time.csv");
        } catch (Exception ex) { application.handleException(ex); }

      }

    }
  } // method

  // implements AbstractPlugin
  public void performAction(Application application,
                             PlannedAction action,
                             Document source,
                             User user,
                             CollectedMails mails) {


  } // method

  // implements AbstractPlugin
  public Collection getSources(Application application, PlannedAction action) {
    // No sources are returned, so the action runs once.
    return null;
  } // getSources

} // class
