/*
 * Declares three access keys for the time tracker grid views: today, this week and last week. Each
 * is a NamedHypergridKey built from its action string with a caption from the "Intro" bundle.
 * Because the strings double as key names, anything that looks a grid up by action name finds the
 * same key.
 */
package de.norvovex.intro.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.gui.cgi.hypergrid.access.NamedHypergridKey;
import com.cyteto.v20.locale.LocalizedString;

public interface ProjectileHypergridAcl {

    // strings:
    String ACTION_TIME_TRACKER_TODAY = "TimeTrackerToday";
    String ACTION_TIME_TRACKER_THIS_WEEK = "TimeTrackerThisWeek";
    String ACTION_TIME_TRACKER_LAST_WEEK = "TimeTrackerLastWeek";

    // keys:
    AccessControlKey TIME_TRACKER_TODAY = new NamedHypergridKey( ACTION_TIME_TRACKER_TODAY, new LocalizedString( "Intro", "Time tracker - today" ) );
    AccessControlKey TIME_TRACKER_THIS_WEEK = new NamedHypergridKey( ACTION_TIME_TRACKER_THIS_WEEK, new LocalizedString( "Intro", "Time tracker - this week" ) );
    AccessControlKey TIME_TRACKER_LAST_WEEK = new NamedHypergridKey( ACTION_TIME_TRACKER_LAST_WEEK, new LocalizedString( "Intro", "Time tracker - last week" ) );

}
