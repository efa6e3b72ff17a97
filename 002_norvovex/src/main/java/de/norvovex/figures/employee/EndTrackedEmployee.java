/*
 * Derives an employee's end date from the END figures of their jobs and the end of their tracking
 * documents. create keeps the latest job end reported by FiguresManager, then lowers it to the
 * tracking documents' end when that is earlier. The result is returned as a date value. When
 * neither source yields a date, a fixed typed value from Value.create is returned instead; the
 * initial total is an empty date value.
 */
package de.norvovex.figures.employee;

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
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.EmployeeUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Iterator;

/**
 * End (Austritt) of employees. The end date is derived from the jobs and the
 * tracking documents.
 */
public class EndTrackedEmployee
    extends AbstractEmployeeFigure
{


  public final static FigureType TYPE = ProjectileFigureType.END;

  public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;

  public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE,
      "Employee" );



  @Override
  public Result create( String clientId,
                        final FigureParam figureParam,
                        final FiguresManager figuresManager,
                        final FigureAgeDefinition maxAge )
  {

    Document document = figureParam.getDocument();

    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

    DateTime end = null;

    // Jobs
    Employee employee = new EmployeeDocument( document );
    Iterator i = employee.getJobs().iterator();
    while ( i.hasNext() ) {
      Job job = (Job) i.next();
      FigureParam jobParam =
          figureParam.forDocument( job.getDocument() );
      // Each job's END figure comes from the manager under the "Job" ID with this class's type and
      // source, on the parameter rebased onto the job.
      Result jobResult =
          figuresManager.getFigure( clientId, new SimpleFigureId(
                                                                    TYPE, SOURCE, "Job" ), jobParam, maxAge, true );

      // The job result is unwrapped to its Value and read as a date; a job without an end date
      // gives null.
      Value value = jobResult.getValue().getValue();
      DateTime jobEnd = value.dateValue();
      // Keeps the latest job end. A null job end never replaces a set one, but while end is still
      // null it takes whatever the job gives, including null.
      if ( end == null ) {
        end = jobEnd;
      } else {
        if ( jobEnd != null ) {
          if ( end.compare( jobEnd ) < 0 ) {
            end = jobEnd;
          }
        }
      }
    }

    DateTime costStart =
        EmployeeUtils.getTrackingDocumentsEnd( document );
    // Takes the earlier of the latest job end and the tracking end, or whichever one is present.
    // Example: job ends on days 10 and 20 give 20; a tracking end of day 15 then lowers it to 15,
    // while day 25 would leave 20.
    if ( end == null ) {
      end = costStart;
    } else {
      if ( costStart != null ) {
        if ( costStart.compare( end ) < 0 ) {
          end = costStart;
        }
      }
    }

    if ( end != null ) {
      // The date is wrapped again with TYPE_DATE so the figure value is typed as a date.
      return new BasicResult( resultId, new SimpleDatedValue(
                                  new Value( new Value( end ), Value.TYPE_DATE ), new java.util.Date() ) );
    } else {
      return new BasicResult( resultId, new SimpleDatedValue( Value.create( (byte) 4 ), new java.util.Date() ) );
    }

  }



  @Override
  public FigureId getFigureId()
  {
    return ID;
  }

  @Override
  public Result createInitialTotal( DocumentId documentId, Document document ) {
    // Unlike the numeric figures, the starting total here is an empty date-typed value rather than
    // zero.
    return new InitialTotalResult( ID, documentId, new Value( Value.TYPE_DATE ) );
  }


}
