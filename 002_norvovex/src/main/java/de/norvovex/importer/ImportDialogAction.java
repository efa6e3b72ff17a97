/*
 * Offers the import dialog as an action in the admin area, using the dialog's ref, icon and
 * caption. Opening it asks the application's ImportDialog component for a new dialog view.
 */
package de.norvovex.importer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 *    Action that a user may perform in any context
 */
public class ImportDialogAction implements TimelineViewAction {

  public Gui5Ref getName() {
    return ImportDialog.REF;
  }

  public String getIcon(ActionString actionString) {
    return ImportDialog.ICON;
  }

  public LocalizeableObject getCaption(Application application, ActionString actionString) {
    return ImportDialog.CAPTION;
  }

  public Area getArea(Areas areas, ActionString actionString) {
    // The admin area is returned whatever areas or action string are passed in.
    return Areas.getAdminArea();
  }

  public Gui5EnabledView createView(Gui5Application application, Gui5Ref ref) {
    // Each call builds a fresh dialog from the component's already loaded config, without showing
    // it here.
    return application.getComponentOfType(ImportDialog.class).getImportDialog();
  }
}
