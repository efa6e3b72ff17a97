/*
 * Recomputes the planned begin and end dates of project trees from their children and saves each
 * project whose stored dates differ. fixTimeSpan(Application, MemoryLog) queries the root projects
 * and walks each tree through checkTimeSpan, collecting the saved projects so they can be shown at
 * the end. checkTimeSpan recurses depth-first and fixes a project only after its subprojects. The
 * span is the earliest start and latest end over subprojects, jobs and milestones, as computed by
 * getTimeSpan, which other code can also call with one subproject left out.
 */
package de.norvovex.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.range.SimpleRange;

public class ProjectTimeSpanCheck {

public static void fixTimeSpan(Application application, MemoryLog log){
	Query query = Query.create(false, "Project");
	// Compares ParentProject with an empty link-typed value, selecting projects that have no
	// parent project.
	query.add(Query.exp("ParentProject", "=", new Value(Value.TYPE_DOCUMENT_LINK)));
	CollectionDocument topProjects = application.performQuery(query);
	CollectionDocument changed = new CollectionDocument(application);
	for (Document topProject:topProjects) {
		// A stop request is checked only between root projects; projects already changed are still
		// shown below.
		if (ThreadUtils.hasStopRequest())
			break;
		changed.add(checkTimeSpan(topProject, application, log), false);
	}
	try {
		application.show(changed);
	} catch (ApplicationException ex) {
		String message = "could not show changed projects";
		application.log(ex, message);
		log.error(Loc.untranslated(message), ex);
	}
}

/**
 * Post-order walk: every subproject's tree is handled before the project itself. A subproject that
 * fails to load or check is logged and skipped, and its parent is still fixed.
 */
private static CollectionDocument checkTimeSpan(Document project,Application application,MemoryLog log) {
	CollectionDocument changed = new CollectionDocument(application);
	ValueList subProjects = project.collectionValue("Subprojects");
	// A project without subprojects is a leaf whose span comes only from its jobs and milestones.
	if (subProjects.isNull()) {
		Document changedDocument = fixTimeSpan(project, application, log);
		if (changedDocument != null) {
			changed.addDocument(changedDocument);
		}
	} else {
		for (Value subProjectValue : subProjects){
			try {
				Document subProject = application.load(subProjectValue.documentLinkValue());
				changed.add(checkTimeSpan(subProject,application, log), false); // recursion
			} catch (Exception ex) {
				application.log(ex);
			}
		}
		// Runs after the loop so the subprojects' recomputed dates are in place before this
		// project's span is taken from them.
		Document changedDocument = fixTimeSpan(project, application, log);
		if (changedDocument != null) {
			changed.addDocument(changedDocument);
		}
	}
	return changed;
}

/**
 * Returns the project only when its dates were changed and saved. It returns null when no span
 * exists, when the dates already match, or when saving throws.
 */
private static Document fixTimeSpan(Document project, Application application, MemoryLog log) {
	DateTime projectStart = project.dateValue("ProjectBeginDatePlanning");
	DateTime projectEnd = project.dateValue("ProjectEndDatePlanning");
	DateTime start = null;
	DateTime end = null;
	SimpleRange<Value> timeSpan = getTimeSpan(project, null, application);
	
	if (timeSpan != null) {
		start = timeSpan.getLowValue().dateValue();
		end = timeSpan.getHighValue().dateValue();
	}
		
	// Example: a subproject planned day 3 to day 10, a job day 1 to day 5 and a milestone on day
	// 12 give the span day 1 to day 12.
	if (start != null && end != null) {
		boolean needSave = false;

		// A missing stored date counts as different, so it is filled in from the span.
		if (projectStart == null || start.compare(projectStart) != 0) {
			project.setValue("ProjectBeginDatePlanning", start);
			needSave = true;
		}
		if (projectEnd == null || end.compare(projectEnd) != 0) {
			project.setValue("ProjectEndDatePlanning", end);
			needSave = true;
		}
		if (needSave) {
			try {
				project.save(true);
				// The message uses the old planned dates; a missing old date is shown as "none".
				String message = "project time span for '" + project 
						+ "' changed from " + (projectStart == null ? "none" : projectStart.getDateString())
						+ " - " + (projectEnd == null ? "none" : projectEnd.getDateString())
						+ " to " + start.getDateString() + " - " + end.getDateString();
				log.info(Loc.untranslated(message));
				// Reached only after a successful save, so the caller collects only persisted
				// projects.
				return project;
			} catch (Exception ex) {
				application.log(ex);
			}
		}
	}
	return null;
}

/**
 * Returns an inclusive range from the earliest to the latest planned date among subprojects, jobs
 * and milestones. When exclude is given, the subproject matching it is left out. The result is
 * null when no child contributed both bounds.
 */
public static SimpleRange<Value> getTimeSpan(Document project, Document exclude, Application application) {
	DateTime start = null;
	DateTime end = null;
	ValueList children = project.collectionValue("Subprojects");
	if (!children.isEmpty()) {
		Value excludeValue = null;
		if (exclude !=null)
			excludeValue = new Value(exclude);
		for (Value subProjectValue:children) {
			try {
				if (excludeValue != null && subProjectValue.equals(excludeValue))
					continue;
				Document subProject = application.load(subProjectValue.documentLinkValue());
				DateTime currentStart = subProject.dateValue("ProjectBeginDatePlanning");
				DateTime currentEnd = subProject.dateValue("ProjectEndDatePlanning");
				// The first child seen sets both bounds, and later children only widen them.
				if (start == null || currentStart.compare(start) < 0)
					start = currentStart;
				if (end == null || currentEnd.compare(end) > 0)
					end = currentEnd;
			} catch (Exception ex) {
				application.log(ex);
			}
		}
	}
	// Jobs keep their dates in BeginDatePlanning and EndDatePlanning, not the Project field names
	// used for subprojects.
	children = project.collectionValue("Jobs");
	if (!children.isEmpty()) {
		for (Value jobValue:children) {
			try {
				Document job = application.load(jobValue.documentLinkValue());
				DateTime currentStart = job.dateValue("BeginDatePlanning");
				DateTime currentEnd = job.dateValue("EndDatePlanning");
				if (start == null || currentStart.compare(start) < 0)
					start = currentStart;
				if (end == null || currentEnd.compare(end) > 0)
					end = currentEnd;
			} catch (Exception ex) {
				application.log(ex);
			}
		}
	}
	children = project.collectionValue("Milestones");
	if (!children.isEmpty()) {
		// A milestone has one date, which can move either end of the span.
		for (Value jobValue:children) {
			try {
				Document milestone = application.load(jobValue.documentLinkValue());
				DateTime date = milestone.dateValue("Date");
				if (start == null || date.compare(start) < 0)
					start = date;
				if (end == null || date.compare(end) > 0)
					end = date;
			} catch (Exception ex) {
				application.log(ex);
			}
		}
	}
	
	// Both ends are inclusive.
	if (start != null && end != null)
		return new SimpleRange<Value>(new Value(start), true, new Value(end), true);
	return null;
}

}
