/*
 * Describes the absence application entry as a timeline view action. It names the view by
 * AbsenceApplicationView.REF, gives it a fixed icon and a localized caption, and builds the view
 * on request with the current employee adapter taken from the application.
 */
package de.norvovex.tracking.absence.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseIOException;

import de.norvovex.projectile.CurrentEmployeeAdapter;

public class AbsenceApplicationViewAction implements TimelineViewAction
{
    public static final String ICON = "windmill";
    public static final LocalizedString CAPTION =
        Loc.name( "AbsenceApplication" );

    public Gui5Ref getName ()
    {
        return AbsenceApplicationView.REF;
    }

    public String getIcon (ActionString ctx)
    {
        return ICON;
    }

    public LocalizeableObject getCaption (Application app, ActionString ctx)
    {
        return CAPTION;
    }

    public Area getArea (Areas areas, ActionString ctx)
    {
        // No area is assigned; null is returned for every context.
        return null;
    }

    /**
     * If building the view throws BaseIOException, the error is shown through the application and
     * null is returned instead of a view.
     */
    public Gui5EnabledView createView (Gui5Application app, Gui5Ref name)
    {
        Gui5EnabledView view = null;

        try
        {
            view = new AbsenceApplicationView(
                app,
                app.getComponentOfType( CurrentEmployeeAdapter.class ) );
        }
        catch (BaseIOException ex)
        {
            app.show( ex );
        }

        return view;
    }

}
