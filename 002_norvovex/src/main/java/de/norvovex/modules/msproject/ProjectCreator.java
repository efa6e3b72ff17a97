/*
 * Turns the records read from an MS Project export into project, job, milestone and timing objects
 * through a creator from the projectCreation package. The constructor reads three optional
 * switches from the MS Project configuration. fill then makes two passes over the records. The
 * first builds the project tree with a stack of labels and files each job and milestone under its
 * record id. The second links these objects, following each record's predecessor list, through
 * timings that carry an order type. The top project receives the earliest start and the latest end
 * among the project records it handled.
 */
package de.norvovex.modules.msproject;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectCreation.BobLet;
import de.norvovex.projectCreation.JobLet;
import de.norvovex.projectCreation.MilestoneLet;
import de.norvovex.projectCreation.ProjectLet;
import de.norvovex.projectCreation.ProjectTimingLet;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ProjectCreator{
	
	private Application application;
	private MSProject msProject;
	/**
	 * These switches default to false and are overwritten only when the configuration document has
	 * a value for the key.
	 */
	private boolean ressourcesAreEmployees = false;
	private boolean importRessourceKeys = false;
	private Projectile projectile;
	private boolean importNumbers;

	
	/**
	 * The switches are read once here, so later changes to the configuration do not affect this
	 * instance; only setImportNumbers can change one of them afterwards.
	 */
	public ProjectCreator( MSProject msProject ){
		
		application = msProject.getApplication();
		this.msProject = msProject;
		projectile = application.getComponentOfType(Projectile.class);
		
		if(
				msProject.getConfig().getDocument().hasValue("MSProjectResourcesAreEmployees") ){
			ressourcesAreEmployees = msProject.getConfig().getDocument().booleanValue("MSProjectResourcesAreEmployees");
		}
		if(
				msProject.getConfig().getDocument().hasValue("ImportRessourceKeys") ){
			importRessourceKeys = msProject.getConfig().getDocument().booleanValue(
			"ImportRessourceKeys");
		}
		if(
				msProject.getConfig().getDocument().hasValue("ImportNumbers") ){
			importNumbers = msProject.getConfig().getDocument().booleanValue(
			"ImportNumbers");
		}
		
	}
	
	/**
	 * Creator objects are addressed by string labels. "0" is the top project, and every other
	 * record is labelled with its position plus one, because label starts at 1 and advances for
	 * every record, including a skipped top record. Jobs are named with the label, an underscore
	 * and the resource name.
	 */
	public void fill( de.norvovex.projectCreation.ProjectCreator creator,
			Records records ){

		DateTime begin = null;
		DateTime end = null;
		
		// Holds the labels of the currently open projects. "0" sits at the bottom, so the stack
		// size minus one is the current depth.
		Stack projectHierarchy = new Stack();
		
		ProjectLet topProject = creator.getProject( null, "0" );
		projectHierarchy.push( "0" );
		
		String defaultOccupation = null;
		// Any exception here leaves defaultOccupation null.
		try{
			defaultOccupation = application.getDocument( projectile.getDefaultOccupation() ).
					stringValue( "Occupation" );
		}catch(Exception ex){}
		
		// When there is no top record (-1), the top project gets a fresh id from records.createId
		// and no planning values.
		int topProjectIndex = records.findTopProject();
		
		int topProjectHierarchy = 0;
		
		if( topProjectIndex != -1 ){
			
			Record topRecord = records.get( topProjectIndex );
			// This level is subtracted from every later record's level, so a record one level
			// below the top record gets relative level 1 and lands under "0".
			topProjectHierarchy = topRecord.getLevel();
			
			Document project = topProject.getDocument();
			if(importNumbers)
				project.setValue( "Number", topRecord.getText1() );
			project.setValue( "Description", topRecord.getName() );
			project.setValue( "ProjectBeginDatePlanning", topRecord.getStart() );
			project.setValue( "ProjectEndDatePlanning", topRecord.getEnd() );
			project.setValue( "ProjectTimePlanning", topRecord.getWork() );
			project.setValue( "MSProjectId", topRecord.getId() );
			project.setValue( "MSProjectDuration", topRecord.getDuration() );
			project.setValue( "SortIndex", topRecord.getSortIndex() );		
			// The top project's TopProject field links to itself.
			project.setValue( "TopProject", new DocumentLink(project) );
			
			// begin keeps the earliest start and end the latest end.
			if( begin == null || topRecord.getStart().compare( begin ) < 0 )
				begin = topRecord.getStart();
			if( end == null || topRecord.getEnd().compare( end ) > 0 )
				end = topRecord.getEnd();
			
		}else{
			Document project = topProject.getDocument();
			project.setValue( "MSProjectId", records.createId() );
			project.setValue( "TopProject", new DocumentLink(project) );
		}

		creator.disableActions();
		Document topProjectDocument = topProject.getDocument();
		topProjectDocument.setValue( "Priority", "Priority:3" );
		ConfigDocument config = projectile.getConfig();
		DocumentLink link = config.getCurrency();
		// A currency is set only when the configuration provides one.
		if( link != null )
			topProjectDocument.setValue( "Currency", link );
		creator.enableActions();
			
		int label = 1;
		
		Hashtable bobletsById = new Hashtable();
		
		for( int i=0; i<records.size(); i++){
			
			// The top record already filled topProject, so it is skipped here; label still
			// advances so later labels stay tied to their positions.
			if( topProjectIndex != -1 && topProjectIndex == i ){
				label++;
				continue;
			}
			
			Record record = records.get(i);

			String documentLabel = ""+label;
			
			int level = record.getLevel();
			
			if( level == topProjectIndex )
				level++;
			
			level = level - topProjectHierarchy;
			
			// Trace: with the stack ["0","2","5"] the depth is 2, and a record at level 1 pops "5"
			// and then "2", leaving "0" as its parent. With ["0","3"] a record at level 1 pops "3"
			// and becomes its sibling. "0" is never popped because of the hierarchyLevel > 0
			// guard.
			int hierarchyLevel = projectHierarchy.size()-1;
			
			if( level == hierarchyLevel && hierarchyLevel > 0 ){
				projectHierarchy.pop();
			}else if( level <= hierarchyLevel ){
				while( level <= hierarchyLevel && hierarchyLevel > 0 ){
					projectHierarchy.pop();
					hierarchyLevel = projectHierarchy.size()-1;
				}
			}
			
			if( record.isProject() ){
				
				String parentProject = (String)
						projectHierarchy.peek();
				
				ProjectLet projectUtil = creator.getProject( parentProject, documentLabel );
				
				// Pushing this project's label makes the following deeper records its children.
				projectHierarchy.push(documentLabel);
				
				Document project = projectUtil.getDocument();
				if(importNumbers)
					project.setValue( "Number", record.getText1() );
				project.setValue( "Description", record.getName() );
				project.setValue( "ProjectBeginDatePlanning", record.getStart() );
				project.setValue( "ProjectEndDatePlanning", record.getEnd() );
				project.setValue( "ProjectTimePlanning", record.getWork() );
				project.setValue( "MSProjectId", record.getId() );
				project.setValue( "MSProjectDuration", record.getDuration() );
				project.setValue( "SortIndex", record.getSortIndex() );
								
				if( begin == null || record.getStart().compare( begin ) < 0 )
					begin = record.getStart();
				if( end == null || record.getEnd().compare( end ) > 0 )
					end = record.getEnd();
				
			}else if( record.isJob() ){
				
				String project = "0";
				if( projectHierarchy.size() > 0 )
					project = (String) projectHierarchy.peek();
				
				String ressource = record.getRessourceName();
				String ressourceKey = record.getRessourceKey();
				String recordId = record.getId();
				
				JobLet jobUtil = creator.getJob( project, documentLabel+"_"+ressource );
				
				// Maps each MS Project id to a list of all jobs and milestones created for it,
				// because several records can carry the same id; the second pass uses it to
				// resolve predecessors.
				Vector jobsForThisId = (Vector) bobletsById.get(record.getId());
				if( jobsForThisId == null ){
					jobsForThisId = new Vector();
					bobletsById.put( record.getId(), jobsForThisId );
				}
				jobsForThisId.add( jobUtil );
				
				Document job = jobUtil.getDocument();
				String jobName = record.getName();
				// Example: name "Design" with key "AB" becomes "Design [AB]"; a null name gives
				// just "[AB]".
				if( importRessourceKeys && ressourceKey != null )
					jobName = (jobName==null?"":jobName+" ")+"["+ressourceKey+"]";
				if(importNumbers)
					job.setValue( "ProcessNumber", record.getText1() );
				job.setValue( "Description", jobName );
				job.setValue( "BeginDatePlanning", record.getStart() );
				job.setValue( "EndDatePlanning", record.getEnd() );
				job.setValue( "EstimatedTime", record.getWork() );
				job.setValue( "MSProjectId", recordId );
				job.setValue( "MSProjectRessourceId", record.getRessourceId() );
				job.setValue( "MSProjectDuration", record.getDuration() );
				job.setValue( "MSProjectShare", record.getShare() );
				job.setValue( "SortIndex", record.getSortIndex() );
				// If resources are employees, the resource is added as an employee and the default
				// occupation is used. Otherwise the resource name becomes the occupation, and a
				// blank name falls back to the default. Any exception is swallowed, so a failing
				// job does not stop the import.
				try{
					if( ressourcesAreEmployees ){
						jobUtil.addEmployee( ressource );
						jobUtil.setOccupation( defaultOccupation );
					}else{
						if( ressource == null ||
								ressource.trim().length() == 0 )
							ressource = defaultOccupation;
						jobUtil.setOccupation(ressource);
					}
				}catch(Exception ex){}
			}else if( record.isMilestone() ){
				
				String project = "0";
				if( projectHierarchy.size() > 0 )
					project = (String) projectHierarchy.peek();

				MilestoneLet milestoneUtil = creator.getMilestone( project, documentLabel );
				
				Vector jobsForThisId = (Vector) bobletsById.get(record.getId());
				if( jobsForThisId == null ){
					jobsForThisId = new Vector();
					bobletsById.put( record.getId(), jobsForThisId );
				}
				jobsForThisId.add( milestoneUtil );
				
				Document milestone = milestoneUtil.getDocument();
				if(importNumbers)
					milestone.setValue( "Number", record.getText1() );
				milestone.setValue( "Description", record.getName() );
				milestone.setValue( "Date", record.getStart() );
				// Each milestone is assigned to the current projectile user.
				milestone.setValue( "Employee", new DocumentLink( projectile.getUser() ) );
				milestone.setValue( "MSProjectId", record.getId() );
				milestone.setValue( "SortIndex", record.getSortIndex() );
			}
				
			label++;
		}
		
		// Runs only after every job and milestone exists, so a predecessor further down the list
		// can still be found.
		for( int i=0; i<records.size(); i++){
			
			Record record = records.get(i);
			
			if(!record.isJob() && !record.isMilestone())
				continue;
			
			Vector predecessors = record.getPredecessors();
			for( int p=0; predecessors!=null && p<predecessors.size(); p++ ){
				String predecessor = (String) predecessors.get(p);
				// Suffix gives the relation type, the rest is the id of the predecessor
				String order = "EndStart";
				// The suffixes are checked in the order EE, AE, EA, AA, ignoring case. For
				// example, "12AA" gives StartStart with id "12", and "12" alone stays EndStart.
				if( predecessor.toUpperCase().indexOf( "EE" ) != -1 ){
					order = "EndEnd";
					predecessor = predecessor.substring(
							0, predecessor.toUpperCase().indexOf( "EE" ) );
				}else if( predecessor.toUpperCase().indexOf( "AE" ) != -1 ){
					order = "StartEnd";
					predecessor = predecessor.substring(
							0, predecessor.toUpperCase().indexOf( "AE" ) );
				}else if( predecessor.toUpperCase().indexOf( "EA" ) != -1 ){
					order = "EndStart";
					predecessor = predecessor.substring(
							0, predecessor.toUpperCase().indexOf( "EA" ) );
				}else if( predecessor.toUpperCase().indexOf( "AA" ) != -1 ){
					order = "StartStart";
					predecessor = predecessor.substring(
							0, predecessor.toUpperCase().indexOf( "AA" ) );
				}
				
				// An id with no registered job or milestone yields null, and no timing is created
				// for it.
				Vector jobsForIndexA =
									(Vector) bobletsById.get(predecessor);
				for( int a=0; jobsForIndexA!=null && a<jobsForIndexA.size(); a++){
					
					BobLet jobA = (BobLet) jobsForIndexA.get( a );
					
					Vector jobsForIndexB =
									(Vector) bobletsById.get(record.getId());
					for( int b=0; jobsForIndexB!=null && b<jobsForIndexB.size(); b++){
						
						BobLet jobB = (BobLet) jobsForIndexB.get( b );
						
						String jobAName = jobA.getName();
						String jobBName = jobB.getName();
						
						// One timing is created for each pair of a predecessor object and one of
						// this record's objects, named "A - B". Two objects on one side and three
						// on the other give six timings.
						ProjectTimingLet projectTiming =
								creator.getProjectTiming( jobAName+" - "+jobBName,
										jobAName, jobBName );
						
						Document projectTimingDocument =
								projectTiming.getDocument();
						
						projectTimingDocument.setValue( "ProjectOrder", order );
						
					}
				}
			}
			label++;
		}		

		// If no project record was handled, begin and end are still null and are written as null.
		topProject.getDocument().setValue( "ProjectBeginDatePlanning", begin );
		topProject.getDocument().setValue( "ProjectEndDatePlanning", end );	
		
		creator.setCreateProcessesFromMsProjectTasks(
				msProject.getConfig().useProcesses() );
		
	}

	public boolean getImportNumbers() {
		return importNumbers;
	}

	/**
	 * Overrides the configuration value and affects only later calls to fill.
	 */
	public void setImportNumbers(boolean importNumbers) {
		this.importNumbers = importNumbers;
	}
}
