/*
 * Computes an employee's accrued job turnover by summing the same accrued figure over every job
 * the employee has. Each job's value comes from the figures manager, using the employee's param
 * re-targeted to the job document. The per-job results are added onto a zero result, so an
 * employee with no jobs yields zero.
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

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Iterator;

public class JobTurnoverAccruedEmployee
extends AbstractEmployeeFigure {

	public static final FigureType TYPE = ProjectileFigureType.JOB_TURNOVER;
	public static final FigureSource SOURCE = ProjectileFigureSource.ACCRUED;
	public static final FigureId ID =
		new SimpleFigureId( TYPE, SOURCE, "Employee" );

	@Override
	public Result create(
			String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0d ), new Date() ) );

		// The raw document is wrapped as a pmkernel Employee so that its jobs can be listed.
		Employee employee = new EmployeeDocument( document );
		Iterator i = employee.getJobs().iterator();
		while( i.hasNext() ) {
			Job job = (Job)i.next();

			// forDocument keeps the employee's range, interval and dates and swaps only the
			// document, so every job is evaluated over the same period.
			FigureParam jobParam = figureParam.forDocument( job.getDocument() );

			// The "Job" qualifier selects the per-job variant of the same turnover type and
			// source. For example, jobs worth 200 and 300 sum to 500.
			Result jobResult = figuresManager.getFigure(
				clientId,
				new SimpleFigureId( TYPE, SOURCE, "Job" ),
				jobParam,
				maxAge,
				true
			);

			result.add( jobResult );
		}

		return result;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal(
			DocumentId documentId,
			Document document ) {
		// The initial total for a document always starts at zero.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
