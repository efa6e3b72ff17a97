/*
 * Reads the default half-day and whole-day hour counts from the module's configuration document.
 * When an entry is absent or null, it falls back to 4 and 8 hours respectively.
 */
package de.norvovex.modules.externalDayRate;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Class DocumentBasedExternalDayRateConfig
 */
public class DocumentBasedExternalDayRateConfig extends DefaultDocumentBasedModuleConfig implements ExternalDayRateModuleConfig {

	private double HALF_DAY_HOURS = 4;
	private double WHOLE_DAY_HOURS = 8;
	
	/**
	 * @see com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig#DefaultDocumentBasedModuleConfig(Document)
	 */
	public DocumentBasedExternalDayRateConfig( Document document ) {

		super( document );

	}

	@Override
	public double getDefaultHalfDayHours() {
		Value hdv = getDocument().getValue("DefaultHalfDayHours");

		// A missing entry and a present but null value both fall back; for example, with no
		// DefaultHalfDayHours entry the method returns 4.
		if (hdv != null && !hdv.isNull()) {
			return hdv.doubleValue();
		}

		return HALF_DAY_HOURS;
	}

	@Override
	public double getDefaultWholeDayHours() {
		Value whdv = getDocument().getValue("DefaultWholeDayHours");

		if (whdv != null && !whdv.isNull()) {
			return whdv.doubleValue();
		}

		return WHOLE_DAY_HOURS;
	}

}
