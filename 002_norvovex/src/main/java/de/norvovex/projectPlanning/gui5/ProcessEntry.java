/*
 * Represents a process row in the project-planning tree, backed by a Process entity whose jobs
 * come from the document's "Jobs" links. A job view, taken from the first job, answers many field
 * reads and writes while the process has exactly one job and the field is not in the forced list;
 * otherwise the base Entry answers. With several jobs, the constructor computes the overall
 * planning span and a combined Fixed flag instead. The start and end setters keep the persistent
 * planning dates, the non-persistent "start"/"end" fields and the entity in step. Status is
 * derived from the entries below this node in the tree.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.views.VirtualProcesses;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.diff.DocumentSnapshot;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.TreeView;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.JobStatus;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.model.EntityListImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ProcessEntry extends Entry {


	/**
	 * View of the first job; field calls are delegated to it through useJobView, and planning
	 * calls cast it to Entry or JobEntry.
	 */
	private Gui5EnabledView jobView;


	/**
	 * Field names that useJobView keeps on the process itself even when it has a single job.
	 */
	private static List<String> forceProcessFields = null;

	static {
		if ( forceProcessFields == null ) {
			forceProcessFields = new ArrayList<>();
			forceProcessFields.add("Number");
			forceProcessFields.add("Description");
			forceProcessFields.add("Fixed");
			forceProcessFields.add("start");
			forceProcessFields.add("end");
			forceProcessFields.add("pre");
			forceProcessFields.add("preIdx");
			forceProcessFields.add("type");
			forceProcessFields.add("planned");
			forceProcessFields.add("AutomatedReleaseForTimeTracker");
		}
	}




	/**
	 * Passes a null ref, so setRef is not called.
	 */
	public ProcessEntry(Document document, Gui5ProjectPlanning projectPlanning ) {
		this( document, projectPlanning, null );
	}




	public ProcessEntry(Document document, Gui5ProjectPlanning projectPlanning, Gui5Ref ref ) {
		super( document, projectPlanning );

		if ( ref != null ) {
			setRef( ref );
		}

		// "Fixed" is registered with type 3, the only type that initializeSpecialField fills in
		// from the jobs.
		addSpecialField( "Number", (byte) 0 );
		addSpecialField( "Employee", (byte) 8 );
		addSpecialField( "Fixed", (byte) 3 );
		addSpecialField( "Status", (byte) 0 );


		// The process row's Employee field is disabled and restricted to documents of type
		// Employee.
		getNonPersistentDocument().setProperty( "Employee", "Enabled", false );
		getNonPersistentDocument().setProperty( "Employee", "AllowedDocumentType", "Employee" );


		// A new, unsaved process gets exactly one freshly created Job document, so isSingle is
		// true and the job view exists from the start; addEntry registers this entry together with
		// that view.
		if ( document.getChangeState().notPersistent() ) {

			Process process = new Process( document.getDatastore(), document.stringValue( "ProcessId" ));
			Document job = application.getTemplate("Job").createQuietly(application, application.getDefaultDatastore() );
			EntityList<Job> jobList = new EntityListImpl<Job>();
			jobList.add( new Job(job) );
			process.setJobs(jobList);
			setEntity(process);

			jobView = projectPlanning.getView( job );

			projectPlanning.addEntry( this, jobView );

		} else {

			// For a saved process, the first job link is resolved from its cached document or
			// loaded, and a DataNotFoundException from the load is swallowed.
			ValueList jobs = document.collectionValue( "Jobs" );
			DocumentLink jobLink = jobs.get(0).documentLinkValue();
			Document job = jobLink.checkDocument();
			if ( job == null ) {
				try {
					job = application.load( jobLink );
				} catch ( DataNotFoundException ex ) {
					// silently ignore error
				}
			}
			Job jobEntity = new Job(job);
			// The Process comes from the first job, and its job list is replaced by one that
			// starts with that job.
			Process process = jobEntity.getProcess();
			EntityList<Job> jobList = new EntityListImpl<Job>();
			jobList.add( jobEntity );
			process.setJobs( jobList );
			setEntity( process );

			jobView = projectPlanning.getView(job);

			// Fixed starts as the first job's value and is OR-ed with each later job's value
			// below.
			boolean fixed = job.booleanValue("Fixed");
			// With several jobs, the span runs from the earliest start to the latest end: jobs
			// planned from day 3 to 5 and from day 1 to 4 give a span from day 1 to day 5.
			if ( jobs.size() > 1 ) {

				Date start = jobEntity.getBeginDatePlanning();
				Date end = jobEntity.getEndDatePlanning();

				// Later jobs are always loaded through application.load; a job that cannot be
				// found is skipped and adds nothing to the list, the span or the Fixed flag.
				for ( int i = 1; i < jobs.size(); i++ ) {

					try {

						jobLink = jobs.get(i).documentLinkValue();
						job = application.load( jobLink );
						jobEntity = new Job( job );
						jobList.add( jobEntity );

						Date jobStart = jobEntity.getBeginDatePlanning();
						Date jobEnd = jobEntity.getEndDatePlanning();

						if ( start.after( jobStart )) {
							start = jobStart;
						}

						if ( end.before( jobEnd )) {
							end = jobEnd;
						}

						if ( !fixed && jobEntity.getFixed() ) {
							fixed = true;
						}

					} catch ( DataNotFoundException ex ) { /* ignore */ }
				}

				// The span goes both to the persistent BeginDatePlanning/EndDatePlanning and to
				// the non-persistent "start"/"end".
				getDocument().set( "BeginDatePlanning", new Value( start ));
				getNonPersistentDocument().setValue( "start", new Value( start ));

				getDocument().set( "EndDatePlanning", new Value( end ));
				getNonPersistentDocument().setValue( "end", new Value( end ));

				// Marked unchanged so the computed span is not treated as a user edit.
				getNonPersistentDocument().getValue( "start" ).setUnchanged();
				getNonPersistentDocument().getValue( "end" ).setUnchanged();

			} else {

				// A single job supplies the Employee shown on the process row.
				getNonPersistentDocument().setValue( "Employee", job.getValue( "Employee" ));
				getNonPersistentDocument().getValue( "Employee" ).setUnchanged();
			}

			// The final Fixed value is true if any loaded job is fixed, and it is marked
			// unchanged.
			getNonPersistentDocument().setValue( "Fixed", fixed );
			getNonPersistentDocument().getValue( "Fixed" ).setUnchanged();
		}

	}


	/**
	 * Handles only type 3: it walks the jobs in order, resolving or loading each one, and sets the
	 * field to true at the first job whose value is true. If no job has it set, the field is left
	 * as it was. Jobs that fail to load are skipped.
	 */
	@Override
	public void initializeSpecialField( String field, byte type ) {

		if ( type == 3 ) {

			ValueList jobs = getDocument().collectionValue( "Jobs" );
			for ( Value jobValue : jobs ) {
				DocumentLink jobLink = jobValue.documentLinkValue();
				Document job = jobLink.checkDocument();
				if ( job == null ) {
					try {
						job = application.load( jobLink );
					} catch ( DataNotFoundException ex ) {
						// silently ignore error
					}
				}
				if ( job != null && job.hasValue( field )) {
					if ( job.booleanValue( field )) {

						getNonPersistentDocument().setValue( field, true );
						getNonPersistentDocument().getValue(field).setUnchanged();

						break;
					}
				}
			}
		}

	}


	/**
	 * Counts the jobs in the entity's list, which holds only the jobs the constructor could load.
	 */
	public boolean isSingle() {
		return ((Process )getEntity()).getJobs().size() == 1;
	}


	/**
	 * CostCenter always goes to the job view. Any other field goes there only if it is not forced,
	 * there is exactly one job, and the job view has the field. For example, "Employee" is
	 * delegated with one job but stays on the process with two.
	 */
	public boolean useJobView( String name ) {
		if ( "CostCenter".equals( name )) {
			return true;
		} else {
			return !forceProcessFields.contains( name ) && isSingle() && jobView.hasField( name );
		}
	}


	@Override
	public void reloadEntry() {
		super.reloadEntry();
	}


	/**
	 * Employee options come from the job view only when delegated; Occupation always uses
	 * topological options built from this entry.
	 */
	@Override
	public DropDownOptions getDropDownOptions(String name) {

		if (name.equals("Employee")) {
			if (useJobView(name)) {
				return jobView.getDropDownOptions(name);
			}

		} else if ( name.equals( "Occupation" )) {

			return new TopologicalDropDownOptions( this, "Occupation" );
		}

		return super.getDropDownOptions(name);
	}


	/**
	 * Employee and CostCenter always report options, whatever the job count.
	 */
	@Override
	public boolean hasOptions(String name) {
		if (name.equals("Employee") || name.equals("CostCenter")) {
			return true;
		} else if (useJobView(name)) {
			return jobView.hasOptions(name);
		} else {
			return super.hasOptions(name);
		}
	}


	@Override
	public ValueList getOptions(String fieldName) {
		// CostCenter and Occupation options come from the job view even when the process has
		// several jobs.
		if ("CostCenter".equals(fieldName) || "Occupation".equals( fieldName )) {
			return jobView.getOptions(fieldName);
		} else {
			if (useJobView(fieldName)) {
				return jobView.getOptions(fieldName);
			} else {
				return super.getOptions(fieldName);
			}
		}
	}


	@Override
	public LocalizeableObject getDisplayValue(String name) {
		if (useJobView(name)) {
			return jobView.getDisplayValue(name);
		} else {
			return super.getDisplayValue(name);
		}
	}


	/**
	 * Number is read from the entity while VirtualProcesses is active and from ProcessNumber
	 * otherwise. State falls through to the base lookup. Status is recomputed from the child
	 * entries on every call.
	 */
	@Override
	public Value getFieldValue(String name) {

		if (useJobView(name)) {
			return jobView.getFieldValue(name);
		} else if (name.equals("Number")) {
			if ( VirtualProcesses.active() ) {
				return new Value( ((Process )getEntity()).getNumber());
			} else {
				return getDocument().getValue( "ProcessNumber" );
			}
		} else if (name.equals("State")) {
			// handled by the default implementation below
		} else if (name.equals("Status")) {
			JobStatus status = calculateProcessStatus( (Process) getEntity() );
			return new Value( status.toString(application) );
		}

		return super.getFieldValue(name);
	}


	/**
	 * The base set runs first. Number is then mirrored into ProcessNumber. A Unit change fills in
	 * Occupation, but only while ActualTime is still 0.
	 */
	@Override
	public void setFieldValue(String name, Value value) {
		super.setFieldValue( name, value );

		if (name.equals("Number")) {

			super.setFieldValue( "ProcessNumber", value );

		} else if ( name.equals( "Unit" )) {

			// Occupation is set only if the unit has a TeamEmployee: it takes that employee's
			// AssignmentOccupation, or an empty document link if the employee is missing or has
			// none. Any exception leaves Occupation unchanged.
			if ( getFieldValue( "ActualTime" ).doubleValue() == 0.0 ) {
				try {
					Document unit = getDocument().followLink( "Unit", false );
					if ( unit != null ) {
						if ( unit.hasValue( "TeamEmployee" )) {
							Value occupation = new Value( Value.TYPE_DOCUMENT_LINK );
							Document teamEmployee = unit.followLink( "TeamEmployee", false );
							if ( teamEmployee != null ) {
								if ( teamEmployee.hasValue( "AssignmentOccupation" )) {
									occupation = teamEmployee.getValue( "AssignmentOccupation" );
								}
							}
							super.setFieldValue( "Occupation", occupation );
						}
					}
				} catch ( Exception ex ) {
					// ignore this problem
				}
			}
		}
	}

	@Override
	public boolean isNullAllowed(String name) {

		// Employee may be null only while it is delegated to the job view.
		if ( name.equals( "Employee" )) {
			return useJobView(name);
		}

		return super.isNullAllowed(name);
	}


	@Override
	public boolean isFieldEnabled(String name) {
		if ("CostCenter".equals(name)) {
			return true;
		} else if ("start".equals(name) || "end".equals(name)) {
			// Start and end are editable only with one job, because with several jobs they hold
			// the computed span.
			return isSingle();
		} else {
			if (useJobView(name)) {
				return jobView.isFieldEnabled(name);
			} else {
				return super.isFieldEnabled(name);
			}
		}
	}


	@Override
	protected boolean beforeSet(String name, Value value) {

		// The value is written to the job view first. A before/after snapshot of the job document
		// then finds the fields that changed as a side effect, and each one is copied into the
		// process document, persistent first, else non-persistent, if the field exists there. The
		// field itself is removed from that set because the base handling covers it.
		if (useJobView(name)) {

			DocumentSnapshot old = new DocumentSnapshot(jobView.getDocument());

			jobView.setFieldValue(name, value);

			DocumentSnapshot actual = new DocumentSnapshot(jobView.getDocument());
			Collection<String> changed = old.getChangedFields(actual);

			changed.remove( name );

			for ( String field : changed ) {
				if ( getDocument().hasValue( field )) {
					getDocument().setValue( field, jobView.getFieldValue( field ));
				} else if ( getNonPersistentDocument().hasValue( field )) {
					getNonPersistentDocument().setValue( field, jobView.getFieldValue( field ));
				}
			}
		}

		return super.beforeSet(name, value);
	}


	@Override
	protected Value getStart() {
		return getDocument().get( "BeginDatePlanning" );
	}


	@Override
	protected void setStart(Value value) {

		// The entity's date is updated unless the change comes from a JobEntry; a null value
		// clears it.
		if ( setRoot == null || !(setRoot instanceof JobEntry) ) {
			Date start = value.isNull() ? null : value.dateValue().getTime();
			((Process )getEntity()).setBeginDatePlanning( start );
		}

		getDocument().set("BeginDatePlanning", value);
		getNonPersistentDocument().setValue( "start", value );
	}


	@Override
	protected Value getEnd() {
		return getDocument().get( "EndDatePlanning" );
	}


	@Override
	protected void setEnd(Value value) {

		if ( setRoot == null || !(setRoot instanceof JobEntry) ) {
			Date end = value.isNull() ? null : value.dateValue().getTime();
			((Process )getEntity()).setEndDatePlanning( end );
		}

		getDocument().set("EndDatePlanning", value);
		getNonPersistentDocument().setValue( "end", value );
	}


	@Override
	protected String getStartField() {
		return "BeginDatePlanning";
	}


	@Override
	protected String getEndField() {
		return "EndDatePlanning";
	}


	@Override
	protected Value getPlannings() {
		// "gantt" is not forced, so delegation depends on there being one job and on the job view
		// having that field.
		if ( useJobView("gantt") ) {
			return ((Entry)jobView).getPlannings();
		} else {
			return super.getPlannings();
		}
	}


	@Override
	public void setPlannedTime( DateTime begin, DateTime end, double gtime ) {
		// Does nothing unless the job view is used.
		if ( useJobView("gantt") ) {
			((JobEntry)jobView).setPlannedTime( begin, end, gtime );
		}
	}


	@Override
	protected Value moveWithPlannings( String field, Value oldDates, Value newDates ) {

		// Returns null when the process has several jobs.
		if ( isSingle() ) {
			return ((JobEntry)jobView).moveWithPlannings( field, oldDates, newDates );
		}

		return null;
	}


	@Override
	protected void setAutoMove( boolean value ) {

		if ( isSingle() ) {
			((JobEntry)jobView).setAutoMove( value );
		}
	}


	@Override
	protected void sendPeriods() {
		// Sends the job view's periods first, then the process's own.
		if ( useJobView("gantt") ) {
			((Entry )jobView).sendPeriods();
		}

		super.sendPeriods();
	}


	@Override
	protected void updatePlanned( boolean viewsOnly, boolean all ) {
		if ( isSingle() ) {
			((JobEntry )jobView).updatePlanned( viewsOnly, all );
		}

		super.updatePlanned( viewsOnly, all );
	}


	/**
	 * Stores the computed Number and Status in the non-persistent document so the snapshot
	 * includes them.
	 */
	@Override
	protected void beforeSnapshot() {

		getNonPersistentDocument().setValue( "Number", getFieldValue( "Number" ));
		getNonPersistentDocument().setValue( "Status", getFieldValue( "Status" ));

		super.beforeSnapshot();
	}


	/**
	 * Returns PLANNED when the tree has no child entries below this node. Otherwise it starts from
	 * the first child job's status at the current local time and combines each later status using
	 * JobStatus.add. Every child entry's entity is cast to Job.
	 */
	private JobStatus calculateProcessStatus( Process process ) {

		Gui5ProjectPlanning pp = getProjectPlanning();

		JobStatus processStatus = JobStatus.PLANNED;
		Date now = application.getLocalTime().now().getTime();
		boolean first = true;
		for ( TreeView.StructureInfo info : J.iterable( pp.getStructure( getRef()) )) {
			Entry entry = (Entry )pp.getEntryView( info.getRef() );
			if ( entry != null ) {
				Job job = (Job )entry.getEntity();
				if ( first ) {
					processStatus = job.getStatus( now );
					first = false;
				} else {
					processStatus = JobStatus.add( processStatus, job.getStatus( now ));
				}
			}

		}

		return processStatus;
	}

}
