/*
 * Computes what remains of a project's target turnover on its external jobs, and optionally on its
 * subprojects. It keeps the jobs whose External value is true. For each of them it asks the
 * FiguresManager for the target turnover and the tracked turnover of that job, and adds their
 * difference to a result that starts at zero. Unless the request is flat, it then requests this
 * same figure for each direct subproject and adds it too. Those requests resolve back to this
 * class through ID.
 */
package de.norvovex.figures.project;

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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;

import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class Turnover2Target2Project extends AbstractProjectFigure {

  public static final FigureType TYPE = ProjectileFigureType.TURNOVER2;
  public static final FigureSource SOURCE = ProjectileFigureSource.TARGET2;
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

  @Override
  public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
    var document = figureParam.getDocument();
    var resultId = new SimpleResultId( ID, figureParam.getId() );
    var result = new BasicResult(
            resultId,
            new SimpleDatedValue( new Value( 0.0 ), new Date() )
    );
    var projectUtil = new Project( document );
    boolean deep = !figureParam.isFlat();
    var jobs = projectUtil.getJobs( false, false );
    // Only external jobs are collected; a job without an External value counts as internal.
    var externalJobs = new CollectionDocument( document.getApplication() );
    double turnoverTarget = 0.0;
    double turnoverTracked = 0.0;
    double diff = 0.0;

    for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
      var job = jobs.getDocument( i );
      if ( job.has( "External" ) && job.getValue( "External" ).booleanValue() )
        externalJobs.addDocument( job );
    }

    for ( int j = 0; j < externalJobs.getDocumentCount(); j++ ) {
      // Jobs are taken directly from the collection, with no separate load by link and no access
      // handling.
      var externalJob = externalJobs.getDocument( j );

      // Both job figures below use this one jobParam, so they refer to the same job and request
      // settings.
      FigureParam jobParam = figureParam.forDocument( externalJob );

      turnoverTarget = figuresManager
              .getFigure(
                      clientId,
                      new SimpleFigureId( ProjectileFigureType.TURNOVER, ProjectileFigureSource.TARGET, "Job" ),
                      jobParam,
                      maxAge,
                      true
              )
              .getValue().getValue().doubleValue();

      turnoverTracked = figuresManager
              .getFigure(
                      clientId,
                      new SimpleFigureId( ProjectileFigureType.TURNOVER, ProjectileFigureSource.TRACKED2, "Job" ),
                      jobParam,
                      maxAge,
                      true
              )
              .getValue().getValue().doubleValue();

      // Example: target 2,000 and tracked 1,500 give 500; a job tracked beyond its target gives a
      // negative value.
      diff = turnoverTarget - turnoverTracked;

      // Each job's difference is added to the result as a separate result under this figure's
      // result id.
      var diffResult = new BasicResult(
              resultId,
              new SimpleDatedValue( new Value( diff ), new Date() )
      );

      result.add( diffResult );
    }

    // Unless flat, each direct subproject gets the same figure, and through recursion so do deeper
    // levels.
    if ( deep ) {
      var subprojects = projectUtil.getSubprojects( false, false );

      for ( int subIndex = 0; subIndex < subprojects.getDocumentCount(); subIndex++ ) {
        var subProject = subprojects.get( subIndex );

        FigureParam projectParam = figureParam.forDocument( subProject );

        Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam, maxAge, true );
        result.add( projectResult );
      }
    }

    return result;
  }

  @Override
  public FigureId getFigureId() {
    return ID;
  }

  @Override
  public Result createInitialTotal(DocumentId documentId, Document document) {
    return new InitialTotalResult(ID, documentId, new Value(0));
  }

}
