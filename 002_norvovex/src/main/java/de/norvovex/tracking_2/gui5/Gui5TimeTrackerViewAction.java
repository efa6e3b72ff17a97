/*
 * Opens the time tracker from the GUI: it supplies the view's ref, icon, caption and tracking
 * area, and builds the view. The instance-based createView reads the employee from the ref's
 * instance as a document link, or uses the current user when there is none. The static createView
 * then checks tracking access, reads the favorites-only preference and wraps a new TimeTrackerBase
 * in a Gui5TimeTrackerView. A malformed link, a missing document or denied access gives null
 * instead of a view.
 */
package de.norvovex.tracking_2.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateTime;

import de.norvovex.access.ProjectileAccessLogic;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileAreas;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.config.TTConfigAdapter;

/**
 * Action / view for TimeTracker
 */
public class Gui5TimeTrackerViewAction implements TimelineViewAction {
    
    public static final LocalizedString CAPTION = Loc.name ("TimeTracker");
    public static final String ICON = "clock";
    
    
    public Gui5Ref getName() {
        return Gui5TimeTrackerView.REF;
    }

    
    public String getIcon(ActionString actionString) {
        return ICON;
    }

    
    public LocalizeableObject getCaption(Application application, ActionString actionString) {
        
        LocalizedString caption = new LocalizedString (CAPTION);

        // The caption is the TimeTracker name, plus the caption of the instance document when the
        // ref has one; a malformed link leaves just the name.
        String instanceId = actionString.getRef().getInstance();
        if (J.notEmpty (instanceId)) {
            try {
                DocumentLink link = new DocumentLink (instanceId);
                caption.append (application.getCaption (link, false));
            }
            catch (MalformedDocumentLinkException ex) {
                // ignore, caption stays without instance
            }
        }
        
        return caption;
        
    }

    
    public Area getArea(Areas areas, ActionString actionString) {
        // The area is the tracking area for every action string.
        return ProjectileAreas.getTrackingArea();
    }


    
    public Gui5EnabledView createView(Gui5Application application,
            Gui5Ref ref) {
        Document employee = null;
        Projectile projectile = application.getComponentOfType(Projectile.class);

        // A ref instance names the employee whose time is shown, so another person's tracker can
        // be opened.
        if (ref != null && ref.hasInstance()) {
            try {
                DocumentLink documentLink = new DocumentLink (ref.getInstance());
                employee = application.load(documentLink);
            }
            catch (MalformedDocumentLinkException ex) {
                return null;
            }
            catch (DataNotFoundException ex) {
                return null;
            }
        }
        else {
            // With no ref or no instance, the tracker opens for the logged-in user.
            employee = projectile.getUser();
        }
        
        return createView(projectile, employee);
    }
    
    
    public static Gui5EnabledView createView (Projectile projectile, Document employee) {
        Application application = projectile.getApplication();

        // Access is checked for the resolved employee before any tracker state is built.
        if (!ProjectileAccessLogic.hasTrackingAccess (application, employee)) {
            return null;
        }
        
        DateTime start = new DateTime();
        DateTime end = new DateTime ();

        UserPreferences userPref = UserPreferences.getInstance(application);

        Value value = userPref.get("projectile.timeTracker.ShowOnlyFavorites");
        // A missing preference means every entry is shown, not only favorites.
        boolean favoritesOnly = (value != null) ? value.booleanValue() : false;
        TimeTrackerBase base = new TimeTrackerBase (
            application, employee, start, end, true,
            application.getComponentOfType (TTConfigAdapter.class),
            projectile,
                favoritesOnly);
        
        // The view is built over the base, which carries the employee, the configuration adapter
        // and the favorites flag.
        return new Gui5TimeTrackerView (application, base);
        
    }

}
