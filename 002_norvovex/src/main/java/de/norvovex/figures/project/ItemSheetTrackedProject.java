/*
 * Computes a project's tracked item-sheet amount for a period or in total by asking Turnover for
 * the tracked ItemSheet amount between the figure's start and end. An accumulated figure also adds
 * the previous period's figure when the project's tracked START figure lies before date1. A deep
 * figure adds every direct subproject. Accumulated subprojects are summed directly by the
 * recursive helper; the others are fetched through the figures manager under this figure's own ID.
 */
package de.norvovex.figures.project;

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

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class ItemSheetTrackedProject
		extends
		AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.ITEM_SHEET;

	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;

	public static final FigureId ID = new SimpleFigureId ( TYPE, SOURCE, "Project" );

	public ItemSheetTrackedProject() {

	}



	@Override
	public Result create ( String clientId, FigureParam param,
			FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = param.getDocument();
		ResultId resultId = new SimpleResultId ( ID, param.getId() );

		DateTime start = null;
		DateTime end = null;
		// For a total figure, start and end stay null and reach Turnover as null. For a period
		// with a missing date, only that side stays null.
		if ( !param.isTotal() ) {
			if ( param.getDate1() != null ) {
				start = new DateTime ( param.getDate1() );
			}
			if ( param.getDate2() != null ) {
				end = new DateTime ( param.getDate2() );
			}
		}

		Project project = new ProjectDocument ( document );
		boolean deep = !param.isFlat();

		double itemAmount;

		itemAmount = Turnover.getTrackedAmount ( document,
				"ItemSheet",
				start,
				end );

		BasicResult result = new BasicResult ( resultId, new SimpleDatedValue (
				new Value ( itemAmount ), new Date() ) );

		if ( param.isAccumulated() ) {

			// trackingStart stays null when the START figure carries a null value, and then no
			// previous period is added.
			Date trackingStart = null;
			{
				// The START figure is fetched with the same param as this figure.
				Result jobStartResult = figuresManager.getFigure (
						clientId,
						new SimpleFigureId ( ProjectileFigureType.START, SOURCE,
								"Project" ),
						param,
						maxAge,
						true );
				if ( !jobStartResult.getValue().getValue().isNull() ) {
					trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
				}
			}
			// Example: with a tracking start in mid-March and date1 on the first of May, April's
			// figure is added. April's own figure adds March's, and March's adds nothing, because
			// its date1 is not after mid-March.
			if ( trackingStart != null &&
					trackingStart.before ( param.getDate1() ) ) {

				FigureParam previousPeriod = BasicParam.previousPeriod ( param );
				Result previousResult = figuresManager.getFigure ( clientId,
						new SimpleFigureId ( TYPE, SOURCE, "Project" ),
						previousPeriod,
						maxAge,
						true );
				result.add ( previousResult );
			}

		}

		if ( deep ) {

			EntityList subprojects = project.getSubprojects();

			for ( int subIndex = 0; subIndex < subprojects.size(); subIndex++ ) {
				Project subproject = ( Project ) subprojects.get ( subIndex );
				Document subDoc = ( ( ProjectDocument ) subproject ).getDocument();

				// When accumulated, each subproject's amount, together with its own subprojects, is
				// computed directly for the same start and end, without going through the manager.
				// When not accumulated, the subproject figure is fetched through the manager, which
				// recurses into its own subprojects because the flat setting is passed along.
				if ( param.isAccumulated() ) {

					{
						double itemAmountSub;

						// The helper sums each subproject's own subprojects recursively, so this
						// single pass over direct subprojects covers the whole tree.
						itemAmountSub = trackedAmountDeep ( subproject, start, end );

						// Each sub result carries this project's resultId.
						BasicResult subResult =
								new BasicResult ( resultId, new SimpleDatedValue (
										new Value ( itemAmountSub ), new Date() ) );

						result.add ( subResult );
					}

				} else {
					FigureParam projectParam = param.forDocument ( subDoc );
					Result projectResult = figuresManager.getFigure ( clientId,
							new SimpleFigureId ( TYPE, SOURCE, "Project" ),
							projectParam,
							maxAge,
							true );
					result.add ( projectResult );
				}
			}

		}

		return result;
	}



	/**
	 * Sums the ItemSheet amount of the project and of all its descendants, depth first; a project
	 * with no subprojects returns just its own amount. Example: A with 10, child B with 5 and
	 * grandchild C with 2 gives 17.
	 */
	private static double trackedAmountDeep ( Project project, DateTime start, DateTime end ) {
		double amount = Turnover.getTrackedAmount ( ( ( ProjectDocument ) project ).getDocument(),
				"ItemSheet",
				start,
				end );
		EntityList subprojects = project.getSubprojects();
		for ( int subIndex = 0; subIndex < subprojects.size(); subIndex++ ) {
			amount += trackedAmountDeep ( ( Project ) subprojects.get ( subIndex ), start, end );
		}
		return amount;
	}



	@Override
	public FigureId getFigureId() {
		return ID;
	}



	@Override
	public Result createInitialTotal ( DocumentId documentId, Document document ) {
		// An initial total starts at zero.
		return new InitialTotalResult ( ID, documentId, new Value ( 0 ) );
	}

}
