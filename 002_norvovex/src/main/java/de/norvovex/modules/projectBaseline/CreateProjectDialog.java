/*
 * Builds a dialog that creates a project from a top-level plan project and lets the user rename
 * the existing project it is based on. The constructor fills the view's document with three
 * values: a link to that existing project, a proposed unused number, and an archive flag that
 * starts as true. checkAvailability and createProject read those document values back later.
 * numberExists serves both the initial proposal and the availability check. createProject packs
 * the choices into CreateProjectOptions, runs CreateProjectTask and shows the returned result.
 */
package de.norvovex.modules.projectBaseline;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;

public class CreateProjectDialog extends View {

	private Document planProject;
	
	public CreateProjectDialog(Document planProject) throws DataNotFoundException, AccessException, ApplicationException {
		super(planProject.getApplication());
		this.planProject=planProject;
		// Only top projects are accepted: if ParentProject is set, construction fails with an
		// ApplicationException that names the plan project.
		if (!planProject.get("ParentProject").isNull()) throw new ApplicationException(Phrase.mustBe(Loc.name("TopProject")).append(": ",planProject.getDisplayName(true)));
		
		setActionListener(new ActionListenerHelper(this));
		
		setCaption(Phrase.create(Loc.name("Project")));
		
		// The existing project is taken from the plan project's BaselineSource link, and its
		// Number seeds the proposal below.
		Document projectDocument=application.getDocument(planProject.documentLinkValue("BaselineSource"));
		Document document=getDocument();
		Geometry g=new Geometry();
		addLabel(g,Loc.name("Project"));
		g=g.next();
		document.addValue("RelatedProject",new Value(projectDocument.createDocumentLink()));
		addField(g,"RelatedProject");
		g=g.newLine();
		
		addLabel(g,Loc.local("Application", "Change number for existing project to"));	// Projektnummer für existierendes Projekt ändern auf
		g=g.next();
		// The proposal queries the datastore while the dialog is being built, once for each
		// candidate tried.
		document.addValue("ChangedProjectNumber",new Value(proposeChangedNumber(projectDocument)));
		addField(g,"ChangedProjectNumber");
		g=g.next();
		addButton(g,Loc.system("Check availability"),null,null,"actionEvent:CheckAvailability",null);
		g=g.newLine();
		
		addLabel(g,Loc.local("Application", "Set state of existing project to archived"));	// Zustand des existierenden Projekts setzen auf archiviert
		g=g.next();
		document.addValue("SetExistingProjectToArchived",new Value(true));
		addField(g,"SetExistingProjectToArchived");
		g=g.newLine();
		
		g=g.next();
		addButton(g,Phrase.create(Loc.name("Project")),null,null,"actionEvent:CreateProject",null);
	}

	// Appends "/01", "/02", ... to the old number until an unused project number is found.
	private String proposeChangedNumber(Document projectDocument) {
		String oldNumber=projectDocument.stringValue("Number");
		int index=1;
		while (true) {
			// With old number "P7", where "P7/01" is taken and "P7/02" is free, this returns
			// "P7/02". The "/0" prefix is fixed, so index 10 gives "P7/010". The loop ends only
			// when a free candidate turns up.
			String newNumber=oldNumber+"/0"+index;
			if (!numberExists(newNumber)) {
				return newNumber;
			}
			++index;
		}
	}

	private boolean numberExists(String newNumber) {
		Query query=Query.create(false, "Project");
		// The match is exact equality on Number, and a single matching Project document makes the
		// number taken.
		query.add("Number", "=", new Value(newNumber));
		return application.perform(query, "Default").getDocumentCount()>0;
	}
	
	/**
	 * This checks whatever the field holds now, including edits by the user, and only reports the
	 * answer in a bubble. Nothing is reserved, so the result can change before createProject runs.
	 */
	public void checkAvailability(ActionEvent actionEvent,View view) {
		Document document=view.getDocument();
		String number=document.stringValue("ChangedProjectNumber");
		if (!numberExists(number)) {
			application.bubble(Phrase.isAvailable(number));
		}
		else {
			application.bubble(Phrase.notAvailable(number));
		}
	}
	
	/**
	 * The number and the archive flag come from the form at click time, while the plan project
	 * comes from the field set in the constructor.
	 */
	public void createProject(ActionEvent actionEvent,View view) {
		Document document=view.getDocument();
		
		CreateProjectOptions options=new CreateProjectOptions();
		options.planProject=planProject.createDocumentLink().unlink();
		options.changedProjectNumber=document.stringValue("ChangedProjectNumber");
		options.setExistingProjectToArchived=document.booleanValue("SetExistingProjectToArchived");
		CreateProjectTask task=new CreateProjectTask(options);
		CreateProjectResult result=task.perform(application);
		result.show((WebBasedApplication)application);
	}
}
