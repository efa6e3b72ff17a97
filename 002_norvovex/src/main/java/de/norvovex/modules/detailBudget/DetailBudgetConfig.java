package de.norvovex.modules.detailBudget;

import com.cyteto.v20.application.components.ModuleConfig;
import com.cyteto.v20.common.constants.DurationFormat;
import com.cyteto.v20.document.ValueList;

/** Configuration of the detail budget module. */
public interface DetailBudgetConfig extends ModuleConfig {

   /** Gets the fixed x category for tracking. */
   String getTrackingFixedXCategory();

   /** Gets the fixed y category for tracking. */
   String getTrackingFixedYCategory();

   /** Gets the duration format, or null if none is configured. */
   DurationFormat getDurationFormat();

   /** Gets the list of allowed time periods. */
   ValueList getAllowedTimePeriods();
   
   /** Gets whether a warning should be displayed when periods overlap. */
   boolean getShowWarningOnOverlap();
   
   /** Gets the number of text columns, or null if none is configured. */
	Integer getTextColumnsX();
	
}
