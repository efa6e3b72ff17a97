package de.norvovex.util;

import com.cyteto.v20.application.components.ApplicationComponent;

import de.norvovex.config.ProjectileSettings;

/**
 * The duration format of an application: hours shown in the display style the settings choose
 * (h:mm or a decimal number), for the duration columns of the charts.
 */
public class DurationFormat extends com.cyteto.v20.document.format.DurationFormat implements ApplicationComponent {

	public DurationFormat( ProjectileSettings settings ) {
		// The display style is read from the settings only here, when the format is built.
		super( settings.getDurationDisplayStyle() );
	}

}
