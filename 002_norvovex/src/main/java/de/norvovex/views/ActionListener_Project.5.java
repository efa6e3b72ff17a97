package de.norvovex.views;

import com.cyteto.v20.J;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.chart.ChartBackgroundAction;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.access.ReportAcl;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;
import de.norvovex.charts.JobDelta;
import de.norvovex.charts.assessmentCharts.BilledTime;
import de.norvovex.charts.assessmentCharts.ProjectDetail_Customerwise;
import de.norvovex.charts.assessmentCharts.ProjectDetail_Projectwise;
import de.norvovex.charts.earnedValue.EarnedValueChart;
import de.norvovex.charts.earnedValue.ReportEarnedValue;
import de.norvovex.charts.employeeCharts.EmployeeOccupation;
import de.norvovex.charts.employeeCharts.Report_DailyTrackedTime;
import de.norvovex.charts.projectCharts.ProjectDelta;
import de.norvovex.charts.projectCharts.ProjectOverview;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.projectPlanning.GanttDialog;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ActionListener_Project extends AbstractFrontendListener {
    
	public void executeJobDeltaImpl( ActionEvent actionEvent, View projectView, boolean jobDetail ) 
		throws Exception {
		// Stops when the project is still new, so the chart never receives a link to a project
		// that hasn't been stored.
		if ( !checkNotNew( projectView ) ) return;
		Document project = projectView.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "ProjectChart" );
		dataDoc.setValue( "ChartAction", "PerformJobDelta" );
		Document inputDoc = project;
		DocumentLink ipad = inputDoc.createDocumentLink();
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		// Start and End default to the project's planned begin and end dates.
		dataDoc.setValue( "Start", new DateTime(project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime(project.dateValue( "ProjectEndDatePlanning" )) );
		dataDoc.setValue( "JobDetail", jobDetail );
		// Defaults to running the chart directly when no customization or flag exists.
		boolean showHint = false;
		Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
		Document customizing = projectile.getCustomization( "Projectile" );
		// A missing "Projectile" customization leaves showHint false, so the chart runs at once
		// without a dialog.
		if ( customizing != null ) {
			if ( customizing.hasValue( "ShowChartDialogInProjects" ) ) {
				showHint = customizing.booleanValue( "ShowChartDialogInProjects" );
			}
			// Checked after the general project flag, so when both are set the job-delta setting
			// decides whether the dialog is shown.
			if ( customizing.hasValue( "ShowChartDialogInJobDelta" ) ) {
				showHint = customizing.booleanValue( "ShowChartDialogInJobDelta" );
			}
		}
		if ( showHint ) {
			 ProjectUtils.showChartDialogue( projectView, dataDoc, "JobDelta", this );
		} else {
			JobDelta chart = new JobDelta( app );
			ProjectUtils.performChart( chart, dataDoc, projectView );
		}
	}
    
    
    public void executeProjectDelta( ActionEvent actionEvent, View projectView ) 
		throws Exception {
		if ( !checkNotNew( projectView ) ) return;
		Document project = projectView.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "ProjectChart" );
		dataDoc.setValue( "ChartAction", "PerformProjectDelta" );
		Document inputDoc = project;
		DocumentLink ipad = inputDoc.createDocumentLink();
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		dataDoc.setValue( "Start", new DateTime( project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime( project.dateValue( "ProjectEndDatePlanning" )) );
		boolean showHint = false;
		Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
		Document customizing = projectile.getCustomization( "Projectile" );
		if ( customizing != null ) {
			if ( customizing.hasValue( "ShowChartDialogInProjects" ) ) {
				showHint = customizing.booleanValue( "ShowChartDialogInProjects" );
			}
		}
		if ( showHint ) {
			 ProjectUtils.showChartDialogue( projectView, dataDoc, "ProjectDelta", this );
		} else {
			ProjectDelta chart = new ProjectDelta( app );
			ProjectUtils.performChart( chart, dataDoc, projectView );
		}
    }

	
	public void executeEmployeeOccupation( ActionEvent actionEvent, View projectView ) 
		throws Exception {
		if ( !checkNotNew( projectView ) ) return;
		Document project = projectView.getDocument();
		Application app = project.getApplication();
		
		Document docPeriodSelection = new Document( app );
		docPeriodSelection.addValue( "ChartPeriod", new Value( "" ), false );		
		docPeriodSelection.setProperty( "ChartPeriod", "Collection", new Value( "ChartPeriods" ) );
		docPeriodSelection.setProperty( "ChartPeriod", "OnConfirm", 
			new Value( "actionEvent:ConfirmChartPeriod" ) );
		docPeriodSelection.addValue( "Start", project.get( "ProjectBeginDatePlanning" ) );
		docPeriodSelection.addValue( "End", project.get( "ProjectEndDatePlanning" ) );				
		
		// Display starts at index 0 of the "Chart_DisplayMode" collection.
		docPeriodSelection.addValue( "Display", new Value( (byte) 0 ) );		
		docPeriodSelection.setProperty( "Display", "Collection", new Value( "Chart_DisplayMode" ) );
		
		EmployeeOccupation employeeOccupation = new EmployeeOccupation( app );
		List<ReportSelection> selections = employeeOccupation.getAvailableReportSelections();
		String selectionCollectioName = "ReportSelections";
		// The collection is registered only when selections exist. The "ReportSelection" field
		// below is still added and points at this collection name in every case.
		if ( J.notEmpty( selections ) ) {
			// A sorted set removes duplicate names and orders the list alphabetically before it
			// becomes the collection.
			SortedSet<String> selectionNames = new TreeSet<String>();
			for ( ReportSelection selection : employeeOccupation.getAvailableReportSelections() ) {
				selectionNames.add( selection.getName() );
			}
			com.cyteto.v20.document.ValueList valueList = new com.cyteto.v20.document.ValueList();
			for ( String name : selectionNames ) {
				valueList.add( name );
			}
			com.cyteto.v20.datastore.CollectionManager cm = app.getCollectionManager();
			cm.setCollection( selectionCollectioName, valueList );
		}
		// Initial index 0 into the selection collection.
		docPeriodSelection.addValue( "ReportSelection", new Value( (byte) 0 ) );	
		docPeriodSelection.setProperty( 
			"ReportSelection", "Collection", new Value( selectionCollectioName ) );			
		
		BorderView dialog = new BorderView( app );
		dialog.setDocument( docPeriodSelection );
		// Must run before the type, buttons and caption are set, because those calls configure the
		// installed view.
		dialog.install( (byte) 0, false, false );
		dialog.setType( "custom" );
		dialog.setGui5Json( null );
		dialog.addButton( new Geometry( 1, 1, 1, 3 ), 
			app.getCaption( "Action", "PerformNow" ), null, null,
			"actionEvent:ExecuteEmployeeOccupationOk" );
		
		// The background button is added only when the ACL grants the report "performBackground"
		// right. The final true argument is the value used when no explicit setting is found.
		boolean canDoPerformBG = app.getAcl().enabledOrNull( 
			new SimpleKey( ReportAcl.REPORT, "performBackground", 
				new LocalizedString( "Document", "Perform in background" ) ),
			true ); 

		if ( canDoPerformBG ) {
			dialog.addButton( new Geometry( 1, 1, 2, 3 ), 
				app.getCaption( "Tooltip", "Perform in background" ), null, null,
				"actionEvent:executeEmployeeOccupationBG" );
		}
		dialog.setCaption( app.getCaption( "DataBeginEnd" ) );
		// Stored on the dialog so the OK and background handlers can find the project the chart
		// was started from.
		dialog.putData( "TopProject", project );
		// The listener is attached after the dialog is shown. Button events are routed back to
		// this class by the "actionEvent:" names registered above.
		app.show( dialog );			
		dialog.setActionListener( this );
	}


	/**
	 * Handles the "PerformNow" button of the employee-occupation dialog. projectDateView is that
	 * dialog, not the project view, so the project comes from its "TopProject" data.
	 */
	public void executeEmployeeOccupationOk( ActionEvent actionEvent, View projectDateView ) 
		throws Exception {
        Application app = projectDateView.getApplication();
        Document docPeriodSelection = projectDateView.getDocument();
		Value topProject = new Value( new DocumentLink( 
			(Document) projectDateView.getData( "TopProject" ) ) );

        Document docDataDoc = app.createDocument( "ProjectChart" );
        docDataDoc.setValue( "ChartAction", "PerformEmployeeOccupationChart2" );
        docDataDoc.collectionValue( "Inputdata" ).add( topProject );
        docDataDoc.set( "Start", docPeriodSelection.get( "Start" ) );
        docDataDoc.set( "End", docPeriodSelection.get( "End" ) );
		docDataDoc.set( "Display", docPeriodSelection.get( "Display" ) );
		if ( docDataDoc.hasValue( "ReportSelection" ) ) {
			docDataDoc.set( "ReportSelection", docPeriodSelection.get( "ReportSelection" ) );
		}	
        try {
			DocumentLink dl = topProject.documentLinkValue();
            // Access control is turned off on the link before loading, so the lookup of the
            // project is not subject to the current user's rights.
            dl.setAccessControl( false );
            Document projectDoc = app.getDocument( dl );
            // Projects carrying an "InnerOrderId" get ShowDocumentsWithoutTrackedTime set to
            // false. Other projects keep the data document's value.
            if ( ( projectDoc != null ) && projectDoc.hasValue( "InnerOrderId" ) ) { 
                docDataDoc.setValue( "ShowDocumentsWithoutTrackedTime", false );
            }
		} catch ( Exception ex ) {
		}
        EmployeeOccupation chart = new EmployeeOccupation( app );
        ProjectUtils.performChart( chart, docDataDoc, projectDateView );
	}
    
    
    /**
     * Same data setup as executeEmployeeOccupationOk, but the document is saved and queued as a
     * transient timed action instead of being drawn in the view.
     */
    public void executeEmployeeOccupationBG( ActionEvent actionEvent, View projectDateView ) 
		throws Exception {
        Application app = projectDateView.getApplication();
        Document docPeriodSelection = projectDateView.getDocument();
		Value topProject = new Value( new DocumentLink( 
			(Document) projectDateView.getData( "TopProject" ) ) );

        Document docDataDoc = app.createDocument( "ProjectChart" );
        docDataDoc.setValue( "ChartAction", "PerformEmployeeOccupationChart2" );
        docDataDoc.collectionValue( "Inputdata" ).add( topProject );
        docDataDoc.set( "Start", docPeriodSelection.get( "Start" ) );
        docDataDoc.set( "End", docPeriodSelection.get( "End" ) );
		docDataDoc.set( "Display", docPeriodSelection.get( "Display" ) );
		if ( docDataDoc.hasValue( "ReportSelection" ) ) {
			docDataDoc.set( "ReportSelection", docPeriodSelection.get( "ReportSelection" ) );
		}	
        try {
			DocumentLink dl = topProject.documentLinkValue();
            dl.setAccessControl( false );
            Document projectDoc = app.getDocument( dl );
            if ( ( projectDoc != null ) && projectDoc.hasValue( "InnerOrderId" ) ) { 
                docDataDoc.setValue( "ShowDocumentsWithoutTrackedTime", false );
            }
			try {
                // Saved before it is queued, so the background action works on a stored document.
                docDataDoc.save( true, false );
				Server.getServer().getTimedActionManager().addTransientAction( new ChartBackgroundAction( docDataDoc ) );
				projectDateView.showMessage( app.getCaption( "System", 
					"Your action will be performed in background" ) );
			} catch ( Exception ex ) {
				// A failed save or queueing is only logged, and the "performed in background"
				// message is not shown.
				app.log( ex );
 			}
		} catch ( Exception ex ) {
		}
	}


	public void executeProjectDetail_Customerwise( ActionEvent actionEvent, View view )
		throws Exception {
		if ( !checkNotNew( view ) ) return;
		Document project = view.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "AssessmentChart" );
		dataDoc.setValue( "ChartAction", "PerformProjectDetail_Customerwise" );
		// Unlike the ProjectChart actions, this links the project through the DocumentLink
		// constructor rather than createDocumentLink.
		DocumentLink ipad = new DocumentLink( project );
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		dataDoc.setValue( "Start", new DateTime( project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime( project.dateValue( "ProjectEndDatePlanning" )) );
		ProjectDetail_Customerwise chart = new ProjectDetail_Customerwise( app );
		ProjectUtils.performChart( chart, dataDoc, view );
	}


	public void executeProjectDetail_Projectwise( ActionEvent actionEvent, View view )
		throws Exception {
		// Opens the project-wise dialog. The suffix routes the OK action back to
		// executeProjectDetail_ProjectwiseOK.
		executeProjectDetail_Projectwise( view, "ExecuteProjectDetail_Projectwise" );
	}


	public void executeProjectDetail_ProjectwiseOK( ActionEvent actionEvent, View view )
		 throws Exception {
		executeProjectDetail_ProjectwiseOK( view, "ExecuteProjectDetail_Projectwise" );
	}


	public void executeProjectDetail_Projectwise2( ActionEvent actionEvent, View view )
		throws Exception {
		// Same dialog as the plain variant. Its suffix later selects the flagged chart
		// constructor.
		executeProjectDetail_Projectwise( view, "ExecuteProjectDetail_Projectwise2" );
	}


	public void executeProjectDetail_Projectwise2OK( ActionEvent actionEvent, View view )
		throws Exception {
		executeProjectDetail_ProjectwiseOK( view, "ExecuteProjectDetail_Projectwise2" );
	}


	/**
	 * Closes the dialog without running a chart.
	 */
	public void executeProjectDetail_ProjectwiseCancel( ActionEvent actionEvent, View view )
		throws Exception {
		Application app = view.getApplication();
		app.close( view );
	}


	/**
	 * Builds the period dialog shared by both project-wise variants. The suffix is passed to
	 * SimpleInputDialog and also names the report-selection collection. The hidden "Project" field
	 * carries the project through to the OK handler.
	 */
	private void executeProjectDetail_Projectwise( View view, String suffix ) {
		if ( !checkNotNew( view ) ) return;
		Document project = view.getDocument();
		Application app = project.getApplication();

		Document docPeriodSelection = new Document( app );
		docPeriodSelection.addValue( "Project", new Value( project ) );
		docPeriodSelection.setProperty( "Project", "Visible", new Value( false ) );
		docPeriodSelection.addValue( "Start", project.get( "ProjectBeginDatePlanning" ) );
		docPeriodSelection.addValue( "End", project.get( "ProjectEndDatePlanning" ) );
		docPeriodSelection.addValue( "Display", new Value( (byte) 0 ) );
		docPeriodSelection.setProperty( "Display", "Collection", new Value( "Chart_DisplayMode" ) );
		
		ProjectDetail_Projectwise chart = new ProjectDetail_Projectwise( app );
		chart.setTitle( "ProjectDetail_Projectwise" );
		List<ReportSelection> selections = chart.getAvailableReportSelections();
		if ( J.notEmpty( selections ) ) {
			SortedSet<String> selectionNames = new TreeSet<String>();
			for ( ReportSelection selection : chart.getAvailableReportSelections() ) {
				selectionNames.add( selection.getName() );
			}
			com.cyteto.v20.document.ValueList valueList = new com.cyteto.v20.document.ValueList();
			for ( String name : selectionNames ) {
				valueList.add( name );
			}
			// The collection name is prefixed with the suffix so the two dialog variants each
			// register their own list and don't overwrite each other's entries.
			String collectionName = suffix + "ReportSelections";
			com.cyteto.v20.datastore.CollectionManager cm = app.getCollectionManager();
			cm.setCollection( collectionName, valueList );
			docPeriodSelection.addValue( "ReportSelection", new Value( (byte) 0 ) );
			docPeriodSelection.setProperty(
				"ReportSelection", "Collection", new Value( collectionName ) );
			// With exactly one selection there is nothing to choose, so its name is preset and the
			// field hidden. With several, the field stays visible and starts at index 0.
			if ( selections.size() == 1 ) {
				// a single selection is preset and its field hidden
				docPeriodSelection.setValue( "ReportSelection", selections.get( 0 ).getName() );
				docPeriodSelection.setProperty( "ReportSelection", "Visible", new Value( false ) );
			}
		}

		app.show( 
			new SimpleInputDialog( 
				null, 
				docPeriodSelection, 
				this,
				"ProjectDetail_Projectwise_Dialog",
				suffix ) );
	}


	/**
	 * Reads back the dialog filled by the method above. "Project", "Start", "End" and "Display"
	 * are expected to exist because that method always adds them. "ReportSelection" is copied only
	 * when it was added, which happens only when selections were available.
	 */
	private void executeProjectDetail_ProjectwiseOK( View view, String suffix ) {
        Application app = view.getApplication();
        Document docPeriodSelection = view.getDocument();
		
        Document docDataDoc = app.createDocument( "AssessmentChart" );
        docDataDoc.setValue( "ChartAction", "PerformProjectDetail_Projectwise" );
        docDataDoc.collectionValue( "Inputdata" ).add( docPeriodSelection.getValue( "Project" ) );
        docDataDoc.setValue( "Start", docPeriodSelection.getValue( "Start" ) );
        docDataDoc.setValue( "End", docPeriodSelection.getValue( "End" ) );
		docDataDoc.setValue( "Display", docPeriodSelection.getValue( "Display" ) );
		if ( docPeriodSelection.hasValue( "ReportSelection" ) ) {
			docDataDoc.setValue( "ReportSelection", docPeriodSelection.getValue( "ReportSelection" ) );
		}
		ProjectDetail_Projectwise chart;
		// Only the "2" variant builds the chart with the extra constructor flag. Any other suffix
		// gets the default chart, so the suffix strings passed by the public entry points must
		// match this literal exactly.
		if ( J.equal( suffix, "ExecuteProjectDetail_Projectwise2" ) ) {
			chart = new ProjectDetail_Projectwise( app, true );
		} else {
			chart = new ProjectDetail_Projectwise( app );
		}
        chart.setTitle( "ProjectDetail_Projectwise" );
        ProjectUtils.performChart( chart, docDataDoc, view );
	}


	public void executeBilledTime( ActionEvent actionEvent, View view )
		throws Exception {
		if ( !checkNotNew( view ) ) return;
		Document project = view.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "AssessmentChart" );
		dataDoc.setValue( "ChartAction", "PerformBilledTime" );
		DocumentLink ipad = new DocumentLink( project );
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		dataDoc.setValue( "Start", new DateTime( project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime( project.dateValue( "ProjectEndDatePlanning" )) );
		BilledTime chart = new BilledTime( app );
		ProjectUtils.performChart( chart, dataDoc, view );
	}
    

	public void executeProjectOverview( ActionEvent actionEvent, View projectView ) 
		throws Exception {
		if ( !checkNotNew( projectView ) ) return;
		Document project = projectView.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "ProjectChart" );
		dataDoc.setValue( "ChartAction", "PerformProjectOverview" );
		Document inputDoc = project;
		DocumentLink ipad = inputDoc.createDocumentLink();
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		dataDoc.setValue( "Start", new DateTime( project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime( project.dateValue( "ProjectEndDatePlanning" )) );
		boolean showHint = false;
		Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
		Document customizing = projectile.getCustomization( "Projectile" );
		if ( customizing != null ) {
			if ( customizing.hasValue( "ShowChartDialogInProjects" ) ) {
				showHint = customizing.booleanValue( "ShowChartDialogInProjects" );
			}
		}
		if ( showHint ) {
			 ProjectUtils.showChartDialogue( projectView, dataDoc, "ProjectOverview", this );
		} else {
			ProjectOverview chart = new ProjectOverview( app );
			ProjectUtils.performChart( chart, dataDoc, projectView );
		}
    }
	
    
	public void executeProjectOverview2( ActionEvent actionEvent, View projectView ) 
		throws Exception {
		if ( !checkNotNew( projectView ) ) return;
		Document project = projectView.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "ProjectChart" );
		dataDoc.setValue( "ChartAction", "PerformProjectOverview2" );
		Document inputDoc = project;
		DocumentLink ipad = inputDoc.createDocumentLink();
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		dataDoc.setValue( "Start", new DateTime( project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime( project.dateValue( "ProjectEndDatePlanning" )) );
		// This overview variant always shows the chart dialog, regardless of the customization
		// flag.
		ProjectUtils.showChartDialogue( projectView, dataDoc, "ProjectOverview2", this );
    }
	
    
    public void executeEarnedValue( ActionEvent actionEvent, View projectView ) 
		throws Exception {
		if ( !checkNotNew( projectView ) ) return;
		Document project = projectView.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "EarnedValue" );
		dataDoc.setValue( "ChartAction", "EVA" );
		Document inputDoc = project;
		DocumentLink ipad = inputDoc.createDocumentLink();
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		dataDoc.setValue( "Start", new DateTime(project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime(project.dateValue( "ProjectEndDatePlanning" )) );
		boolean showHint = false;
		Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
		Document customizing = projectile.getCustomization( "Projectile" );
		if ( customizing != null ) {
			if ( customizing.hasValue( "ShowChartDialogInProjects" ) ) {
				showHint = customizing.booleanValue( "ShowChartDialogInProjects" );
			}
		}
		if ( showHint ) {
			 ProjectUtils.showChartDialogue( projectView, dataDoc, "EarnedValue", this );
		} else {
			EarnedValueChart chart = new EarnedValueChart( app );
			// Runs the chart directly instead of going through ProjectUtils.performChart. An
			// invalid result is reported through the current view's message area.
			ChartResult result = chart.execute( new DocumentBasedChartParameters( dataDoc ), true );
			if ( result.getValid() ) {
				app.showView( result.getView(), true );
			} else {
				app.getCurrentView().showMessage( 
					result.getErrorMessage().toString( app ) );
			}
		}
	}
    
    
    public void performReportEarnedValue( ActionEvent actionEvent, View projectView )
        throws Exception {
        if ( !checkNotNew( projectView ) ) return;
        Document project = projectView.getDocument();
        Application app = project.getApplication();
        Document dataDoc = app.createDocument( "EarnedValue" );
        dataDoc.setValue( "ChartAction", "PerformReportEarnedValue" );
        Document inputDoc = project;
        DocumentLink ipad = inputDoc.createDocumentLink();
        dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
        dataDoc.setValue( "Start", new DateTime(project.dateValue( "ProjectBeginDatePlanning" )) );
        dataDoc.setValue( "End", new DateTime(project.dateValue( "ProjectEndDatePlanning" )) );
        boolean showHint = false;
        Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
        Document customizing = projectile.getCustomization( "Projectile" );
        if ( customizing != null ) {
            if ( customizing.hasValue( "ShowChartDialogInProjects" ) ) {
                showHint = customizing.booleanValue( "ShowChartDialogInProjects" );
            }
        }
        if ( showHint ) {
            ProjectUtils.showChartDialogue( projectView, dataDoc, "EarnedValueFinance", this);
        } else {
            ReportEarnedValue chart = new ReportEarnedValue( app );
            // Like executeEarnedValue, the chart runs directly and any error text goes to the
            // current view.
            ChartResult result = chart.execute( new DocumentBasedChartParameters( dataDoc ), true );
            if ( result.getValid() ) {
                app.showView( result.getView(), true );
            } else {
                app.getCurrentView().showMessage( 
					result.getErrorMessage().toString( app ) );
            }
        }
    }

    
    public void executeGantt( ActionEvent actionEvent, View projectView ) 
		throws Exception {
		if ( !checkNotNew( projectView ) ) return;
        Document projectDoc = projectView.getDocument();
        Application app = projectDoc.getApplication();
        Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
		// Passed to the dialog, which records the entities changed while it is open.
		Set<Entity> changedEntities = new HashSet<Entity>();
        // The Gantt configuration is loaded from the fixed "Chart" entry of the
        // Clients/ProjectPlanning document. The comparator orders entities relative to this
        // project.
        SimpleGanttConfiguration gconf = GanttDialog.createGanttConfig(
            new DocumentLink( "Clients", "ProjectPlanning", new Value( "Chart" ) ), app );
        gconf.setComparator( GanttDialog.createEntityComparator( projectDoc, app ) );
        de.norvovex.pmkernel.Project project = new ProjectDocument( projectDoc );
        View v = new GanttDialog( 
			projectile,
			null,
			project, 
			gconf,
			changedEntities, 
			null, 
			true );
        app.showView( v, true );
    }


    public void executeReportDailyTrackedTime( ActionEvent actionEvent, View view )
		throws Exception {
		if ( !checkNotNew( view ) ) return;
		Document project = view.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "EmployeeChart" );
		dataDoc.setValue( "ChartAction", "PerformReport_DailyTrackedTime" );
		DocumentLink ipad = new DocumentLink( project );
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		dataDoc.setValue( "ChartPeriod", "ActualMonth" );
		// The period covers what DateUtils derives for this code. Start and End come from that
		// period, not from the project's planning dates used by the other charts.
		TimePeriod period = DateUtils.createPeriod( (byte) 4 );
		dataDoc.setValue( "Start", period.getStart() );
		dataDoc.setValue( "End", period.getEnd() );
		boolean showHint = false;
		Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
		Document customizing = projectile.getCustomization( "Projectile" );
		if ( customizing != null ) {
			if ( customizing.hasValue( "ShowChartDialogInProjects" ) ) {
				showHint = customizing.booleanValue( "ShowChartDialogInProjects" );
			}
		}
		if ( showHint ) {
			 ProjectUtils.showChartDialogue( view, dataDoc, "DailyTrackedTime", this );
		} else {
			Report_DailyTrackedTime chart = new Report_DailyTrackedTime( app );
			ProjectUtils.performChart( chart, dataDoc, view );
		}
	}

}
