/*
 * Timeline action that opens the project planning view for the project whose document link is the
 * instance part of the ref. The caption joins the localized name with that project's caption, or
 * with the raw instance text when it is not a valid link. A ref without an instance yields a view
 * asking to select a project. A bad link, a project that cannot be loaded, or access below level 3
 * yields null, and otherwise a new Gui5ProjectPlanning is built.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;

import de.norvovex.projectile.ProjectileAreas;

public class Gui5ProjectPlanningAction implements TimelineViewAction {

	/**
	 * Caption of the timeline as shown in top bar and history
	 */
	private static final LocalizedString CAPTION = Loc.name( "ProjectTable" );

	@Override
	public Gui5Ref getName() {
		return Gui5ProjectPlanning.REF;
	}


	@Override
	public String getIcon( ActionString actionString ) {
		return "timing";
	}


	@Override
	public LocalizeableObject getCaption( final Application application, final ActionString actionString ) {
		// A new LocalizedString is built from the shared constant before anything is appended to
		// it.
		LocalizedString caption = new LocalizedString(CAPTION);
		if (actionString!=null&&actionString.getRef()!=null&&actionString.getRef().hasInstance()){
			try {
				DocumentLink link = new DocumentLink(actionString.getRef().getInstance());
				caption.append(application.getCaption(link,false));
			}catch(MalformedDocumentLinkException ex){
				// When the instance is not a valid document link, its raw text is appended instead
				// of a caption.
				caption.append(actionString.getRef().getInstance());
			}
		}
		return caption;
	};


	@Override
	public Gui5EnabledView createView( Gui5Application application, Gui5Ref ref ) {
		Document project;
        if ( ref == null || !ref.hasInstance() ) {
			return application.createMessageView( Phrase.select( Loc.name( "Project" ) ) );
		}

		try {
            DocumentLink documentLink = new DocumentLink(ref.getInstance());
				project = application.load(documentLink);
		} catch (MalformedDocumentLinkException ex) {
			//Project was not specified with actionstring, return empty view without message
			return null;
		} catch (DataNotFoundException ex){
			//Project does not exist or is invisible, return empty view without message
			return null;
		}

		// Loading succeeded, so the access check in the static method decides whether a view is
		// built.
		return Gui5ProjectPlanningAction.createView( application, project );
	}


	public static Gui5EnabledView createView( final Gui5Application application, final Document project ) {
		// Access levels below 3 return null, the same result as a failed load, so the caller
		// cannot tell the two apart.
		if ( application.getAccessManager().getAccess( project ) < 3 ) {
			return null;
		}
		return new Gui5ProjectPlanning( application, project );
	}


	@Override
	public Area getArea( Areas areas, ActionString actionString ) {
		// The action always belongs to the project management area, whatever the action string
		// holds.
		return ProjectileAreas.getProjectManagementArea();
	}

}
