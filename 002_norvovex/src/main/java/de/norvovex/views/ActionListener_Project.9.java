package de.norvovex.views;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.chart.ChartBackgroundAction;
import com.cyteto.v20.chart.ReportBasedChart;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;
import de.norvovex.charts.JobDelta;
import de.norvovex.charts.assessmentCharts.ReportProjectJobCosts;
import de.norvovex.charts.capacityCharts.ReportDetailedEmployeeCapacity;
import de.norvovex.charts.employeeCharts.Report_DailyTrackedTime;
import de.norvovex.charts.projectCharts.ProjectDelta;
import de.norvovex.charts.projectCharts.ProjectOverview2;
import de.norvovex.modules.adjustAssessableTime.AdjustUtils;
import de.norvovex.modules.hoai.HOAIModule;
import de.norvovex.modules.hoai.HOAIProjectUtils;
import de.norvovex.modules.maintenanceInvoice.MaintenanceInvoice;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.util.ControllingSheetUtils;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class ActionListener_Project extends AbstractFrontendListener {

  

     public void fillCustomer( ActionEvent e, View v ) throws Exception {

        Application app = v.getApplication();

        // A meeting links to this project, so the project has to be saved before a link to it can
        // be made.
        if ( ! checkSaved( v ) ) return;
        Document proj = v.getDocument();
        if ( proj.hasValue( "Customer" )) {
            Document meeting = app.createDocument( "Meeting" );
            DocumentLink customerDocumentLink = proj.documentLinkValue( "Customer" );
            DocumentLink projectDocumentLink = proj.createDocumentLink();
            // Customers are filled in only when the meeting template has that field and the
            // project's customer is set; otherwise the meeting gets the project link alone.
            if (meeting.hasValue("Customers") && ! proj.getValue( "Customer").isNull() ) {
                ValueList customers = new ValueList();
                ValueList projects = new ValueList();
                customers.add(customerDocumentLink);
                projects.add(projectDocumentLink);
                meeting.setValue("Customers", customers);
                meeting.setValue("Projects", projects);
                app.show(meeting);
            } else {
                ValueList projects = new ValueList();
                projects.add(projectDocumentLink);
                meeting.setValue("Projects", projects);
                app.show(meeting);
            }
        }

    }

    public void createMaintenanceInvoice( ActionEvent e, View v ) throws Exception {

        Application app = v.getApplication();

        if ( ! checkSaved( v ) ) return;
        Document doc = v.getDocument();
        String document_category = "";
        if (doc.hasValue("Category") && ! doc.getValue( "Category").isNull()) {
            document_category = doc.stringValue("Category" );
        }

        // Only this exact category string unlocks the invoice dialog; a missing or null category
        // counts as empty and is rejected.
        if (! document_category.equals ( "Externe - Wartungsprojekt (WP)"))
        {  v.showError("Error","Action is only applicable for maintenance projects");} else {
            MaintenanceInvoice.maintenanceInvoiceDialog(app, doc);
        }
    }

    public void adjustAssessableTimeForce( ActionEvent e, View v ) throws Exception {

        Document doc = v.getDocument();
        AdjustUtils.adjustDocumentTimes(doc, true);
    }
    

    public void pasteProject( ActionEvent e, View v ) throws Exception {

        Document project = v.getDocument();
        Application app = v.getApplication();
        Projectile projectile = ( Projectile ) app.getComponentOfType( Projectile.class );

        Project pr = new Project( project );
        CollectionDocument jobs = pr.getJobs(true,false);


        Vector jobVector = new Vector () ;
        // Every job of the project becomes a link in the filter, so a billed time record on any
        // single job blocks the move.
        for ( int i = 0; i < jobs.getDocumentCount(); i++ ) jobVector.addElement( jobs.getDocument( i ).createDocumentLink() );

        Query ttQuery = new Query();
        ttQuery.setAccessControl( false );
        ttQuery.setDocumentType( DocumentType.TIME_BIT );
        ttQuery.setAccessControl( false );
        // Only time records that already carry an invoice header count as billed; records with an
        // empty header do not stop the paste.
        ttQuery.add( "InvoiceHeader", "!=", new Value( "" ) );
        // One billed time record is enough to block the paste, so the query stops after the first
        // hit instead of loading every billed record.
        ttQuery.setSpecialProperty( "MaxResultSize", new Value( 1 ) );
        // The job links are split into query packages, so a project with many jobs is checked in
        // several smaller queries rather than one.
        CollectionDocument billedTTs = projectile.bulkLoad( ttQuery, projectile.getQueryPackages( "Job", "=", jobVector ) );

        if ( billedTTs.getDocumentCount() > 0 ) {

            ViewDialog dialog = new ViewDialog( ( byte ) 2, app.getCaption("Validity", "Project must not be pasted to another hierarchy, times have already been billed"), null );
            v.showDialog( dialog );
            return;
        }
        Project projectobject = new Project( project );
        projectobject.pasteProject( v );

    }

    public void offerLost( ActionEvent e, View v ) throws Exception {

        Application app = v.getApplication();
        Document p = v.getDocument();
        // Closing as lost only works when the project has a sales pipeline that links a
        // controlling sheet; without either, nothing changes and no mail is sent.
        Document sp = (Document) p.followLink("SalesPipeline" );

        if ( sp != null ) {
            Document cs = (Document) sp.followLink("ControllingSheet" );

            if ( cs != null ) {
                p.setValue("Active", "No Commission" );
                // Project, pipeline and sheet are saved one after another, so an exception on a
                // later save leaves the earlier ones stored.
                p.save(true,false);
                sp.setValue("SalesPhase", "5 - Closed" );
                sp.save(true,false);
                cs.setValue("ClosedAt", new DateTime(app.getLocalTime().now()));
                cs.setValue("FinalState", "OFFER LOST" );
                cs.setValue("Status", "Z3" );
                cs.save(true,false);

                ControllingSheetUtils.createAndSendMail(cs, "N1");
            }
        }
    }

    public void projectHandover( ActionEvent e, View v ) throws Exception {

        if ( ! checkSaved( v ) ) return;
        Application app = v.getApplication();
        Document p = v.getDocument();
        Document sp =  (Document) p.followLink("SalesPipeline" );

        if ( sp == null ) {
            v.showInfo( Phrase.mustNotBeEmpty( Loc.name( "SalesPipeline" ).toString( app ) ).toString( app ) );
            return;
        }

        String msg = "";

        // All missing conditions are collected into one message, so the user sees every problem at
        // once instead of fixing them one by one.
        if ( sp.getValue( "OfferProjectLeader" ).isNull() ) {
            msg += Phrase.mustNotBeEmpty( Loc.name( "OfferProjectLeader" ).toString( app ) ).toString( app ) + " in " + sp.getDisplayName() + "\n";
        }

        // Handover requires the sales phase to be exactly "5 - Closed", the value offerLost sets.
        if ( ! sp.stringValue( "SalesPhase" ).equals( "5 - Closed" ) ) {
            msg += Phrase.wrong( Loc.name( "SalesPhase" ).toString( app ), new LocalizedString( "Value.SalesPhase", "5 - Closed" ).toString( app ), new LocalizedString( "Value.SalesPhase", sp.stringValue( "SalesPhase" ) ).toString( app ) ).toString( app )
                        + " in " + sp.getDisplayName() + "\n";
        }

        if ( !msg.isEmpty()) {
            v.showInfo( msg );
            return;
        }

        Document cs =  (Document) sp.followLink("ControllingSheet" );
        if ( cs == null ) {
            v.showInfo( "Workflow has not been started" );
            return;
        }

        // The project is linked into the controlling sheet and saved before the handover starts,
        // so the handover sees the link.
        cs.setValue("Project", new Value(p));
        cs.save(true, false );
        ControllingSheetUtils.startProjectHandover(p, cs);
    }

        public void onConfirm_Contact4( ActionEvent e, View v ) {

        Document doc = v.getDocument();
        ProjectUtils.setContactAddress(v, "Contact4", doc);

        // The customer's SetSAPFields property defaults to "0", so SAP fields are set only when
        // the customer turns it on.
        if ( doc.getProperty("Customer", "SetSAPFields", new Value( "0" )).booleanValue() )
        ProjectUtils.setSAPFields( v , doc );
    }

    public void onConfirm_Contact5( ActionEvent e, View v ) {

        Document doc = v.getDocument();
        ProjectUtils.setContactAddress(v, "Contact5", doc);

        if ( doc.getProperty("Customer", "SetSAPFields", new Value( "0" )).booleanValue() )
        ProjectUtils.setSAPFields( v , doc );
    }

    public void onConfirm_SumOfPoints( ActionEvent e, View v ) {

        Document doc = v.getDocument();
        Application app = doc.getApplication();
        // The fee rate and zone are only computed when the HOAI module is present; otherwise
        // confirming the points does nothing.
        if (app.hasModule( HOAIModule.MODULE_NAME )== false)
            return;
        HOAIProjectUtils.calculateFeeRateAndZone( app, doc );
    }

    public void onConfirm_SurchargeFixedPriceAbs( ActionEvent e, View v ) {

        Document doc = v.getDocument();
        // Entering an absolute surcharge switches the matching surcharge mode to the absolute
        // value type (byte 2).
        doc.setValue("SurchargeFixedPrice", new Value( ( byte ) 2 ) );
    }

    public void onConfirm_SurchargeRiskAbs( ActionEvent e, View v ) {

        Document doc = v.getDocument();
        doc.setValue("SurchargeRisk", new Value( ( byte ) 2 ) );
    }

    public void onConfirm_SurchargeManagementAbs( ActionEvent e, View v ) {

        Document doc = v.getDocument();
        doc.setValue("SurchargeProjectManagement", new Value( ( byte ) 2 ) );
    }

    public void onConfirm_ProjectLeader( ActionEvent e, View v ) {

        Document project = v.getDocument();
        // Both fields must exist in the template; otherwise the leader is not copied into the
        // managers.
        if (project.hasValue("ProjectLeader") == false || project.hasValue("ProjectManagers") == false)
            return;
        if (J.notNull( project.getValue( "ProjectLeader" ) )) {
            ValueList projectmanagers = project.collectionValue( "ProjectManagers" );
            Value pl = project.getValue( "ProjectLeader" );
            // The leader is added to the managers when set; the byte 1 flag passed to add decides
            // how an entry that is already present is handled.
            projectmanagers.add( pl, ( byte ) 1 );
        }
    }

    public void executeReportChangeRequest( ActionEvent e, View v ) {

        Document project = v.getDocument();
        if ( project == null )
        return;
        Application app = v.getApplication();
        Query q = Query.create( false, "ChangeRequest" );
        q.add( "Project", "=", new Value( project.createDocumentLink() ) );
        try {
            CollectionDocument changerequests = app.performQuery( q );
            app.show( new ReportMaker( changerequests ) );
        } catch ( Exception ex ) {
            app.log( ex );
        }
    }

    public void addToCalculationQueue( ActionEvent e, View v ) {


        if ( ! checkSaved( v ) ) return;
        Application app = v.getApplication();
        Document project = v.getDocument();
        try {
            Query query = Query.create( false, "TimedProjectPlanning" );
            query.add( Query.exp( "Project", "=", new Value( project ) ) );
            query.add( Query.exp( "Calculated", "=", new Value( false ) ) );

            // Returning here keeps at most one uncalculated planning entry per project, so a
            // repeated click never queues the same project twice.
            if ( app.perform(query).getDocumentCount()>0) return;

            query = Query.create( false, "TimedProjectPlanning" );
            query.add( Query.exp( "Calculated", "=", new Value( false ) ) );

            int size = app.perform(query).getDocumentCount();
            // Each open planning entry adds 10, so the new entry queues after all existing ones:
            // with 3 open entries the priority is 3 * 10 + 10 = 40, and an empty queue gives 10.
            int priority = size * 10 + 10;

            Document doc = app.create("TimedProjectPlanning");
            doc.setValue("Project", new Value(project));
            doc.setValue("Priority", priority);
            doc.save(true,false);

        } catch ( Exception ex ) {
            app.log( ex );
        }

    }

    public void performChartOK( ActionEvent e, View v ) throws Exception {

        Document dialog = v.getDocument();
        Application app = dialog.getApplication();
        ProjectUtils.performChartNow( app, v, dialog );

    }

    public void reportDesigner( ActionEvent e, View v ) throws Exception {

       Document dialog = v.getDocument();
       Application app = dialog.getApplication();
       ReportBasedChart chart = null;

       if ( dialog.hasValue( "Project" ) ) {
       Document project = (Document) dialog.followLink( "Project");
       // The chart input is looked up by the project's "Project" value, the same key that
       // confirmChartPeriod and performBackground read, so all three share one input document per
       // project.
       Document input = (Document) app.getData( "CurrentChart_" + project.stringValue( "Project") );
       if (input != null) {

           input.setValue("ReportSelection", dialog.getValue( "ReportSelection" ));

            String chartname = "";
            if ( dialog.hasValue( "ChartName" ) && ! dialog.getValue( "ChartName" ).isNull() )
            chartname = dialog.stringValue( "ChartName" );

            if (chartname.equals("DailyTrackedTime")) {
                chart = new Report_DailyTrackedTime(app);
            } else if (chartname.equals("JobDelta")) {
                chart = new JobDelta(app);
            } else if (chartname.equals("ProjectDelta")) {
                chart = new ProjectDelta(app);
            } else if (chartname.equals("ProjectOverview2")) {
                chart = new ProjectOverview2(app);
            }

            // This line needs a chart, and only the four names above create one; any other
            // ChartName leaves chart null, and the null check below runs too late to cover this
            // call.
            DocumentTemplate[] temps = chart.createReportSamples();

            CollectionDocument temp = new CollectionDocument(app);
            for ( int i = 0; i < temps.length; i++ )
            temp.addDocument( temps[ i ].createQuietly(app, null));

            try {
                // Only report based charts can open the selection view; everything else returns
                // without showing anything.
                if ( chart == null || ! ( chart instanceof ReportBasedChart )) return;
                ReportBasedChart reportbasedchart = ( ReportBasedChart ) chart;
                ReportSelection sel = reportbasedchart.getReportSelection( input );
                ReportManager manager = ( ReportManager ) app.getComponentOfType( ReportManager.class );
                app.show( manager.createReportSelectionView( sel, temp ) );
            } catch (Exception ex) {
                app.log(ex);
                app.show(ex);
            }
       }
       }
    }

    public void confirmChartPeriod( ActionEvent e, View v ) throws Exception {

       Document dialog = v.getDocument();
       Application app = dialog.getApplication();
       String period = dialog.stringValue( "ChartPeriod" );
       if ( period != null ) {
       // The chosen period sets both Start and End on the dialog and on the shared chart input, so
       // the two stay in step.
       TimePeriod timeperiod = DateUtils.createPeriod( period );
       dialog.setValue( "Start", timeperiod.getStart() );
       dialog.setValue( "End", timeperiod.getEnd() );

       if ( dialog.hasValue( "Project" ) ) {
           Document project = (Document) dialog.followLink( "Project");
           Document input = (Document) app.getData( "CurrentChart_" + project.stringValue( "Project") );
           if ( input != null ) {
               input.setValue( "Start", timeperiod.getStart() );
               input.setValue( "End", timeperiod.getEnd() );
           }
       }
       }
       // Redisplay runs even without a period, so the dialog is always refreshed after confirming.
       v.redisplay();
    }

    public void performBackground( ActionEvent e, View v ) throws Exception {

        Document dialog = v.getDocument();
        Application app = dialog.getApplication();

        if ( dialog.hasValue( "Project" ) ) {
            Document project = (Document) dialog.followLink( "Project");
            Document input = (Document) app.getData( "CurrentChart_" + project.stringValue( "Project") );
            if ( input != null ) {

                try {
                    // The input is saved first so the background action works on the stored state
                    // and not on unsaved dialog values.
                    input.save(true, false);
                    // The chart runs as a transient timed action on the server, so the user's view
                    // is not held up while it is built.
                    Server.getServer().getTimedActionManager().addTransientAction(new ChartBackgroundAction(input));
                    v.showMessage(app.getCaption( "System", "Your action will be performed in background" ));
                } catch ( Exception ex) {
                    app.log( ex );
                }
            }
        }
    }

    public void executeReportProjectJobCosts( ActionEvent e, View v ) {

        Application app = v.getApplication();
        Document doc = v.getDocument();

        // This throwaway chart document only carries the inputs for the job cost report and is
        // never saved here.
        Document dummy = app.createDocument( "AssessmentChart");
        dummy.setValue("ChartAction", "dummy");

        dummy.collectionValue( "Inputdata").add(new Value( doc));

        // Start and End come from the planned project dates, so the report covers the planned
        // project period.
        dummy.setValue( "Start", new DateTime( doc.dateValue("ProjectBeginDatePlanning")));
        dummy.setValue( "End", new DateTime( doc.dateValue("ProjectEndDatePlanning")));
        dummy.setValue( "Display", new Value( "XLS" ) );

        ReportProjectJobCosts chart = new ReportProjectJobCosts(app);
        ProjectUtils.performChart(chart, dummy, v );
    }

    public void performReportDetailedCapacity( ActionEvent e, View v ) {

        Application app = v.getApplication();
        Document p = v.getDocument();

        Document dummy = app.createDocument( "CapacityChart");
        dummy.setValue("ChartAction", "PerformReportDetailedCapacity");

        // The whole project team value is passed as input, so the capacity report covers every
        // team member.
        dummy.collectionValue( "Inputdata").add(p.getValue("ProjectTeam"));

        dummy.setValue( "Start", new DateTime( p.dateValue("ProjectBeginDatePlanning")));
        dummy.setValue( "End", new DateTime( p.dateValue("ProjectEndDatePlanning")));
        dummy.setValue( "DisplayCapacity", "h" );

        String [] visible = {"ChartPeriod","Start","End","RelevantProjectActivities","DisplayCapacity","Display","Period"};
        List visibles = Arrays.asList(visible);
        // Every field not in the list is hidden, so the dialog shows only the period and display
        // settings.
        for ( DocumentField field : dummy.getFields() ) {
            if ( ! visibles.contains(field.getName())) {
                dummy.setProperty( field.getName(), FieldProperty.Visible, false );
            }
        }

        app.show(new SimpleInputDialog(null, dummy, new ExtendedActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) throws Exception {

                View v = ( View ) e.getSource();
                Document dialog = v.getDocument();

                // Choosing a period fills Start and End right away, the same way
                // confirmChartPeriod does for the project chart dialog.
                if ( e.getActionCommand().equals( "OnConfirm_ChartPeriod" ) ) {
                    String period = dialog.stringValue( "ChartPeriod" );
                    if ( period != null ) {
                        TimePeriod timeperiod = DateUtils.createPeriod( period );
                        dialog.setValue( "Start", timeperiod.getStart() );
                        dialog.setValue( "End", timeperiod.getEnd() );
                       v.redisplay();
                    }
                } else if ( e.getActionCommand().equals( "OK" ) ) {

                       ReportDetailedEmployeeCapacity chart = new ReportDetailedEmployeeCapacity(v.getApplication());
                       ProjectUtils.performChart(chart, dialog, v );
                    
                } else if ( e.getActionCommand().equals( "Cancel" ) ) {
                    v.close();
                }
            }
        }, "DetailedEmployeeCapacity"));

    }

}
