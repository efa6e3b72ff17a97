/*
 * Computes a project's tracked invoicing amount for a period or in total. The amount is the
 * external amounts of billed invoice lines minus those of cancelled invoice lines. create gathers
 * the billed and cancelled invoice headers in one of three ways: through the periodic project data
 * loader unless an emergency flag turns it off; otherwise through project queries when the figure
 * is deep; otherwise through direct datastore queries on the project link. Both sets then run
 * through the same line-summing loops, and accumulated figures add the previous period's figure,
 * fetched from the figures manager. createBulk only has the loader load bill and cancel documents
 * for many projects and periods at once.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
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

import de.norvovex.project.InvoiceHeader;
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

public class InvoicingTrackedProject
		extends
		AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.INVOICING;

	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;

	/**
	 * create asks for the previous period with an ID built from the same type, source and
	 * "Project" key, so that lookup aims at this figure.
	 */
	public static final FigureId ID = new SimpleFigureId ( TYPE, SOURCE, "Project" );

	public InvoicingTrackedProject() {

	}



	@Override
	public Result create ( String clientId, FigureParam param,
			FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = param.getDocument();
		ResultId resultId = new SimpleResultId ( ID, param.getId() );
		Application application = document.getApplication();

		double billedAmount = 0;

		// start and end stay null for a total figure, and each stays null when its date is
		// missing. That drops the matching condition from the queries and passes null into the
		// loader's range.
		DateTime start = null;
		DateTime end = null;
		if ( !param.isTotal() ) {
			if ( param.getDate1() != null ) {
				start = new DateTime ( param.getDate1() );
			}
			if ( param.getDate2() != null ) {
				end = new DateTime ( param.getDate2() );
			}
		}
		// deep feeds the loader's project lookup, or picks the query branch when the loader is
		// switched off.
		boolean deep = !param.isFlat();

		CollectionDocument billedInvoices = new CollectionDocument ( application );
		CollectionDocument cancelledInvoices = new CollectionDocument ( application );

		// The loader branch is taken whenever the emergency flag is off, whatever deep is; in that
		// case deep only goes into getProjects.
		if ( !EmergencyFlags.deactivatePeriodicProjectDataLoader ) {

			PeriodicProjectDataLoader loader = PeriodicProjectDataLoader.getInstance (
					application.currentTransaction(), application );

			Collection<Document> projects =
					PeriodicProjectDataLoader.getProjects ( document, deep );

			PureDate startDate = null;
			PureDate endDate = null;
			if ( start != null ) {
				startDate = new PureDate ( start );
			}
			if ( end != null ) {
				endDate = new PureDate ( end );
			}

			// Both ends are inclusive; startDate or endDate stays null when the matching bound is
			// unset.
			Range<PureDate> period = new SimpleRange<PureDate> ( startDate, true,
					endDate, true );

			// Bill and cancel documents come from separate plugin types over the same projects and
			// period, so the two sums below see them as separate sets.
			billedInvoices.add ( loader.getDocuments (
					PluginType.INVOICING_BILL,
					projects,
					period ), false );

			cancelledInvoices.add ( loader.getDocuments (
					PluginType.INVOICING_CANCEL,
					projects,
					period ), false );

		} else if ( deep ) {

			Project projectUtil = new Project ( document );

			// The two BillingPeriod expressions are built once and shared by the billed and the
			// cancelled query.
			List<QueryExpression> queryExpressions = new ArrayList<QueryExpression>();
			QueryExpression exp2 = new QueryExpression ( "BillingPeriod",
					( byte ) 1,
					new Value ( "PreliminaryInvoice" ) );
			queryExpressions.add ( exp2 );
			QueryExpression exp3 = new QueryExpression ( "BillingPeriod",
					( byte ) 1,
					new Value ( "PreliminaryMove" ) );
			queryExpressions.add ( exp3 );
			// Billed invoices are filtered on BookingDateBill and cancelled ones on
			// BookingDateCancel. An invoice billed and cancelled inside the same range lands in
			// both sets, and its lines then net to zero.
			if ( start != null ) {
				queryExpressions.add ( Query.exp ( "BookingDateBill", ">=",
						new Value ( start ) ) );
			}
			if ( end != null ) {
				queryExpressions.add ( Query.exp ( "BookingDateBill", "<=",
						new Value ( end ) ) );
			}
			// With neither bound set, the booking date is compared with a bare date-typed value
			// instead of a range, so the query still carries a condition on that field.
			if ( start == null && end == null ) {
				queryExpressions.add ( Query.exp ( "BookingDateBill", "!=",
						new Value ( Value.TYPE_DATE ) ) );
			}
			billedInvoices = projectUtil.getActualOfType (
					true, false,
					"InvoiceHeader", new ArrayList(),
					queryExpressions );

			// A fresh list keeps the bill-date conditions out of the cancel query while reusing
			// the two BillingPeriod expressions.
			queryExpressions = new ArrayList<QueryExpression>();
			queryExpressions.add ( exp2 );
			queryExpressions.add ( exp3 );
			if ( start != null ) {
				queryExpressions.add ( Query.exp ( "BookingDateCancel", ">=",
						new Value ( start ) ) );
			}
			if ( end != null ) {
				queryExpressions.add ( Query.exp ( "BookingDateCancel", "<=",
						new Value ( end ) ) );
			}
			if ( start == null && end == null ) {
				queryExpressions.add ( Query.exp ( "BookingDateCancel", "!=",
						new Value ( Value.TYPE_DATE ) ) );
			}
			cancelledInvoices = projectUtil.getActualOfType (
					true, false,
					"InvoiceHeader", new ArrayList(),
					queryExpressions );

		} else {

			// Without subprojects, invoice headers are queried directly and tied to this project
			// by the Project link condition added last.
			Query query = new Query();
			query.setAccessControl ( false );
			query.setDocumentType ( "InvoiceHeader" );
			// Headers whose BillingPeriod is PreliminaryInvoice or PreliminaryMove are left out of
			// both queries.
			query.add ( Query.exp ( "BillingPeriod", "!=",
					new Value ( "PreliminaryInvoice" ) ) );
			query.add ( Query.exp ( "BillingPeriod", "!=",
					new Value ( "PreliminaryMove" ) ) );
			if ( start != null ) {
				query.add ( Query.exp ( "BookingDateBill", ">=", new Value ( start ) ) );
			}
			if ( end != null ) {
				query.add ( Query.exp ( "BookingDateBill", "<=", new Value ( end ) ) );
			}
			if ( start == null && end == null ) {
				query.add ( Query.exp ( "BookingDateBill", "!=",
						new Value ( Value.TYPE_DATE ) ) );
			}
			query.add ( Query.exp ( "Project", "=",
					new Value ( document.createDocumentLink() ) ) );

			billedInvoices = application.performQuery ( query );

			// The query is rebuilt from scratch so that none of the BookingDateBill conditions
			// carry into the cancel query.
			query = new Query();
			query.setAccessControl ( false );
			query.setDocumentType ( "InvoiceHeader" );
			query.add ( Query.exp ( "BillingPeriod", "!=",
					new Value ( "PreliminaryInvoice" ) ) );
			query.add ( Query.exp ( "BillingPeriod", "!=",
					new Value ( "PreliminaryMove" ) ) );
			if ( start != null ) {
				query.add ( Query.exp ( "BookingDateCancel", ">=", new Value ( start ) ) );
			}
			if ( end != null ) {
				query.add ( Query.exp ( "BookingDateCancel", "<=", new Value ( end ) ) );
			}
			if ( start == null && end == null ) {
				query.add ( Query.exp ( "BookingDateCancel", "!=",
						new Value ( Value.TYPE_DATE ) ) );
			}
			query.add ( Query.exp ( "Project", "=",
					new Value ( document.createDocumentLink() ) ) );
			cancelledInvoices = application.performQuery ( query );
		}

		// Each billed line adds its AmountExternal; lines whose ChargingPreliminaryInvoice is true
		// are skipped, and a line without that value counts. Example: billed lines of 100 and 40
		// (flagged) plus a cancelled line of 30 give 100 - 30 = 70.
		for ( int i = 0; i < billedInvoices.getDocumentCount(); i++ ) {
			Document invoice = billedInvoices.getDocument ( i );
			InvoiceHeader invUtil = new InvoiceHeader ( invoice );
			CollectionDocument lines = invUtil.getLines();
			for ( int l = 0; l < lines.getDocumentCount(); l++ ) {
				Document line = lines.getDocument ( l );
				boolean skipLine = false;
				if ( line.hasValue ( "ChargingPreliminaryInvoice" ) ) {
					if ( line.booleanValue ( "ChargingPreliminaryInvoice" ) ) {

						skipLine = true;
					}

				}

				if ( skipLine ) {
					continue;
				}

				billedAmount += line.doubleValue ( "AmountExternal" );
			}
		}
		// Cancelled lines pass the same skip test and are subtracted, so the result is negative
		// when cancellations outweigh bills in the period.
		for ( int i = 0; i < cancelledInvoices.getDocumentCount(); i++ ) {
			Document invoice = cancelledInvoices.getDocument ( i );
			InvoiceHeader invUtil = new InvoiceHeader ( invoice );
			CollectionDocument lines = invUtil.getLines();
			for ( int l = 0; l < lines.getDocumentCount(); l++ ) {
				Document line = lines.getDocument ( l );

				boolean skipLine = false;
				if ( line.hasValue ( "ChargingPreliminaryInvoice" ) ) {
					if ( line.booleanValue ( "ChargingPreliminaryInvoice" ) ) {

						skipLine = true;
					}

				}

				if ( skipLine ) {
					continue;
				}

				billedAmount -= line.doubleValue ( "AmountExternal" );
			}
		}

		// The value is stamped with the time it was computed.
		BasicResult result = new BasicResult ( resultId, new SimpleDatedValue (
				new Value ( billedAmount ), new Date() ) );

		// For an accumulated figure whose date1 lies after the tracking start, the previous
		// period's figure is added. That figure repeats the step, so the sum chains back period by
		// period until date1 is no longer after the tracking start.
		if ( param.isAccumulated() ) {

			Date trackingStart = new Date ( 2005 - 1900, 0, 1 );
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

		return result;
	}



	@Override
	public Collection<Result> createBulk ( String clientId,
			FigureRange range, TimeInterval interval,
			Collection<Document> documents,
			Collection<TimePeriod> timePeriods, FiguresManager figuresManager,
			FigureAgeDefinition maxAge, boolean isFlat ) {

		// The returned collection is always empty; the method's only effect is the loader calls
		// below.
		Collection<Result> results = new ArrayList<Result>();

		// Only a PERIOD range does any work; TOTAL and every other range return the empty list
		// straight away.
		if ( range == FigureRange.PERIOD ) {

			if ( !EmergencyFlags.deactivatePeriodicProjectDataLoader ) {

				if ( !documents.isEmpty() ) {

					// The loader is set up from the first document's application and current
					// transaction, and that one loader serves all documents.
					Application application = documents.iterator().next().getApplication();
					PeriodicProjectDataLoader travelLoader =
							PeriodicProjectDataLoader.getInstance ( application.currentTransaction(), application );

					// Each time period becomes an inclusive date range, the same shape of range
					// that create builds.
					Collection<Range<PureDate>> periods = new ArrayList<>();
					for ( TimePeriod period : timePeriods ) {

						periods.add ( new SimpleRange<PureDate> (
								new PureDate ( period.getStart() ), true,
								new PureDate ( period.getEnd() ), true ) );
					}
					// Each given project is gathered together with what getProjects returns for
					// it, using the inverse of isFlat as create uses the inverse of isFlat.
					List<Document> projectsAndSubs = new ArrayList<>();
					for ( Document project : documents ) {

						projectsAndSubs.addAll (
								PeriodicProjectDataLoader.getProjects ( project, !isFlat ) );
					}

					// Bill documents are loaded before cancel documents, the same two plugin types
					// that create reads.
					travelLoader.load (
							PluginType.INVOICING_BILL, projectsAndSubs, periods );
					travelLoader.load (
							PluginType.INVOICING_CANCEL, projectsAndSubs, periods );

				}

			}

		} else if ( range == FigureRange.TOTAL ) {

		}

		return results;
	}



	@Override
	public FigureId getFigureId() {
		return ID;
	}



	@Override
	public Result createInitialTotal ( DocumentId documentId, Document document ) {
		// An initial total starts at zero.
		return new InitialTotalResult ( InvoicingTrackedProject.ID, documentId,
				new Value ( 0 ) );
	}

}
