/*
 * Answers access questions from the application's ACL for menu commands and chart views. A command
 * is checked either as a Credential or through a ProjectPlanningKey, and a view id is first turned
 * into a ProjectPlanningChartKey. Each path ends in acl.enabledOrNull.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;

import de.norvovex.projectPlanning.access.ProjectPlanningChartKey;
import de.norvovex.projectPlanning.access.ProjectPlanningKey;

public class Utils {
	
	/**
	 * Shorthand for the key-based check, without credential mode.
	 */
	public static boolean getAccess(String command, Application application){
		return(getAccess(command, application, false));
	}
	
    /**
     * General Method for resolving ACL's for menu-entries
     * @param command maps to a menu-action
     * @param application provides the ACL
     * @param credential - {@link Credential}
     * @return <code>true</code> if access granted
     */
	public static boolean getAccess(String command, Application application, boolean credential){
		
		AccessControlList acl = application.getAcl();
		
		if(credential){
			// In credential mode the command becomes a Credential and no key lookup takes place.
			return(acl.enabledOrNull(new Credential(command, null), true));
		}

		AccessControlKey key = new ProjectPlanningKey(command);
		
		return(acl.enabledOrNull(acl.get(key, true)));
	}
	
	/**
	 * Provided View-Actions
	 * @param view chart id
	 * @param application provides the ACL
	 * @return if access granted
	 */
	public static boolean getAccess(byte view, Application application){
		
		AccessControlKey key = null;
		
		// Only the listed ids get a chart key; for any other id, key is still null when it is
		// passed to acl.get.
		switch(view){
			case 1: key = new ProjectPlanningChartKey("PSP"); break;
			case 2: key = new ProjectPlanningChartKey("CriticalPath"); break;
			case 3: key = new ProjectPlanningChartKey("Producing2"); break;
			case 4: key = new ProjectPlanningChartKey("CapacityChart2"); break;
			case 5: key = new ProjectPlanningChartKey("CalendarOverview2"); break;
			case 6: key = new ProjectPlanningChartKey("Gantt_Delta"); break;
			case 7: key = new ProjectPlanningChartKey("EarnedValue"); break;
			case 11: key = new ProjectPlanningChartKey("ProjectOverview"); break;
			case 12: key = new ProjectPlanningChartKey("ProjectDelta"); break;
			case 13: key = new ProjectPlanningChartKey("JobDelta"); break;
			case 14: key = new ProjectPlanningChartKey("MTA"); break;
			case 15: key = new ProjectPlanningChartKey("Completion"); break;
			case 16: key = new ProjectPlanningChartKey("Occupation"); break;
			case 17: key = new ProjectPlanningChartKey("CapacityChart_UtilizationChart"); break;
			case 23: key = new ProjectPlanningChartKey("GanttView"); break;
			case 25: key = new ProjectPlanningChartKey("ReportEarnedValue"); break;
			case 26: key = new ProjectPlanningChartKey("DailyTracked"); break;
			case 27: key = new ProjectPlanningChartKey("ProjectMonthlyOverview"); break;
			case 28: key = new ProjectPlanningChartKey("CapacityChart4"); break;
		}
		
		AccessControlList acl = application.getAcl();
		// Charts use the same lookup as commands: get the entry for the key, then apply
		// enabledOrNull to it.
		return(acl.enabledOrNull(acl.get(key, true)));
	}
}
