package de.norvovex.projectCreation;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;

import de.norvovex.calendar.Calendar;
import de.norvovex.entity.entities.Employees;
import de.norvovex.project.Job;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.templates.application.ActionListener_Job;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Wraps job documents for the ProjectCreator.
 *
 */
public class JobLet extends BobLet {

	/**
	 * Holds Value(DocumentLink) entries; one job document is saved per entry in prepareSave.
	 */
	protected ValueList employees; // Value(DocumentLink)
	/**
	 * When true, EstimatedTime is divided evenly among the employees and the maximum time is
	 * multiplied by their count.
	 */
	protected boolean splitTimes = true;
	protected boolean saved = false;
	protected boolean savePrepared = false;
	/**
	 * Stays null until prepareSave runs past the savePrepared check; save and delete test for null
	 * before use.
	 */
	protected Vector documents;
	protected Vector<String> todos = new Vector<String>(); // String

	public JobLet( ProjectCreator projectCreator, String name, String parent ) {
		super( projectCreator, name, parent );
		employees = new ValueListImpl( projectCreator.getApplication() );
	}

	/**
	 * Handles the Occupation field specially, all other fields are set as usual.
	 */
	public void setFieldValue( String field, String value ) {
		// Occupation names go through setOccupation so they become links; a null value there
		// clears the field.
		if ( field.equals( "Occupation" ) )
			setOccupation( value );
		else
			super.setFieldValue( field, value );
	}

	/**
	 * Move the job forward or backward in time.
	 */
	public void move( int type, int amount ) {
		// Only dates that are set are shifted; a job with just one date keeps the other empty.
		DateTime start = document.dateTimeValue( "BeginDatePlanning" );
		if ( start != null ) {
			start.add( type, amount );
			document.setValue( "BeginDatePlanning", start );
		}
		DateTime end = document.dateTimeValue( "EndDatePlanning" );
		if ( end != null ) {
			end.add( type, amount );
			document.setValue( "EndDatePlanning", end );
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Add employees attributes as employees names.
	 *
	 * @param employee Employee attributes name.
	 */
	public void addEmployee( String employee ) {
		// a real link may already exist for this name
		if ( projectCreator.getEmployee( employee ) != null ) {
			// Looks the name up again and uses the mapped value, so a template name becomes the
			// datastore name.
			employee = projectCreator.getEmployee( employee );
		}
		addEmployee( projectCreator.getLink( "Employee", employee ) );
	}

	/**
	 * Add an employee to the list of possible employees for a Job (design pattern)
	 *
	 * @param employee Real link to the employees document
	 */
	public void addEmployee( DocumentLink employee ) {
		// Null links are ignored; add failures are swallowed, so a duplicate or rejected employee
		// leaves the list unchanged.
		if ( employee == null )
			return;
		try {
			employees.add( new Value( employee ), ( byte ) 1 );
		}
		catch ( Exception ex ) {
		}
	}

	/**
	 * Clears the current employees.
	 */
	public void clearEmployees() {
		employees.clear();
	}

	/**
	 * Set the employees as a ValueList.
	 * To set several employees use this instead of addEmployee.
	 */
	public void setEmployees( ValueList newEmployees ) {
		// Replaces rather than appends; any add failure leaves the list empty.
		clearEmployees();
		try {
			employees.add( newEmployees, false, ( byte ) 1 );
		}
		catch ( Exception ex ) {
		}
	}

	/**
	 * (De-)Sets the occupation for a Job (own special design pattern)
	 * The special pattern is that you can set an occupation of null to delete it.
	 *
	 * @param occupation name of the occupation
	 */
	public void setOccupation( String occupation ) {
		if ( occupation == null ) {
			// A typed empty value clears the field, which makes prepareSave skip this job.
			document.setValue( "Occupation", new Value( Value.TYPE_DOCUMENT_LINK ) );
			return;
		}
		if ( projectCreator.getOccupation( occupation ) != null ) {
			occupation = projectCreator.getOccupation( occupation );
		}
		document.setValue( "Occupation", projectCreator.getLink( "Occupation", occupation ) );
	}

	/**
	 * @return  a deep copy of Value(DocumentLink) containing employees
	 */
	public ValueList getEmployees() {
		// Returns a copy so callers cannot change the list that prepareSave iterates.
		return new ValueListImpl( employees );
	}

	/**
	 * Check if time will be split among employees.
	 * @return true if time will be split.
	 */
	public boolean isTimeSplit() {
		return splitTimes;
	}

	/**
	 * Set if time shall be split among employees.
	 * @param splitTimes Set to true if time will be split, otherwise set to false.
	 */
	public void setTimeSplit( boolean splitTimes ) {
		this.splitTimes = splitTimes;
	}

	/**
	 * Prepare job for saving.
	 * - Set the date constraints as defined by the parent project and customizations.
	 */
	public void prepare() {
		// The parent is prepared first so its description, priority and dates exist before they
		// are copied down.
		ProjectLet parentP = projectCreator.getProject( parent );
		parentP.prepareDown();
		Document parentProject = parentP.getDocument();

		projectCreator.setValue( document, "Description", false, parentProject, "Description" );
		projectCreator.setValue( document, "Priority", false, parentProject, "Priority" );
		projectCreator.setValue( document, "BeginDatePlanning", false, parentProject, "ProjectBeginDatePlanning" );
		projectCreator.setValue( document, "EndDatePlanning", false, parentProject, "ProjectEndDatePlanning" );

		Document projectileConfig = projectCreator.getProjectile().getCustomization("Projectile");
		Document projectCreation = projectCreator.getProjectile().getCustomization("ProjectCreation");

		// Holds the template's External value so it can be restored after the parent's value is
		// applied below.
		Value oldExt = null;

		if ( projectCreation!=null && projectCreation.hasValue( "ExternalFromTemplate" )) {
			if (projectCreation.booleanValue( "ExternalFromTemplate" )){
				if (document.hasValue( "External" )){
					oldExt = new Value(document.getValue( "External" ));
				}
			}
		}
		// Without a SetJobExternal setting the parent's External is copied, the same as when it is
		// set to false.
		if (projectileConfig!=null && projectileConfig.hasValue("SetJobExternal")) {
			if ( !projectileConfig.booleanValue("SetJobExternal")) {
				Value checkExternal = parentProject.getValue("External");
				if (document.hasValue("External")) {
					document.setValue("External", checkExternal);
				}
			}
		} else {
			Value checkExternal = parentProject.getValue("External");
			if (document.hasValue("External")) {
				document.setValue("External", checkExternal);
			}
		}

		// With ExternalFromTemplate the template value restored here wins over the parent's. It
		// can be null if the template had no External.
		if ( projectCreation!=null && projectCreation.hasValue( "ExternalFromTemplate" )) {
			if (projectCreation.booleanValue( "ExternalFromTemplate" )){
				if (document.hasValue( "External" )){
					document.setValue( "External", oldExt);
				}
			}
		}
		if (projectileConfig!=null && projectileConfig.hasValue( "CommerzbankRelease" )){
			if (projectileConfig.booleanValue( "CommerzbankRelease" )){
				if (parentProject.hasValue("Filiale")){
					Value filialeValue = parentProject.getValue("Filiale");
					if (!filialeValue.isNull()){
						projectCreator.setValue( document, "Location", false,  parentProject, "Filiale");
					}
				}
			}
		}
	}

	/**
	 * Validate document information, log errors and modify errorLevel of ProjectCreator.
	 */
	public void validate( StringList message ) {
		// Fields listed below are skipped because prepareSave fills them in. Level 2 is an error,
		// level 1 a warning, and a warning never lowers an error already set.
		document.validate();
		DocumentValidity documentValidity = document.getValidity();
		if ( documentValidity == null )
			return;
		String name = document.stringValue( "Description" );
		Iterator fields = documentValidity.invalidFields();
		if ( fields != null ) {
			while ( fields.hasNext() ) {
				String fieldname = ( String ) fields.next();
				// Ignore these fields - they are completed later in prepareSave():
				if ( fieldname.equals( "Occupation" ) ||
					fieldname.equals( "Employee" ) ||
					fieldname.equals( "Number" ) ||
					fieldname.equals( "ProcessNumber" ) ||
					fieldname.equals( "Project" ) )
					continue;
				byte validityLevel = documentValidity.getValidity( fieldname );
				Application application = projectCreator.getApplication();
				if ( validityLevel == 2 ) {
					String comment = null;
					// Only EstimatedTime carries its own message, such as the time-span check
					// text.
					if ( fieldname.equals( "EstimatedTime" ) ) {
						comment = documentValidity.getComment( fieldname, new Language( application.getLanguage() ) );
					}
					if ( comment == null )
						message.add( application.getCaption( "Document", "Job" ) + "      : " + application.getCaption( "Error", "Error" ) + ": " + application.getCaption( "Document", fieldname )
							+ " " + application.getCaption( "ProjectCreator", "at job" ) + " <i>" + name + " </i>" );
					else
						message.add( comment );
					projectCreator.setValidity( ( byte ) 2 );
				}
				if ( validityLevel == 1 ) {
					message.add( application.getCaption( "Document", "Job" ) + "      : " + application.getCaption( "Error", "Warning" ) + " " + application.getCaption( "Document", fieldname )
						+ " " + application.getCaption( "ProjectCreator", "at job" ) + " <i>" + name + " </i>" );
					// A warning raises the overall level only from 0, so an error level of 2 is
					// never replaced by 1.
					if ( projectCreator._getValidity() == 0 )
						projectCreator.setValidity( ( byte ) 1 );
				}
			}
		}
	}

	/**
	 * Builds one job document per employee, saves each, and links them to the project. Runs only
	 * once. A repeat call returns an empty list, not the earlier jobs.
	 */
	protected List<Document> prepareSave() throws Exception {
		ArrayList<Document> jobDocuments = new ArrayList<Document>();
		if ( savePrepared )
			return jobDocuments;
		documents = new Vector<Document>();
		// A job without an occupation is marked prepared but never saved.
		if ( ( document.getValue( "Occupation" ) == null || document.getValue( "Occupation" ).isNull() ) ) {
			// don't save it!
			savePrepared = true;
		}
		else if ( isEstimatedTimePossible() ) {
			ProjectLet projectUtil = getParentObject();
			projectUtil.prepareSave(); // Generate Project document

			// Actions stay off until enableActions at the end; an exception in between leaves them
			// off.
			projectCreator.disableActions(); // Disable Actions until rights have been created
			Document project = projectUtil.getDocument();
			String jobNumber = document.stringValue( "Number" );
			// Save one job per employee, set job number for all:
			document.setValue( "Project", new DocumentLink( project ) );
			document.setValue( "TopProject", project.getValue( "TopProject" ) );


			if ( document.hasValue( "TopProjectCustomer" ) ) {
				document.setValue( "TopProjectCustomer", document.getLinked( "TopProject.Customer", false ) );
			}
			if ( projectCreator.getImportNumbers() )
				document.setValue( "Number", jobNumber );
			String processNumber = null;
			String processId = "";
			Value process = null;
			// With no employees the loop never runs, so no job document is saved.
			for ( int i = 0; i < employees.size(); i++ ) {
				Document job = new DocumentImpl( document, true, false );
				DocumentLink employeeLink = employees.get( i ).documentLinkValue();
				if ( isTimeSplit() ) {
					// Example: 30 hours split over 3 employees gives 10 hours each, and the rest
					// and target fields copy those 10.
					job.setValue( "EstimatedTime", job.doubleValue( "EstimatedTime" ) / employees.size() );
				}
				if ( job.hasValue( "EstimatedTimeRest" ) )
					job.setValue( "EstimatedTimeRest", job.getValue( "EstimatedTime" ) );
				if ( job.hasValue( "DiffPlanActualTime" ) )
					job.setValue( "DiffPlanActualTime", job.getValue( "EstimatedTime" ) );
				if ( job.hasValue( "DiffPlanActualTimeRest" ) )
					job.setValue( "DiffPlanActualTimeRest", job.getValue( "EstimatedTime" ) );
				job.setValue( "TargetTime", job.getValue( "EstimatedTime" ) );
				// TimeToCompletion is the per-employee estimate minus ActualTime.
				job.setValue( "TimeToCompletion", job.doubleValue( "EstimatedTime" ) - job.doubleValue( "ActualTime" ) );
				if ( job.hasValue( "ProcessEstimatedTime" ) )
					job.setValue( "ProcessEstimatedTime", document.getValue( "EstimatedTime" ) );
				job.setValue( "Employee", employeeLink );


				Document employeeDoc = null;
				try {
					employeeDoc = projectCreator.getApplication().getDocument( employeeLink );
				}
				catch ( DataNotFoundException ex ) {
				}
				catch ( AccessException ex ) {
					projectCreator.getApplication().log( ex );
				}


				Document projectileConfig = projectCreator.getProjectile().getCustomization("Projectile");
				if (projectileConfig!=null && projectileConfig.hasValue( "CommerzbankRelease" )){
					if (projectileConfig.booleanValue( "CommerzbankRelease" )){
						Value filialeValue=null;
						if (employeeDoc!=null){
							if (employeeDoc.getValue("Filiale")!=null && !employeeDoc.getValue( "Filiale" ).isNull()){
								filialeValue = employeeDoc.getValue( "Filiale" );
							}

							if (job.hasValue("FilialeJob")){
								job.setValue( "FilialeJob",filialeValue);
							}
						}
					}
				}
				if (job.hasValue("CostCenter")){
					Value initialValue = job.getProperty( "CostCenter","InitialValue");
					if (initialValue!=null && !initialValue.isNull()){
						if (employeeDoc!=null && initialValue.stringValue().equals( "Employee.CostCenter" )){
							// Skipped when the employee lookup failed above.
							job.setValue("CostCenter",employeeDoc.getValue("CostCenter"));
						}
					}
				}

				try {
					ActionListener_Job.presetUnitAndOccupation( job );
				}
				catch ( DataNotFoundException ex ) {
				}
				projectCreator.autonumbers( job ); // Assign Autonumbers

				documents.add( job );


				if ( DataViewServiceImpl.isGloballyActive() ) {
					// With data views active, the first job's process number is reused so every
					// split job attaches to one process.
					if ( processNumber != null ) { // subsequent jobs should be attached to one process
						projectCreator.enableActions();
						job.setValue( "ProcessNumber", processNumber );
						projectCreator.disableActions();
					}
					else if ( job.hasValue( "ProcessNumber" ) ) {
						// First job with process number, get process number from first job:
						processNumber = job.stringValue( "ProcessNumber" );
						processId = job.stringValue( "ProcessId" );
						projectCreator.enableActions(); // Enable actions so job can be attached to process

						// The field is cleared and set again with actions on, so the attach action
						// fires for the first job.
						job.setValue( "ProcessNumber", "" ); // Reset Process
						job.setValue( "ProcessNumber", processNumber );

						projectCreator.disableActions();
						if ( employees.size() > 1 ) // if there are more jobs use one special id:
							job.setValue( "ProcessId", processId );
					}
				}


				else {
					if ( process != null ) { // subsequent jobs should be attached to one process
						// Clears the process and id taken from the template before attaching to
						// the process created for the first job.
						job.setValue( "Process", new Value( Value.TYPE_DOCUMENT_LINK ) ); // remove previously set process # from template
						job.setValue( "ProcessId", new Value( Value.TYPE_STRING ) ); // remove previously set process id
						job.setValue( "Process", process ); // attach job to the process created for the first job
					}
				}

				// Actions are turned off only around this save and then restored to their prior
				// state.
				boolean actionsActivated = projectCreator.getApplication().getDatastore( "Default" ).actionsActivated();
				projectCreator.getApplication().getDatastore( "Default" ).activateActions( false );
				job.save( true );
				// Only the first job normally lacks a process. Creating one here lets later jobs
				// reuse it via the branch above.
				if ( !DataViewServiceImpl.isGloballyActive() && job.getValue( "Process" ).isNull() ) {
					Job.createProcessForJob( job );
					process = job.getValue( "Process" );
					project.collectionValue( "Processes" ).add( process );
				}
				projectCreator.getApplication().getDatastore( "Default" ).activateActions( actionsActivated );

				jobDocuments.add( job );
			}

			// Link project with jobs and their employees
			for ( int i = 0; i < documents.size(); i++ ) {
				// Add failures, such as duplicates in Jobs or ProjectTeam, are ignored.
				try {
					project.collectionValue( "Jobs" ).add( new Value( new DocumentLink( ( Document ) documents.elementAt( i ) ) ) );
				}
				catch ( Exception ex ) {
				}
				try {
					project.collectionValue( "ProjectTeam" ).add( new Value( ( ( Document ) documents.elementAt( i ) ).documentLinkValue( "Employee" ) ), ( byte ) 1 );
				}
				catch ( Exception ex ) {
				}
			}
			savePrepared = true;
			projectCreator.enableActions();
		}
		else {
			savePrepared = true;
		}
		return jobDocuments;
	}

	/**
	 * Runs only after prepareSave. The parent is saved first so each job links to a saved project.
	 */
	public void save() throws Exception {
		if ( saved )
			return;
		if ( !savePrepared )
			return;
		// Save parent (assign real link and document number)
		getParentObject().save();
		projectCreator.disableActions();
		// Save every job (with its own link)
		for ( int i = 0; documents != null && i < documents.size(); i++ ) {
			Document job = ( Document ) documents.elementAt( i );
			// Rights are created before the final save of each job.
			new Job( job ).createRights( true );
			job.save( true );
			for ( int todoID = 0; todoID < todos.size(); todoID++ ) {
				try {
					TodoLet todoUtil = projectCreator.getTodo( todos.elementAt( todoID ) );
					todoUtil.document.setValue( "Job", job.createDocumentLink() );
					todoUtil.document.setValue( "Employee", job.getValue( "Employee" ) );
					todoUtil.prepareSave();
				}
				catch ( Exception ex ) {
				}
			}

		}
		saved = true;
		projectCreator.enableActions();
	}

	/**
	 * Delete this Job.
	 */
	public void delete() {
		if ( documents != null ) {
			projectCreator.disableActions();
			for ( int i = 0; i < documents.size(); i++ ) {
				Document job = ( Document ) documents.elementAt( i );
				try {
					// State 0 is skipped, so only documents in any other state are deleted.
					// Failures are logged and the loop goes on.
					if ( job.getState() != 0 )
						job.delete( false, true, null );
				}
				catch ( Exception ex ) {
					projectCreator.getApplication().log( ex );
				}
			}
			projectCreator.enableActions();
		}
	}

	/**
	 * Before prepareSave this predicts one document per employee, or none without an occupation.
	 */
	protected int getDocumentCount() {
		if ( documents != null )
			return documents.size();
		else if ( document.getValue( "Occupation" ) != null && !document.getValue( "Occupation" ).isNull() ) {
			return employees.size();
		}
		else
			return 0;
	}

	protected DocumentLink getDocumentLink( int i ) {
		return new DocumentLink( ( Document ) documents.elementAt( i ) );
	}

	protected Document getDocument( int i ) {
		return ( Document ) documents.elementAt( i );
	}

	/**
	 * Check (for every selected employees), if (partial) time is possible for this job.
	 *
	 * I.e. maximum time is bigger than target/planned time of job
	 */
	public boolean isEstimatedTimePossible() {

		// With no employees, with any abstract employee, or with no estimate, the check passes.
		if ( employees.size() == 0 ) {
			return true;
		}

		// Check if someone is abstract
		Application application = projectCreator.getApplication();
		for ( int e = 0; e < employees.size(); e++ ) {
			try {
				Document employee = application.getDocument( employees.get( e ).documentLinkValue() );
				if ( employee != null ) {
					if ( Employees.isAbstract( employee.stringValue( "Status" ) ) )
						return true; // abstract employees are not checked
				}
			}
			catch ( AccessException ex ) {
				application.log( ex );
			}
			catch ( DatastoreException ex ) {
				application.log( ex );
			}
		}

		double estimatedTime = 0;
		if ( document.getValue( "EstimatedTime" ) == null || document.getValue( "EstimatedTime" ).isNull() ) {
			return true; // no estimated time yet -> ok
		}
		estimatedTime = document.doubleValue( "EstimatedTime" );

		// Example: 5 days at 8 working hours with 2 employees and splitting on gives 80 hours.
		return ( getMaximumTime() >= estimatedTime );
	}

	/**
	 * Get maximum possible time for this Job (between start and planned end dates)
	 *
	 * @return       maximum (remaining) time
	 */
	public double getMaximumTime() {
		double daysSpan = 0;
		double workingHoursDay = 0;
		// Without a config or calendar, workingHoursDay stays 0, so any positive estimate fails
		// the check.
		ConfigDocument config = projectCreator.getProjectile().getConfig();
		if(config!=null){
			String branch = config.getFiliale();
			Calendar calendar = projectCreator.getProjectile().getCalendar(branch);
			if(calendar!=null){
				workingHoursDay = calendar.getWorkingHoursDay();
			}
		}
		if ( document.getValue( "BeginDatePlanning" ) != null && !document.getValue( "BeginDatePlanning" ).isNull() &&
			document.getValue( "EndDatePlanning" ) != null && !document.getValue( "EndDatePlanning" ).isNull() ) {
			daysSpan = document.dateTimeValue( "BeginDatePlanning" ).daysTill( document.dateTimeValue( "EndDatePlanning" ) );
			// Example: Monday to Friday gives 4 days apart, counted as 5.
			daysSpan++; // Dates are inclusive.
		}
		int employeeModifier = 1;
		if ( isTimeSplit() && employees.size() > 0 ) {
			employeeModifier = employees.size();
		}
		return daysSpan * workingHoursDay * employeeModifier;
	}

    /**
     * Remove a child todo from this job.
     */
    public void remove( BobLet child ) {
        if ( child instanceof TodoLet )
            removeTodo( child.getName() );
    }

    /**
     * Add a child todo to this job.
     */
    public void add( BobLet child ) {
        if ( child instanceof TodoLet )
            addTodo( child.getName() );
    }

	/**
	 * Add given todo.
	 * @param todo Name (!) of Todo.
	 */
	public void addTodo( String todo ) {
		// Names are unique in the list; adding the same name twice has no effect.
		if ( !todos.contains( todo ) )
			todos.addElement( todo );
	}

	/**
	 * Remove given todo.
	 * @param todo Name (!) of Todo.
	 */
	public void removeTodo( String todo ) {
		todos.remove( todo );
	}

	public String getDocumentType() {
		return "Job";
	}
}
