/*
 * Describes one column of a plan view: its kind, caption, visibility and tooltip, plus per-entity
 * lookups such as an image or an absence flag.
 */
package de.norvovex.projectPlanning;

import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;

public interface PlanViewColumn {

	/**
	 * Values that getType returns to tell the column kinds apart.
	 */
	byte ICON = 1;
	byte BUTTON = 2;
	byte FIELD = 3;

	byte getType();

	LocalizedString getCaption();

	boolean getVisible();

	void setVisible( boolean visible );

	String getImage( Entity entity );

	LocalizedString getToolTip();

	String getAction();

	boolean getAbsent( Entity entity, boolean calculateBackward );

	boolean isTimeColumn();

}
