package de.norvovex.entity.entities;

import com.cyteto.v20.application.Application;

import de.norvovex.entity.EntityLink;

/**
 * Lightweight reference to a unit, resolved to a snapshot on demand.
 */
public interface UnitLink extends EntityLink {

	UnitSnapshot snapshot( Application application );
	
	// not necessarily unique!!!
	// don't use as document id
	String getUnitId();
	
}
