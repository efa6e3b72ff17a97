/*
 * Builds the "Team" module with three entity descriptors for calendar entries, ballots and likes.
 * Each is tied to ProjectileBackend with a model, filter and resource class.
 */
package de.norvovex.api.model.module;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.team.Ballot;
import de.norvovex.api.team.BallotFilter;
import de.norvovex.api.team.BallotResource;
import de.norvovex.api.team.CalendarEntry;
import de.norvovex.api.team.CalendarEntryFilter;
import de.norvovex.api.team.CalendarEntryResource;
import de.norvovex.api.team.Like;
import de.norvovex.api.team.LikeFilter;
import de.norvovex.api.team.LikeResource;

/**
 * Module for Team.
 */
public class TeamModule extends Module {
	
	public TeamModule () throws SecurityException, NoSuchMethodException {
		super ();
		
		name = "Team";
		entities.add ( new Entity ( ProjectileBackend.class, CalendarEntry.class, CalendarEntryFilter.class, CalendarEntryResource.class, true, true, true, true, true, "CalendarEntry", "CalendarEntries" ) );
		// Ballot passes null as its name and true, false, true, true, false as its flags. Like
		// differs only in its second flag, which is true, and in being named.
		entities.add ( new Entity ( ProjectileBackend.class, Ballot.class, BallotFilter.class, BallotResource.class, true, false, true, true, false, null ) );
		entities.add ( new Entity ( ProjectileBackend.class, Like.class, LikeFilter.class, LikeResource.class, true, true, true, true, false, "Like" ) );
	}

}
