/*
 * Maintains timing links between two jobs or milestones, JobA before JobB, and validates them.
 * actionPerformed dispatches on the event's action command. New entries default to the EndStart
 * order. Inserts and updates fill in the top project from JobA and derive rights from it. An
 * insert records the link in JobA's Successors and JobB's Predecessors, and a delete removes it
 * again. valid gathers generic validation and a series of checks into one DocumentValidity; among
 * these, hasCircle walks the existing timings through JobNode2 nodes and the shared entity and
 * timing caches, and rejects an EndStart entry that would close a loop.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.EntityCache;
import de.norvovex.pmkernel.cache.TimingCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.util.GraphNode;
import de.norvovex.pmkernel.util.GraphUtils;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.ProjectTiming;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ActionListener_ProjectTiming implements ExtendedActionListener {
    
    private static final Collection emptySet = new HashSet();

    public ActionListener_ProjectTiming() {}
    
    
    public void actionPerformed(ActionEvent actionEvent) throws Exception {
        
        // The event source is cast to Document, and every branch below works on this document.
        Document doc = (Document) actionEvent.getSource();

        if (actionEvent.getActionCommand().equals("AfterCreate")) {
            
            // An order already supplied at creation is kept; only an empty one gets the EndStart
            // default.
            if (doc.getValue("ProjectOrder").isNull()) {
                
                doc.setValue("ProjectOrder", new Value("EndStart"));
            }
        }
        else if (actionEvent.getActionCommand().equals("BeforeInsert")) {
                
            Application app = doc.getApplication();

            // $Project
            if (doc.getValue("Project").documentLinkValue() == null) {
                
                // When no Project is linked, it is taken from JobA: the project that owns that job
                // is climbed to its top project, which becomes the entry's Project. Any
                // BaseException on the way is only logged, and Project stays empty.
                try {
                    
                    Job j = new Job(doc.followLink("JobA", false));
                    Document jobDoc = j.getProject(false);
                    
                    // A job outside any project leaves Project empty, and the rights step below is
                    // then skipped.
                    if (jobDoc != null) {
                    
                        Project projA = new Project(jobDoc);      
                        doc.setValue("Project",
                            (projA.getTopProject()).createDocumentLink());
                    }
                }
                catch (BaseException ex) {
                    
                    app.log(ex);
                }
            }

            // Rights are derived only once a Project is linked. DataNotFoundException is ignored
            // and other datastore failures are logged, so these failures do not stop the insert.
            if (doc.getValue("Project").documentLinkValue() != null) {

            	try {
            		new ProjectTiming(doc).createRights(false);
            	}
            	catch (DataNotFoundException ex) {
            	}
                catch (DatastoreException ex) {
                	app.log(ex);
                }
            }
        }
        else if(actionEvent.getActionCommand().equals("BeforeUpdate")) {
            
            // On update the same lookup runs only when Project is still empty, and rights are
            // recomputed only in that case too.
            if (doc.getValue("Project").documentLinkValue() == null) {
                
                Application app = doc.getApplication();
                
                try {
                    
                    // As on insert, JobA's project is climbed to its top project to fill Project,
                    // and a BaseException is only logged.
                    Job j = new Job(doc.followLink("JobA", false));
                    Document jobDoc = j.getProject(false);
                    if (jobDoc != null) {
                    
                        Project projA = new Project(jobDoc);      
                        doc.setValue("Project",
                            (projA.getTopProject()).createDocumentLink());
                    }
                }
                catch (BaseException ex) {

                    app.log(ex);
                }

            	try {
            		// Rights are rebuilt after Project has been filled in; a missing record is
            		// ignored and other datastore failures are logged.
            		new ProjectTiming(doc).createRights(false);
            	}
            	catch (DataNotFoundException ex) {
            	}
                catch (DatastoreException ex) {
                	app.log(ex);
                }
            }
        }
        else if(actionEvent.getActionCommand().equals("ValidityChecking")) {
            
            valid(doc);
        }
        else if (actionEvent.getActionCommand().equals("AcceptChange")) {
                
            acceptChange(doc);
        }
        else if (actionEvent.getActionCommand().equals("AfterInsert")) {
         
            Application app = doc.getApplication();
            
            DocumentTemplate jobsTemp = app.getTemplate("Job");
            DocumentTemplate milestonesTemp = app.getTemplate("Milestone");
            
            // The links are mirrored only when the Job template has a Successors field and the
            // Milestone template has a Predecessors field.
            if (jobsTemp.hasValue("Successors") && milestonesTemp.hasValue("Predecessors")) {
                
                // Actions are turned off so that saving the linked documents does not run their
                // listeners again. They are turned back on in the finally block, even when an
                // exception is thrown.
                app.getDatastore("Default").activateActions(false);
                try {
                
                Document jobDocie1 = null;
                DocumentLink j1Link = doc.documentLinkValue("JobA");
                // Access control is switched off on both links before the linked documents are
                // read and saved.
                j1Link.setAccessControl(false);
                
                // Both JobA and JobB links are used without a null check, so this branch assumes
                // both ends are set.
                DocumentLink j2Link = doc.documentLinkValue("JobB");
                j2Link.setAccessControl(false);
                
                // Only a JobA of type Job gets the new successor; a JobA of any other type is left
                // unchanged.
                if (j1Link.getType().equals("Job")) {
                    
                    try {

                        // An AccessException leaves the document unread and is ignored, and other
                        // datastore failures are logged; in both cases this side is skipped.
                        jobDocie1 = app.getDocument(j1Link);
                    }
                    catch (AccessException ex) {}
                    catch (DatastoreException ex) {
                    
                        app.log(ex);
                    }
                
                    if (jobDocie1 != null) {
                    
                        // JobB's link is appended to JobA's Successors and saved; a failed save is
                        // logged, not rethrown.
                        jobDocie1.collectionValue("Successors").add(new Value(j2Link), (byte) 1);
                        
                        try {
                            
                            jobDocie1.save(true);
                        }
                        catch (DatastoreException ex) {
                        
                            app.log(ex);
                        }
                    }
                }
                // Only a JobB of type Milestone gets JobA added to its Predecessors, so the two
                // sides are updated independently. For example, a Job-to-Job entry updates just
                // JobA.
                if (j2Link.getType().equals("Milestone")) {
                    
                    Document jobDocie2 = null;
                
                    try {
                        
                        jobDocie2 = app.getDocument(j2Link);
                    }
                    catch (AccessException ex) {}
                    catch (DatastoreException ex) {
                        
                        app.log(ex);
                    }
                    
                    if (jobDocie2 != null) {
                        
                        // The Predecessors entry is added and saved with the same error handling
                        // as the JobA side.
                        jobDocie2.collectionValue("Predecessors").add(new Value(j1Link), (byte) 1);
                        
                        try {
                            
                            jobDocie2.save(true);
                        }
                        catch (DatastoreException ex) {

                            app.log(ex);
                        }
                    }
                }

                }
                finally {
                    app.getDatastore("Default").activateActions(true);
                }
            }
        }
        else if (actionEvent.getActionCommand().equals("BeforeDelete")) {
            
            Application app = doc.getApplication();
            
            DocumentTemplate jobsTemp = app.getTemplate("Job");
            DocumentTemplate milestonesTemp = app.getTemplate("Milestone");
            
            // Delete mirrors the insert: it uses the same template check, type rules and error
            // handling, but removes JobB from JobA's Successors and JobA from JobB's Predecessors.
            if (jobsTemp.hasValue("Successors") && milestonesTemp.hasValue("Predecessors")) {
                
                // As on insert, listener actions are off while the linked documents are saved, and
                // the finally block switches them back on.
                app.getDatastore("Default").activateActions(false);
                
                try {
                Document jobDocie1 = null;
                DocumentLink j1Link = doc.documentLinkValue("JobA");
                j1Link.setAccessControl(false);
                
                DocumentLink j2Link = doc.documentLinkValue("JobB");
                j2Link.setAccessControl(false);
                
                if (j1Link.getType().equals("Job")) {
                    
                    try {

                        jobDocie1 = app.getDocument(j1Link);
                    }
                    catch (AccessException ex) {}
                    catch (DatastoreException ex) {
                    
                        app.log(ex);
                    }
                
                    if (jobDocie1 != null) {
                    
                        jobDocie1.collectionValue("Successors").remove(new Value(j2Link));
                        
                        try {
                            
                            jobDocie1.save(true);
                        }
                        catch (DatastoreException ex) {
                        
                            app.log(ex);
                        }
                    }
                }
                if (j2Link.getType().equals("Milestone")) {
                    
                    Document jobDocie2 = null;
                
                    try {
                        
                        jobDocie2 = app.getDocument(j2Link);
                    }
                    catch (AccessException ex) {}
                    catch (DatastoreException ex) {
                        
                        app.log(ex);
                    }
                    
                    if (jobDocie2 != null) {
                        
                        jobDocie2.collectionValue("Predecessors").remove(new Value(j1Link));
                        
                        try {
                            
                            jobDocie2.save(true);
                        }
                        catch (DatastoreException ex) {

                            app.log(ex);
                        }
                    }
                }

                }
                finally {
                    app.getDatastore("Default").activateActions(true);
                }
            }
        }
    }
    
    protected boolean valid(Document projTimDoc) {
        
        Application app = projTimDoc.getApplication();
        
        DocumentValidator docVal = new DocumentValidator();
        // The generic validator's result is combined with the validity the document already
        // carries; a null from the validator means it found nothing.
        DocumentValidity docValidity = docVal.validate(projTimDoc);
        
        acceptChange(projTimDoc);
        
        if (docValidity == null)
            docValidity = projTimDoc.getValidity();
        else
            docValidity.add(projTimDoc.getValidity());

        // The two link values are compared directly; equal ends would mean a timing from a job to
        // itself.
        Value val1 = projTimDoc.getValue("JobA");
        Value val2 = projTimDoc.getValue("JobB");
        
        // check that start and end job differ
        if (val1.compareTo((byte) 0, val2) && docValidity == null) {

            // The same-job check fires only when nothing else is wrong so far, and it marks JobB.
            docValidity = new DocumentValidity(projTimDoc, (byte) 2, null);
            docValidity.invalidateField("JobB", (byte) 2,
                "Job at end of project timing entry must be different from job at start"
            );
        }
        
        try {
            
            // Both ends are loaded. A DataNotFoundException silently skips the project and date
            // checks, while an AccessException is logged and skips them too.
            Document j1Doc = app.getDocument(projTimDoc.documentLinkValue("JobA"));
            Document j2Doc = app.getDocument(projTimDoc.documentLinkValue("JobB"));
        	
            if (j1Doc != null && j2Doc != null) {
                
                // are these jobs in a project hierarchy?
                
                Job j1 = new Job(j1Doc);
                // getProject(false) yields null for a job outside any project, which leads to the
                // else branch below.
                Document project1Doc = j1.getProject(false);
                
                Job j2 = new Job(j2Doc);
                Document project2Doc = j2.getProject(false);
            
                if (project1Doc != null && project2Doc != null) {
            
                    Project proj1 = new Project(project1Doc);
                    // Each project is climbed to its top project, and the top projects' Project
                    // values are compared; differing values reject the entry with an error on
                    // JobB.
                    Document topProject1Doc = proj1.getTopProject();
                    
                    Project proj2 = new Project(project2Doc);
                    Document topProject2Doc = proj2.getTopProject();
                    
                    Value val3 = topProject1Doc.getValue("Project");
                    Value val4 = topProject2Doc.getValue("Project");
                
                    // check that jobs belong to same top project
                    if (!val3.compareTo((byte) 0, val4) && docValidity == null) {
                     
                        docValidity = new DocumentValidity(projTimDoc, (byte) 2, null);
                        docValidity.invalidateField("JobB", (byte) 2,
                            "The jobs selected must belong to the same top project"
                        );
                    }
                	
                    DateTime beginDatePlan1 = null;
                    DateTime endDatePlan1 = null;
                    
                    DateTime beginDatePlan2 = null;

                    // A Job supplies its planned begin and end dates; any other type uses its
                    // single Date field for both.
                    if (j1Doc.getType().equals("Job")) {
                        
                        beginDatePlan1 = j1Doc.dateValue("BeginDatePlanning");
                        endDatePlan1 = j1Doc.dateValue("EndDatePlanning");
                    }
                    else {
                    
                        beginDatePlan1 = j1Doc.dateValue("Date");
                        endDatePlan1 = j1Doc.dateValue("Date");
                    }
                    
                    if (j2Doc.getType().equals("Job")) {
                
                        beginDatePlan2 = j2Doc.dateValue("BeginDatePlanning");
                    }
                    else {
                    
                        beginDatePlan2 = j2Doc.dateValue("Date");
                    }
                    
                    // The date order is worked out here but never enforced; these conditions only
                    // lead to empty blocks (a job not yet planned has no date to compare).
                    if (beginDatePlan1 != null && beginDatePlan2 != null && beginDatePlan2.compare(beginDatePlan1) < 0) {

                        // intentionally no check here
                    }
                    
                    if (projTimDoc.stringValue("ProjectOrder").equals("EndStart")
                        && endDatePlan1 != null && beginDatePlan2 != null && endDatePlan1.compare(beginDatePlan2) > 0) {

                        // intentionally no check here
                    }
                }
                else {
                    // If either end has no project, the entry is rejected as not sharing a top
                    // project, again only when no earlier problem was recorded.
                    if (docValidity == null) {

                        docValidity = new DocumentValidity(projTimDoc, (byte) 2, null);
                        docValidity.invalidateField("JobB", (byte) 2,
                            "The jobs selected must belong to the same top project"
                        );
                    }
                }
            }
        }
        catch (DataNotFoundException ex) {
        }
        catch (AccessException ex) {
        	app.log(ex);
        }
        
        // check if projectOrder legal
        
        if (!app.getCollectionManager().getCollection("ProjectOrder")
                    .contains(projTimDoc.getValue("ProjectOrder"))) {
            
            // Unlike the earlier checks, an unknown order is always recorded. A new validity is
            // created only when none exists, and the ProjectOrder error, naming the rejected
            // value, is then added in either case.
            if (docValidity == null)
                docValidity = new DocumentValidity(projTimDoc, (byte) 2, null);
            
            docValidity.invalidateField("ProjectOrder", (byte) 2,
                app.getCaption("Error", "ProjectOrder not applicable:")
                    + " " + projTimDoc.stringValue("ProjectOrder"));
        }

        // check if cirlce is generated in case of new EndStart project timing
        
        if (projTimDoc.documentLinkValue("JobB") != null
            && projTimDoc.documentLinkValue("JobA") != null) {
                
            // The loop check applies only to EndStart entries that have both ends set.
            if (projTimDoc.stringValue("ProjectOrder") != null
                && projTimDoc.stringValue("ProjectOrder").equals("EndStart")) {
                
			    // detect a circle of 'EndStart' project timing entries,
				// after 'checkedTimingDocument' would be stored.
                ComputationCache computationCache = ComputationCache.getInstance(app);
                // hasCircle sees the graph as if this entry were already stored; the caches come
                // from this application's ComputationCache instance.
                if (hasCircle(app, projTimDoc, computationCache.getEntityCache(), computationCache.getTimingCache())) {
						// Only the creation of the validity depends on the null check;
						// invalidateField below runs whenever a loop is found, adding to any
						// earlier errors.
						if (docValidity == null)
							docValidity = new DocumentValidity(
							projTimDoc, (byte) 2, null);
							docValidity.invalidateField(
							"ProjectOrder",
							(byte) 2,
							app.getCaption("Error",
							"ProjectOrder would cause Circular Reference:")
							+ " "
							+ app.getCaption("Value.ProjectOrder",
							projTimDoc.stringValue("ProjectOrder")));
				}
            }
        }
        
        // Is there already a ProjectTiming connecting the jobs in reverse order?
        
        if (projTimDoc.documentLinkValue("JobB") != null && projTimDoc.documentLinkValue("JobA") != null) {
            
            // A stored entry with JobA and JobB swapped means the pair is already connected the
            // other way round. The query ignores access control, so entries the current user
            // cannot see still count.
            Query query = new Query();
            query.setAccessControl(false);
    
            // In the reverse-pair search, JobA is matched against this entry's JobB, and JobB
            // against its JobA.
            query.setDocumentType("ProjectTiming");
            query.add(Query.exp("JobA", "=", projTimDoc.getValue("JobB")));
            query.add(Query.exp("JobB", "=", projTimDoc.getValue("JobA")));            
                        
            if (app.performQuery(query).getDocumentCount() > 0) {
        
                if (docValidity == null)
                	docValidity = new DocumentValidity(
                    projTimDoc, (byte) 2, null);
                // This error is added to any existing validity and is reported on JobA.
                docValidity.invalidateField(
                    "JobA",
                    (byte) 2,
                    app.getCaption("Error",
                    "A ProjectTiming for this pair of jobs already exists"));
            }
        }

        // Any recorded problem is stored on the document, and valid returns false.
        if (docValidity != null) {
            
            projTimDoc.setValidity(docValidity);
            return false;
        }
        else {
            return true;
        }
    }

    protected boolean acceptChange(Document projTimDoc) {
        
        DocumentValidity docValidity = null;

        if (docValidity != null) {
            
            projTimDoc.setValidity(docValidity);
            return false;
        }
        else {
            return true;
        }
    }
    
	/**
	 * Checks the timing graph for a loop once the checked entry's edge from JobA to JobB is added
	 * to it.
	 */
	private boolean hasCircle(Application application, Document checkedTiming,
		EntityCache entityCache, TimingCache timingCache) {
		Map jobMap = new HashMap();
		DocumentLink jobA = checkedTiming.documentLinkValue("JobA");
		DocumentLink jobB = checkedTiming.documentLinkValue("JobB");
		Set successorsOfJobA = new HashSet();
		successorsOfJobA.add(jobB);
		jobMap.put(jobA, successorsOfJobA);
		Entity source = DocumentEntityFactory.load(checkedTiming, "JobA");
		Entity target = DocumentEntityFactory.load(checkedTiming, "JobB");
		// If either end cannot be loaded as an entity, no loop is reported, and the entry passes
		// this check.
		if (source == null || target == null)
			return false;
		// Jobs are replaced by their process entity, so the walk runs over those processes and
		// their outgoing timings rather than over the job entities themselves.
		if (source.getEntityType() == EntityType.JOB)
			source = ((de.norvovex.pmkernel.Job) source).getProcess();
		if (target.getEntityType() == EntityType.JOB)
			target = ((de.norvovex.pmkernel.Job) target).getProcess();
		// walk the timing graph from the source, with the new edge to the target added
		return GraphUtils.hasCircle(new JobNode2((Linkable) source, (Linkable) target), entityCache, timingCache);		
	}

    class JobNode implements GraphNode {
        
        private DocumentLink key;
        private Map graph;
        private Map jobMap;

        public JobNode(DocumentLink key, Map graph, Map jobMap) {
            
            this.key = key;
            this.graph = graph;
            this.jobMap = jobMap;
            graph.put(key, this);
        }
    
        public Collection getEdges(EntityCache entityCache, TimingCache timingCache) {

            Collection edges = (Collection) jobMap.get(key);
            
            if (edges == null) {
                return emptySet;
            }
            else {
                return edges;
            }
        }
        
        public GraphNode followEdge(Object edge) {
            
            GraphNode node = (GraphNode) graph.get(edge);
            
            if (node == null) {
                
                node = new JobNode((DocumentLink) edge, graph, jobMap);
            }
            
            return node;
        }
        
        public int hashCode() {
            
            return key.hashCode();
        }
        
        public boolean equals(Object node) {
            
            return key.equals(((JobNode) node).key);
        }
        
        public String toString() {
            return key.toString();
        }
    }
    
    /**
     * Graph node for one entity. newSuccessor is the extra edge of the entry being checked, and
     * only the start node has it set, because every node created in getEdges gets null.
     */
    class JobNode2 implements GraphNode {

        private Linkable entity;
        private Linkable newSuccessor;
            
        public JobNode2(Linkable entity, Linkable newSuccessor) {

            this.entity = entity;
            this.newSuccessor = newSuccessor;
        }
        public Collection getEdges(EntityCache entityCache, TimingCache timingCache) {

            // get all successors of this job via outgoing timings
            EntityList outgoingTimings = timingCache.get(entity.getId());
            // Outgoing timings are read from the shared TimingCache by entity id. On a miss they
            // are loaded and stored there, so repeated visits within one walk, and later checks,
            // reuse them.
            if (outgoingTimings == null) {
            	outgoingTimings = entity.getOutgoingTimings(entityCache);
            	timingCache.put(entity.getId(), outgoingTimings);
            }
            Collection result = new ArrayList();
            // Each timing's target becomes a new node, so every edge object is itself the next
            // node.
            for(int i=0;i<outgoingTimings.size();i++) {
            	de.norvovex.pmkernel.ProjectTiming timing = (de.norvovex.pmkernel.ProjectTiming) outgoingTimings.getEntity(i);
            	result.add(new JobNode2(timing.getTarget(), null));
            }
            // Example: with stored timings B→C and C→A and a new A→B, the edges from A include B,
            // then the walk reaches C and then A again, which closes the loop.
            if (newSuccessor != null)
            	result.add(new JobNode2(newSuccessor, null));
            return result;
        }
        public GraphNode followEdge(Object edge) {
            // Edges are already JobNode2 instances, so following one simply returns it.
            return (JobNode2) edge;
        }
        /**
         * Equality and hash depend on the entity alone, so two nodes for the same entity count as
         * one node whatever their newSuccessor.
         */
        public int hashCode() {
            return entity.hashCode();
        }
        public boolean equals(Object node) {
            return entity.equals(((JobNode2) node).entity);
        }
        public String toString() {
            return "JN2 "+entity.toString();
        }
    }


}
