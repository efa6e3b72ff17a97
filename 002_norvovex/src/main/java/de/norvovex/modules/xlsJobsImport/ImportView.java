/*
 * Uploads a spreadsheet and turns its rows into planned jobs on a project's subprojects. Each
 * action handler first moves any newly uploaded file into a private temporary directory and picks
 * a row data provider for it, then runs the import or shows the log. The provider, that directory
 * and the current log are state shared across these calls. The import reads a project name, an
 * employee name and an estimated time from each row, creating missing subprojects and jobs in
 * memory or adding the time onto matching jobs. Subprojects and then jobs are saved only when no
 * row produced an error; otherwise the log lists the intended changes and nothing is saved.
 */
package de.norvovex.modules.xlsJobsImport;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.importing.ImportConfigContainer;
import com.cyteto.v20.importing.Importer;
import com.cyteto.v20.importing.ProviderContainer;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.importing.RowDataProvider;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleLogMessage;
import com.cyteto.v20.log.gui.SimpleLogView;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Log;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Job import view
 *
 */
public class ImportView extends View implements ApplicationComponent, InstantiatingComponent {

	/**
	 * Installed as this view's action listener in the constructor.
	 */
	private ActionListenerHelper actionHelper = new ActionListenerHelper( this );
	
	/**
	 * Name of the application-wide collection that the import refills with the uploaded file's
	 * table names; the CurrentTable field is bound to it as its choice list.
	 */
	private static final String TABLE_COLLECTION_NAME = "ImportingTables";
	
	/** List of providers */
	private ProviderContainer providerContainer;
	
	/** Directory where the file can be stored temporarily */
	private File tempDir;

	/** The provider that represents the chosen file */
	private RowDataProvider currentProvider;
	
	/** Current importing log */
	private MemoryLog currentLog;
	
	/** The project we try to import to */
	private Document project;
	
	/**
	 * Constructor
	 * 
	 * @param application    Application reference
	 * @param importConfigs  Configuration list
	 * @param importer       Importer
	 * @param providerContainer
	 * @param project
	 * @throws IOException
	 */
	public ImportView(
			Application application,
			ImportConfigContainer importConfigs,
			Importer importer,
			ProviderContainer providerContainer,
			Document project ) throws IOException {

		// The view is registered under "JobImport" with the target project as context.
		super( application, new Gui5Ref( "JobImport", project ) );
		
		this.providerContainer = providerContainer;
		this.project = project;
		currentLog = new Log();
		setActionListener( actionHelper );
		
		// createTempFile only reserves a unique name; the file is deleted and a directory is
		// created at the same path to hold uploads for this view alone.
		tempDir = File.createTempFile( "ImporterUploads", "" );
		tempDir.delete();
		tempDir.mkdirs();
		
		try {
			
			Set<String> definitions = new HashSet<String>();
			// Installs the components of the view definition onto this view; a read failure is
			// logged and construction aborts with an unchecked exception.
			RapidView rapidView = new RapidView( application, this, "ImportView.rav", definitions );
			rapidView.install( this );
			
		} catch (IOException ex) {
			
			application.log( ex );
			throw new RuntimeException( "Cannot load view definition file 'ImportView.rav'" );
			
		}
		
		// Creates the view document and adds the fields the page needs: multipart submission for
		// the upload, an upload field with a load button, and a table selector fed by the shared
		// collection.
		getDocument( true );
		this.document.setProperty( "Multipart", new Value( true ) );
		this.document.addValue( "Upload", new Value( Value.TYPE_STRING ), false );
		this.document.setProperty( "Upload", "ShowLoadButton", new Value( true ) );
		this.document.addValue( "CurrentTable", new Value( Value.TYPE_STRING ), false );
		this.document.setProperty( "CurrentTable", "Collection", new Value( TABLE_COLLECTION_NAME ) );
		
		// With a fresh, empty log this hides the log area.
		updateLogDisplay();
		
		application.show( this );
		
	}

	/**
	 * Called when the user wants to reload the current file
	 * 
	 * @param e Action event
	 * @param sender Sender view
	 * @throws IOException
	 */
	public void reload ( ActionEvent e, View sender ) throws IOException {
		
		// Same sequence as upload: take any newly uploaded file before redrawing.
		upload();
		clearPreview();
		redisplay();
	}
	
	/**
	 * Called when the user has uploaded a file
	 * 
	 * @param e Action event
	 * @param sender  Sender view
	 * @throws IOException 
	 */
	public void upload ( ActionEvent e, View sender ) throws IOException {
		
		// Any new file replaces the previous provider; with no new file the earlier provider stays
		// in place.
		upload();
		clearPreview();
		redisplay();
		
	}
	
	/**
	 * Called when the user wants to see the import log
	 * 
	 * @param e Action event
	 * @param sender Sender view
	 * @throws IOException 
	 */
	public void showLog ( ActionEvent e, View sender ) throws IOException {
		
		// A newly uploaded file is taken first, so the log shown belongs to the last import run,
		// not to the new file.
		upload();
		clearPreview();
		
		if ( currentLog != null )
			application.show( new SimpleLogView( application, currentLog, false ) );
		
		redisplay();
		
	}
	
	/**
	 * Called when the user wants to create the import
	 * 
	 * @param e Action event
	 * @param sender Sender view
	 * @throws IOException 
	 */
	public void start ( ActionEvent e, View sender ) throws IOException {
		
		// Runs the import against whatever provider the upload step left, then refreshes the log
		// counter so errors from this run become visible.
		upload();
		clearPreview();
		doImport( false );
		updateLogDisplay();
		redisplay();
		
	}

	
	/**
	 * Clear preview label
	 * 
	 */
	private void clearPreview () {
		
		( (HtmlComponent) getFromTab( null, "lblPreview" ) ).setRawHTML( null );
		
	}
	
	
	
	/**
	 * Perform the import using the selected provider
	 * 
	 * @param preview not evaluated
	 */
	private void doImport ( boolean preview ) {
		
		// Without a target project nothing happens and the log stays as it was.
		if ( project != null ) {
			
			// Each run starts with an empty log so counts and messages refer only to this run.
			if ( currentLog.size() > 0 ) {
				currentLog = new Log();
				redisplay();
			}
			
			// The shared collection is cleared before refilling, so with no provider it ends up
			// empty.
			ValueList collection = application.getCollectionManager().get( TABLE_COLLECTION_NAME );
			collection.clear();
			
			Value currentTable = new Value( Value.TYPE_STRING );
			
			if ( currentProvider != null ) {
				
				List<String> tableNames = currentProvider.getTablesNames();
				
				Iterator<String> i = tableNames.iterator();
				
				while ( i.hasNext() ) {
					collection.add( new Value( i.next() ) );
				}
				
				// The first table name in the provider's list is the one imported.
				currentTable = collection.get( 0 );
				
			}
			
			// Without a provider, currentTable is still the empty string value created above, so
			// the user is asked to upload first.
			if ( currentTable == null || currentTable.isNull() ) {
				
				showMessage(
					(byte) 2,
					application.getCaption( "Import", "Please upload file first" )
				);
				
			} else {
				
				// Reloading the table on every run lets a later run reread the same file after the
				// provider was consumed by an earlier one.
				currentProvider.loadTable( currentTable.stringValue(), 0 );
				Projectile projectile = application.getComponentOfType( Projectile.class );
				DateTime now = application.getLocalTime().now();
				Document user = projectile.getUser();
				CollectionDocument correctJobs = new CollectionDocument( application );
				Project projectUtil = new Project( project );
				CollectionDocument subs = projectUtil.getSubprojects( false, true );
				// usedNumbers maps subproject description to its project number and guards new
				// subprojects against duplicate numbers; projectsMap maps description to project
				// and also holds the main project, so rows naming the main project attach jobs to
				// it directly.
				Map<Value, String> usedNumbers = new HashMap<Value, String>();
				Map<Value, Document> projectsMap = new TreeMap<Value, Document>();
				projectsMap.put( project.getValue( "Description" ), project );
				
				for ( int subIndex = 0; subIndex < subs.getDocumentCount(); subIndex++ ) {
					Document sub = subs.getDocument( subIndex );
					usedNumbers.put( sub.getValue( "Description" ), sub.stringValue( "Project" ) );
					projectsMap.put( sub.getValue( "Description" ), sub );
				}
				
				// Only employees with status Abstract can receive jobs, and they are matched by
				// FirstName; if two share a first name, the later one in the query result wins.
				Query query = Query.create( false, "Employee" );
				query.add( Query.exp( "Status", "=", new Value( "Abstract" ) ) );
				CollectionDocument abstracts = application.performQuery( query );
				// The key is project name, a newline and employee name, so a second row for the
				// same pair adds onto the job created for the first row instead of creating
				// another.
				Map<Value, Document> employeesMap = new HashMap<Value, Document>();
				// Jobs created in memory during this run, keyed by project and employee name.
				Map<String, Document> newJobsMap = new HashMap<String, Document>();
				
				for ( int abstractIndex = 0; abstractIndex < abstracts.getDocumentCount(); abstractIndex++ ) {
					Document employee = abstracts.getDocument( abstractIndex );
					employeesMap.put( employee.getValue( "FirstName" ), employee );
				}
				
				Value estimatedTime;
				// A single failing row turns the whole run into a report-only preview.
				boolean importOK = true;
				int index = 0;
				
				// Columns are read by position: 0 project name, 1 employee name, 2 estimated time.
				while ( currentProvider.hasMore() ) {
					
					RowData rowData = currentProvider.next();
					
					Value projectName = rowData.get( 0, (byte) 0 );
					Value employeeName = rowData.get( 1, (byte) 0 );
				    estimatedTime = rowData.get( 2, (byte) 2 );
					
					// Rows with all three cells empty are skipped before counting, so the number
					// in messages counts non-blank rows: data, blank, data reports the second data
					// row as 2.
					if (    J.isNull( projectName )
							&& J.isNull( employeeName )
							&& J.isNull( estimatedTime ) ) {
						continue;
					}
					
					// The counter is 1-based.
					index++;
					String lineNumber = "" + index;
					
					// A row without a project name is logged and skipped entirely.
					if ( projectName == null || projectName.isNull() ) {
						
						importOK = false;
						
						currentLog.log(
								new SimpleLogMessage(
										com.cyteto.v20.log.Log.ERROR,
										new LocalizedString( "Import", "Project name missing for index $0", lineNumber ) ) );
						
						continue;
						
					} else {
						// The project name is rebuilt from its StringUtils.debugPrintable form
						// before it is used as a map key.
						String name = StringUtils.debugPrintable(
								projectName.stringValue(), '_' );
						name.replaceAll( "_", "" );
						projectName = new Value( name );
					}
					
					// A missing employee name is logged, but the row is not skipped with continue;
					// the else branch simply never runs for it.
					if ( employeeName == null || employeeName.isNull() ) {
						
						importOK = false;
						
						currentLog.log(
								new SimpleLogMessage(
										com.cyteto.v20.log.Log.ERROR,
										new LocalizedString( "Import", "Employee name missing for index $0", lineNumber ) ) );
						
					} else {
						
						// An unknown project name creates a new subproject under the main project;
						// it exists only in memory until the save phase.
						if ( ! projectsMap.containsKey( projectName ) ) {
							
							Document newProject = project.createNew( "Subprojects" );
							newProject.setValue( "Description", projectName );
							
							// Renumber until the new subproject has a number not yet in use
							while ( usedNumbers.containsValue( newProject.stringValue( "Project" ) ) ) {
								
								try {
									newProject.autoNumber( "Project", true, newProject.stringValue( "Project" ) );
									newProject.autoNumber( "Number", true, newProject.stringValue( "Number" ) );
							
								} catch ( Exception ex ) {
									application.log( ex );
									importOK = false;
									currentLog.log(
											new SimpleLogMessage(
													com.cyteto.v20.log.Log.ERROR,
													new LocalizedString( "Import", "New project ($0) could not be numbered", projectName ) ) );
									break;
								}
								
							}
							
							// Recording the number keeps a later new subproject in the same run
							// from receiving the same one.
							usedNumbers.put( projectName, newProject.stringValue( "Project" ) );
							projectsMap.put( projectName, newProject );
						}
						
						// The employee must be one of the abstract employees loaded above;
						// otherwise the row is logged as an error.
						if ( ! employeesMap.containsKey( employeeName ) ) {
							importOK = false;
							
							currentLog.log(
									new SimpleLogMessage(
											com.cyteto.v20.log.Log.ERROR,
											new LocalizedString( "Import", "No abstract employee found for $0 in line $1", employeeName, lineNumber ) ) );
						} else {
							
							Document sub = projectsMap.get( projectName );
							Document employee = employeesMap.get( employeeName );
							
							if ( sub != null && employee != null ) {
								
								Project subProjectUtil = new Project( sub );
								CollectionDocument jobs = subProjectUtil.getJobs( false, true );
								Document matchingJob = null;
								
								// The whole job list is scanned, so if several jobs link this
								// employee, the last one wins.
								for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
									
									Document job = jobs.getDocument( j );
									
									if ( job != null
											&& job.getValue( "Employee" ).compareTo( (byte) 0, new Value( employee.createDocumentLink() ) ) ) {
										
										matchingJob = job;
									}
									
								}
								
								// Falls back to a job created earlier in this run, which does not
								// yet appear in the subproject's stored jobs.
								if ( matchingJob == null )
									matchingJob = newJobsMap.get( projectName.stringValue() + "\n" + employeeName.stringValue() );
								
								if ( matchingJob == null ) {
									
									// A new job is only created for a non-negative time; zero is
									// accepted.
									if ( estimatedTime.doubleValue() >= 0 ) {
										
										// The employee's first skill supplies the job's occupation
										// and the text in its description.
										ValueList skills = employee.collectionValue( "Skills" );
										
										if ( skills.size() > 0 ) {
											
											Document skill = null;
											
											try {
												// A datastore failure is written to the application
												// log, and an access failure is ignored; both leave
												// skill null, which is reported below.
												skill = application.getDocument( skills.get( 0 ).documentLinkValue(), false );
											} catch (DatastoreException ex) {
												application.log( ex );
											} catch (AccessException ex) {
												
											}
											
											if ( skill != null ) {
												
												// The job takes its planning dates from the
												// subproject and is neither free nor a favorite.
												// Import date and importing user are set only where
												// the job type has those fields.
												matchingJob = application.create( "Job" );
												matchingJob.setValue( "Project", sub.createDocumentLink() );
												matchingJob.setValue( "Employee", employee.createDocumentLink() );
												
												matchingJob.setValue( "Description", projectName + " (" + skill.stringValue( "Description" ) + ")" );
												matchingJob.setValue( "Occupation", skill.createDocumentLink() );
												matchingJob.setValue( "EstimatedTime", estimatedTime );
												matchingJob.setValue( "BeginDatePlanning", sub.getValue( "ProjectBeginDatePlanning" ) );
												matchingJob.setValue( "EndDatePlanning", sub.getValue( "ProjectEndDatePlanning" ) );
												matchingJob.setValue( "AutomatedReleaseForTimeTracker", false );
												matchingJob.setValue( "Free", false );
												matchingJob.setValue( "Favorite", false );
												
												if ( matchingJob.hasValue( "ImportDate" ) )
													matchingJob.setValue( "ImportDate", now );

												if ( matchingJob.hasValue( "ImportEmployee" ) )
													matchingJob.setValue( "ImportEmployee", user.createDocumentLink() );
												
												// Registering the job in both the save list and the
												// in-memory map lets later rows for the same pair
												// add to it.
												correctJobs.addDocument( matchingJob );
												newJobsMap.put( projectName.stringValue() + "\n" + employeeName.stringValue(), matchingJob );
												
											} else {
												
												importOK = false;
												
												currentLog.log(
														new SimpleLogMessage(
																com.cyteto.v20.log.Log.ERROR,
																new LocalizedString( "Import", "Skill of employee $0 in line $1 could not be loaded", employeeName, lineNumber ) ) );
											}
										} else {
											
											importOK = false;
											
											currentLog.log(
													new SimpleLogMessage(
															com.cyteto.v20.log.Log.ERROR,
															new LocalizedString( 
																	"Import",
																	"Employee $0 in line $1 has no skills",
																	employeeName,
																	lineNumber ) ) );
										}
									} else {
										importOK = false;
										currentLog.log(
												new SimpleLogMessage(
														com.cyteto.v20.log.Log.ERROR,
														new LocalizedString(
																"Import",
																"Estimated time $0 is negative for project $1 and employee $2 in line $3",
																StringUtils.printPrecision( estimatedTime.doubleValue(), 2 ),
																projectName,
																employeeName,
																lineNumber ) ) );
									}
							
								} else {
									
									// Row times add onto the job's current estimate, so negative
									// rows can reduce it as long as the total stays non-negative:
									// 8.0 and -3 gives 5.0, while 8.0 and -10 gives -2.0 and is
									// rejected. A job touched by several rows is added to the save
									// list once per row.
									double jobEstimatedTime = matchingJob.doubleValue( "EstimatedTime" );
									double sum = jobEstimatedTime
											+ estimatedTime.doubleValue();
									
									if ( sum >= 0 ) {
									
										matchingJob.setValue( "EstimatedTime", sum );
										
										if ( matchingJob.hasValue( "ImportDate" ) )
											matchingJob.setValue( "ImportDate", now );

										if ( matchingJob.hasValue( "ImportEmployee" ) )
											matchingJob.setValue( "ImportEmployee", user.createDocumentLink() );
										
										correctJobs.addDocument( matchingJob );
										
									} else {
										importOK = false;
										currentLog.log(
												new SimpleLogMessage(
														com.cyteto.v20.log.Log.ERROR,
														new LocalizedString(
																"Import",
																"Estimated time $0 is negative for project $1 and employee $2 in line $3",
																StringUtils.printPrecision( estimatedTime.doubleValue(), 2 ),
																projectName,
																employeeName,
																lineNumber ) ) );
									}
									
								}
							}
						}
					}
				}
				
				// All-or-nothing: subprojects and jobs are saved only when no row produced an
				// error.
				if ( importOK ) {
					
					// The computation cache is switched to buffered change notification for all
					// saves and released after them, so these calls must stay paired around the
					// save loops.
					ComputationCache recalculateCache = projectile.getComputationCache();
					recalculateCache.setProjectHasChangedIsBuffered( true );
					
					boolean projectsSaved = true;
					// Existing projects are persistent and skipped; only subprojects created in
					// this run are saved. One failure does not stop the loop, so later subprojects
					// are still attempted.
					for ( Document project : projectsMap.values() ) {
						
						if ( project.getChangeState().notPersistent() ) {
						
							try {
								
								project.save( true, false );

								currentLog.log(
										new SimpleLogMessage(
												com.cyteto.v20.log.Log.INFO,
												new LocalizedString(
														"Import",
														"New project has been created: $0",
														project.getValue( "Description" ) ) ) );
								
							} catch (Exception ex) {
								
								application.log( ex );
								
								currentLog.log(
										new SimpleLogMessage(
												com.cyteto.v20.log.Log.ERROR,
												new LocalizedString(
														"Import",
														"New project ($0) could not be created",
														project.getValue( "Description" ) ) ) );
								
								projectsSaved = false;
								importOK = false;
								
							}
						}
					}
					
					// A job whose state is 0 is treated as new by this loop.
					for ( int i = 0; i < correctJobs.getDocumentCount(); i++ ) {
						
						Document job = correctJobs.getDocument( i );
						boolean newJob = false;
						
						if ( job.getState() == 0 )
							newJob = true;
						
						// Captions are read before the save so the messages can name the project
						// and employee.
						String projectName = application.getCaption( job.documentLinkValue( "Project" ), false );
						String employeeName = application.getCaption( job.documentLinkValue( "Employee" ), false );
						boolean ok = true;
						
						// Jobs are not saved once a new subproject could not be saved.
						if ( ! projectsSaved )
							break;
						
						try {
							
							if ( newJob ) {
								
								// New jobs get their Job, Number and ProcessNumber on their first
								// save only; existing jobs keep theirs.
								job.autoNumber( "Job" );
								job.autoNumber( "Number" );
								job.autoNumber( "ProcessNumber" );
								
								if ( job.hasValue( "ACCProjectTime" ) )
									job.setValue( "ACCProjectTime", "Budget_Subproject" );
								
							}
							
							// Saving the new subprojects first means a new job's project link
							// points to a stored subproject.
							job.save( true, false );
							
						} catch ( AutoNumberException ex ) {
							
							// Numbering failures are only written to the application log; the job
							// is not saved and not reported as created.
							ok = false;
							// A number-range overflow is handled the same way: written to the
							// application log only, with no entry in the import log.
							application.log( ex );
							
						} catch ( NumberExceededException ex ) {
							
							ok = false;
							
							application.log( ex );
							
						} catch ( DatastoreException ex ) {
							
							// Storage failures are the only save errors shown to the user, with a
							// message that distinguishes creating from updating.
							ok = false;
							importOK = false;
							application.log( ex );
							
							if ( newJob )
								currentLog.log(
										new SimpleLogMessage(
												com.cyteto.v20.log.Log.ERROR,
												new LocalizedString(
														"Import", "Job for project $0 and employee $1 could not be created",
														projectName, employeeName ) ) );
							else
								currentLog.log(
										new SimpleLogMessage(
												com.cyteto.v20.log.Log.ERROR,
												new LocalizedString(
														"Import", "Job for project $0 and employee $1 could not be saved",
														projectName, employeeName ) ) );
						} catch (ApplicationException ex) {
							
							// Other application errors are written to the application log only.
							ok = false;
							application.log( ex );
							
						}
						
						// The user log receives a success entry only for jobs whose save went
						// through.
						if ( ok ) {
							
							if ( newJob ) {
								
								currentLog.log(
										new SimpleLogMessage(
												com.cyteto.v20.log.Log.INFO,
												new LocalizedString(
														"Import",
														"New job has been created for project $0 and employee $1",
														projectName,
														employeeName ) ) );
									
							} else {
								
								currentLog.log(
										new SimpleLogMessage(
												com.cyteto.v20.log.Log.INFO,
												new LocalizedString(
														"Import",
														"Job $0 has been updated. Planned time now: $1",
														job.getDisplayName( false ),
														StringUtils.printPrecision( job.doubleValue( "EstimatedTime" ), 2 ) ) ) );
							}
						}
					}
					
					// Releasing the buffered notifications must follow all saves. Clearing the
					// upload afterwards makes the next run require a new file, even if some saves
					// failed.
					recalculateCache.unbufferProjectHasChanged();
					deleteUploads();
					
				} else {
					
					// Preview branch: lists each job that would be created or updated. Planned
					// times already include the summed row values, because the jobs were changed
					// in memory.
					for ( int i = 0; i < correctJobs.getDocumentCount(); i++ ) {
						
						Document job = correctJobs.getDocument( i );
						boolean newJob = false;
						
						if ( job.getState() == 0 )
							newJob = true;
						
						String projectName = application.getCaption( job.documentLinkValue( "Project" ), false );
						String employeeName = application.getCaption( job.documentLinkValue( "Employee" ), false );
						
						if ( newJob ) {
							
							currentLog.log(
									new SimpleLogMessage(
											com.cyteto.v20.log.Log.INFO,
											new LocalizedString(
													"Import",
													"New job will be created for project $0 and employee $1",
													projectName,
													employeeName ) ) );
							
						} else {
							
							currentLog.log(
									new SimpleLogMessage(
											com.cyteto.v20.log.Log.INFO,
											new LocalizedString(
													"Import",
													"Job $0 will be updated. Planned time then: $1",
													job.getDisplayName( false ),
													StringUtils.printPrecision( job.doubleValue( "EstimatedTime" ), 2 ) ) ) );
						}
					}
					
					// The upload and provider are kept, so the next run rereads the same file.
					currentLog.log(
							new SimpleLogMessage(
									com.cyteto.v20.log.Log.WARNING,
									new LocalizedString(
											"Import",
											"Import not yet completely correct. Jobs will be created or updated only after all errors have been addressed" ) ) );
					
				}
			}
		}
		
	}

	/**
	 * Update display of errors (if any)
	 * 
	 */
	private void updateLogDisplay () {
		
		// The log area is shown only when the log has at least one entry; its caption gives the
		// total count and the number of errors.
		if ( currentLog != null && currentLog.size() >= 1 ) {

			getFromTab( null, "LOG" ).setVisible( true );

			( (LabelComponent) getFromTab( null, "lblLog" ) ).setCaption( new LocalizedString(
					"System", "$0 log entries ($1 errors)",
					"" + currentLog.size(),
					"" + CollectionUtils.count( currentLog.getMessages( LogLevel.ERROR ) ) )
					.toString( application ) );

		} else {
			getFromTab( null, "LOG" ).setVisible( false );
		}
		
	}
	
	/**
	 * Attempt to load (create) a row data provider for the given file
	 * 
	 * @param file           File to be imported
	 * @param showErrorMessage true if an error message should be displayed on the GUI in case no provider has been found
	 * 
	 * @return Row data provider or null if none could be created
	 * 
	 * @throws FileNotFoundException if file doesn't exist
	 * @throws IOException  if loading of data failed
	 */
	private RowDataProvider loadProvider(
			File file,
			boolean showErrorMessage ) throws FileNotFoundException, IOException {
		
		// The provider container picks a provider for the file; null means its type is not
		// supported.
		RowDataProvider provider = providerContainer.getProvider( file );
		
		if ( provider == null ) {
		
			if ( showErrorMessage )
				showError( new LocalizedString( "Importing", "This type of file cannot be imported" ) );
		
			return null;
			
		} else
			return provider;
	}
	
	/**
	 * Move uploaded file to temp dir
	 * 
	 * @throws IOException 
	 */
	private void upload () throws IOException {
		
		// Only the first file uploaded into the Upload field is used; with no new upload nothing
		// changes and the previous provider remains.
		File[] files = Server.getServer().getFileManager().getFileObjects( document, "Upload" );
		
		if ( files != null && files.length > 0 ) {
			
			// Clearing first keeps at most one uploaded file in the temporary directory.
			deleteUploads();
			
			File file = new File( tempDir, files[ 0 ].getName() );
			file.deleteOnExit();
			FileUtils.move( files[ 0 ], file );
			
			( (LabelComponent) getFromTab( null, "lblCurrentFileName" ) ).setCaption( files[ 0 ].getName() );
			
			// Becomes null for an unsupported file type, which the import later reports as no file
			// uploaded.
			currentProvider = loadProvider( file, true );
			
		}
	}

	
	
	/**
	 * Delete uploaded files when the view is garbage collected
	 */
	protected void finalize () throws Throwable {
		
		// Cleanup relies on garbage collection of the view, in addition to the explicit call after
		// a successful import.
		deleteUploads();
		
	}


	/**
	 * Delete uploaded files
	 */
	private void deleteUploads () {
		
		( (LabelComponent) getFromTab( null, "lblCurrentFileName" ) ).setCaption( "" );
		
		// Emptying the directory lets the delete below remove it, and mkdirs then recreates it for
		// the next upload.
		if ( tempDir != null && tempDir.exists() ) {
			
			File[] files = tempDir.listFiles();
			
			for ( int i = 0; files != null && i < files.length; i++ ) {
				
				try {
					files[ i ].delete();
				} catch ( Exception ex ) {
				}
			}
			
		}
		
		tempDir.delete();
		tempDir.mkdirs();
		
		// Dropping the provider makes the next import ask for an upload until a new file arrives.
		currentProvider = null;
		
	}

}
