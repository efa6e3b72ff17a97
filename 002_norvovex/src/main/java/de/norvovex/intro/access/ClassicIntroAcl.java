/*
 * Declares the access keys of the classic intro. CLASSIC is a base key under IntroAcl.INTRO. Each
 * ClassicIntroFeatureKey constant is a feature key whose constructor attaches it to CLASSIC. The
 * action strings serve as the key names, so the actions, the migration plugin and these keys all
 * refer to a feature by the same text. Interface fields are initialised in textual order, and that
 * order matters here.
 */
package de.norvovex.intro.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.intro.access.IntroAcl;
import com.cyteto.v20.locale.LocalizedString;

public interface ClassicIntroAcl {

	/**
	 * Must stay above all feature keys. Each ClassicIntroFeatureKey constructor reads
	 * ClassicIntroAcl.CLASSIC while this interface is still initialising. A key declared before
	 * this line would see null as its parent.
	 */
	SimpleKey CLASSIC = new SimpleKey( IntroAcl.INTRO, "classic", new LocalizedString( "ACL", "Base for features of the classic intro" ) );

	// action strings:
	String ACTION_SHOW_SEARCH = "ShowSearch";
	/**
	 * ShowSearch, ShowNew, ShowChart, ShowNewProject and ShowTimeTracker are migrated from their
	 * bare names. The travel creation, daily tracked time and holiday application names are
	 * migrated from an "Intro_"-prefixed form.
	 */
	String ACTION_SHOW_NEW = "ShowNew";
	String ACTION_SHOW_CHART = "ShowChart";
    String ACTION_SHOW_NEW_PROJECT = "ShowNewProject";
    /**
     * Not listed in either migration group, so stored rights under this name are not carried over
     * by migrate.
     */
    String ACTION_SHOW_PROJECT_REPORT_DIALOG = "ShowProjectReportDialog";
    String ACTION_SHOW_TIME_TRACKER = "ShowTimeTracker";
    String ACTION_SHOW_TRAVEL_CREATION = "ShowTravelCreation";
    String ACTION_SHOW_REPORT_DAILY_TRACKED_TIME = "ShowReportDailyTrackedTime";
    String ACTION_SHOW_HOLIDAY_APPLICATION = "ShowHolidayApplication";
	

	// key strings
	ClassicIntroFeatureKey SHOW_SEARCH = new ClassicIntroFeatureKey( ACTION_SHOW_SEARCH, new LocalizedString( "ACL", "Search functionality" ) );
	ClassicIntroFeatureKey SHOW_NEW = new ClassicIntroFeatureKey( ACTION_SHOW_NEW, new LocalizedString( "ACL", "Create new document" ) );
	ClassicIntroFeatureKey SHOW_CHART = new ClassicIntroFeatureKey( ACTION_SHOW_CHART, new LocalizedString( "ACL", "Create chart" ) );
	ClassicIntroFeatureKey SHOW_NEW_PROJECT = new ClassicIntroFeatureKey( ACTION_SHOW_NEW_PROJECT, new LocalizedString( "ACL", "Create project" ) );
    ClassicIntroFeatureKey SHOW_PROJECT_REPORT_DIALOG = new ClassicIntroFeatureKey( ACTION_SHOW_PROJECT_REPORT_DIALOG, new LocalizedString( "ACL", "Create project" ) );
    ClassicIntroFeatureKey SHOW_TIME_TRACKER = new ClassicIntroFeatureKey( ACTION_SHOW_TIME_TRACKER, new LocalizedString( "ACL", "Time tracker" ) );
    ClassicIntroFeatureKey SHOW_TRAVEL_CREATION = new ClassicIntroFeatureKey( ACTION_SHOW_TRAVEL_CREATION, new LocalizedString( "ACL", "Create travel" ) );
    ClassicIntroFeatureKey SHOW_REPORT_DAILY_TRACKED_TIME = new ClassicIntroFeatureKey( ACTION_SHOW_REPORT_DAILY_TRACKED_TIME, new LocalizedString( "ACL", "Report daily tracked time" ) );
    /**
     * From here on, several keys use literal names with no ACTION_ constant. Migration never
     * matches them, so they only exist as new keys.
     */
    ClassicIntroFeatureKey SHOW_CALENDAR_OVERVIEW = new ClassicIntroFeatureKey( "ShowCalendarOverview", new LocalizedString( "ACL", "Calendar Overview" ) );
    ClassicIntroFeatureKey SHOW_HOLIDAY_APPLICATION = new ClassicIntroFeatureKey( ACTION_SHOW_HOLIDAY_APPLICATION, new LocalizedString( "ACL", "Apply for holiday" ) );
    ClassicIntroFeatureKey SHOW_TRAVEL_CONFORMATION_WORKFLOW = new ClassicIntroFeatureKey( "ShowTravelConfirmation", new LocalizedString( "ACL", "Apply for travel confirmation" ) );
    ClassicIntroFeatureKey SHOW_COME_LEAVE = new ClassicIntroFeatureKey( "ShowComeLeave", new LocalizedString( "ACL", "Show come - leave tracking buttons" ) );
    ClassicIntroFeatureKey SHOW_REPORT_TRAVEL_EXPENSES = new ClassicIntroFeatureKey( "ShowReportTravelExpenses", new LocalizedString( "ACL", "Report travel expenses" ) );
    ClassicIntroFeatureKey SHOW_REPORT_TRAVEL_EXPENSES_EMPLOYEE = new ClassicIntroFeatureKey( "ShowReportTravelExpensesEmployee", new LocalizedString( "ACL", "Report travel expenses employee" ) );
    ClassicIntroFeatureKey SHOW_TRAVELS_PRINT = new ClassicIntroFeatureKey( "ShowTravelsPrint", new LocalizedString( "ACL", "Travels print" ) );
    ClassicIntroFeatureKey SHOW_SKILL_EDITOR_EMPLOYEE = new ClassicIntroFeatureKey( "ShowSkillEditor", new LocalizedString( "ACL", "Skill editor" ) );
    ClassicIntroFeatureKey SHOW_INVOICE_EDIT_AND_PRINT = new ClassicIntroFeatureKey( "ShowInvoiceEditAndPrint", new LocalizedString( "ACL", "Invoice editing" ) );

    /**
     * Declared with the wider AccessControlKey type. Callers therefore reach only that type's
     * members unless they cast back to ClassicIntroFeatureKey.
     */
    AccessControlKey SHOW_TRAVEL_APPLICATION = new ClassicIntroFeatureKey( "ShowTravelApplication", new LocalizedString( "ACL", "Travel application" ) );
    AccessControlKey SHOW_ENTER_TRAVEL = new ClassicIntroFeatureKey( "ShowEnterTravel", new LocalizedString( "ACL", "Enter travel" ) );
    AccessControlKey SHOW_EMPLOYEE = new ClassicIntroFeatureKey( "ShowEmployee", new LocalizedString( "ACL", "Employee document" ) );
    AccessControlKey SHOW_JOBLIST = new ClassicIntroFeatureKey( "ShowJobList", new LocalizedString( "ACL", "Job list" ) );
    AccessControlKey SHOW_QMMANUAL = new ClassicIntroFeatureKey( "ShowQMManual", new LocalizedString( "ACL", "QMManual" ) );
    AccessControlKey SHOW_OCCUPATION_SKILLLEVEL_RELATION = new ClassicIntroFeatureKey( "ShowOccupationSkillLevelRelation", new LocalizedString( "ACL", "OccupationSkillLevelRelation" ) );
}
