/*
 * Holds the outcome of a project creation run and presents it as a result view. That outcome is
 * the stage reached, a memory log, and the created and renamed project documents. show picks the
 * success or error heading and decides which rows appear from how far the stage got. It registers
 * this object as the view's action listener, so the button handlers read the same fields later.
 * Summaries come from one shared SummaryMaker, are written to temporary files and offered for
 * download. The diff compares the two projects' summaries side by side in HTML.
 */
package de.norvovex.modules.projectBaseline;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.summary.SummaryMaker;
import com.cyteto.v20.util.summary.SummaryOptions;
import com.cyteto.v20.util.textdiff.PrettyHtml;
import com.cyteto.v20.util.textdiff.diff_match_patch;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;

public class CreateProjectResult {

	private Document createdProject;
	private Document renamedProject;

	private CreateProjectState state;
	private MemoryLog log;

	
	/**
	 * Shared by all instances. Static initializers run in textual order, so the block below fills
	 * followLinks before summaryMaker is constructed from these options.
	 */
	private static SummaryOptions summaryOptions = new SummaryOptions();
	static {
		summaryOptions.followLinks.add("Project.Subprojects");
		summaryOptions.followLinks.add("Project.Processes");

		summaryOptions.followLinks.add("Project.Milestones");
		summaryOptions.followLinks.add("Project.Budgets");
		summaryOptions.followLinks.add("Process.Jobs");
		summaryOptions.followLinks.add("Query: Project.ProjectTiming.Project");
		summaryOptions.followLinks.add("Query: Job.ProjectPlanning.Job");
		summaryOptions.followLinks.add("Query: Job.JobPlanning.Job");
	}

	private static SummaryMaker summaryMaker=new SummaryMaker(summaryOptions);
	
	/**
	 * Either project may be null, so show checks each one before adding its row.
	 */
	public CreateProjectResult(CreateProjectState state, MemoryLog log, Document createdProject, Document renamedProject) {
		super();
		this.state = state;
		this.log = log;
		this.createdProject = createdProject;
		this.renamedProject = renamedProject;
	}

	public MemoryLog getLog() {
		return log;
	}

	public void show(WebBasedApplication application) {
		View view=new View(application);
		view.setCaption(Phrase.resultOf(Phrase.create(Loc.name("Project"))));

		Geometry g=new Geometry();
		Document document=view.getDocument();
		
		// The heading reports success only when the stage is Finished, and any earlier stage
		// counts as an error.
		if (state.isAtLeast(CreateProjectState.Finished)) {
			view.addLabel(g.scale(2, 1), Phrase.wasSuccesful(Phrase.create(Loc.name("Project"))));
		}
		else {
			view.addLabel(g.scale(2, 1), Phrase.errorWhile(Phrase.create(Loc.name("Project"))));
		}
		g=g.newLine();
		// This row needs a stage at or after RenameExistingProject (ordinal 3). A run that stopped
		// at CreateProject (4) with createdProject set still shows it.
		if (createdProject!=null && state.isAtLeast(CreateProjectState.RenameExistingProject)) {
			view.addLabel(g, Phrase.wasCreated(Loc.name("Project")));
			g=g.next();
			document.addValue("CreatedProject",new Value(createdProject));
			// The field is disabled, so the project is shown here but cannot be changed.
			document.setProperty("CreatedProject", "Enabled", false);
			view.addField(g, "CreatedProject");
			g=g.next();
			view.addButton(g, Phrase.create(Loc.name("SummaryFile")), null, null, "actionEvent:CreateSummaryForCreatedProject", null);
			g=g.newLine();
		}
		// This row is stricter than the created-project row and needs Finished, so the diff button
		// appears only after a complete run.
		if (renamedProject!=null&& state.isAtLeast(CreateProjectState.Finished)) {
			view.addLabel(g, Phrase.wasRenamed(Loc.name("Project")));
			g=g.next();
			document.addValue("RenamedProject",new Value(renamedProject));
			document.setProperty("RenamedProject", "Enabled", false);
			view.addField(g, "RenamedProject");
			g=g.next();
			view.addButton(g, Phrase.create(Loc.name("SummaryFile")), null, null, "actionEvent:CreateSummaryForRenamedProject", null);
			g=g.next();
			view.addButton(g, Phrase.show(Loc.name(2, "Difference")), null, null, "actionEvent:CreateDiff", null);
			g=g.newLine();
		}
		
		// The inline log is rendered with a limit of 10, while showLog passes Integer.MAX_VALUE to
		// render the full log.
		if (!log.isEmpty()) {
			view.addButton(g, Phrase.showAll(Loc.name(2,"LogEntry")).toString(application), null, null, "actionEvent:ShowLog");
			g=g.newLine();
			view.addLabel(g, " &nbsp; ");
			g=g.newLine();
			Html html=log.toHtml(application, 10);
			view.addLabel(g, html.toString());
			g=g.newLine();
		}
		// Registering this instance means the button handlers work on this result's stored
		// documents.
		view.setActionListener(new ActionListenerHelper(this));
		application.show(view);
	}
	
	public void createSummaryForCreatedProject(ActionEvent actionEvent,View view) throws IOException {
		createSummary(createdProject, "Created project");
	}
	
	public void showLog(ActionEvent actionEvent,View view) {
		WebBasedApplication application=(WebBasedApplication) view.getApplication();
		View logView=new View(application);
		logView.setCaption(Phrase.showAll(Loc.name(2,"LogEntry")));
		logView.addLabel(new Geometry(), log.toHtml(application, Integer.MAX_VALUE).toString());
		application.show(logView);
	}
	
	public void createSummaryForRenamedProject(ActionEvent actionEvent,View view) throws IOException {
		createSummary(renamedProject, "Renamed project");
	}
	
	/**
	 * The renamed project becomes the left text and the created project the right, each headed by
	 * its own label line. The temp file is removed only when the JVM exits, not after the
	 * download.
	 */
	public void createDiff(ActionEvent actionEvent,View view) throws IOException {
		Application application=view.getApplication();
		StringWriter text1=new StringWriter();
		StringWriter text2=new StringWriter();
		
		text1.write("Renamed project\n");
		text2.write("Created project\n");
		summaryMaker.createSummary(renamedProject, text1, true);
		summaryMaker.createSummary(createdProject, text2, true);
		
		File file=File.createTempFile("ProjectSummaryDiff-", ".html");
		file.deleteOnExit();
		
		diff_match_patch hncDiff=new diff_match_patch();
		LinkedList<diff_match_patch.Diff> diffs=hncDiff.diff_main(text1.toString(), text2.toString());
		// Semantic cleanup merges trivial equal fragments, so the side-by-side view shows larger,
		// readable changes.
		hncDiff.diff_cleanupSemantic(diffs);
		
        try (FileWriter writer=new FileWriter(file)) {
            PrettyHtml.sideBySideHtml(diffs, writer,true);
        }
        
        BSM.download(application, file);
	}
	
	/**
	 * The try block closes the writer before download, so the full summary is flushed to disk
	 * first. A null info skips the heading line.
	 */
	private void createSummary(Document document,String info) throws IOException {
		Application application=document.getApplication();
        File file=File.createTempFile("ProjectSummary-"+document.get("Project")+"-", ".bsmsummary");
        file.deleteOnExit();
        try (FileWriter writer=new FileWriter(file)) {
            if (info!=null) writer.write(info+"\n");
            summaryMaker.createSummary(document, writer, true);
        }

        BSM.download(application, file);
	}

	public Document getCreatedProject() {
		return createdProject;
	}
	
	
}
