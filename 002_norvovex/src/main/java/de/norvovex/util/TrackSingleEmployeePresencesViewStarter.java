package de.norvovex.util;

/**
 * Tracks an absence like TrackEmployeePresencesViewStarter, for a chosen employee.
 */
public class TrackSingleEmployeePresencesViewStarter extends TrackEmployeePresencesViewStarter
{

    @Override
    protected boolean isEmployeeSelectable()
    {
        // This lets the dialog offer an employee other than the logged-in one.
        return true;
    }
}
