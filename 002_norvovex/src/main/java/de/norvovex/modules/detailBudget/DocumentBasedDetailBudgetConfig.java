/*
 * Reads the detail budget module's settings from the configuration document given to the
 * constructor, each getter reading one field of that document. When a field is absent or null, the
 * getters fall back: the duration format to null, the overlap warning to false, and the text
 * column count to null. A duration format name that cannot be resolved gives the default format.
 */
package de.norvovex.modules.detailBudget;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.common.constants.DurationFormat;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;

/** Document-based implementation of module config for budget detail page. */
public class DocumentBasedDetailBudgetConfig extends DefaultDocumentBasedModuleConfig implements DetailBudgetConfig {

	public DocumentBasedDetailBudgetConfig(Document document) {
		super(document);
	}

	/**
	 * @see de.norvovex.modules.detailBudget.DetailBudgetConfig#getTrackingFixedXCategory()
	 */
	public String getTrackingFixedXCategory() {
		return document.stringValue("TrackingFixedXCategory");
	}

	/**
	 * @see de.norvovex.modules.detailBudget.DetailBudgetConfig#getTrackingFixedYCategory()
	 */
	public String getTrackingFixedYCategory() {
		return document.stringValue("TrackingFixedYCategory");
	}

	/** @see de.norvovex.modules.detailBudget.DetailBudgetConfig#getDurationFormat() */
	public DurationFormat getDurationFormat() {
		try {
		  // A null field gives null, while a stored name that forName cannot resolve gives
		  // DurationFormat.DEFAULT.
		  return (document.getValue("DurationFormat").isNull()) ? null
		      : DurationFormat.forName(document.stringValue("DurationFormat"));
		} catch (ClassNotFoundException ex) {
		  return DurationFormat.DEFAULT;
		}
	}

	/** @see de.norvovex.modules.detailBudget.DetailBudgetConfig#getAllowedTimePeriods() */
	public ValueList getAllowedTimePeriods() {
		return document.collectionValue("AllowedTimePeriods");
	}

	/**
	 * @see de.norvovex.modules.detailBudget.DetailBudgetConfig#getShowWarningOnOverlap()
	 */
	public boolean getShowWarningOnOverlap() {
		// if not existent in config, assume false
		if (document.hasValue("ShowWarningOnOverlap")) {
			return document.booleanValue("ShowWarningOnOverlap");
		} else {
			return false;
		}
	}
	
	/**
	 * @see de.norvovex.modules.detailBudget.DetailBudgetConfig#getTextColumnsX()
	 */
	public Integer getTextColumnsX() {
		// if not existent in config, assume null
		if (document.hasValue("TextColumnsX") && !document.getValue("TextColumnsX").isNull()) {
			return new Integer(document.intValue("TextColumnsX"));
		} else {
			return null;
		}
	}

}
