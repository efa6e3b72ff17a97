package de.norvovex.util;

import com.cyteto.v20.application.GeneralAction;

/**
 * Tracks an absence (a presence of the collection "Presence", e.g. vacation or illness) of the
 * logged-in employee on every day from Start to End, with the given hours per day, through the
 * employee's time tracker, which checks and saves it as "WorkingTime" documents.
 */
public class TrackEmployeePresencesViewStarter extends GeneralAction
{

    /**
     * Whether another employee than the logged-in one can be chosen.
     */
    protected boolean isEmployeeSelectable()
    {
        // Subclasses return true to let the dialog offer an employee choice.
        return false;
    }

    @Override
    public void perform( Object source )
    {
        // Each call opens a new dialog; subclasses change only isEmployeeSelectable.
        application.showView( new EnterWorkingTimes_Dialog( application, isEmployeeSelectable() ) );
    }
}
