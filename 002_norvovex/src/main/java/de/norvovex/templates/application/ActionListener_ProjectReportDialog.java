/*
 * Maintains the ProjectReportDialog records of a project. Inserting a report makes it the active
 * one by switching off every active sibling, and deleting an active report reactivates the first
 * inactive one on the ReportDate sort. Cost and time performance figures are read from the
 * project's figure totals on insert and when the Project link changes; project rights are granted
 * through DirectProjectDependant, and a project change also copies the project's milestones
 * without a sales category into MilestoneCopy records. After an update the project's
 * ActualProjectReport points at the report with the latest ReportDate, and validity hooks check
 * date overlaps and total the risk fields.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.DirectProjectDependant;
import de.norvovex.project.Project;
import de.norvovex.util.QueryUtils;
import de.norvovex.util.projectReport.ProjectReportDialog;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

public class ActionListener_ProjectReportDialog extends DefaultTemplateActionListener {

  public void beforeUpdate( ActionEvent e, Document document ) throws Exception {
    DirectProjectDependant pdDoc = new DirectProjectDependant( document );
    pdDoc.createRights( true );
  }

  public void beforeInsert(ActionEvent e, Document document) throws Exception {
    Application application = document.getApplication();

    // Only templates with an Active field take part in the single-active-report rule.
    if (document.hasValue("Active")) {
      Query query = Query.create( false, "ProjectReportDialog" );

      query.add( Query.exp( "Project", "=", document.getValue( "Project" ) ) );
      query.add( Query.exp( "Active", "=", new Value( true ) ) );

      // Each currently active report of the same project is switched off and saved with save(true,
      // false) before this one is marked active.
      for (Document doc : application.perform( query )) {
        doc.setValue( "Active", new Value( false ) );
        doc.save( true, false );
      }

      document.setValue( "Active", new Value( true ) );
    }

    // Get Value for PerformanceAssessment from Project of ProjectReportDialog
    if ((document.hasValue( "CostPerformanceEstimatedProject" ) && (document.hasValue( "TimePerformanceEstimatedProject" )))) {
      // Both performance fields must exist on this template; each is filled from the project's
      // figure of the same field name, computed as a total over the project with an age definition
      // of 0.0. The same steps are repeated in onChange_Project.
      if (J.notNull( document.getValue( "Project" ) )) {
        Document projectDoc = application.load( document.documentLinkValue( "Project" ) );

        FigureParam fp = BasicParam.total( projectDoc, false );
        FigureAgeDefinition fad = new FigureAgeDefinition( 0.0 );
        Result result = projectDoc.getFigure( application.getFiguresManager(), projectDoc.getIndex( "CostPerformanceEstimatedProject" ), fp, fad, true );

        document.setValue( "CostPerformanceEstimatedProject", result.getValue().getValue().doubleValue() );

        result = projectDoc.getFigure( application.getFiguresManager(), projectDoc.getIndex( "TimePerformanceEstimatedProject" ), fp, fad, true );

        document.setValue( "TimePerformanceEstimatedProject", result.getValue().getValue().doubleValue() );
      }
    }
    // Rights are granted after the figures are set, on every insert whether or not the template
    // has Active or the performance fields.
    DirectProjectDependant pdDoc = new DirectProjectDependant( document );
    pdDoc.createRights( true );
  }

  public void afterDelete(ActionEvent actionEvent, Document document) throws Exception {
    // Only removing the active report hands the flag on; deleting an inactive one changes nothing
    // else.
    if (document.hasValue( "Active" ) && document.booleanValue( "Active" )) {
      Application application = document.getApplication();
      Query query = Query.create( false, "ProjectReportDialog" );
      query.add( Query.exp( "Project", "=", document.getValue( "Project" ) ) );
      query.add( Query.exp( "Active", "=", new Value( false ) ) );
      // The inactive siblings are sorted on ReportDate and the first one is reactivated, so the
      // project keeps an active report while any others remain.
      query.sort( "ReportDate", false );
      CollectionDocument docs = application.perform( query );
      if (docs.getDocumentCount() > 0) {
        Document doc = docs.get( 0 );
        doc.setValue( "Active", new Value( true ) );
        doc.save( true, false );
      }
    }
  }

  public void afterInsert( ActionEvent actionEvent, Document document ) throws Exception {
    ProjectReportDialog.inheritFromLast( document );
  }

  public void afterUpdate( ActionEvent actionEvent, Document document ) throws Exception {
    Application application = document.getApplication();
    // After every update the project's ActualProjectReport is rechecked, because a changed
    // ReportDate can change which report is newest.
    setNewestReportInProject( application, document );
  }

  public void onChange_Project(ActionEvent actionEvent, Document document) throws Exception {
    Application application = document.getApplication();

    // Get Value for PerformanceAssessment from Project of ProjectReportDialog
    if ((document.hasValue( "CostPerformanceEstimatedProject" ) && (document.hasValue( "TimePerformanceEstimatedProject" )))) {
      if (J.notNull( document.getValue( "Project" ) )) {
        Document projectDoc = application.load( document.documentLinkValue( "Project" ) );

        FigureParam fp = BasicParam.total( projectDoc, false );
        FigureAgeDefinition fad = new FigureAgeDefinition( 0.0 );
        Result result = projectDoc.getFigure( application.getFiguresManager(), projectDoc.getIndex( "CostPerformanceEstimatedProject" ), fp, fad, true );

        document.setValue( "CostPerformanceEstimatedProject", result.getValue().getValue().doubleValue() );

        result = projectDoc.getFigure( application.getFiguresManager(), projectDoc.getIndex( "TimePerformanceEstimatedProject" ), fp, fad, true );

        document.setValue( "TimePerformanceEstimatedProject", result.getValue().getValue().doubleValue() );
      }
    }

    // Rights here use createRights(false), unlike the insert and update hooks, which pass true.
    if (J.notNull( document.getValue( "Project" ) )) {
      DirectProjectDependant pdDoc = new DirectProjectDependant( document );
      pdDoc.createRights( false );

      // Techmilestone copies
      if(document.hasValue("TechMilestones")) {
        // Any failure while loading the project or building the copies is logged and leaves
        // TechMilestones as it was.
        try {
          Document projectDoc = application.load( document.documentLinkValue( "Project" ) );
          Project projectUtil = new Project( projectDoc );
          CollectionDocument milestones = projectUtil.getMilestones( true, false );
          Document ms;

          ValueList techMS = new ValueList( application );
          for (Document ms1 : milestones) {
            ms = ms1;
            // Only milestones whose template has a MilestoneCategorySales field left empty are
            // copied; milestones of templates without that field are skipped.
            if (ms.hasValue( "MilestoneCategorySales" ) && ms.getValue( "MilestoneCategorySales" ).isNull()) { //no sales category
              DocumentTemplate copyT = application.getTemplate( "MilestoneCopy" );
              // A missing MilestoneCopy template silently skips the copy.
              if (copyT != null) {
                Document msCopy = application.create( "MilestoneCopy" );
                msCopy.setValue( "Original", ms.createDocumentLink() );
                msCopy.setValue( "ProjectReportDialog", document.createDocumentLink() );
                // Fields are matched by name, so only those the MilestoneCopy template also
                // defines are taken over.
                for (int f = 0; f < ms.size(); f++) {
                  String field = ms.getField( f ).getName();
                  if (msCopy.hasValue( field )) {
                    msCopy.setValue( field, ms.getValue( f ) );
                  }
                }
                try {
                  // A copy that fails to save is logged and left out of TechMilestones; the other
                  // copies still go in.
                  msCopy.save( true, false );
                  techMS.add( new Value( msCopy.createDocumentLink() ) );
                } catch(Exception ex) {
                  application.log(ex);
                }
              }
            }
          }
          // The list replaces TechMilestones as a whole, so links from an earlier project choice
          // are dropped from the field; the copies they point to are not deleted here.
          document.setValue( "TechMilestones", techMS );
        } catch(Exception ex) {
          application.log( ex );
        }
      }
    }
  }

  public void onChange_PercentCompleted(ActionEvent actionEvent, Document document) throws Exception {
    final Application application = document.getApplication();
    // A fresh State document is created each time; its fields pull values from this report through
    // their InheritFromProjectReportDialog property.
    final Document newState = application.createDocument( "State" );
    boolean needSave = false;
    Value inheritField;
    for(int i = 0; i < newState.size(); i++) {
      inheritField = newState.getProperty( i, "InheritFromProjectReportDialog" );
      // The property names a report field; for example, a State field whose property is
      // PercentCompleted receives the report's PercentCompleted value. Fields without the
      // property, or naming a field the report lacks, stay untouched.
      if(J.notNull( inheritField ) && document.hasValue( inheritField.stringValue() )) {
        newState.setValue( i, document.getValue( inheritField.stringValue() ) );
        needSave = true;
      }
    }
    // The State is saved only if at least one field was copied, so a template with no inheriting
    // fields creates nothing in the datastore.
    if(needSave) {
      newState.save( true );
    }
  }

  /**
   * Optional: use this validity check for evaluating a potential overlap with other ProjectReportDialog documents
   * and refer to {@link QueryUtils#getIntervalQuery}.
   *
   * @param e        {@link ActionEvent}
   * @param document {@link Document}
   * @return boolean
   */
  public boolean validityCheckingOverlap(ActionEvent e, Document document) {
    DocumentValidator dv = new DocumentValidator();
    DocumentValidity dval = dv.validate( document );
    // The overlap query only runs when the validator finds nothing, so a report already invalid is
    // not also checked against its siblings.
    if(dval == null) {
      final Document overlap = checkForOverlap( document );
      if(overlap != null) {
        dval = document.getValidity( true );
        // The whole document is invalidated, with the overlapping report's name, start and end
        // dates in the message.
        dval.invalidateDocument( (byte) 2,
                                 Loc.error( "This ProjectReportDialog overlaps with $0 ($1 - $2)",
                                            new Object[]{ overlap.getDisplayName(),
                                            overlap.dateValue( "ReportDate" ).getDateString(),
                                            overlap.dateValue( "EstimatedProjectEnd" ).getDateString() } ) );
      }
    }
    if(dval != null) {
      document.setValidity( dval );
      return false;
    }
    return true;
  }

  private Document checkForOverlap(final Document report) {
    final Application application = report.getApplication();
    final Query query = Query.create( false, "ProjectReportDialog" );
    query.add( Query.exp( "Project", "=", new Value( report.getValue( "Project" ) ) ) );
    // Excluding the report's own ID keeps an existing report from matching itself on update.
    query.add( Query.exp( "ID", "!=", report.getValue( "ID" ) ) );
    final QueryExpression datesExp = QueryUtils.getIntervalQuery(
        report.dateValue("ReportDate"),
        report.dateValue("EstimatedProjectEnd"),
        "ReportDate",
        "EstimatedProjectEnd" );
    // If QueryUtils returns no interval expression, no date filter is added and any other report
    // of the same project counts as an overlap.
    if(datesExp != null) {
      query.add( datesExp );
    }
    final CollectionDocument result = application.performQuery( query );
    return result.getDocumentCount() > 0 ? result.get( 0 ) : null;
  }

  /**
   * Sets the newest report of the project as its actual project report.
   *
   * @param application The application that is running.
   */
  private void setNewestReportInProject(Application application, Document reportDialog) {
    if (J.notNull( reportDialog ) && J.notNull( reportDialog.getValue( "Project" ) )) {
      // Load, access, datastore and application errors are logged, so the report's own update is
      // not stopped.
      try {
        Document project = reportDialog.followLink( "Project", false );
        // The project must define both ActualProjectReport and ProjectReports; otherwise nothing
        // is changed.
        if ((project != null) && project.hasValue( "ActualProjectReport" ) && project.hasValue( "ProjectReports" )) {
          ValueList reports = project.collectionValue( "ProjectReports" );
          Document newestReport = null;
          DateTime newestDate = null;
          DateTime compareTime = null;
          boolean first = true;
          // Each linked report is loaded and compared on ReportDate; the first one seeds the
          // candidate, and a later one replaces it only when newestDate.compare returns -1 for its
          // date.
          for (Value collV : reports) {
            Document tDoc = application.load( collV.documentLinkValue() );
            if (first) {
              newestDate = tDoc.dateTimeValue( "ReportDate" );
              newestReport = tDoc;
              first = false;
            } else {
              compareTime = tDoc.dateTimeValue( "ReportDate" );
              if (newestDate.compare( compareTime ) == -1) {
                newestDate = compareTime;
                newestReport = tDoc;
              }
            }
          }
          if (newestReport != null) {
            // The project is saved only when its ActualProjectReport link differs from the newest
            // report, which avoids a save on every report update.
            if (!project.getValue( "ActualProjectReport" ).equals( new Value( newestReport.createDocumentLink() ) )) {
              project.setValue( "ActualProjectReport", newestReport.createDocumentLink() );
              project.save( true, false );
            }
          }
        }
      } catch (DataNotFoundException ae) {
        application.log( ae );
      } catch (AccessException ae) {
        application.log( ae );
      } catch (DatastoreException ae) {
        application.log( ae );
      } catch (ApplicationException ae) {
        application.log( ae );
      }
    }
  }

  public boolean validityCheckingRiskAssessment( ActionEvent e, Document document ) {
    final DocumentValidator dv = new DocumentValidator();
    DocumentValidity dval = dv.validate( document );

    document.setValidity( null ); // clear the previous validity before summarizing

    if(dval == null) {
      dval = document.getValidity();
    } else {
      dval.add( document.getValidity() );
    }

    // Risk sums are recomputed on every check, even when the check is about to fail.
    summarizeRisks( document );

    if(dval != null) {
      document.setValidity( dval );
      return false;
    }
    return true;
  }

  /**
   * Summarizes the risk fields per risk group into the group sum fields and the overall risk total sum.
   *
   * @param projectReportDialog the ProjectReportDialog for which all fields regarding risks can be summed up.
   */
  protected void summarizeRisks( final Document projectReportDialog ) {
    if(projectReportDialog.hasValue( "RiskTotalSum" )) {
      final String prefix = "Risk";
      final String suffix = "Sum";
      // Risk fields are recognised by name length: 10 characters, for example RiskTecA01 gives
      // group Tec; group sum fields such as RiskTecSum also have 10 characters and are excluded by
      // their Sum ending.
      final int riskFieldLength = 10;
      String name;
      String group;
      final Map<String, Integer> riskSumMap = new HashMap<String, Integer>();
      int riskTotalSum = 0;
      int riskFigure;
      for(int i = 0; i < projectReportDialog.size(); i++) {
        name = projectReportDialog.getName(i);
        // risk fields: prefix, three-letter group, three more characters
        if(name.startsWith( prefix ) && name.length() == riskFieldLength) {
          group = name.substring( prefix.length(), prefix.length() + 3 );
          if(!name.endsWith( suffix )) { // a single risk field, not a group sum
            // For example, RiskTecA01 = 3, RiskTecA02 = 2 and RiskFinA01 = 4 give RiskTecSum 5,
            // RiskFinSum 4 and RiskTotalSum 9.
            riskFigure = projectReportDialog.intValue( name );
            riskTotalSum += riskFigure;
            int groupSum = riskFigure;
            if(riskSumMap.containsKey( group )) {
              groupSum = groupSum + riskSumMap.get( group );
            }
            riskSumMap.put(group, new Integer( groupSum ) );
          }
        }
      }
      for(Map.Entry<String, Integer> entry : riskSumMap.entrySet()) {
        final String riskGroupSumField = prefix + entry.getKey() + suffix;
        // A group without its own sum field still counts toward RiskTotalSum but has no group
        // value written.
        if(projectReportDialog.hasValue( riskGroupSumField )) {
          projectReportDialog.setValue( riskGroupSumField, entry.getValue().intValue() );
        }
      }

      projectReportDialog.setValue( "RiskTotalSum", new Value( riskTotalSum));
    }
  }

}
