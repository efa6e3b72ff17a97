/*
 * Builds the server-side Projectile component. After the ProjectileImpl constructor runs, it
 * updates setup properties and registers external commands, relations, access restrictions, GUI
 * collections, plugins and editors. It then starts a time tracker service factory, prepares the
 * optional modules that are present, and creates global templates and areas. All of this runs in
 * the constructor, once per instance, and instances refuse Java serialization in both directions.
 */
package de.norvovex.projectile;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.forum.ForumUtils;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.infomarket.InfoMarketUtils;

import de.norvovex.access.restrictions.AllRestrictions;
import de.norvovex.calendar.ajax.TeamCalendarExtPlugin;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.gui.ajax.InvoiceStructureEditor;
import de.norvovex.gui.ajax.OfferStructureEditor;
import de.norvovex.gui.ajax.ProductStructureViewer;
import de.norvovex.projectPlanning.grid.GanttExtPlugin;
import de.norvovex.projectPlanning.gui5.DetailPlanMode;
import de.norvovex.projectile.templates.ProjectileTemplates;
import de.norvovex.relation.ProjectileRelations;
import de.norvovex.services.timetracker.TimeTrackerServiceFactory;
import de.norvovex.tracking_2.gui5.TimeTrackerToolbarActions;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Server side Projectile component.
 */

public class ProjectileServerImpl extends ProjectileImpl implements ServerComponent {
	
	public ProjectileServerImpl( Server server, ProjectileDefault settings ) throws LoginException {
		super( server, settings );
		
		SetupProperties.update();
		
		// The names "come" and "leave" are mapped to "pico:" targets in the tracking_2 package.
		ServletApplication.registerExternalCommand( "come", "pico:de.norvovex.tracking_2.Come" );
		ServletApplication.registerExternalCommand( "leave", "pico:de.norvovex.tracking_2.Leave" );
		
		ProjectileRelations.install();
		// Restrictions go to the restriction manager of the server's access manager and receive
		// the settings passed to this constructor.
		AllRestrictions.registerAll( server.getAccessManager().getRestrictionManager(), settings );

		ServerCollectionManager.getInstance().add( DetailPlanMode.class );
		ServerCollectionManager.getInstance().add( TimeTrackerToolbarActions.class );

		GanttExtPlugin.register();
		TeamCalendarExtPlugin.register();
		
		OfferStructureEditor.register();
		InvoiceStructureEditor.register();
		ProductStructureViewer.register();
		ProjectileTimelineActions.registerAll();
		
		// The factory is started here and is not kept in a field.
		TimeTrackerServiceFactory timeTrackerServiceFactory = new TimeTrackerServiceFactory();
		timeTrackerServiceFactory.start();
		
		// InfoMarket, Flyer and Forum setup runs only when the server has that module; the first
		// two are checked through getModule, Forum through hasModule.
		if (server.getModule( "InfoMarket" ) != null) {
			InfoMarketUtils.ensureRestability();
		}

		if (server.getModule( "Flyer" ) != null) {
			FlyerUtils.ensureRestability();
		}
		
		if( server.hasModule( "Forum" ) ) {
			ForumUtils.ensureRestability();
		}

		// Templates and areas are set up last, after every registration above.
		ProjectileTemplates.createGlobalTemplates();
		
		ProjectileAreas.setup();
	}

	@Override
	public void reload() {
		// Adds nothing to the inherited reload.
		super.reload();
	}

	// - Serializable ----------------------------------------------------------

	private void writeObject( ObjectOutputStream out )
		throws IOException {

		// Java serialization calls this private hook, so writing an instance to an object stream
		// fails with NotSerializableException.
		throw new NotSerializableException( "Server is not serializable" );

	}

	private void readObject( ObjectInputStream in )
		throws IOException {

		// Likewise, reading an instance back from an object stream fails.
		throw new NotSerializableException( "Server is not serializable" );

	}
	
}
