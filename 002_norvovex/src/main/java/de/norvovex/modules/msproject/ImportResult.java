/*
 * Collects the outcome of one import run: a log of messages, a document holding four lists of
 * links to the projects, jobs, milestones and timings created, and an importOK flag. The import
 * fills it through the newX helpers and clears the flag when a job cannot be deleted.
 */
package de.norvovex.modules.msproject;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.util.Log;

public class ImportResult {
    public Log log;
    public Document result;
    /**
     * Starts true and is only cleared by the importer, so a run with nothing to do still counts as
     * OK.
     */
    public boolean importOK = true;

    public ImportResult( Application application ) {
	log = new Log();
	result = new DocumentImpl( application );
	try {
	    // The four list values are added once to a fresh document, so the duplicate-value
	    // exception cannot arise here.
	    result.addValue( "NewProjects", new Value( new ValueListImpl( application ) ), false );
	    result.addValue( "NewJobs", new Value( new ValueListImpl( application ) ), false );
	    result.addValue( "NewMilestones", new Value( new ValueListImpl( application ) ), false );
	    result.addValue( "NewProjectTimings", new Value( new ValueListImpl( application ) ), false );
	} catch ( DuplicateValueException ex ) {
	    // not possible
	}
    }

    public void newProject( Document project ) {
	newX( "NewProjects", project );
    }
    
    public void newJob( Document job ) {
	newX( "NewJobs", job );
    }
    
    public void newMilestone( Document milestone ) {
	newX( "NewMilestones", milestone );
    }

    public void newProjectTiming( Document projectTiming ) {
	newX( "NewProjectTimings", projectTiming );
    }
    
    /**
     * Appends a link to the document to the named list.
     */
    private void newX( String what, Document document ) {
	result.collectionValue( what ).add( new Value( new DocumentLink( document ) ) );
    }
    
}
