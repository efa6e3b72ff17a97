/*
 * Decides which time figure counts as a job's contained time and takes it from the figures
 * manager. Tracked time is used when the job has no project, when the project's commission type is
 * "Festpreis", or when the type is "Aufwand & Festpreis" and the job is flagged
 * ContainedInFlatRate. Chargeable time is used for "Aufwand", for a missing type, and for the
 * mixed type without the flag. A zero result is built first and is returned unchanged when no
 * branch replaces it. Any exception during the project lookup is logged.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.application.Application;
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

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TimeContainedTrackedJob extends AbstractJobFigure {

  public final static FigureType TYPE = ProjectileFigureType.TIME_CONTAINED;
  public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
  /**
   * SOURCE (TRACKED) is reused in the delegated IDs, so the tracked branches request the TIME
   * figure with this source.
   */
  public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

  public TimeContainedTrackedJob() {
    super();
  }

  /**
   * Picks the tracked or the chargeable time figure, depending on the
   * commission type of the job's project.
   *
   */
  @Override
  public Result create(
      String clientId,
      FigureParam param,
      FiguresManager fmgr,
      FigureAgeDefinition maxAge
  ) {

    Document doc = param.getDocument();
    Application app = doc.getApplication();

    ResultId id = new SimpleResultId( ID, param.getId() );

    // The default carries this figure's own id, while a delegated result is whatever the manager
    // returns for the other figure.
    Result result = new BasicResult(
        id,
        new SimpleDatedValue(
          new Value( 0d ),
          new Date()
        )
    );

    // A job with no Project value always takes the tracked time for the same param.
    if( doc.getValue( "Project" ).isNull() ) {

      // this job is not part of a project, so we simply return the tracked value ...

      result = fmgr.getFigure(
          clientId,
          new SimpleFigureId(ProjectileFigureType.TIME, SOURCE, "Job" ),
          param,
          maxAge,
          true
      );


    }
    else {

      try {

        // ... otherwise the project's commission type decides

        Document project = doc.followLink( "Project", false );

        // A null project replaces nothing, so the zero result is returned.
        if( project != null ) {
          // A missing commission type is treated as "Aufwand", which selects chargeable time.
          String type = "Aufwand";
          if( ! project.getValue( "TypeCommision" ).isNull() ) {
            type = project.stringValue( "TypeCommision" );
          }
          // The comparisons are exact, and any type other than the three handled ones keeps the
          // zero result.
          if( type.equals( "Festpreis" ) ) {
            result = fmgr.getFigure(
                clientId,
                new SimpleFigureId( ProjectileFigureType.TIME, SOURCE, "Job" ),
                param,
                maxAge,
                true
            );
          }
          else if( type.equals( "Aufwand & Festpreis" ) ) {
            // there might be a job part that is contained in the flat rate
            if( doc.hasValue( "ContainedInFlatRate" ) && doc.booleanValue ( "ContainedInFlatRate" ) ) {
              // The flag must both be present and be true. If it is absent or false, the else
              // branch uses chargeable time.
              result = fmgr.getFigure(
                  clientId,
                  new SimpleFigureId( ProjectileFigureType.TIME, SOURCE, "Job" ),
                  param,
                  maxAge,
                  true
              );
            }
            else {
              result = fmgr.getFigure(
                  clientId,
                  new SimpleFigureId( ProjectileFigureType.TIME, ProjectileFigureSource.CHARGEABLE, "Job" ),
                  param,
                  maxAge,
                  true
              );
            }
          }
          else if( type.equals( "Aufwand" ) ) {
            result = fmgr.getFigure(
                clientId,
                new SimpleFigureId( ProjectileFigureType.TIME, ProjectileFigureSource.CHARGEABLE, "Job" ),
                param,
                maxAge,
                true
            );
          }
        }

      }
      catch( Exception ex ) {
        // The exception is only logged. Each assignment happens after its manager call returns, so
        // a failure keeps the earlier result.
        app.log( ex );
      }

    }

    // stays zero if no commission type matched or the lookup failed
    return result;

  }

  @Override
  public FigureId getFigureId() {
    return ID;
  }

  @Override
  public Result createInitialTotal(DocumentId docId, Document doc) {
    // The initial total is zero for any document.
    return new InitialTotalResult(
        ID,
        docId,
        new Value( 0 )
    );
  }

}
