/*
 * Builds the pieces of a configurable job list: a row template whose document declares every field
 * a row may hold, the ordered list of field names to show, one list column per recognised name,
 * and fixed list behaviour flags. createColumnConfig drives the work. It reads the order from
 * getFieldOrder and maps each name to a caption and editor type. It then sends every column
 * through the seven-argument createColumn, which adds right alignment and a duration description
 * where needed. The row template names JobListRowActions as its conditional row actions, and that
 * class returns START_JOB or STOP_JOB, declared here, for each row.
 */
package de.norvovex.tracking_2.gui5;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.bsm.api.document.SubType;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.SortOrder;

import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.TimeTrackerBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class JobList
{
	
	/**
	 * Returned by JobListRowActions for rows whose Status is 0, while STOP_JOB below is returned
	 * for Status 1.
	 */
	public static RowAction START_JOB = new RowAction ("StartJob", "fff_clock_play", Phrase.start(Loc.name("Job")), "actionEvent:StartJob", true, "JobList");
	public static RowAction STOP_JOB = new RowAction ("StopJob", "fff_clock_stop", Phrase.stop(Loc.name("Job")), "actionEvent:StopJob", true, "JobList");
	/**
	 * Built with the four-argument constructor, unlike the two actions above, and not among the
	 * actions JobListRowActions returns.
	 */
	public static RowAction USE_JOB = new RowAction ("UseJob", "fff_bullet_go", Phrase.add(Loc.name("Job")), "actionEvent:UseJob");

	
	/**
	 * Returns the row template found under "Temp" with type "JobListRow", building and registering
	 * one only when that lookup yields null.
	 */
	public static DocumentTemplate getJobRowTemplate ( final Application applicationContext )
	{
		DocumentTemplate template = applicationContext.getTemplate ( "Temp", "JobListRow" );
		
		if ( template == null )
		{
			// A prototype document whose declared values set the fields each job row template
			// carries; a column name chosen in createColumnConfig that is not declared here has no
			// field in the template.
			Document document = new Document( applicationContext );
			document.setType( "JobListRow" );
	        // Names JobListRowActions by class name, so that class supplies each row's start or
	        // stop action.
	        document.setProperty( DocumentProperty.ConditionalRowActions, JobListRowActions.class.getName() );
			
			document.addValue( "Index", (byte)1 );
			document.addValue( "Number", (byte)0 );
			// Status starts at 1, which JobListRowActions maps to STOP_JOB, while 0 maps to
			// START_JOB; AllowStopWatch must be true for either action to appear.
			document.addValue( "Status", (byte)1 );
			document.addValue( "AllowStopWatch", (byte)1 );

			// all possible values need to be created for later use.
			document.addValue( "Job", new Value(Value.TYPE_STRING), true );
			document.addValue( "JobLink", new Value(Value.TYPE_DOCUMENT_LINK), true );
			document.addValue( "JobWithLink", new Value(Value.TYPE_DOCUMENT_LINK), true );
			document.addValue( "JobName", new Value(Value.TYPE_STRING), false );
			document.addValue( "JobNameWithLink", new Value(Value.TYPE_DOCUMENT_LINK), false );
			document.addValue( "Project", new Value(Value.TYPE_STRING), false );
			document.addValue( "ProjectWithLink", new Value(Value.TYPE_DOCUMENT_LINK), false );
			document.addValue( "Active", new Value(Value.TYPE_STRING), false );
			document.addValue( "ProjectName", new Value(Value.TYPE_STRING), false );
			document.addValue( "ProjectNameWithLink", new Value(Value.TYPE_DOCUMENT_LINK), false );
			document.addValue( "ProjectNumber", new Value(Value.TYPE_STRING), false );
			document.addValue( "ProjectPriority", new Value(Value.TYPE_STRING), false );
			document.addValue( "Priority", new Value(Value.TYPE_STRING), false );
			document.addValue( "Customer", new Value(Value.TYPE_STRING), false );
			
			document.addValue( "DueTime", new Value(Value.TYPE_DATE), false );
			document.addValue( "Time", new Value(Value.TYPE_DOUBLE), false );
			document.addValue( "BilledTime", new Value(Value.TYPE_DOUBLE), false );
			document.addValue( "TotalTime", new Value(Value.TYPE_DOUBLE), false );
			document.addValue( "AssessableTime", new Value(Value.TYPE_DOUBLE), false );
			document.addValue( "State", new Value(Value.TYPE_DOUBLE), false );
			document.addValue( "LastState", new Value(Value.TYPE_DOUBLE), false );
			
			document.addValue( "TopProject", new Value(Value.TYPE_STRING), false );
			document.addValue( "TopProjectWithLink", new Value(Value.TYPE_DOCUMENT_LINK), false );
			document.addValue( "TopProjectName", new Value(Value.TYPE_STRING), false );
			document.addValue( "TopProjectNameWithLink", new Value(Value.TYPE_DOCUMENT_LINK), false );
			document.addValue( "JobNumber", new Value(Value.TYPE_STRING), false );
			document.addValue( "JobNumberWithLink", new Value(Value.TYPE_DOCUMENT_LINK), false );
			document.addValue( "ProcessId", new Value(Value.TYPE_STRING), false );
			document.addValue( "ProcessNumber", new Value(Value.TYPE_STRING), false );
			document.addValue( "ProcessNumberWithLink", new Value(Value.TYPE_DOCUMENT_LINK), false );
			document.addValue( "ProcessEstimatedTime", new Value(Value.TYPE_DOUBLE), false );
			document.addValue( "ProcessCurrentTime", new Value(Value.TYPE_DOUBLE), false );
			document.addValue( "ProcessBudget", new Value(Value.TYPE_DOUBLE), false );
			document.addValue( "EstimatedTimeTwo", new Value(Value.TYPE_DOUBLE), false );
			document.addValue( "EstimatedMinusAssessable", new Value(Value.TYPE_DOUBLE), false );
			document.addValue( "DescriptionInternal", new Value(Value.TYPE_STRING), false );
			document.addValue( "Closed", new Value(Value.TYPE_DATE), false );
			document.addValue( "TimeToCompletion", new Value(Value.TYPE_DOUBLE), false );
			document.addValue( "TimeToCompletionFixed", new Value(Value.TYPE_DOUBLE), false );		
			document.addValue( "RemainingTime", new Value(Value.TYPE_DOUBLE), false );

			document.addValue( "ActiveDay", new Value(Value.TYPE_DATE), false );
			document.addValue( "LastEstimationDay", new Value(Value.TYPE_DATE), false );
			// Favorite, and PresetSelectedJob below, are created from the byte 3, the same number
			// JobListRow.setFieldValue compares a field's type against before it refreshes and
			// saves the view.
			document.addValue( "Favorite", new Value((byte)3), false );

			document.addValue( "Occupation", new Value(Value.TYPE_STRING), false );
			document.addValue( "OccupationWithLink", new Value(Value.TYPE_DOCUMENT_LINK), false );
			document.addValue( "Difference", new Value(Value.TYPE_DOUBLE), false );

			document.addValue( "PresetSelectedJob", new Value((byte)3), false );
			
			document.addValue( "InnerOrderId", new Value(Value.TYPE_STRING), false );
			document.addValue( "InnerOrderId2", new Value(Value.TYPE_STRING), false );
			document.addValue( "DescriptiveText", new Value(Value.TYPE_STRING), false );
			
			// An existing template returned by getTemplate is used as found; the field list above
			// only takes effect when the template is built on this branch.
			template = new DocumentBasedTemplate ( document, "Temp", false );
			
			// Registers it under "Temp", the same group name the lookup at the top of the method
			// queries.
			Templates.addGlobalTemplate ( "Temp", template );				
		}
		
		return template;
	}
	
	
	/**
	 * Returns the configured column order, or, when the configuration has none, a default of
	 * fifteen names from Job to DescriptionInternal; with the favorite selector on, "Favorite" is
	 * appended if not already listed. Example: no configured order and selector on gives sixteen
	 * entries ending in Favorite.
	 */
	public static Collection<Value> getFieldOrder ( final TimeTracker config )
	{
		Collection<Value> fieldOrder = config.getJobListOrder();
		if ( fieldOrder == null )
		{
			fieldOrder = new ArrayList<Value>();
			fieldOrder.add( new Value( "Job" ) );
			fieldOrder.add( new Value( "JobName" ) );
			fieldOrder.add( new Value ( "Project" ) );
			fieldOrder.add( new Value ( "Active" ) );
			fieldOrder.add( new Value( "ProjectName" ) );
			fieldOrder.add( new Value( "Priority" ) );
			fieldOrder.add( new Value( "Customer" ) );
			fieldOrder.add( new Value( "DueTime" ) );
			fieldOrder.add( new Value( "Time" ) );
			fieldOrder.add( new Value( "BilledTime" ) );	
			fieldOrder.add( new Value( "TotalTime" ) );
			fieldOrder.add( new Value( "State" ) );
			fieldOrder.add( new Value( "TimeToCompletion" ) );
			fieldOrder.add( new Value( "TimeToCompletionFixed" ) );
			fieldOrder.add( new Value( "DescriptionInternal" ) );
		}
		
        // The contains check compares Value objects built from the same string, so it depends on
        // Value equality to avoid a second Favorite entry and thus a second Favorite column.
        if (config.getShowFavoriteSelector() && !fieldOrder.contains(new Value("Favorite"))) {
        	fieldOrder.add(new Value("Favorite"));
        }
		
		return fieldOrder;
	}
	
	
	/**
	 * Adds one column to columnConfig per recognised name, in field order; names matching no
	 * branch add nothing. Example: order [Job, Active, Time] with activeOnly() true yields a "No."
	 * text column and an "EstimatedTime" number column with a duration description, and Active is
	 * dropped.
	 */
	public static void createColumnConfig ( final TimeTrackerBase base, final SimpleColumnConfig columnConfig, final Application applicationContext )
	{
		TimeTracker config = base.getConfig();
		Collection<Value> fieldOrder = getFieldOrder ( config );
		// True when the base is not limited to active jobs, and only then is the Active column
		// created.
		boolean active = !base.activeOnly();
		
		Iterator<Value> i = fieldOrder.iterator();
		
		while ( i.hasNext() )
		{
			String field = i.next().stringValue();

			// An entry containing an underscore is replaced by the result of J.beforeFirst(field,
			// "_"), and only that result is matched against the branches below.
			if ( field.indexOf( "_" ) != -1 )
			{
				field = J.beforeFirst( field, "_" );
			}
			
			// Used only by branches that accept both a plain name and its "WithLink" form: the
			// WithLink form gets a document link editor, the plain form text; the column keeps the
			// name as given, so its data field is the WithLink one.
			boolean isLink = field.endsWith( "WithLink" );
			// Both values are read on every pass but used only by the duration-based branches
			// below.
			int durationFormat = config.getDurationFormat();
			double userHoursPerDay = applicationContext.getUserHoursPerDay();
			
			// Job and Project share the caption key "No.", which createColumn localises in the
			// "Application" scope.
			if ( field.equals( "Job" ) || field.equals( "JobWithLink" ) )
			{
				createColumn( field, "No.", columnConfig, ( isLink ?  EditorType.DocumentLink : EditorType.Text ) );
			}
			else if ( field.equals( "JobName" ) || field.equals( "JobNameWithLink" ) )
			{
				createColumn( field, "Job", columnConfig, ( isLink ?  EditorType.DocumentLink : EditorType.Text ) );
			}
			else if ( field.equals( "JobLink" ) )
			{
				createColumn( "JobLink", "Link", columnConfig, EditorType.DocumentLink );
			}
			else if ( field.equals( "Project" ) || field.equals( "ProjectWithLink" ) )
			{
				createColumn( field, "No.", columnConfig, ( isLink ?  EditorType.DocumentLink : EditorType.Text ) );
			}
			else if ( field.equals( "Active" ) )
			{
				// Active becomes a column only when active is true; otherwise the name is consumed
				// and no column is made.
				if ( active == true )
				{
					createColumn( "Active", columnConfig, EditorType.Text );
				}
			}
			else if ( field.equals( "ProjectName" ) || field.equals( "ProjectNameWithLink" ) )
			{
				createColumn( field, "Project", columnConfig, ( isLink ?  EditorType.DocumentLink : EditorType.Text ) );
			}
			else if ( field.equals( "TopProject" ) || field.equals( "TopProjectWithLink" ) )
			{
				createColumn( field, "TopProject", columnConfig, ( isLink ?  EditorType.DocumentLink : EditorType.Text ) );
			}
			else if ( field.equals( "TopProjectName" ) || field.equals( "TopProjectNameWithLink" ) )
			{
				createColumn( field, "TopProjectName", columnConfig, ( isLink ?  EditorType.DocumentLink : EditorType.Text ) );
			}
			else if ( field.equals( "Priority" ) )
			{
				createColumn( "Priority", columnConfig, EditorType.Text );
			}
			else if ( field.equals( "ProjectPriority" ) )
			{
				createColumn( "ProjectPriority", columnConfig, EditorType.Text );
			}
			else if ( field.equals( "Customer" ) )
			{
				createColumn( "Customer", columnConfig, EditorType.Text );
			}
			else if ( field.equals( "DueTime" ) )
			{
				createColumn( "DueTime", columnConfig, EditorType.Date );
			}
			else if ( field.equals( "AssessableTime" ) )
			{
				// Duration columns pass the configured format and the user's hours per day, which
				// the seven-argument createColumn turns into a duration description when the
				// format is positive.
				createColumn( "AssessableTime", columnConfig, EditorType.Number, durationFormat, userHoursPerDay );
			}
			else if ( field.equals( "Time" ) )
			{
				// The column name stays "Time", the data field, while the caption key is
				// "EstimatedTime"; the name, not the caption, also earns right alignment in
				// createColumn.
				createColumn( "Time", "EstimatedTime", columnConfig, EditorType.Number, durationFormat, userHoursPerDay );
			}
			else if ( field.equals( "ProcessNumber" ) || field.equals( "ProcessNumberWithLink" ) )
			{
				createColumn( field, "ProcessNumber", columnConfig, ( isLink ?  EditorType.DocumentLink : EditorType.Text ) );
			}
			else if ( field.equals( "JobNumber" ) || field.equals( "JobNumberWithLink" ) )
			{
				createColumn( field, "JobNumber", columnConfig, ( isLink ?  EditorType.DocumentLink : EditorType.Text ) );
			}
			else if ( field.equals( "TotalTime" ) )
			{
				createColumn( "TotalTime", "ActualTime", columnConfig, EditorType.Number, durationFormat, userHoursPerDay  );
			}
			else if ( field.equals( "RemainingTime" ) )
			{
				createColumn( "RemainingTime", columnConfig, EditorType.Number, durationFormat, userHoursPerDay );
			}
			else if ( field.equals( "State" ) )
			{
				// State is an enabled number column captioned "StatePercent", with no duration
				// description because this overload passes -1 as the format.
				createColumn( "State", "StatePercent", columnConfig, EditorType.Number, true );
			}
			else if ( field.equals( "LastState" ) )
			{
				createColumn( "LastState", columnConfig, EditorType.Number );
			}
			else if ( field.equals( "TimeToCompletion" ) || field.equals( "TimeToCompletionFixed" ) )
			{
				// The caption depends on the separate time-to-completion format: 2 gives
				// "TimeToCompletionPd", any other value "TimeToCompletionH". That same format, not
				// durationFormat, controls the duration description; e.g. format 2 with 8 hours
				// per day shows days only.
				String caption = "TimeToCompletion";

				if ( config.getDurationFormatTimeToCompletion() == 2 )
				{
					caption = "TimeToCompletionPd";
				}
				else
				{
					caption = "TimeToCompletionH";
				}

				createColumn( field, caption, columnConfig, EditorType.Number, true, config.getDurationFormatTimeToCompletion(), userHoursPerDay );
			}
			else if ( field.equals( "BilledTime" ) )
			{
				createColumn( field, columnConfig, EditorType.Number, durationFormat, userHoursPerDay );
			}
			else if ( field.equals( "ProjectNumber" ) )
			{
				createColumn( "ProjectNumber", columnConfig, EditorType.Text );
			}
			else if ( field.equals( "ProcessEstimatedTime" ) )
			{
				createColumn( "ProcessEstimatedTime", columnConfig, EditorType.Number, durationFormat, userHoursPerDay );
			}
			else if ( field.equals( "ProcessCurrentTime" ) )
			{
				createColumn( "ProcessCurrentTime", columnConfig, EditorType.Number, durationFormat, userHoursPerDay );
			}
			else if ( field.equals( "EstimatedTimeTwo" ) )
			{
				createColumn( "EstimatedTimeTwo", columnConfig, EditorType.Number, durationFormat, userHoursPerDay );
			}
			else if ( field.equals( "EstimatedMinusAssessable" ) )
			{
				createColumn( "EstimatedMinusAssessable", columnConfig, EditorType.Number, durationFormat, userHoursPerDay );
			}
			else if ( field.equals( "ProcessBudget" ) )
			{
				createColumn( "ProcessBudget", columnConfig, EditorType.Number );
			}
			else if ( field.equals( "DescriptionInternal" ) )
			{
				createColumn( "DescriptionInternal", columnConfig, EditorType.Text );
			}
			else if ( field.equals( "ActiveDay" ) )
			{
				createColumn( "ActiveDay", columnConfig, EditorType.Date );
			}
			else if ( field.equals( "LastEstimationDay" ) )
			{
				if ( fieldOrder.contains(new Value("LastEstimationDay") ) )
				{
					createColumn( "LastEstimationDay", columnConfig, EditorType.Date );
				}
			}
			else if ( field.equals( "Favorite" ) )
			{
				if ( fieldOrder.contains(new Value("Favorite") ) )
				{
					// Passed with enabled true, as PresetSelectedJob is below, while most columns
					// here use false.
					createColumn( "Favorite", columnConfig, EditorType.Checkbox, true );
				}
			}
			else if ( field.equals( "Difference" ) )
			{
				createColumn( field, columnConfig, EditorType.Number );
			}
			else if ( field.equals( "Occupation" ) || field.equals( "OccupationWithLink" ) )
			{
				createColumn( field, "Occupation", columnConfig, ( isLink ?  EditorType.DocumentLink : EditorType.Text ) );
			}
			else if ( field.equals( "PresetSelectedJob" ) )
			{
				createColumn( field, columnConfig, EditorType.Checkbox, true );
			}
			else if ( field.equals( "InnerOrderId" ) )
			{
				createColumn( field, columnConfig, EditorType.Text );
			}
			else if ( field.equals( "InnerOrderId2" ) )
			{
				createColumn( field, columnConfig, EditorType.Text );
			}
			else if ( field.equals( "DescriptiveText" ) )
			{
				createColumn( field, columnConfig, EditorType.Text );
			}
		}
	}
	
	
	/**
	 * Each of the six overloads below delegates to the seven-argument form, filling a missing
	 * caption with the name, enabled with false, and format and hours with -1 and -1.0, so a
	 * column built without a format never gets a duration description.
	 */
	private static void createColumn ( final String name, final SimpleColumnConfig columnConfig, final EditorType editorType ) 
	{
		createColumn ( name, name, columnConfig, editorType, false, -1, -1.0 );
	}
	
	
	private static void createColumn ( final String name, final SimpleColumnConfig columnConfig, final EditorType editorType, final boolean enabled ) 
	{
		createColumn ( name, name, columnConfig, editorType, enabled, -1, -1.0 );
	}

	
	private static void createColumn ( final String name, final String caption, final SimpleColumnConfig columnConfig, final EditorType editorType ) 
	{
		createColumn ( name, caption, columnConfig, editorType, false, -1, -1.0 );
	}

	
	private static void createColumn ( final String name, final String caption, final SimpleColumnConfig columnConfig, final EditorType editorType, final boolean enabled ) 
	{
		createColumn ( name, caption, columnConfig, editorType, enabled, -1, -1.0 );
	}
	
	
	private static void createColumn ( final String name, final SimpleColumnConfig columnConfig, final EditorType editorType, final int durationFormat, final double userHoursPerDay ) 
	{
		createColumn ( name, name, columnConfig, editorType, false, durationFormat, userHoursPerDay );		
	}
	
	
	private static void createColumn ( final String name, final String caption, final SimpleColumnConfig columnConfig, final EditorType editorType, final int durationFormat, final double userHoursPerDay ) 
	{
		createColumn ( name, caption, columnConfig, editorType, false, durationFormat, userHoursPerDay );		
	}
	
	
	/**
	 * Creates a list column; duration fields get a field description when a duration format is given
	 */
	private static void createColumn ( final String name, final String caption, final SimpleColumnConfig columnConfig, 
									   final EditorType editorType, final boolean enabled, final int durationFormat, final double userHoursPerDay )
	{
		// The name is the data field and the caption a localisation key in the "Application"
		// scope; columns start unsorted.
		ListColumn column = new ListColumn( name, Loc.local( "Application", caption ), SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, false, editorType, null );
		column.setEnabled( enabled );
		
		// Right alignment depends on the column name alone, so captions and WithLink variants play
		// no part; "Time", shown as EstimatedTime, is right-aligned.
		if ((name.equals( "AssessableTime" ) ) ||
			(name.equals( "Time" ) ) ||
			(name.equals( "BilledTime" ) ) ||
			(name.equals( "TotalTime" ) ) ||
			(name.equals( "RemainingTime" ) ) ||
			(name.equals( "TimeToCompletion" ) ) || 
			(name.equals( "TimeToCompletionFixed" ) ) || 
			(name.equals( "ProcessEstimatedTime" ) ) || 
			(name.equals( "ProcessCurrentTime" ) ) ||
			(name.equals( "EstimatedTimeTwo" ) ) ||
			(name.equals( "ProcessBudget" ) ) ||
			(name.equals( "EstimatedTimeTwo" ) ) ||
			(name.equals( "EstimatedMinusAssessable" ) ) ||
			(name.equals( "LastEstimationDay" ) ) ||
			(name.equals( "State" ) ) ||
			(name.equals( "Difference" ) ) )
		{
			column.setAlign( Align.Right );
		}
		
		// Both values must be real: a format of 0 or less, or the -1.0 hours from the overloads,
		// skips the description. Format 1 shows hours, 2 days, 3 both; e.g. format 3 with 7.5
		// hours per day sets both flags and 7.5 hours per day. Other positive formats set neither
		// flag.
		if ( durationFormat > 0 && userHoursPerDay > -1.0 )
		{
			FieldDescription fieldDescription = new FieldDescription();
			fieldDescription.setName( name );
			fieldDescription.setSubType( SubType.DURATION );
			fieldDescription.setShowHours( durationFormat == 1 || durationFormat == 3 );
			fieldDescription.setShowDays( durationFormat == 2 || durationFormat == 3 );
			fieldDescription.setHoursPerDay( userHoursPerDay );
			fieldDescription.setValueType( ValueType.FLOAT );
			
			column.setFieldDescription( fieldDescription );
		}
		
		// Added last so alignment and description are already set; columns appear in the order
		// createColumnConfig calls this.
		columnConfig.add( column );
	}
	
	
	/**
	 * Fixes list behaviour: no drag and drop, row adding, quick search, paging, sums, checkboxes,
	 * index, icon or type column, while rows are clickable, grouping is on and the list is
	 * attached to the view.
	 */
	public static void createListConfig ( final ListConfig listConfig )
	{
		listConfig.setDragDrop( false );
		listConfig.setAllowAddRow( false );
		// Opening a row sends the "actionEvent:NoAction" event string, while row clicks stay
		// enabled below.
		listConfig.setOpenAction( "actionEvent:NoAction" );
		listConfig.setShowQuicksearch( false );
		listConfig.setShowPagingControls( false );
		listConfig.setRowsClickable( true );
		listConfig.setShowSum( false );
		listConfig.setShowCheckBox( false );
		listConfig.setShowIndex( false );
		listConfig.setShowIcon( false );
		listConfig.setShowType( false );
		listConfig.setGroupingEnalbed( true );
		listConfig.setAttachedToView( true );
	}
}
