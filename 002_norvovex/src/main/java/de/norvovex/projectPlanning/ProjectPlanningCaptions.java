/*
 * Localized caption constants of the project planning module, all in the ProjectPlanning category;
 * each is built once through Loc.local and fixed.
 */
package de.norvovex.projectPlanning;

import com.cyteto.v20.locale.FixedLocalizedString;
import com.cyteto.v20.locale.Loc;

/**
 * List of caption keys used in module projectPlanning.
 */
public interface ProjectPlanningCaptions {

	/**
	 * The Gantt image also uses this as the customization category.
	 */
	public String CATEGORY = "ProjectPlanning";

	public FixedLocalizedString CALCULATE_FORWARD = Loc.local( 
		CATEGORY, "Calculate forwards" ).fixed();
	
	public FixedLocalizedString CALCULATE_BACKWARD = Loc.local( 
		CATEGORY, "Calculate backwards" ).fixed();
	
	public FixedLocalizedString PROJECT_PLANNING = Loc.local( 
		CATEGORY, "ProjectPlanning" ).fixed();
	
}
