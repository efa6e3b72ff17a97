/*
 * Builds the ProjectTiming documents that link two jobs or milestones, named by the labels jobA
 * and jobB, in a project being created from a template. prepareSave links this let's document to
 * the top project and fills its autonumbers, and save does nothing until prepareSave has run. save
 * first saves both endpoints, then creates one timing for every pair of A's and B's documents and
 * records each one in allTimings. delete removes those recorded timings, and validate reports
 * field problems into a message list while raising the creator's validity level.
 */
package de.norvovex.projectCreation;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.util.StringList;

import de.norvovex.project.ProjectTiming;

import java.util.Iterator;

public class ProjectTimingLet extends BobLet {

	//------------------------------------------------------------------------
	protected String jobA;
	protected String jobB;
	/**
	 * saved and savePrepared make each stage run at most once; saved stays false after a failed or
	 * incomplete save so the call can be repeated.
	 */
	protected boolean saved = false;
	protected boolean savePrepared = false;
	/**
	 * Timings written by the last save, kept so delete can remove them; null until save gets past
	 * both endpoints.
	 */
	protected CollectionDocument allTimings;
	
	//------------------------------------------------------------------------
	public ProjectTimingLet( ProjectCreator projectCreator, String name,
																			 String jobA, String jobB )
	{
		super( projectCreator, name );
		setJobs( jobA, jobB );
	}
	
	//------------------------------------------------------------------------
	public void setJobs( String jobA, String jobB ) {
		setJobA( jobA );
		setJobB( jobB );
	}

	//------------------------------------------------------------------------
	public void setJobA( String jobA ) {
		this.jobA = jobA;
	}

	//------------------------------------------------------------------------
	public void setJobB( String jobB ) {
		this.jobB = jobB;
	}

	
	//------------------------------------------------------------------------
	protected void prepareSave() throws Exception {
		// Repeated calls do nothing, so the project link and autonumbers are assigned only once.
		if( savePrepared ) return;
		// Project
		ProjectLet projectUtil = projectCreator.getTopProject();
		// Creator actions stay disabled while the link and autonumbers are written and are enabled
		// again before returning.
		projectCreator.disableActions();
		Document project = projectUtil.getDocument();
		document.setValue("Project", new DocumentLink(project) );
		// Autonumbers
		projectCreator.autonumbers( document );
		projectCreator.enableActions();
		savePrepared = true;
	}
	
	//------------------------------------------------------------------------
	@Override
	public void save() throws Exception {
		if( saved ) return;
		if( !savePrepared ) return;
		// Each endpoint is saved first because the timings link to its stored documents; if its
		// saved flag is still false, this returns with no timings built and saved left false.
		BobLet bobLetA = getBobA();
		bobLetA.save();
		if( bobLetA instanceof JobLet ) {
			if( !((JobLet)bobLetA).saved ) return;
		}
		else {
			if( !((MilestoneLet)bobLetA).saved ) return;
		}
		BobLet bobLetB = getBobB();
		bobLetB.save();
		if( bobLetB instanceof JobLet ) {
			if( !((JobLet)bobLetB).saved ) return;
		}
		else {
			if( !((MilestoneLet)bobLetB).saved ) return;
		}
		// A fresh collection on each full run, so it holds only timings written by this pass.
		allTimings = new CollectionDocumentImpl(
                        projectCreator.getApplication(), "", false );
		// one timing for every combination of the documents of A and B
		int outerCounter = 1;
		// A milestone supplies a single document link, so its side counts as 1; a JobLet
		// contributes one link per document it holds.
		if( bobLetA instanceof JobLet ) {
			outerCounter = ( (JobLet)bobLetA).getDocumentCount();
		}
		int innerCounter = 1;
		if( bobLetB instanceof JobLet ) {
			innerCounter = ( (JobLet)bobLetB).getDocumentCount();
		}
		// For example, a JobLet with 3 documents as A and a milestone as B give 3 × 1 = 3 timings,
		// each linking one of A's documents to the milestone.
		for( int a=0; a<outerCounter; a++ ) {
			for( int b=0; b<innerCounter; b++ ) {
				DocumentLink link1 = null;
				if( bobLetA instanceof JobLet ) {
					link1 = ( (JobLet)bobLetA).getDocumentLink( a );
				}
				else {
					link1 = ((MilestoneLet)bobLetA).getDocumentLink();
				}
				DocumentLink link2 = null;
				if( bobLetB instanceof JobLet ) {
					link2 = ( (JobLet)bobLetB).getDocumentLink( b );
				}
				else {
					link2 = ((MilestoneLet)bobLetB).getDocumentLink();
				}
				// Each timing is a new document built from this let's document, so the fields set
				// in prepareSave are in place before JobA and JobB are added.
				Document timing = new DocumentImpl( document, true, true );
				timing.setValue( "JobA", link1 );
				timing.setValue( "JobB", link2 );
				try {
					// A failed save is logged and the timings saved so far are removed, leaving
					// saved false so a later call can try again.
					timing.save( true );
				} catch( Exception ex ) {
					projectCreator.getApplication().
					                		log( ex );
					delete();
					return;
				}
				// Access
				new ProjectTiming( timing ).createRights( true );
				// Only timings that saved are recorded, so delete touches only stored documents.
				allTimings.addDocument( timing );
			} // for b
		} // for a
		saved = true;
		projectCreator.enableActions();
	}

	//------------------------------------------------------------------------
	@Override
	public void delete() {
		projectCreator.disableActions();
		// Documents whose state is 0 are skipped. A failure on one document is logged and the loop
		// goes on to the rest.
		if( allTimings != null ) {
			for( int i=0; i<allTimings.getDocumentCount(); i++ ) {
				try {
					if( allTimings.getDocument( i ).getState()
																						!= 0 )
						allTimings.getDocument( i ).delete( false, true, null );
				}
				catch( Exception ex ) {
					projectCreator.getApplication().
					                			log( ex );
				}
			} // for i
		}
		// Reset to an empty collection so a second delete or a later save starts with no stale
		// entries.
		allTimings = new CollectionDocumentImpl(
                        projectCreator.getApplication(), "", false );
		projectCreator.enableActions();
	}
	
	//------------------------------------------------------------------------
	public BobLet getBobA() {
		// A label found as a job wins over a milestone with the same label; if neither exists, the
		// milestone lookup's result, possibly null, is returned.
		if( projectCreator.getJob( jobA ) != null ) {
			return projectCreator.getJob( jobA );
		} else {
			return projectCreator.getMilestone( jobA );
		}
	}
	
	//------------------------------------------------------------------------
	public BobLet getBobB() {
		if( projectCreator.getJob( jobB ) != null ) {
			return projectCreator.getJob( jobB );
		} else {
			return projectCreator.getMilestone( jobB );
		}
	}
	
	//------------------------------------------------------------------------
	public void validate( StringList message ) {
		document.validate();
		DocumentValidity documentValidity = document.getValidity();
		// No validity result means there is nothing to report.
		if( documentValidity == null ) return;
		String name = null;
		// If a label names neither a job nor a milestone, the lookup returns null and
		// dereferencing it throws. The catch turns that into an error that names both labels, sets
		// validity 2 and stops.
		try {
			Document documentA = null;
			if( projectCreator.getJob( jobA ) != null ) {
				documentA = projectCreator.getJob( jobA ).getDocument();
			} else {
				documentA = projectCreator.getMilestone( jobA ).getDocument();
			}
			Document documentB = null;		
			if( projectCreator.getJob( jobB ) != null ) {
				documentB = projectCreator.getJob( jobB ).getDocument();
			} else {
				documentB = projectCreator.getMilestone( jobB ).getDocument();
			}
			name = documentA.stringValue( "Description" ) + " - " +
						 documentB.stringValue( "Description" );
		} catch( Exception ex ) {
			message.add( "ProjectTiming: "
						+ projectCreator.getApplication().getCaption( "Error", "Error" )
						+ ": " + projectCreator.getApplication().
																										getCaption( "ProjectCreator",
																										"Either label" ) + " "
						+ jobA + " " + projectCreator.getApplication().
														getCaption(	"ProjectCreator", "or" )
						+ jobB + " " + projectCreator.getApplication().
														getCaption(	"ProjectCreator",
														"were not defined in template" ));
			projectCreator.setValidity( (byte) 2 );
			return;
		}
		Iterator fields = documentValidity.invalidFields();
		if( fields != null ) {
			while( fields.hasNext() ) {
				String fieldname = (String) fields.next();
				// JobA, JobB and Project are skipped because they are filled only during
				// prepareSave and save, so they are always unset at validation time.
				if ( fieldname.equals("JobA") || fieldname.equals("JobB")
																					|| fieldname.equals("Project"))
				{
					continue;
				}
				byte validityLevel =
																	documentValidity.getValidity( fieldname );
				// Level 2 is an error and forces the creator's validity to 2; level 1 is a warning
				// and only raises it from 0 to 1, so an earlier error is never lowered.
				if ( validityLevel == 2 )
				{
					message.add( "ProjectTiming: "
					+ projectCreator.getApplication().getCaption( "Error", "Error" )
					+ ": " + projectCreator.getApplication().
                                  								getCaption( "Document",
                                          			fieldname ) + " "
                    + projectCreator.getApplication().
                                      				getCaption( "ProjectCreator", "at timing" )
						+ " " + name );
					projectCreator.setValidity( (byte) 2 );
				}
				if ( validityLevel == 1 )
				{
					message.add( "ProjectTiming: "
					+ projectCreator.getApplication().getCaption( "Error", "Warning" ) + " "
					+ projectCreator.getApplication().getCaption( "Document", fieldname ) + " "
					+ projectCreator.getApplication().getCaption( "ProjectCreator",	"at timing" )
						+ " " + name );
					if (		projectCreator._getValidity() == 0 )
					{
						projectCreator.setValidity( (byte) 1 );
					}
				}
			}
		}
	}

	//------------------------------------------------------------------------
	@Override
	public String getDocumentType() {
		return ( "ProjectTiming" );
	}

}
