/*
 * Computes the tracked travel-cost figure of a project, either for the request's period or for all
 * time, and bulk-preloads the travel data that single computations later read. create starts with
 * the project's own actual travel cost. When the request is deep and not accumulated, it asks the
 * FiguresManager for this same figure on each direct subproject. When it is accumulated, it adds
 * this same figure for the previous period, as long as tracking started before the period. Those
 * nested getFigure calls use ID, so they resolve back to this class. createBulk produces no
 * results of its own; it only fills the PeriodicProjectDataLoader for the requested periods.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.Project;
import de.norvovex.project.periodic.PeriodicProjectDataLoader;
import de.norvovex.project.periodic.PluginType;
import de.norvovex.projectile.EmergencyFlags;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Project figure for tracked travel cost: the project's own actual travel cost, plus each
 * subproject's figure unless flat (when accumulated, the subprojects' travel cost of this period
 * only), plus the previous period's figure when accumulated.
 */
public class TravelCostTrackedProject extends AbstractProjectFigure {

  public static final FigureType TYPE = ProjectileFigureType.TRAVEL_COST;
  public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
  /**
   * Every nested request in create uses this same type, source and "Project" key, so subproject
   * and previous-period values are computed by this class again.
   */
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

  @Override
  public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
    var document = param.getDocument();
    var resultId = new SimpleResultId( ID, param.getId() );
    var result = new BasicResult(
            resultId,
            new SimpleDatedValue( new Value( 0.0 ), new Date() )
    );
    // Project wraps the document and supplies both the travel cost and the subproject list used
    // below.
    var projectUtil = new Project( document );

    // Both bounds stay null for a total figure, and either one stays null when the request lacks
    // that date; getActualTravelCost receives them as they are.
    DateTime start = null;
    DateTime end = null;

    if ( !param.isTotal() ) {
      if ( param.getDate1() != null )
        start = new DateTime( param.getDate1() );
      if ( param.getDate2() != null )
        end = new DateTime( param.getDate2() );
    }

    // Deep means subprojects count as well; a flat request covers only this project's own costs.
    var deep = !param.isFlat();

    // actual (= tracked) travel costs for the given period or for all times, depending on the total flag;
    // accumulated, the subprojects' costs of this period are taken here, as the previous period holds their earlier ones
    var amount = projectUtil .getActualTravelCost( start, end, deep && param.isAccumulated() )[0];

    // The result starts as the project's own amount; subproject and previous-period results are
    // added to it below.
    result = new BasicResult(
            resultId,
            new SimpleDatedValue( new Value( amount ), new Date() )
    );

    // The subproject figures are fetched only in the non-accumulated case; with accumulation, the
    // subprojects' share of this period is already in amount and their earlier periods arrive
    // through the previous-period figure.
    if ( deep && !param.isAccumulated() ) {
      var subProjects = projectUtil.getSubprojects( false, false );
      for ( int subIndex = 0; subIndex < subProjects.getDocumentCount(); subIndex++ ) {
        var jobDoc = subProjects.getDocument( subIndex );
        // Each subproject document is wrapped as a ProjectDocument and unwrapped again to get the
        // document for which the subproject's parameter is built.
        de.norvovex.pmkernel.Project projectEntity = new ProjectDocument( jobDoc );
        var projectParam = param.forDocument( ((ProjectDocument)projectEntity).getDocument() );

        // The subproject parameter is derived from the request with forDocument, so each
        // subproject recurses into this figure with the request's flags.
        Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam, maxAge, true );
        result.add( projectResult );
      }
    }

    // Accumulated values chain backwards: this period's amount plus the figure for the preceding
    // period, which adds its own predecessor in the same way.
    if ( param.isAccumulated() ) {
      Date trackingStart = null;
      // The tracking start decides how far back the chain reaches; a null value leaves
      // trackingStart null, and then no previous period is added.
      Result trackingStartResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.START, SOURCE, "Project" ), param, maxAge, true );

      if ( !trackingStartResult.getValue().getValue().isNull() )
        trackingStart = trackingStartResult.getValue().getValue().dateValue().getTime();

      // Example: tracking starts on 1 March and the period begins on 1 April, so the March figure
      // is added; for a period beginning on or before 1 March, before() is false and the recursion
      // stops there.
      if ( trackingStart != null && trackingStart.before( param.getDate1() ) ) {
        var previousPeriod = BasicParam.previousPeriod( param );

        Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod, maxAge, true );
        result.add( previousResult );
      }
    }

    return result;
  }

  /**
   * Loads travel data for many projects and periods in one pass, ahead of the single create calls;
   * the returned list is always empty.
   */
  @Override
  public Collection<Result> createBulk(
          String clientId,
          FigureRange range,
          TimeInterval interval,
          Collection<Document> documents,
          Collection<TimePeriod> timePeriods, FiguresManager figuresManager,
          FigureAgeDefinition maxAge, boolean isFlat
          ) {
    var results = new ArrayList<Result>();



    if ( range == FigureRange.PERIOD ) {

      // Nothing is loaded when the emergency flag turns the loader off or no documents are given;
      // the first document supplies the application and transaction for the loader.
      if ( !EmergencyFlags.deactivatePeriodicProjectDataLoader && !documents.isEmpty() ) {
        // Subprojects are included in PeriodicProjectDataLoader unless flat

        var application = documents.iterator().next().getApplication();
        var travelLoader = PeriodicProjectDataLoader.getInstance( application.currentTransaction(), application );

        // Each TimePeriod becomes a PureDate range that includes both its start and its end day.
        Collection<Range<PureDate>> periods = new ArrayList<>();
        for ( TimePeriod period : timePeriods )
          periods.add( new SimpleRange<>( new PureDate( period.getStart() ), true, new PureDate( period.getEnd() ), true ) );

        List<Document> projectsAndSubs = new ArrayList<>();
        for ( Document project : documents )
          projectsAndSubs.addAll( PeriodicProjectDataLoader.getProjects( project, !isFlat ) );

        // Load all together
        travelLoader.load( PluginType.TRAVEL, projectsAndSubs, periods );
      }
    }
    else if ( range == FigureRange.TOTAL ) {
      // not implemented
    }

    return results;
  }

  @Override
  public FigureId getFigureId() {
    return ID;
  }

  @Override
  public Result createInitialTotal( DocumentId documentId, Document document ) {
    return new InitialTotalResult(ID, documentId, new Value(0));
  }

}
