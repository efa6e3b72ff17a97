/*
 * Declares the time tracker branch of the access control key tree and the action names that belong
 * to it. TIMETRACKER hangs under TRACKING from TrackingAcl, and the presence, actions and
 * edit-actions branches hang under TIMETRACKER. The key classes in this package attach their
 * leaves to those branches through this interface. Each action name string is paired with a key
 * built from it, and the two prefixes are the strings that TrackingAccessManager strips from older
 * action names.
 */
package de.norvovex.tracking.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public interface TimeTrackerAcl extends TrackingAcl {

    public static final AccessControlKey TIMETRACKER = new SimpleKey(TRACKING, "timetracker",
            new LocalizedString("ACL", "Base for time tracker functionality"));

    public static final AccessControlKey TT_PRESENCE = new SimpleKey(TIMETRACKER, "presence",
            new LocalizedString("ACL", "Base for allowed presences"));

    public static final AccessControlKey ACTIONS = new SimpleKey(TIMETRACKER,
            "actions", new LocalizedString("ACL", "Base for time tracker actions"));

    public static final AccessControlKey EDIT_ACTIONS = new SimpleKey(TIMETRACKER,
            "editActions", new LocalizedString("ACL",
                    "Base for time tracker edit actions"));

    public static final String ACTION_SPARETIME_COMPENSATION_APPLICATION_VIEW = "SparetimeCompensationApplicationView";
    public static final String ACTION_HOLIDAY_APPLICATION_VIEW = "HolidayApplicationView";
    public static final String ACTION_LAST_CALENDAR_MONTH = "LastCalendarMonth";
    public static final String ACTION_ACTUAL_MONTH = "ActualMonth";

    /**
     * These TTActionKey constants must stay below ACTIONS: interface constants are set in textual
     * order, so a key built before ACTIONS would read its parent as null.
     */
    public static final AccessControlKey HOLIDAY_APPLICATION_VIEW = new TTActionKey(ACTION_HOLIDAY_APPLICATION_VIEW);
    public static final AccessControlKey SPARETIME_COMPENSATION_APPLICATION_VIEW = new TTActionKey(ACTION_SPARETIME_COMPENSATION_APPLICATION_VIEW);
    public static final AccessControlKey LAST_CALENDAR_MONTH = new TTActionKey(ACTION_LAST_CALENDAR_MONTH);
    public static final AccessControlKey ACTUAL_MONTH = new TTActionKey(ACTION_ACTUAL_MONTH);

    /**
     * EDIT_ACTION_PREFIX itself starts with ACTION_PREFIX, so any matching code must test the edit
     * prefix first, as TrackingAccessManager.migrate does.
     */
    public static final String ACTION_PREFIX = "TimeTracker_";
    public static final String EDIT_ACTION_PREFIX = "TimeTracker_Edit_";

    public static final String ACTION_TOGGLE_UNIT_FILTER = "ToggleUnitFilter";
    public static final AccessControlKey TOGGLE_UNIT_FILTER = new TTActionKey(ACTION_TOGGLE_UNIT_FILTER);
    public static final String ACTION_TOGGLE_ABSTRACT_FILTER = "ToggleAbstractFilter";
    public static final AccessControlKey TOGGLE_ABSTRACT_FILTER = new TTActionKey(ACTION_TOGGLE_ABSTRACT_FILTER);

}
