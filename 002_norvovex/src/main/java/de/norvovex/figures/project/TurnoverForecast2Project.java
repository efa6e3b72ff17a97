/*
 * Computes a forecast turnover for a project from its external jobs. create walks every process of
 * the project, collects the job documents whose External flag is set, and passes them to
 * getJobResult. For each job, getJobResult prices the job's booked time, plus its remaining
 * estimate while the job's process is still open, with the job's ValidExternalPrice and adds the
 * results up. getJobResult is static and is also called by TurnoverForecastProject with an
 * unfiltered job list. Two maps that live for one call cache each process document and each
 * process's total remaining estimate, keyed by the job's Process link.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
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

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TurnoverForecast2Project extends AbstractProjectFigure {

  public static final FigureType TYPE = ProjectileFigureType.TURNOVER;

  public static final FigureSource SOURCE = ProjectileFigureSource.FORECAST2;

  /**
   * Turnover figure from the FORECAST2 source at project level; getFigureId returns it.
   */
  public static final FigureId ID =
      new SimpleFigureId( TYPE, SOURCE, "Project" );

  @Override
  public Result create( String clientId, FigureParam figureParam,
      FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
    Document document = figureParam.getDocument();
    Application application = document.getApplication();
    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
    Project project = new ProjectDocument( document );
    // Jobs are reached only through the project's processes.
    EntityList<de.norvovex.pmkernel.Process> processes = project.findAllProcesses();
    CollectionDocument jobs = new CollectionDocument( application );
    for( int i = 0; i < processes.size(); i++ ) {
      de.norvovex.pmkernel.Process process = processes.get( i );
      EntityList<Job> jobEntities = process.getJobs();
      for( int j = 0; j < jobEntities.size(); j++ ) {
        Document jobDoc = jobEntities.get( j ).getDocument();
        // Jobs whose External flag is not set are left out of this forecast.
        if( jobDoc.booleanValue( "External" ) ) {
          jobs.addDocument( jobDoc );
        }
      }
    }

    // Passing true prices each job's time with its ValidExternalPrice, so the sum is a money
    // amount; the param's dates and flat flag play no part.
    double amount = getJobResult( jobs, application, true );
    return new BasicResult( resultId,
        new SimpleDatedValue( new Value( amount ), new Date() ) );
  }

  @Override
  public FigureId getFigureId() {
    return ID;
  }

  @Override
  public Result createInitialTotal( DocumentId documentId, Document document ) {
    // A freshly created total starts at zero.
    return new InitialTotalResult( ID, documentId, new Value( 0 ) );
  }

  public static double getJobResult( CollectionDocument jobs, Application application,
      boolean calculateMoneyAmount ) {
    // Both maps are keyed by the job's Process link, so jobs that share a process load it and
    // compute its remaining estimate only once per call.
    Map processCache = new HashMap();
    Map estimationCache = new HashMap();
    double result = 0;
    if( jobs.getDocumentCount() > 0 ) {
      for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
        Document job = jobs.getDocument( i );
        Document process = null;
        DocumentLink processLink = job.documentLinkValue( "Process" );
        double amountEstimated = 0;
        try {
          if( processCache.containsKey( processLink ) ) {
            process = ( Document )processCache.get( processLink );
          }
          else {
            // If this throws, the error is logged, nothing is cached and the job is skipped below;
            // a later job of the same process tries the load again.
            process = job.followLink( "Process", false );
            processCache.put( processLink, process );
          }
        }
        catch( Exception e ) {
          application.log( e );
        }

        if( process != null ) {
          // Without money calculation the price stays 1, so the result is in the time units of
          // ActualTime and EstimatedTime.
          double externalPrice = 1;
          if( calculateMoneyAmount ) {
            externalPrice =
                job.getValueForView( job.getIndex( "ValidExternalPrice" ) ).doubleValue();
          }
          double actualTime = job.getValueForView( job.getIndex( "ActualTime" ) ).doubleValue();
          double actualTimeProcess =
              process.getValueForView( process.getIndex( "ActualTime" ) ).doubleValue();
          double plannedTime =
              job.getValueForView( job.getIndex( "EstimatedTime" ) ).doubleValue();
          double estimation;
          // Stays 0 for a closed process, so the addition after this branch adds nothing for its
          // jobs.
          double estimationProcess = 0;

          // For a closed process only booked time counts: 12 hours at a price of 80 add 960.
          if( process.booleanValue( "IsClosed" ) ) {
            result = result + actualTime * externalPrice;
          }
          else {
            // The latest estimation's TimeToCompletion is the job's remaining time; with no
            // estimation it is 0.
            Document lastEstimation = JobUtils.getLastEstimation( job, null, null );
            estimation = lastEstimation != null ? lastEstimation.doubleValue( "TimeToCompletion" )
                : 0.0;
            // A zero remaining time on a job with no Closed value falls back to planned minus
            // booked time, which is negative if more was booked than planned; a job with a Closed
            // value keeps 0.
            if( estimation == 0 && job.getValue( "Closed" ).isNull() ) {
              estimation = plannedTime - actualTime;
            }
            if( estimationCache.containsKey( processLink ) ) {
              estimationProcess = ( ( Double )estimationCache.get( processLink ) ).doubleValue();
            }
            else {
              // The process's remaining estimate sums over all of its jobs, external or not: each
              // job's latest TimeToCompletion, or planned minus booked time when it has no
              // estimation; unlike the single-job fallback, a zero TimeToCompletion counts as 0
              // here.
              ValueList processJobs = process.collectionValue( "Jobs" );
              for( int j = 0; j < processJobs.size(); j++ ) {
                Document processJob = null;
                try {
                  processJob = application.load( processJobs.get( j ).documentLinkValue() );
                }
                catch( DataNotFoundException e ) {
                  // A job that cannot be loaded is logged and left out of the process estimate.
                  application.log( e );
                }

                if( processJob != null ) {
                  Document lastEstProcessJob =
                      JobUtils.getLastEstimation( processJob, null, null );
                  if( lastEstProcessJob != null ) {
                    estimationProcess +=
                        lastEstProcessJob != null ? lastEstProcessJob.doubleValue( "TimeToCompletion" ) : 0.0;
                  }
                  else {
                    double actualTimeJob = processJob
                        .getValueForView( processJob.getIndex( "ActualTime" ) ).doubleValue();
                    double plannedTimeJob = processJob
                        .getValueForView( processJob.getIndex( "EstimatedTime" ) ).doubleValue();
                    estimationProcess += plannedTimeJob - actualTimeJob;
                  }
                }
              }
              // Cached even when some jobs failed to load, so later jobs of this process reuse the
              // same total.
              estimationCache.put( processLink, new Double( estimationProcess ) );
            }
            // The job's share of the process's booked plus remaining time is priced; a zero
            // process total leaves amountEstimated at 0, so the job adds nothing and no division
            // by zero happens.
            if( actualTimeProcess + estimationProcess != 0 ) {
              amountEstimated +=
                  ( ( actualTime + estimation ) / ( actualTimeProcess + estimationProcess ) )
                      * externalPrice;
            }
          }
          // Multiplying the share by the process total gives back the job's own booked plus
          // remaining time times its price: a job with 10 booked and 5 left, a process with 40
          // booked and 20 left, and a price of 100 give 15 / 60 * 100 = 25, then 60 * 25 = 1500.
          result = result + ( actualTimeProcess + estimationProcess ) * ( amountEstimated );
        }
      }
    }
    // An empty job collection yields 0.
    return result;
  }
}
