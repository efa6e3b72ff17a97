/*
 * Maps older flat action names onto the hierarchical tracking access keys during access control
 * migration. migrate passes each name through the inherited fixForRemigration twice and then tests
 * it against prefix and exact-name rules in a fixed order. On a match it hands the name and its
 * new key to accessControlList.migrate and returns true. A name that matches no rule returns
 * false. The static ttActions table routes four exact names to the key constants already declared
 * in TimeTrackerAcl.
 */
package de.norvovex.tracking.access;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.migration.AbstractMigrationPlugin;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class TrackingAccessManager extends AbstractMigrationPlugin implements
    TrackingAcl, TimeTrackerAcl, ApplicationComponent {

  /**
   * Exact action names mapped to prebuilt keys; the static block fills it once, and the code here
   * only reads it afterwards.
   */
  private static final Map<String, AccessControlKey> ttActions = new HashMap<String, AccessControlKey>();

  static {
    ttActions.put(ACTION_HOLIDAY_APPLICATION_VIEW, HOLIDAY_APPLICATION_VIEW);
    ttActions.put(ACTION_SPARETIME_COMPENSATION_APPLICATION_VIEW,
        SPARETIME_COMPENSATION_APPLICATION_VIEW);
    ttActions.put(ACTION_LAST_CALENDAR_MONTH, LAST_CALENDAR_MONTH);
    ttActions.put(ACTION_ACTUAL_MONTH, ACTUAL_MONTH);
  }

  public TrackingAccessManager(AccessControlList accessControlList,
      ActionManager actionManager) {
    super(accessControlList, actionManager);
  }

  @Override
  public boolean migrate(String actionName, Application application)
      throws DatastoreException, AccessException, ApplicationException {

    // Each returned name replaces actionName. Only the underscore forms, such as
    // WorkingTime_Dialog_ and TimeTracker_, are tested below; the dotted strings are never tested
    // directly.
    actionName = fixForRemigration(actionName,
        "documentActions.WorkingTime.Dialog_", "WorkingTime_Dialog_", application);
    actionName = fixForRemigration(actionName, "timetracker.", ACTION_PREFIX,
        application);

    if (actionName.startsWith("WorkingTime_Dialog_")) {

      // The text that StringUtils.after returns for the prefix becomes the presence, and the key
      // lands under DIALOG_PRESENCE.
      AccessControlKey key = new DialogPresenceKey(StringUtils.after(
          actionName, "WorkingTime_Dialog_"));
      accessControlList.migrate(actionName, key, application);
      return true;

    } else if (actionName.equals(ACTION_ALLOW_GENERAL_TIME_ACCOUNT_BOOKING)) {

      accessControlList.migrate(ACTION_ALLOW_GENERAL_TIME_ACCOUNT_BOOKING,
          ALLOW_GENERAL_TIME_ACCOUNT_BOOKING, application);
      return true;

    } else if (actionName.startsWith(TimeTrackerAcl.ACTION_PREFIX
        + "AllowTrackingOf_")) {

      // This test runs before the plain TimeTracker_ prefix test, because these names also start
      // with that prefix and would otherwise become generic TTActionKeys instead of presence keys.
      String presence = StringUtils.after(actionName,
          TimeTrackerAcl.ACTION_PREFIX + "AllowTrackingOf_");
      accessControlList.migrate(actionName, new TTPresenceKey(presence),
          application);
      return true;

    } else if (ttActions.containsKey(actionName)) {

      accessControlList.migrate(actionName, ttActions.get(actionName),
          application);
      return true;

    } else if (actionName.startsWith(TimeTrackerAcl.EDIT_ACTION_PREFIX)) {

      // TimeTracker_Edit_ also begins with TimeTracker_, so this branch must stay above the
      // plain-prefix branch.
      String field = StringUtils.after(actionName, TimeTrackerAcl.EDIT_ACTION_PREFIX);
      accessControlList.migrate(actionName, new TTEditActionKey(field),
          application);
      return true;

    } else if (actionName.startsWith(TimeTrackerAcl.ACTION_PREFIX)) {

      String action = StringUtils.after(actionName,
          TimeTrackerAcl.ACTION_PREFIX);
      accessControlList.migrate(actionName, new TTActionKey(action),
          application);
      return true;

    }

    // False marks a name that no rule matched and that was not migrated here.
    return false;

  }

}
