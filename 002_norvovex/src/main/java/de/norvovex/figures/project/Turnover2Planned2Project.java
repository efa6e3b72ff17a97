/*
 * Computes what remains of a project's planned turnover on its external jobs, and optionally on
 * its subprojects. First it keeps the jobs whose External value is true and loads each one through
 * its link. For each loaded job it asks the FiguresManager for the planned job turnover and the
 * tracked turnover, and adds their difference to a result that starts at zero. Unless the request
 * is flat, it then requests this same figure for each direct subproject and adds it as well. Those
 * requests resolve back to this class through ID.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class Turnover2Planned2Project extends AbstractProjectFigure {

  public static final FigureType TYPE = ProjectileFigureType.TURNOVER2;
  public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED2;
  /**
   * Subproject requests in create use this same id, which makes the figure recurse down the
   * project tree.
   */
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

  @Override
  public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
    var document = figureParam.getDocument();
    var application = document.getApplication();
    Projectile projectile = application.getComponentOfType( Projectile.class );
    var resultId = new SimpleResultId( ID, figureParam.getId() );
    var result = new BasicResult(
            resultId,
            new SimpleDatedValue( new Value( 0.0 ), new Date() )
    );
    projectile.getComputationCache();
    var projectUtil = new Project( document );
    DateTime start = null;
    DateTime end = null;

    if ( !figureParam.isTotal() ) {
      if ( figureParam.getDate1() != null )
        start = new DateTime( figureParam.getDate1() );
      if ( figureParam.getDate2() != null )
        end = new DateTime( figureParam.getDate2() );
    }

    var deep = !figureParam.isFlat();
    var jobs = projectUtil.getJobs(false, false );
    // Only external jobs are collected; a job without an External value counts as internal.
    var externalJobs = new CollectionDocument( document.getApplication() );
    double turnoverPlanned = 0.0;
    double turnoverTracked = 0.0;
    double diff = 0.0;

    for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
      var job = jobs.getDocument( i );
      if ( job.has( "External" ) && job.getValue( "External" ).booleanValue() )
        externalJobs.addDocument( job );
    }

    for ( int i = 0; i < externalJobs.getDocumentCount(); i++ ) {
      // External jobs are loaded again through their links, with access control turned off on the
      // link before the load.
      var jobLink = externalJobs.getDocumentLink( i );
      jobLink.setAccessControl( false );

      Document externalJob = null;
      try {
        externalJob = application.getDocument( jobLink );
      }
      catch ( AccessException ex ) {
        application.log( ex );
        continue;
      }
      catch ( DataNotFoundException e ) {
        application.log( e );
      }

      // Both job figures below are requested with this one jobParam, so they refer to the same job
      // and request settings.
      FigureParam jobParam = figureParam.forDocument( externalJob );

      turnoverTracked = figuresManager
              .getFigure(
                      clientId,
                      new SimpleFigureId( ProjectileFigureType.TURNOVER, ProjectileFigureSource.TRACKED2, "Job" ),
                      jobParam,
                      maxAge,
                      true
              )
              .getValue().getValue().doubleValue();

      turnoverPlanned = figuresManager
              .getFigure(
                      clientId,
                      new SimpleFigureId( ProjectileFigureType.JOB_TURNOVER2, ProjectileFigureSource.PLANNED, "Job" ),
                      jobParam,
                      maxAge,
                      true
              )
              .getValue().getValue().doubleValue();

      // Example: planned 1,000 and tracked 400 give 600; tracked above plan, such as 1,200 against
      // 1,000, gives -200.
      diff = turnoverPlanned - turnoverTracked;

      // Each job's difference is added to the result as a separate result under this figure's
      // result id.
      var diffResult = new BasicResult(
              resultId,
              new SimpleDatedValue( new Value( diff ), new Date() )
      );

      result.add( diffResult );
    }

    // Unless the request is flat, each direct subproject gets the same figure, and through
    // recursion so do deeper levels.
    if ( deep ) {
      var subprojects = projectUtil.getSubprojects( false, false );

      for ( var subIndex = 0; subIndex < subprojects.getDocumentCount(); subIndex++ ) {
        var subProject = subprojects.get( subIndex );

        var projectParam = figureParam.forDocument( subProject );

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
  public Result createInitialTotal( DocumentId documentId, Document document ) {
    return new InitialTotalResult(ID, documentId, new Value(0));
  }

}
