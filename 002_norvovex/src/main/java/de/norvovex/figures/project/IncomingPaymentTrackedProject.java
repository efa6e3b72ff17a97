/*
 * Sums the receipts of the payments booked directly on a project within an optional date window.
 * When the parameter is not flat, it adds the same figure for each direct subproject, computed
 * through the figures manager. For accumulated figures it finds the project's earliest dated
 * payment and, if that payment predates the period, adds a flat lookup of the previous period. No
 * exceptions are caught here, so query failures reach the caller.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class IncomingPaymentTrackedProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.INCOMING_PAYMENT;

	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;

	public static final FigureId ID = new SimpleFigureId (TYPE, SOURCE, "Project");

	public Result create (String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
		Document document = figureParam.getDocument();
		Application application = document.getApplication();
		ResultId resultId = new SimpleResultId(ID, figureParam.getId());
		// This zero placeholder is replaced once the payments have been summed.
		BasicResult result = new BasicResult(resultId, new SimpleDatedValue(new Value (0.0), new Date()));

		DateTime start = null;
		DateTime end = null;

		// Read before the date handling and used later to decide whether subprojects are added.
		boolean deep = !figureParam.isFlat();

		// Total figures use no date bounds, and a null date leaves that side of the window open.
		if (!figureParam.isTotal()) {
			if (figureParam.getDate1() != null) {
				start = new DateTime(figureParam.getDate1());
			}

			if (figureParam.getDate2() != null) {
				end = new DateTime(figureParam.getDate2());
			}
		}

		Query q = new Query();
		q.setType("Payment");
		q.setAccessControl(false);

		q.add(
				Query.exp("Project", "=", new Value(document.createDocumentLink()))
				);

		// Both bounds are inclusive, comparing against the payment's own Date field.
		if (start != null) {
			q.add(
					Query.exp("Date", ">=", new Value(start))
					);
		}

		if (end != null) {
			q.add(
					Query.exp("Date", "<=", new Value(end))
					);
		}

		double amount = 0;

		CollectionDocument payments = application.performQuery(q);

		for (int i = 0; i < payments.getDocumentCount(); i++) {

			Document payment = payments.getDocument(i);
			// Payments without a receipt value are skipped rather than counted as zero.
			if (payment.getValue("Receipt").isNull() == false) {
				amount += payment.doubleValue("Receipt");
			}
		}
		// Only this project's own payments are included so far. Subproject totals are added below.
		result = new BasicResult(resultId, new SimpleDatedValue(new Value(amount),
				new Date()));

		Project project = new ProjectDocument (document);

		if (deep) {
			// Only direct subprojects are visited here. Deeper levels come in through each
			// subproject's own non-flat lookup.
			EntityList<Project> subprojects = project.getSubprojects();
			for (int subIndex = 0; subIndex < subprojects.size(); subIndex++) {
				// The cast requires every listed subproject to be a ProjectDocument, otherwise a
				// ClassCastException ends the calculation.
				ProjectDocument subproject = (ProjectDocument) subprojects.get(subIndex);
				// The subproject keeps this parameter's period and flags, so an accumulated
				// request also accumulates each subproject.
				FigureParam projectParam = figureParam.forDocument(subproject.getDocument());
				Result projectResult = figuresManager.getFigure (clientId, new SimpleFigureId (TYPE, SOURCE, "Project"), projectParam, maxAge, true);
				result.add(projectResult);
			}

		}

		if (figureParam.isAccumulated()) {

			// earliest dated payment of this project
			Query q1 = new Query();
			q1.setType("Payment");
			q1.setAccessControl(false);
			q1.add(
					Query.exp("Project", "=", new Value(document.createDocumentLink()))
					);
			// Payments with an empty date value are left out, so the sort finds a real date.
			q1.add(
					Query.exp("Date", "!=", new Value(Value.TYPE_DATE))
					);
			q1.sort("Date", true);
			// Limits the result to at most one document, and the sort puts the earliest date
			// first.
			q1.setSpecialProperty("MaxResultSize", new Value(1));

			CollectionDocument payments1 = application.performQuery(q1);
			// A project with no dated payment never adds earlier periods, even when accumulation
			// is requested.
			if (payments1.getDocumentCount() == 1) {
				Date trackingStart = null;
				trackingStart = payments1.getDocument(0).dateValue("Date").getTime();

				// The previous period is fetched only when the first payment is dated before this
				// period's start, which ends the recursion once the earliest payment falls inside
				// a period.
				if (trackingStart != null &&
						trackingStart.before(figureParam.getDate1())) {
					FigureParam previousPeriod = BasicParam.previousPeriod(figureParam);
					// Subprojects bring their earlier periods in their own accumulated results, so only
					// this project's own earlier periods are added here.
					previousPeriod.setFlat(true);

					Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Project"), previousPeriod, maxAge, true);
					result.add(previousResult);
				}
			}
		}

		return result;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	/**
	 * Every document receives a zero initial total.
	 */
	@Override
	public Result createInitialTotal (DocumentId documentId, Document document) {

		// TODO calculate initial sum for this sub figure

		return new InitialTotalResult (ID, documentId, new Value (0));
	}

}
