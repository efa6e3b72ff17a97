/*
 * Computes the internal cost tracked for a project over a period, using the project utility's
 * tracked-cost calculation on the "ActualSalary" basis. The deep flag is set when the figure is
 * not flat. Only the internal actual part of the returned cost becomes the value. Accumulated
 * figures look up the project's tracked start figure and, when tracking began before the period,
 * add the same figure for the previous period, so the value chains back toward the start of
 * tracking. A DatastoreException is logged and leaves a zero value.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Hashtable;

public class CostInternalTrackedProject extends AbstractProjectFigure
{

	public static final FigureType TYPE = ProjectileFigureType.COST_INTERNAL;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public static final FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

	public CostInternalTrackedProject()
	{
	}

	public Result create(String clientId, FigureParam figureParam,
			FiguresManager figuresManager, FigureAgeDefinition maxAge)
	{
		Document document = figureParam.getDocument();
		Application application = document.getApplication();
		Projectile projectile = application
				.getComponentOfType(Projectile.class);
		ResultId resultId = new SimpleResultId(ID, figureParam.getId());
		BasicResult result = new BasicResult(resultId, new SimpleDatedValue(
				new Value(0.0d), new Date()));

		// The Projectile component's computation cache is handed to getTrackedCost along with the
		// period.
		ComputationCache recalculateCache = projectile.getComputationCache();
		Project projectUtil = new Project(document);

		DateTime start = null;
		DateTime end = null;
		// Deep mode is the inverse of the flat flag and is the first argument to getTrackedCost.
		boolean deep = !figureParam.isFlat();

		// For a total figure both bounds stay null; otherwise each period date that is set becomes
		// a bound.
		if (! figureParam.isTotal())
		{
			if (figureParam.getDate1() != null)
			{
				start = new DateTime(figureParam.getDate1());
			}
			if (figureParam.getDate2() != null)
			{
				end = new DateTime(figureParam.getDate2());
			}
		}
		try
		{
			// The call receives the deep flag, true, the "ActualSalary" field name, the period
			// bounds, the cache and a fresh Hashtable for each request.
			Cost trackedCost = projectUtil.getTrackedCost(deep, true, "ActualSalary", 	start,
					end, recalculateCache, new Hashtable());
			// A null Cost leaves the zero default, as does a DatastoreException.
			if (trackedCost != null)
			{
				double amount = trackedCost.getInternalActual().doubleValue();
				result = new BasicResult(resultId, new SimpleDatedValue(
						new Value(amount), new Date()));
			}
		}
		catch (DatastoreException ex)
		{
			application.log(ex);
		}

		if (figureParam.isAccumulated())
		{
			// check if there possibly is a corresponding value from before the
			// requested period
			Date trackingStart = null;
			// The start figure uses the tracked source and the "Project" scope and is requested
			// with the unchanged parameters.
			Result projectTrackStartResult = figuresManager.getFigure(
					clientId, new SimpleFigureId(
							ProjectileFigureType.START, SOURCE,
							"Project"), figureParam, maxAge, true);
			// A null start value means there is no tracking date, so no earlier period is added.
			if ( ! projectTrackStartResult.getValue().getValue().isNull() )
			{
				trackingStart = projectTrackStartResult.getValue()
						.getValue().dateValue().getTime();
			}
			// For example, with monthly periods and a start figure that yields a date within
			// January, a March figure adds February's, February's adds January's, and January's
			// stops because tracking did not begin before its first date.
			if (trackingStart != null
					&& trackingStart.before(figureParam.getDate1()))
			{
				FigureParam previousPeriod = BasicParam
						.previousPeriod(figureParam);
				Result previousResult = figuresManager
						.getFigure(
								clientId, new SimpleFigureId(
										TYPE, SOURCE,
										"Project"),
								previousPeriod, maxAge, true);
				result.add(previousResult);
			}
		}

		return result;
	}

	public FigureId getFigureId()
	{
		return ID;
	}

	/**
	 * The initial total is zero for the given document id, and the document is not read.
	 */
	public Result createInitialTotal(DocumentId documentId, Document document)
	{
		return new InitialTotalResult(ID, documentId, new Value(0));
	}

}
