/*
 * Static helpers that carry an invoice from inclusion to billing. They query a job's TIME_BIT time
 * records for a period, sum their still unbilled assessable time, and mark or unmark those records
 * and their single periods against an invoice header. They check an invoice before billing and
 * then bill it by updating the source document behind every line. They also keep the invoice's net
 * and gross totals, percentage expense lines, currency rounding lines and per-group compensation
 * lines in step. updateInvoice is the shared step: it recomputes InvoiceAmount and InvoiceTotal
 * from the lines and saves, and every method that creates, changes or deletes a line calls it
 * afterwards. Most lookups run with access control off, and several writers switch datastore
 * actions off around their saves and back on afterwards.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.ConstraintViolationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.editlist.EditListView;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Log;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowConfigVerifier;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.cyteto.v20.workflow.base.AbstractAfterWorkflowStart;

import de.norvovex.modules.KHK.KHK;
import de.norvovex.modules.agenda.InvoiceHeaderUtil;
import de.norvovex.modules.billex.BillexUtils;
import de.norvovex.modules.datev.DatevException;
import de.norvovex.modules.datev.DatevExport;
import de.norvovex.modules.datev.DatevUtils;
import de.norvovex.modules.export.util.ExportUtils;
import de.norvovex.modules.exportDaedalus.ExportDaedalusModule;
import de.norvovex.modules.ilv.ILVUtils;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.Payment;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.workflows.WorkflowConfigVerifierImpl;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class BillingUtils
{

	/**
	 * Codes stored in an invoice line's ExpenseType field. They tell which percentage expense
	 * position a line is: time, foreign invoice lines or contracts. manageExpensePositions finds
	 * existing expense lines by these codes and writes them on new ones.
	 */
	public final static String EXPENSE_TYPE_TIME = "0";
	public final static String EXPENSE_TYPE_FOREIGN = "1";
	public final static String EXPENSE_TYPE_CONTRACT = "2";

	/**
	 * Key of the Cost document that createRoundingDiffCost looks up, or creates once, and that
	 * every compensation line gets as its Cost.
	 */
	public static final String ROUNDING_DIFF = "Diff";

	/**
	 * Shorthand for the full overload with no customer filter and timeMode 0, so booked and
	 * unbooked records both count. Each period is then judged by its invoice link alone.
	 */
	public static double getUnbilledTime( Document job,
											Document invoiceHeader,
											DateTime begin,
											DateTime end,
											boolean disregardInvoice,
											boolean includeOnlyCheckedTime,
											Boolean onlyToBeBilled )
	{
		return getUnbilledTime( job,
								invoiceHeader,
								begin,
								end,
								disregardInvoice,
								null,
								includeOnlyCheckedTime,
								onlyToBeBilled,
								(byte) 0 );
	}

	/**
	 * Sums the assessable hours of the job's time records between begin and end that are still
	 * open for this invoice. Records come from getTimeTrackings with the Billed filter left out.
	 * Without timeBilledForCustomer, the periods of a record are summed and rounded once per
	 * record. With a customer, periods without an invoice (unless disregardInvoice) and periods of
	 * that customer are added, each rounded on its own. Example without customer: periods 1.004 h
	 * and 1.004 h give 2.008, which becomes 2.01 when times to be billed are rounded.
	 */
	public static double getUnbilledTime( Document job,
											Document invoiceHeader,
											DateTime begin,
											DateTime end,
											boolean disregardInvoice,
											Value timeBilledForCustomer,
											boolean includeOnlyCheckedTime,
											Boolean onlyToBeBilled,
											byte timeMode )
	{
		double unBilledTime = 0;

		CollectionDocument tts = getTimeTrackings( job,
													invoiceHeader,
													begin,
													end,
													false,
													disregardInvoice,
													onlyToBeBilled,
													timeMode );

		Application application = job.getApplication();
		Projectile projectile = application.getComponentOfType( Projectile.class );
		boolean roundTimesToBeBilled = projectile.getSettings().getRoundTimesToBeBilled();
		// Rounding mode for every sum below: rounding times to be billed cuts to 2 decimals and
		// wins over man-day calculation, which cuts to 6; with neither setting the raw sum is
		// used. Example: 0.3333333 h becomes 0.33, 0.333333 or stays as it is.
		boolean calculateWithManDays = projectile.getSettings().getCalculateWithManDays();

		// Wraps the queried documents into TimeTracking helpers, which give access to each
		// record's periods by index through getPeriodCount, getDependentPeriod and getTimeBit.
		Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( tts );

		for( TimeTracking ttUtil : timeTrackingUtils )
		{

			if( timeBilledForCustomer == null )
			{

				double temp = 0;
				int maxPeriods = ttUtil.getPeriodCount();
				for( int p = 0; p < maxPeriods; p++ )
				{
					DependentTimePeriod dtp = ttUtil.getDependentPeriod( p );

					// The linked invoice is loaded with access control off only to test whether it
					// still exists; the loaded document itself is not used.
					DocumentLink invLink = dtp.getInvoice();

					if( invLink != null )
					{
						try
						{
							invLink.setAccessControl( false );
							application.getDocument( invLink );
						}
						catch( DatastoreException ex )
						{

							// this document is referenced in tt, but does not
							// exist, there is no need to write log messages
							// concerning this
							invLink = null;
							// A dangling invoice link is cleared from both the period's invoice
							// and invoice line, and invLink set to null above, so the period
							// counts as unbilled in the test below. An access error on the lookup
							// keeps the link, and the period is then judged by it.
							try
							{
								TimeTracking.setInvoice( ttUtil.getTimeBit( p ), p, null );
								TimeTracking.setInvoiceLine( ttUtil.getTimeBit( p ), p, null );
							}
							catch( Exception ix )
							{
								application.log( ix );
							}

						}
						catch( AccessException ex )
						{

						}
					}

					// A period counts when it has no invoice, or when it already belongs to the
					// given invoiceHeader, so times tied to this very invoice are included again.
					// includeOnlyCheckedTime further limits it to periods marked checked.
					if( invLink == null || ( invoiceHeader != null && invLink.equals( invoiceHeader.createDocumentLink() ) ) )
					{
						if( includeOnlyCheckedTime )
						{
							if( dtp.getChecked() )
								temp += dtp.getAssessableTime().doubleValue();
						}
						else
						{
							temp += dtp.getAssessableTime().doubleValue();
						}
					}
				}

				// Rounding is applied to the record's summed periods, not to each period, so small
				// per-period fractions add up before the cut.
				if( roundTimesToBeBilled )
				{
					temp = Value.round( temp, 2 );
				}
				else if( calculateWithManDays )
				{
					temp = Value.round( temp, 6 );
				}

				unBilledTime += temp;

			}
			else
			{
				int maxPeriods = ttUtil.getPeriodCount();
				for( int p = 0; p < maxPeriods; p++ )
				{
					DependentTimePeriod dtp = ttUtil.getDependentPeriod( p );

					// With a customer filter, disregardInvoice switches off this no-invoice
					// branch, and only the customer match below adds time.
					if( !disregardInvoice )
					{
						DocumentLink invoiceLink = dtp.getInvoice();

						if( invoiceLink == null )
						{

							double temp = dtp.getAssessableTime().doubleValue();
							if( roundTimesToBeBilled )
							{
								temp = Value.round( temp, 2 );
							}
							else if( calculateWithManDays )
							{
								temp = Value.round( temp, 6 );
							}

							unBilledTime += temp;
						}
					}

					if( timeBilledForCustomer != null )
					{
						DocumentLink customerLink = dtp.getCustomer();

						// The requested customer is compared with the period's customer through
						// compareTo with operator 0. A period whose customer link is missing is
						// wrapped as a Value of a null link before the comparison.
						if( timeBilledForCustomer.compareTo( (byte) 0, new Value( customerLink ) ) )
						{
							double temp = dtp.getAssessableTime().doubleValue();
							if( roundTimesToBeBilled )
							{
								temp = Value.round( temp, 2 );
							}
							else if( calculateWithManDays )
							{
								temp = Value.round( temp, 6 );
							}

							unBilledTime += temp;
						}

					}
				}
			}
		}

		return unBilledTime;
	}

	/**
	 * Shorthand with timeMode 0 (no BookedTime condition) and no confirmation-line filter.
	 */
	public static CollectionDocument getTimeTrackings( Document job,
														Document invoiceHeader,
														DateTime begin,
														DateTime end,
														Boolean billed,
														boolean disRegardInvoice,
														Boolean onlyToBebilled )
	{
		return getTimeTrackings( job,
									invoiceHeader,
									begin,
									end,
									billed,
									disRegardInvoice,
									onlyToBebilled,
									(byte) 0,
									null );
	}

	/**
	 * Shorthand that only leaves out the confirmation-line filter.
	 */
	public static CollectionDocument getTimeTrackings( Document job,
														Document invoiceHeader,
														DateTime begin,
														DateTime end,
														Boolean billed,
														boolean disRegardInvoice,
														Boolean onlyToBebilled,
														byte timeMode )
	{
		return getTimeTrackings( job, invoiceHeader, begin, end, billed, disRegardInvoice, onlyToBebilled, timeMode, null );
	}

	/**
	 * Builds and runs one query for the job's TIME_BIT records with access control off. Each
	 * nullable filter argument that is null leaves its condition out. begin and end bound Date
	 * inclusively. timeMode 1 keeps records with BookedTime false and 2 those with true; any other
	 * value adds no BookedTime condition. The invoice condition depends on disRegardInvoice, as
	 * described below.
	 */
	public static CollectionDocument getTimeTrackings( Document job, Document invoiceHeader,
														DateTime begin, DateTime end, Boolean billed, boolean disRegardInvoice,
														Boolean onlyToBebilled, byte timeMode, DocumentLink confirmationLine )
	{

		String type = DocumentType.TIME_BIT;

		Query query = new Query();
		query.setAccessControl( false );
		query.setDocumentType( type );
		// Names AssessableTime in the query's special property; every caller reads AssessableTime
		// from the results right after the query.
		query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "AssessableTime" ) );

		if( begin != null )
			query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
		if( end != null )
			query.add( Query.exp( "Date", "<=", new Value( end ) ) );
		query.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
		query.add( Query.exp( "Date", ">", new Value( 0 ) ) );
		if( onlyToBebilled != null )
		{
			query.add( Query.exp( "ToBeBilled", "=", new Value( onlyToBebilled.booleanValue() ) ) );
		}
		if( timeMode == 1 )
		{
			query.add( Query.exp( "BookedTime", "=", new Value( false ) ) );
		}
		else if( timeMode == 2 )
		{
			query.add( Query.exp( "BookedTime", "=", new Value( true ) ) );
		}

		// billed=false matches a Billed value of false or an empty string. The QueryExpression
		// built with false joins the two expressions as alternatives, the same construct the
		// existing comment below describes for the invoice case.
		if( billed != null )
		{
			if( !billed.booleanValue() )
			{
				QueryExpression[] exp = new QueryExpression[2];
				exp[0] = Query.exp( "Billed", "=", new Value( false ) );
				exp[1] = Query.exp( "Billed", "=", new Value( "" ) );

				query.add( new QueryExpression( false, exp ) );
			}
			else
			{
				query.add( Query.exp( "Billed", "=", new Value( true ) ) );
			}
		}

		// Unless disRegardInvoice, InvoiceHeader must match exactly: an empty link when no header
		// is given, which selects records not assigned to any invoice, and otherwise that header.
		if( !disRegardInvoice )
		{
			if( invoiceHeader == null )
			{
				query.add( Query.exp( "InvoiceHeader", "=", new Value( Value.TYPE_DOCUMENT_LINK ) ) );
			}
			else
			{
				query.add( Query.exp( "InvoiceHeader", "=", new Value( invoiceHeader.createDocumentLink() ) ) );
			}
		}
		else
		{
			// invoice-header is optional - if given, only times without
			// invoice or belonging to this invoice are taken
			if( invoiceHeader != null )
			{
				QueryExpression[] exp = new QueryExpression[2];
				exp[0] = Query.exp( "InvoiceHeader", "=", new Value( Value.TYPE_DOCUMENT_LINK ) );
				exp[1] = Query.exp( "InvoiceHeader", "=", new Value( invoiceHeader.createDocumentLink() ) );

				query.add( new QueryExpression( false, exp ) );
			}
		}

		// The confirmation-line filter applies only when the TIME_BIT template defines
		// ConfirmationLine. Without that field the argument is ignored.
		if( confirmationLine != null
				&& job.getApplication().getTemplate( DocumentType.TIME_BIT ).hasValue( "ConfirmationLine" ) )
		{
			query.add( "ConfirmationLine", "=", new Value( confirmationLine ) );
		}

		// Runs the query on the job's application and returns the result collection unchanged.
		return ( job.getApplication().performQuery( query ) );

	}

	/**
	 * Returns true when the hours included on the invoice line still fit what the job's time
	 * records would give now. It returns false when they differ beyond the tolerance of 1.0 passed
	 * to MathUtils.equal. Only invoices with BillingPeriod Expense or Service are compared; all
	 * others return true. When job hours come from foreign invoice lines and such lines exist, the
	 * check is skipped and true is returned.
	 */
	public static boolean timeTrackingsChanged( Application application, Document job, Document invoiceHeader,
												double includedTime )
	{
		boolean ttsUnchanged = true;

		Projectile projectile = application.getComponentOfType( Projectile.class );

		boolean useForeignInvoiceHours = projectile.getSettings().getIncludeJobHoursFromForeignInvoiceLine();
		boolean includeOnlyCheckedTime = projectile.getSettings().getIncludeOnlyCheckedTimes();
		Boolean onlyToBeBilled = null;
		// ToBeBilled filtering is used only when the TIME_BIT template has that field. Otherwise
		// the null leaves the condition out of the query.
		if( application.getTemplate( DocumentType.TIME_BIT ).hasValue( "ToBeBilled" ) )
		{
			onlyToBeBilled = true;
		}

		CollectionDocument jobLines = new CollectionDocument( application );
		// Foreign invoice lines are looked up only when the setting takes job hours from them;
		// otherwise jobLines stays an empty collection and the count test below fails.
		if( useForeignInvoiceHours )
			jobLines = getJobLines( invoiceHeader, job, false );

		if( useForeignInvoiceHours && jobLines.getDocumentCount() > 0 )
		{

			return ttsUnchanged;
		}

		// The invoice's date frame gives begin and end; either may be null, which leaves that
		// bound open in the record query.
		DateTime[] timeFrame = InvoiceHeader.getInvoiceDateFrame( invoiceHeader );

		DateTime begin = timeFrame[0];
		DateTime end = timeFrame[1];

		if( invoiceHeader.getValue( "BillingPeriod" ).compareTo( (byte) 0,
																	new Value( "Expense" ) ) || invoiceHeader.getValue(
																														"BillingPeriod" ).compareTo(
																																						(byte) 0,
																																						new Value(
																																									"Service" ) ) )
		{
			Value timeBilledForCustomer = null;
			if( invoiceHeader.hasValue( "TimeBilledForCustomer" ) && !invoiceHeader.getValue( "TimeBilledForCustomer" ).isNull() )
				timeBilledForCustomer = invoiceHeader.getValue( "TimeBilledForCustomer" );

			double includeableTime = 0;
			// Factor applied to the expected time at the end. It is used only when positive.
			double partPercentSplit = InvoiceHeader.getInvoiceSplitPercentage( invoiceHeader );

			Document originalInvoice = InvoiceHeader.getOriginalInvoice( application, invoiceHeader );

			// compareTo with operator 1 on the Invoice keys of this invoice and of the invoice
			// returned by getOriginalInvoice decides where the expected time comes from. In this
			// branch it comes from the records of the original invoice. In the else branch it
			// comes from getUnbilledTime with disregardInvoice true.
			if( invoiceHeader.getValue( "Invoice" ).compareTo( (byte) 1,
																originalInvoice.getValue( "Invoice" ) ) )
			{

				// An original invoice with no status or a cancelled status adds nothing, so
				// includeableTime stays 0 and is compared with includedTime as such.
				if( originalInvoice.getValue( "InvoiceStatus" ).isNull()
						|| originalInvoice.stringValue( "InvoiceStatus" ).equals(
																					InvoiceStatus.CANCELLED.toString() ) )
				{
					// does not exist, is empty, or was CANCELED

				}
				else
				{
					// Records of the original invoice are fetched with the Billed filter matching
					// whether that invoice is already billed, so billed and unbilled originals
					// both find their own records.
					boolean billed = originalInvoice.stringValue( "InvoiceStatus" ).equals(
																							InvoiceStatus.BILLED.toString() );
					CollectionDocument tts = getTimeTrackings( job,
																originalInvoice,
																begin,
																end,
																billed,
																false,
																onlyToBeBilled );

					boolean roundTimesToBeBilled = projectile.getSettings().getRoundTimesToBeBilled();
					boolean calculateWithManDays = projectile.getSettings().getCalculateWithManDays();

					Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( tts );

					for( TimeTracking ttUtil : timeTrackingUtils )
					{

						// Only the case without a customer filter adds time here; with
						// TimeBilledForCustomer set, this branch contributes nothing.
						if( timeBilledForCustomer == null )
						{

							double temp = 0;
							int maxPeriods = ttUtil.getPeriodCount();
							for( int p = 0; p < maxPeriods; p++ )
							{
								DependentTimePeriod dtp = ttUtil.getDependentPeriod( p );
								temp += dtp.getAssessableTime().doubleValue();
							}

							if( roundTimesToBeBilled )
							{
								temp = Value.round( temp, 2 );
							}
							else if( calculateWithManDays )
							{
								temp = Value.round( temp, 6 );
							}

							includeableTime += temp;
						}
					}
				}
			}
			else
			{

				// disregardInvoice true makes getTimeTrackings accept records without invoice or
				// of this invoice, and switches off the no-invoice branch in the customer case.
				includeableTime = getUnbilledTime( job,
													invoiceHeader,
													begin,
													end,
													true,
													timeBilledForCustomer,
													includeOnlyCheckedTime,
													onlyToBeBilled,
													(byte) 0 );

			}

			// Example: 10 h of expected time with a split factor of 0.4 gives 4 h to compare. A
			// factor of 0 or below leaves the full time.
			if( partPercentSplit > 0 )
			{
				includeableTime *= partPercentSplit;
			}

			if( !MathUtils.equal( includedTime, includeableTime, 1.0d ) )
			{
				ttsUnchanged = false;
			}
		}

		return ttsUnchanged;
	}

	/**
	 * Marks or unmarks the time records behind an invoice line whose Source is a job. With init,
	 * the records without an invoice in the invoice's date frame are taken; otherwise the records
	 * already linked to this header, whatever their date. Unmarking clears the header and line
	 * links when markInvoice is set, and sets Billed to markBilled. Marking links the header and
	 * sets Billed. When job hours come from foreign invoice lines and such lines exist, only their
	 * CashUp is set. Each save failure is logged and the loop goes on.
	 */
	public static void markUnmarkTimes( Document invoiceLine, Document invoiceHeader, boolean mark,
										boolean markInvoice, boolean markBilled, boolean init )
	{

		Application application = invoiceLine.getApplication();

		if( !invoiceLine.getValue( "Source" ).isNull() )
		{
			DocumentLink link = invoiceLine.documentLinkValue( "Source" );
			link.setAccessControl( false );

			// Lines whose Source is not a job, or that have no Source, are left alone.
			if( link.getType().equals( "Job" ) )
			{
				try
				{
					DateTime[] timeFrame = InvoiceHeader.getInvoiceDateFrame( invoiceHeader );

					DateTime begin = timeFrame[0];
					DateTime end = timeFrame[1];

					Document jobDoc = application.getDocument( link );
					if( jobDoc != null )
					{
						Projectile projectile = application.getComponentOfType( Projectile.class );

						boolean useForeignInvoiceHours = projectile.getSettings().getIncludeJobHoursFromForeignInvoiceLine();

						CollectionDocument jobLines = new CollectionDocument( application );
						// The third argument is !markBilled: marking as billed fetches lines not
						// yet cashed up, and unmarking fetches the cashed-up ones.
						if( useForeignInvoiceHours )
							jobLines = getJobLines( invoiceHeader, jobDoc, !markBilled );

						if( !useForeignInvoiceHours || jobLines.getDocumentCount() < 1 )
						// Times hinzufuegen
						{

							CollectionDocument tts = new CollectionDocument( application );

							Boolean onlyToBeBilled = null;
							if( application.getTemplate( DocumentType.TIME_BIT ).hasValue( "ToBeBilled" ) )
							{
								onlyToBeBilled = true;
							}

							// init selects records not yet tied to any invoice inside the date
							// frame. Without init, the records already on this header are taken
							// with no date limit.
							if( init )
							{
								tts = getTimeTrackings( jobDoc,
														null,
														begin,
														end,
														null,
														false,
														onlyToBeBilled );
							}
							else
							{
								tts = getTimeTrackings( jobDoc,
														invoiceHeader,
														null,
														null,
														null,
														false,
														onlyToBeBilled );
							}

							for( int ttIndex = 0; ttIndex < tts.getDocumentCount(); ttIndex++ )
							{
								Document ttDoc = tts.get( ttIndex );
								{

									String ttDesc = ttDoc.getDisplayName();
									if( !ttDoc.getValue( "Start" ).isNull() )
										ttDesc += " | " + ttDoc.stringValue( "Start" );
									if( !ttDoc.getValue( "End" ).isNull() )
										ttDesc += " - " + ttDoc.stringValue( "End" ) + " | ";

									logBilling( application,
												BillingUtils.class.getSimpleName() + " Try marking "
														+ invoiceHeader.getDisplayName() + " / "
														+ invoiceLine.getDisplayName() + " / " + ttDesc + " : mark : "
														+ mark );

									// Unmarking with markInvoice clears both InvoiceHeader and
									// InvoiceLine; Billed is set to markBilled even when
									// markInvoice is false.
									if( !mark )
									{
										if( markInvoice )
										{
											ttDoc.setValue( "InvoiceHeader", new Value( Value.TYPE_DOCUMENT_LINK ) );
											ttDoc.setValue( "InvoiceLine", new Value( Value.TYPE_DOCUMENT_LINK ) );
										}
										ttDoc.setValue( "Billed", markBilled );
									}
									else
									{
										// invoices taking the price from the period
										// occupation are marked per period instead

										if( !invoiceHeader.hasValue( "TakePriceFromPeriodOccupation" ) )
										{

											boolean periodMarked = false;
											// An existing header link is kept, so a record already
											// assigned to an invoice is not moved to this one;
											// Billed is set either way. Headers whose template has
											// TakePriceFromPeriodOccupation skip this block, so
											// their records change only through
											// markUnmarkTimePeriods.
											if( !ttDoc.getValue( "InvoiceHeader" ).isNull() )
												periodMarked = true;

											if( markInvoice && !periodMarked )
												ttDoc.setValue( "InvoiceHeader", new Value(
																							invoiceHeader.createDocumentLink() ) );

											ttDoc.setValue( "Billed", markBilled );
										}

									}

									try
									{
										ttDoc.save( true, false );

										logBilling( application,
													BillingUtils.class.getSimpleName() + "      Marked "
															+ invoiceHeader.getDisplayName() + " / "
															+ invoiceLine.getDisplayName() + " / " + ttDesc + " : mark : "
															+ mark );
									}
									catch( ApplicationException ex )
									{
										application.log( ex );
									}
									catch( DatastoreException ex )
									{
										application.log( ex );
									}

								}
							}
						}
						else
						{
							// the hours come from foreign invoice lines, mark these
							for( int i = 0; i < jobLines.getDocumentCount(); i++ )
							{
								// With hours taken from foreign invoice lines, each such line's
								// CashUp mirrors markBilled instead of any time record being
								// touched.
								Document foreignInvJobLine = jobLines.get( i );
								foreignInvJobLine.setValue( "CashUp", markBilled );
								try
								{
									foreignInvJobLine.save( true, false );
								}
								catch( Exception ex )
								{
									application.log( ex );
								}
							}
						}
					}
				}
				catch( AccessException ex )
				{
				}
				catch( DatastoreException ex )
				{
					application.log( ex );
				}
			}
		}
	}

	/**
	 * Returns the job's assessable time in [start, end], capped by what is left to bill. With no
	 * bounds the result is min(all assessable, all assessable − BilledTime). With only end,
	 * BilledTime is subtracted. With a start, the period value is used as it is. The result is
	 * clamped at zero and then reduced by hours billed on other billed invoices with the same
	 * dates. Example: all 20 h, BilledTime 12, no bounds gives 8; with 3 h overlap, 5. A null job
	 * gives 0.
	 */
	public static double getUnbilledTimeUsingOverbilling( Document invoiceHeader, Document job, DateTime start,
															DateTime end )
	{

		double assessableTime = 0d;

		if( job != null )
		{
			Job jobUtil = new Job( job );
			double billedTime = job.doubleValue( "BilledTime" );
			assessableTime = jobUtil.getAssessableTime( start, end, false );
			double allAssessableTime = 0;
			// With no bounds, the period time and the whole time are the same query result, so the
			// second lookup is skipped.
			if( start == null && end == null )
			{
				allAssessableTime = assessableTime;
			}
			else
			{
				allAssessableTime = jobUtil.getAssessableTime( null, null, false );
			}

			// Hours still billable over the job's whole life; only the no-bounds case caps against
			// it.
			double maxTimeToBill = allAssessableTime - billedTime;

			if( start == null && end == null )
			{
				if( assessableTime > maxTimeToBill )
				{
					assessableTime = maxTimeToBill;
				}

			}
			else
			{
				// Anfang ist null und end ist nicht null
				if( start == null && end != null )
				{
					assessableTime = assessableTime - billedTime;
				}
			}

			// no negative time
			if( assessableTime < 0 )
				assessableTime = 0;

			// subtract time already billed for the same time period
			double previouslyBilledTime = getOverlapBilledTime( invoiceHeader, job );
			// Overlap is subtracted after the zero clamp and clamped again, so the result never
			// drops below 0.
			if( previouslyBilledTime > 0 )
			{
				assessableTime -= previouslyBilledTime;
				if( assessableTime < 0 )
					assessableTime = 0;
			}

		}

		return assessableTime;

	}

	/*
	 * calculate how much was billed before for the given invoiceHeader
	 * time-range
	 */
	public static double getOverlapBilledTime( Document headerDoc, Document jobDoc )
	{
		// Sums Hours of this job's invoice lines on other invoices that are billed and have
		// exactly the same DateBegin and DateEnd. It returns 0 for null arguments, a document not
		// of type InvoiceHeader, or a header missing either date.
		double billedTime = 0;

		if( headerDoc == null || jobDoc == null )
			return billedTime;

		if( !headerDoc.getType().equals( "InvoiceHeader" ) )
			return billedTime;

		if( headerDoc.getValue( "DateBegin" ).isNull() || headerDoc.getValue( "DateEnd" ).isNull() )
			return billedTime;

		Application application = headerDoc.getApplication();

		// find all job-lines which was billed for this time-range before...
		Query query = new Query();
		query.setDocumentType( "InvoiceLine" );
		query.setAccessControl( false );
		query.add( Query.exp( "Source", "=", new Value( jobDoc.createDocumentLink() ) ) );
		// The '->' expression joins each line to its InvoiceHeader through the Invoice field, so
		// the following conditions can filter on the header's fields with the InvoiceHeader
		// prefix.
		query.add( Query.exp( "Invoice", "->", "InvoiceHeader" ) );
		query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value(
																			InvoiceStatus.BILLED.toString() ) ) );
		// This invoice itself is left out by its Invoice key, so only earlier invoices for the
		// same date range add up.
		query.add( Query.exp( "InvoiceHeader.Invoice", "!=", headerDoc.getValue( "Invoice" ) ) );
		// Both dates must be equal, not overlapping: an invoice for a wider or shifted range is
		// not counted.
		query.add( Query.exp( "InvoiceHeader.DateBegin", "=", headerDoc.getValue( "DateBegin" ) ) );
		query.add( Query.exp( "InvoiceHeader.DateEnd", "=", headerDoc.getValue( "DateEnd" ) ) );

		CollectionDocument lines =
				application.performQuery( query );

		// summ up all hours
		for( int i = 0; i < lines.getDocumentCount(); i++ )
		{
			billedTime += lines.getDocument( i ).doubleValue( "Hours" );
		}

		return billedTime;
	}

	/**
	 * Marks or unmarks single periods of the job's time records in the invoice date frame through
	 * the TimeTracking setters. It makes two passes. First, if the line names
	 * TimeBilledForCustomer, that customer's periods get Billed and, with markInvoice, the invoice
	 * link. Second, if the header's template has TakePriceFromPeriodOccupation, periods on this
	 * header and checked periods without an invoice are handled, including their line link. A job
	 * that cannot be loaded ends the method quietly; access errors are ignored and datastore
	 * errors logged.
	 */
	public static void markUnmarkTimePeriods( Document invoiceLine, Document invoiceHeader, boolean mark,
												boolean markInvoice, boolean markBilled )
		throws AccessException,
		DatastoreException,
		ApplicationException
	{

		Application application = invoiceLine.getApplication();

		if( !invoiceLine.getValue( "Source" ).isNull() )
		{
			DocumentLink link = invoiceLine.documentLinkValue( "Source" );
			link.setAccessControl( false );

			if( link.getType().equals( "Job" ) )
			{
				Document jobDoc = null;
				try
				{
					jobDoc = application.getDocument( link );
				}
				catch( AccessException ex )
				{

				}
				catch( DatastoreException ex )
				{
					application.log( ex );
				}

				if( jobDoc != null )
				{
					if( invoiceLine != null )
					{
						// Customer pass: only periods whose customer link equals the line's
						// TimeBilledForCustomer are touched. Periods without a customer are
						// skipped.
						if( invoiceLine.hasValue( "TimeBilledForCustomer" )
								&& !invoiceLine.getValue( "TimeBilledForCustomer" ).isNull() )
						{
							DocumentLink customerLink = invoiceLine.documentLinkValue( "TimeBilledForCustomer" );

							DateTime[] timeFrame = InvoiceHeader.getInvoiceDateFrame( invoiceHeader );

							DateTime begin = timeFrame[0];
							DateTime end = timeFrame[1];

							CollectionDocument tts = getTimeTrackings( jobDoc,
																		null,
																		begin,
																		end,
																		null,
																		false,
																		null );

							Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( tts );

							for( TimeTracking ttUtil : timeTrackingUtils )
							{
								int periodCount = ttUtil.getPeriodCount();
								for( int p = 0; p < periodCount; p++ )
								{
									// getCustomer(p) and getTimeBit(p) address the same period
									// index, so the setters below write into the record that owns
									// period p.
									DocumentLink periodCustomer = ttUtil.getCustomer( p );

									Document ttDoc = ttUtil.getTimeBit( p );

									// Customer
									if( periodCustomer != null )
									{
										if( customerLink.equals( periodCustomer ) )
										{
											if( !mark )
											{
												TimeTracking.setBilled( ttDoc, p, markBilled );
												if( markInvoice )
													TimeTracking.setInvoice( ttDoc, p,
																				new Value( Value.TYPE_DOCUMENT_LINK ).documentLinkValue() );
											}
											else
											{
												TimeTracking.setBilled( ttDoc, p, markBilled );
												if( markInvoice )
													TimeTracking.setInvoice( ttDoc, p,
																				invoiceHeader.createDocumentLink() );
											}
										}
									}
								}

							}

						}

						if( jobDoc != null )
						{
							// Only the existence of TakePriceFromPeriodOccupation on the header's
							// template is tested, not its value.
							boolean takePriceFromPeriodOccupation = false;
							if( invoiceHeader != null && invoiceHeader.hasValue( "TakePriceFromPeriodOccupation" ) )
							{
								takePriceFromPeriodOccupation = true;
							}

							if( takePriceFromPeriodOccupation )
							{

								// here are also the checked

								DocumentLink invoiceLink = invoiceHeader.createDocumentLink();

								DateTime[] timeFrame = InvoiceHeader.getInvoiceDateFrame( invoiceHeader );

								DateTime begin = timeFrame[0];
								DateTime end = timeFrame[1];

								CollectionDocument tts = getTimeTrackings( jobDoc,
																			null,
																			begin,
																			end,
																			null,
																			false,
																			null );

								Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( tts );

								for( TimeTracking ttUtil : timeTrackingUtils )
								{
									int periodCount = ttUtil.getPeriodCount();

									for( int p = 0; p < periodCount; p++ )
									{
										DocumentLink periodInvoice = ttUtil.getInvoice( p );
										DocumentLink periodInvoiceLine = ttUtil.getInvoiceLine( p );

										Document ttDoc = ttUtil.getTimeBit( p );

										if( invoiceLink != null && periodInvoice != null )
										{
											if( invoiceLink.equals( periodInvoice ) )
											{
												// also possible checked
												// and canceled earlier
												if( !mark )
												{
													// Only periods with no invoice line or with this
													// line are changed, so periods billed through
													// another line of the same invoice keep their marks.
													if( periodInvoiceLine == null
															|| periodInvoiceLine.equals( invoiceLine.createDocumentLink() ) )
													{
														TimeTracking.setBilled( ttDoc, p, markBilled );
														if( markInvoice )
														{
															TimeTracking.setInvoice( ttDoc, p,
																						new Value( Value.TYPE_DOCUMENT_LINK ).documentLinkValue() );
															TimeTracking.setInvoiceLine(
																						ttDoc,
																						p,
																						new Value( Value.TYPE_DOCUMENT_LINK ).documentLinkValue() );
														}
													}
												}
												else
												{
													if( periodInvoiceLine == null
															|| periodInvoiceLine.equals( invoiceLine.createDocumentLink() ) )
													{

														TimeTracking.setBilled( ttDoc, p, markBilled );
														if( markInvoice )
														{
															TimeTracking.setInvoice( ttDoc, p,
																						invoiceHeader.createDocumentLink() );
															TimeTracking.setInvoiceLine( ttDoc, p,
																							invoiceLine.createDocumentLink() );
														}
													}
												}

											}
										}
										else if( invoiceLink != null && periodInvoice == null
												&& ttUtil.getChecked( p ) )
										{
											// Checked periods without an invoice are claimed for
											// this invoice and line when marking; when unmarking
											// with markInvoice, their links are set to empty
											// values. Billed follows markBilled in both cases.
											TimeTracking.setBilled( ttDoc, p, markBilled );

											if( mark )
											{
												if( markInvoice )
												{
													TimeTracking.setInvoice( ttDoc, p, invoiceHeader.createDocumentLink() );
													TimeTracking.setInvoiceLine( ttDoc, p,
																					invoiceLine.createDocumentLink() );
												}
											}
											else
											{
												if( markInvoice )
												{
													TimeTracking.setInvoice( ttDoc, p,
																				new Value( Value.TYPE_DOCUMENT_LINK ).documentLinkValue() );
													TimeTracking.setInvoiceLine( ttDoc, p,
																					new Value( Value.TYPE_DOCUMENT_LINK ).documentLinkValue() );
												}
											}
										}
									}
								}
							}
						}
					}

				}
			}
		}

	}

	/**
	 * Returns the foreign invoice lines of the job whose CashUp equals alreadyBilled and whose
	 * foreign invoice is billed and dated inside the invoice's date frame; a null bound leaves
	 * that side open. If the ForeignInvoiceLine template lacks Job or Hours, an empty collection
	 * is returned and no query runs.
	 */
	public static CollectionDocument getJobLines( Document invoice, Document job, boolean alreadyBilled )
	{
		Application application = job.getApplication();
		CollectionDocument lines = new CollectionDocument( application );

		DocumentTemplate forTemp = application.getTemplate( "ForeignInvoiceLine" );

		if( forTemp.hasValue( "Job" ) && forTemp.hasValue( "Hours" ) )
		{
			DateTime[] timeFrame = InvoiceHeader.getInvoiceDateFrame( invoice );

			DateTime begin = timeFrame[0];
			DateTime end = timeFrame[1];

			Query query = new Query();
			query.setAccessControl( false );
			query.setDocumentType( "ForeignInvoiceLine" );
			query.add( Query.exp( "ForeignInvoiceLine.Job", "=", new Value( job.createDocumentLink() ) ) );
			// alreadyBilled picks cashed-up lines (true) or lines still to be cashed up (false);
			// callers pass the opposite of the mark they are about to set.
			query.add( Query.exp( "ForeignInvoiceLine.CashUp", "=", new Value( alreadyBilled ) ) );
			query.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );
			query.add( Query.exp( "ForeignInvoice.InvoiceStatus",
									"=",
									new Value( InvoiceStatus.BILLED.toString() ) ) );
			if( begin != null )
				query.add( Query.exp( "ForeignInvoice.InvoiceDate", ">=", new Value( begin ) ) );
			if( end != null )
				query.add( Query.exp( "ForeignInvoice.InvoiceDate", "<=", new Value( end ) ) );

			lines = application.performQuery( query );

		}

		return lines;
	}

	/**
	 * Opens a dialog that lists the gaps found by compareTravelsAndTimes and offers an OK
	 * checkbox, preset to true only when no gap was found. Confirm writes the checkbox into the
	 * invoice's TravelTimesChecked field, saves the invoice and closes the dialog; Cancel only
	 * closes it. A DuplicateValueException while building the data document ends the method
	 * without a dialog.
	 */
	public static void displayDateCheckView( Document invoice, View view )
	{
		Application application = invoice.getApplication();

		// Transient document backing the dialog: OK is bound to the checkbox, and Invoice holds
		// the link the action listener follows after the method has returned.
		Document data = new Document( application );

		boolean ok = false;

		List<LocalizedString> messages = compareTravelsAndTimes( invoice );

		if( messages.size() < 1 )
		{
			ok = true;
		}

		try
		{
			data.addValue( "OK", new Value( ok ), false );
			data.addValue( "Invoice", new Value( invoice.createDocumentLink() ), false );

			View activeView = application.getViewManager().createView();
			activeView.setDocument( data );
			activeView.setCaption( application.getCaption(
															"Application", "Confirm correctness of times" ) );

			// Components start at grid row 4: the label and the checkbox share it, and the buttons
			// sit on the next row in columns 1 and 3.
			int row = 4;

			ViewComponent component;

			Log currentLog = new Log();
			if( messages.size() > 0 )
			{
				for( int i = 0; i < messages.size(); i++ )
				{
					currentLog.log( Log.WARNING, messages.get( i ) );
				}

			}
			else
			{
				currentLog.log( Log.INFO, new LocalizedString( "Application", "Times and travels correct" ) );
			}

			if( currentLog != null && currentLog.size() > 0 )
				activeView.showLog( currentLog, false );

			// Label-OK
			component = activeView.createViewComponent( (byte) 1, "Label_OK", 0, row, 1, 1 );
			( (LabelComponent) component ).setCaption( application.getCaption(
																				"Application", "Please set correct flag" )
					+ ": " );
			activeView.install( component );

			// Checkbox-OK
			component = activeView.createViewComponent( (byte) 3, "OK", 1, row, 1, 1 );
			activeView.install( component );

			row++;

			// Confirm
			component = activeView.createViewComponent( (byte) 2, "Confirm", 1, row, 1, 1 );
			( (LabelComponent) component ).setCaption( "OK" );
			( (ButtonComponent) component ).setOnAction( "actionEvent:" + "Confirm" );
			activeView.install( component );

			// Cancel
			component = activeView.createViewComponent( (byte) 2, "Cancel", 3, row, 1, 1 );
			( (LabelComponent) component ).setCaption( application.getCaption(
																				"Application", "Cancel" ) );
			( (ButtonComponent) component ).setOnAction( "actionEvent:" + "Cancel" );
			activeView.install( component );

			activeView.setActionListener( new ExtendedActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
					throws Exception
				{
					// The listener reads its state from the view's document, not from the
					// enclosing method's variables, because it runs later on a button action.
					View view = (View) e.getSource();
					Document data = view.getDocument();

					if( e.getActionCommand().equals( "Confirm" ) )
					{
						boolean ok = data.booleanValue( "OK" );
						Document invoice = data.followLink( "Invoice" );
						// The flag is saved and the view closed only when the invoice has a
						// TravelTimesChecked field; otherwise Confirm leaves the dialog open.
						if( invoice.hasValue( "TravelTimesChecked" ) )
						{
							invoice.setValue( "TravelTimesChecked", ok );
							invoice.save( true, false );
							view.getApplication().close( view );
						}
					}
					else if( e.getActionCommand().equals( "Cancel" ) )
					{
						view.getApplication().close( view );
					}
				}
			} );

			application.show( activeView );
		}
		catch( DuplicateValueException ex )
		{
		}
	}

	/**
	 * Cross-checks employee days between times and travels on the invoice. Job lines add a (date,
	 * employee) key for each period with a location on unbilled records of this invoice. Travel
	 * lines add one key per calendar day the travel covers. Keys found on one side only become
	 * messages. The messages are sorted by their localized text through a TreeMap, so messages
	 * with identical text appear once. When overbilling is allowed, the list is returned empty
	 * without any lookup.
	 */
	public static List<LocalizedString> compareTravelsAndTimes( Document invoice )
	{
		List<LocalizedString> messages = new ArrayList<LocalizedString>( );

		Application application = invoice.getApplication();
		Projectile projectile = application.getComponentOfType( Projectile.class );

		DateTime begin = null;
		if( !invoice.getValue( "DateBegin" ).isNull() )
			begin = invoice.dateValue( "DateBegin" );
		DateTime end = null;
		if( !invoice.getValue( "DateEnd" ).isNull() )
			end = invoice.dateValue( "DateEnd" );

		Set<SimpleCompoundKey> timeDates = new HashSet<SimpleCompoundKey>( );
		Set<SimpleCompoundKey> travelDates = new HashSet<SimpleCompoundKey>( );

		ValueList invoiceLines = invoice.collectionValue( "InvoiceLines" );

		// The comparison is done only when overbilling is not allowed; the else branch returns the
		// still empty list.
		if( !projectile.getSettings().getAllowOverBilling() )
		{

			for( int i = 0; i < invoiceLines.size(); i++ )
			{
				DocumentLink link = invoiceLines.get( i ).documentLinkValue();
				link.setAccessControl( false );

				Document invoiceLineDoc = null;
				try
				{
					invoiceLineDoc = application.getDocument( link );

					if( !invoiceLineDoc.getValue( "Source" ).isNull() )
					{
						DocumentLink sourceLink = invoiceLineDoc.documentLinkValue( "Source" );

						if( sourceLink.getType().equals( "Job" ) )
						{
							Document jobDoc = invoiceLineDoc.followLink( "Source" );

							// Takes records assigned to this invoice and not yet billed, within
							// the invoice's dates; unassigned records are not considered.
							CollectionDocument tts = getTimeTrackings( jobDoc,
																		invoice,
																		begin,
																		end,
																		false,
																		false,
																		null );

							Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( tts );

							for( TimeTracking ttUtil : timeTrackingUtils )
							{
								Document employee = ttUtil.getEmployee();

								int max = ttUtil.getPeriodCount();
								for( int p = 0; p < max; p++ )
								{
									// Only periods with a location count as days of presence;
									// periods without one add no key.
									String location = ttUtil.getLocation( p );

									if( location != null )
									{
										DateTime date = ttUtil.getTimeBit( p ).dateValue( "Date" );

										// The key pairs the record's Date with the employee, so a
										// day with several located periods still adds a single set
										// entry.
										SimpleCompoundKey sck = new SimpleCompoundKey( date, employee.createDocumentLink() );
										timeDates.add( sck );
									}
								}
							}
						}
						else if( sourceLink.getType().equals( "Travel" ) )
						{
							Document travelDoc = invoiceLineDoc.followLink( "Source" );
							DocumentLink employeeLink = travelDoc.documentLinkValue( "Employee" );

							// The travel range is widened to whole days: from the start of
							// TimeBegin's day to one second before the end of TimeEnd's day. The
							// loop below then adds one key per calendar day. Example: a travel
							// from a Monday afternoon to a Wednesday morning yields keys for
							// Monday, Tuesday and Wednesday.
							DateTime tBegin = travelDoc.dateTimeValue( "TimeBegin" );
							tBegin.setMidnight( false );

							DateTime tEnd = travelDoc.dateTimeValue( "TimeEnd" );
							tEnd.setMidnight( true );
							tEnd.add( Calendar.SECOND, -1 );

							DateTime rangeDate = new DateTime( tBegin );
							// Each key gets its own DateTime copy because rangeDate is moved
							// forward in place after every add.
							while( rangeDate.compare( tEnd ) <= 0 )
							{
								SimpleCompoundKey sck = new SimpleCompoundKey( new DateTime( rangeDate ), employeeLink );
								travelDates.add( sck );
								rangeDate.add( Calendar.DAY_OF_MONTH, 1 );
							}
						}
					}
				}
				catch( DatastoreException ex )
				{
					application.log( ex );
				}
				catch( AccessException ex )
				{
				}
			}

		}
		else
		{
			// Overbilling is allowed, so that is not required
			return messages;
		}

		// Keyed by the localized text, so the output is in text order and repeated texts collapse
		// into one message.
		SortedMap<String, LocalizedString> sortset = new TreeMap<String, LocalizedString>( );
		for( SimpleCompoundKey sck : timeDates )
		{
			if( !travelDates.contains( sck ) )
			{
				DateTime date = (DateTime) sck.get( 0 );
				DocumentLink empLink = (DocumentLink) sck.get( 1 );
				String temp =
						"For $0 and date $1 there is no corresponding travel document included in this invoice";
				LocalizedString ls = new LocalizedString( "Application", temp,
															application.getCaption( empLink ),
															date.getDateString() );
				sortset.put( ls.toString( application ), ls );
			}
		}
		
		for( SimpleCompoundKey sck : travelDates )
		{
			if( !timeDates.contains( sck ) )
			{
				DateTime date = (DateTime) sck.get( 0 );
				DocumentLink empLink = (DocumentLink) sck.get( 1 );
				String temp =
						"For $0 and date $1 there is no corresponding time tracking document included in this invoice";
				LocalizedString ls = new LocalizedString( "Application", temp,
															application.getCaption( empLink ),
															date.getDateString() );
				sortset.put( ls.toString( application ), ls );
			}
		}
		
		// Copies the sorted messages into the result list in key order.
		for( String s : sortset.keySet() )
		{
			messages.add( sortset.get( s ) );
		}

		return messages;
	}

	/**
	 * Calls rightsChanged on each line document shown in the edit list found under lineField in
	 * the view, so their rights are recomputed. It does nothing for a null view, a missing
	 * component or a sub view that is not an edit list. Load errors for single rows are logged and
	 * the loop goes on.
	 */
	public static void rightsChangePositions( View view, String lineField )
	{
		boolean skipPositions = false;

		if( view != null )
		{
			Application application = view.getApplication();

			ViewComponent c = view.get( lineField );
			if( c == null )
			{
				skipPositions = true;
			}
			else if( c instanceof ParentComponent )
			{
				View subView = ( (ParentComponent) c ).getSubView();
				if( !( (Object) subView instanceof EditListView ) )
				{
					skipPositions = true;
				}
				else
				{
					EditListView listView = (EditListView) (Object) subView;
					// An empty list sets skipPositions and so skips the loop.
					if( listView.size() < 1 )
					{
						skipPositions = true;
					}

					if( !skipPositions )
					{
						for( int i = 0; i < listView.size(); i++ )
						{
							// Rights might have changed
							try
							{
								Document line = ( (EditListView) (Object) subView ).getDocument( i );
								line.rightsChanged();
							}
							catch( DatastoreException ex )
							{
								application.log( ex );
							}
							catch( AccessException ex )
							{
								application.log( ex );
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Bills an invoice. It recomputes totals, sets BILLED, books the line amounts onto
	 * confirmation lines, then walks every line and updates its source: project state, ticket, job
	 * hours and time marks, resource usage, cash-up flags, travels with drives and receipts, item
	 * sheet amounts. Along the way it sums preliminary-invoice amounts. Afterwards it creates the
	 * payment, takes an external id, saves the header, refreshes line rights, runs the configured
	 * exports and updates project totals. Each error is logged and billing continues.
	 */
	public static void billInvoice( Application application, Document invoiceHeader, View view )
	{
		Projectile projectile = application.getComponentOfType( Projectile.class );
		InvoiceHeader invUtil = new InvoiceHeader( invoiceHeader );

		// before actually setting invoice to billed
		updateInvoice( invoiceHeader );

		// Status is set before the line loop, so code reached from the lines already sees the
		// header as BILLED; it is set again right before the final save.
		invoiceHeader.setValue( "InvoiceStatus", new Value( InvoiceStatus.BILLED.toString() ) );

		// true adds each line's AmountExternal to its confirmation line's InvoiceAmount; see
		// calculateInvoiceAmountsForConfirmation.
		calculateInvoiceAmountsForConfirmation( application, invoiceHeader, true );

		double preliminaryInvoiceAmount = 0.0;

		// gehe durch alle Zeilen
		ValueList invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );
		// When receipts are billed on their own, the travel branch below leaves a travel's
		// receipts unmarked.
		boolean billReceiptsIndependently =
				projectile.getProjectileDefault().getBillReceiptsIndependently();
		for( int i = 0; i < invoiceLines.size(); i++ )
		{
			Value lineKey = new Value( invoiceLines.get( i ).documentLinkValue() );
			DocumentLink link = lineKey.documentLinkValue();
			link.setAccessControl( false );

			Document invoiceLineDoc = null;
			try
			{
				invoiceLineDoc = application.getDocument( link );
			}
			catch( DatastoreException ex )
			{
				application.log( ex );
			}
			catch( AccessException ex )
			{
				application.log( ex );
			}

			if( invoiceLineDoc != null )
			{
				Document sourceDoc = null;

				// hole etwas, mit dem wir arbeiten
				try
				{
					DocumentLink sourceLink =
							invoiceLineDoc.getValue( "Source" ).documentLinkValue();

					// A line without a Source, or whose source is missing, skips all source
					// updates but still counts toward the preliminary amount below.
					if( sourceLink != null )
					{
						sourceLink.setAccessControl( false );
						sourceDoc = application.getDocument( sourceLink, true );
					}
				}
				catch( DataNotFoundException ex )
				{
				}
				catch( AccessException ex )
				{
					application.log( ex );
				}

				// Quellobjekt ist vorhanden
				if( sourceDoc != null )
				{
					// Es ist ein Projekt und der Status ist vorhanden
					// Eigentlich immer ProjektInfo
					if( sourceDoc.getType().equals( "Project" )
							&& invoiceLineDoc.hasValue( "SourceState" )
							&& J.notNull( invoiceLineDoc.getValue( "SourceState" ) ) )
					{
						try
						{
							// For project lines, the linked SourceState document gets Billed = 1;
							// the project document itself is not changed here.
							Document state = invoiceLineDoc.followLink( "SourceState" );
							state.setValue( "Billed", "1" );
							state.save( true );

						}
						catch( DatastoreException e )
						{
							application.log( e );
						}
						catch( ApplicationException e )
						{
							application.log( e );
						}
						catch( AccessException e )
						{
							application.log( e );
						}
					}

					// deduct the ticket and update its status
					if( sourceDoc.getType().equals( "Ticket" ) )
					{
						// A ticket source gets Status 22 and Deducted 1 and is saved; failures are
						// logged.
						sourceDoc.setValue( "Status",
											"22" );
						sourceDoc.setValue( "Deducted", "1" );

						try
						{
							sourceDoc.save( true );
						}
						catch( DatastoreException e )
						{
							application.log( e );
						}
						catch( ApplicationException e )
						{
							application.log( e );
						}
					}

					if( sourceDoc.getType().equals( "Job" ) )
					{
						// Anpassen von Stundenabrechnung
						Value billNow = invoiceLineDoc.getValue( "Hours" );
						// InitialHours and JobBilledTime are read only when both fields exist;
						// otherwise the JobBilledTime update below is skipped.
						Value initialBilled = null;
						Value jobRealBilled = null;

						// only if the job was included with a true value, there
						// should be this values in the invoice-line and job.
						if( invoiceLineDoc.hasValue( "InitialHours" )
								&& sourceDoc.hasValue( "JobBilledTime" ) )
						{
							initialBilled = invoiceLineDoc.getValue( "InitialHours" );
							jobRealBilled = sourceDoc.getValue( "JobBilledTime" );
						}

						// billedTime muss jetzt berechnet werden
						Query query = Query.create( false, "InvoiceLine" );
						// BilledTime is recomputed from scratch, not incremented. It is the Hours
						// of positive lines for this job on other billed invoices, plus positive
						// lines at other positions of this invoice, plus this line's Hours.
						// Example: 5 h on an earlier billed invoice, 2 h on another position here
						// and 3 h now give BilledTime 10.
						query.add( "Source", "=", new Value( sourceDoc.createDocumentLink() ) );
						query.add( "Hours", ">", new Value( 0.0 ) );
						query.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
						query.add( Query.exp(
												"InvoiceHeader.InvoiceStatus",
												"=",
												new Value( InvoiceStatus.BILLED.toString() ) ) );
						query.add( "Invoice", "!=", invoiceLineDoc.getValue( "Invoice" ) );

						CollectionDocument billedLines = application.performQuery( query );

						query = Query.create( false, "InvoiceLine" );
						query.add( "Source", "=", new Value( sourceDoc.createDocumentLink() ) );
						query.add( "Hours", ">", new Value( 0.0 ) );
						query.add( "Position", "!=", invoiceLineDoc.getValue( "Position" ) );
						query.add( "Invoice", "=", invoiceLineDoc.getValue( "Invoice" ) );
						// The second result is appended to the first, so both sets of lines are
						// summed in the single loop below.
						billedLines.add( application.performQuery( query ), false );

						double billedHours = 0;
						for( int l = 0; l < billedLines.getDocumentCount(); l++ )
							billedHours += billedLines.getDocument( l ).doubleValue( "Hours" );

						double addHours = billNow.doubleValue();

						// set new time
						sourceDoc.setValue( "BilledTime", new Value( billedHours + addHours ) );

						// only if this values is set
						if( initialBilled != null && jobRealBilled != null )
						{
							// JobBilledTime grows by this line's Hours, but by at most
							// InitialHours. Example: with InitialHours 4, billing 3 h adds 3 and
							// billing 6 h adds 4.
							double initialBilledHours = initialBilled.doubleValue();
							double jobRealBilledHours = jobRealBilled.doubleValue();

							// handle the logging to get the real amount of
							// billed hours from the invoice
							if( addHours < initialBilledHours )
							{

								sourceDoc.setValue( "JobBilledTime", new Value( jobRealBilledHours + addHours ) );
							}
							else
							{

								sourceDoc.setValue( "JobBilledTime", new Value( jobRealBilledHours + initialBilledHours ) );
							}
						}

						try
						{
							// Continue even if exception happens
							sourceDoc.save( true );
							Job.updateWorkflowInformation( sourceDoc );
						}
						catch( DatastoreException ex )
						{
							application.log( ex );
						}
						catch( ApplicationException ex )
						{
							application.log( ex );
						}

						// Marks the job's time records: mark, markInvoice and markBilled all true,
						// init false, so only records already linked to this header are set
						// billed.
						markUnmarkTimes( invoiceLineDoc,
											invoiceHeader,
											true,
											true,
											true,
											false );

						try
						{
							// Period-level marking runs after record-level marking; its exceptions
							// are caught here so the remaining lines are still processed.
							markUnmarkTimePeriods( invoiceLineDoc, invoiceHeader, true, true, true );
						}
						catch( AccessException ex )
						{
							application.log( ex );
						}
						catch( DatastoreException ex )
						{
							application.log( ex );
						}
						catch( ApplicationException ex )
						{
							application.log( ex );
						}
					}
					else if( sourceDoc.getType().equals( "ResourceUsage" ) )
					{
						// Anpassen von Stundenabrechnung
						// ResourcUsage addieren
						Value billed = sourceDoc.getValue( "BilledTime" );
						// Resource usage simply adds this line's Hours to the stored BilledTime,
						// unlike jobs, where BilledTime is recomputed from all lines.
						Value billNow = invoiceLineDoc.getValue( "Hours" );

						double billedHours = billed.doubleValue();
						double addHours = billNow.doubleValue();

						sourceDoc.setValue( "BilledTime", new Value( billedHours + addHours ) );

						// Continue even if exception happens
						try
						{
							sourceDoc.save( true );
						}
						catch( DatastoreException ex )
						{
							application.log( ex );
						}
						catch( ApplicationException ex )
						{
							application.log( ex );
						}
					}
					else if( sourceDoc.hasValue( "CashUp" ) )
					{
						// Cash-up hinzufuegen
						// Es gibt kein Kennzeichen Abgerechnet fuer Reisen
						// Fahrten und Belegen

						if( !sourceDoc.getType().equals( "Travel" ) )
						{

							// Sources other than travels, such as receipts, drives or item sheets
							// with a CashUp field, are flagged as cashed up.
							sourceDoc.setValue( "CashUp", new Value( true ) );
							try
							{
								// Actions are off for this save and switched back on in each
								// catch, since there is no finally block.
								sourceDoc.getDatastore().activateActions( false );
								sourceDoc.save( true );
								sourceDoc.rightsChanged();
								sourceDoc.getDatastore().activateActions( true );
							}
							catch( DatastoreException ex )
							{
								sourceDoc.getDatastore().activateActions( true );
								application.log( ex );
							}
							catch( ApplicationException ex )
							{
								sourceDoc.getDatastore().activateActions( true );
								application.log( ex );
							}
						}
						else
						{
							// A travel split into project parts has only the first part for the
							// invoice's project marked. The travel itself, its drives and its
							// receipts are left unchanged.
							if( sourceDoc.hasValue( "TravelProjectParts" ) &&
									sourceDoc.collectionValue( "TravelProjectParts" ).size() >= 1 )
							{
								// only the project part of the travel belonging
								// to the invoice project is marked as billed

								Query query = new Query();
								query.setAccessControl( false );
								query.setDocumentType( "TravelProjectPart" );
								query.add( Query.exp( "Travel", "=", new Value(
																				new DocumentLink( sourceDoc ) ) ) );
								query.add( Query.exp( "Project", "=", invoiceHeader.getValue( "Project" ) ) );
								CollectionDocument parts = application.performQuery( query );

								if( parts.getDocumentCount() > 0 )
								{
									Document partDoc = parts.getDocument( 0 );
									partDoc.setValue( "CashUp", new Value(
																			true ) );
									try
									{
										partDoc.save( true );
									}
									catch( DatastoreException ex )
									{
										application.log( ex );
									}
									catch( ApplicationException ex )
									{
										application.log( ex );
									}
								}
							}
							else
							{
								// mark the travel, its drives and (unless
								// billed independently) its receipts as billed

								sourceDoc.setValue( "CashUp", new Value( true ) );
								try
								{
									sourceDoc.save( true );
									sourceDoc.rightsChanged();
								}
								catch( DatastoreException ex )
								{
									application.log( ex );
								}
								catch( ApplicationException ex )
								{
									application.log( ex );
								}

								// Drives are always marked; receipts are marked only when they are
								// not billed independently. A drive or receipt that cannot be
								// loaded is skipped after logging.
								ValueList receipts = sourceDoc.collectionValue( "Receipts" );
								ValueList drives = sourceDoc.collectionValue( "Drives" );

								for( int j = 0; j < drives.size(); j++ )
								{
									Value driveKey = new Value( drives.get( j ).documentLinkValue() );
									DocumentLink driveLink = driveKey.documentLinkValue();
									driveLink.setAccessControl( false );

									Document driveDoc = null;
									try
									{
										driveDoc = application.getDocument( driveLink, true );
									}
									catch( DatastoreException ex )
									{
										application.log( ex );
									}
									catch( AccessException ex )
									{
										application.log( ex );
									}

									if( driveDoc != null )
									{
										driveDoc.setValue( "CashUp", new Value(
																				true ) );
										try
										{
											driveDoc.save( true );
											driveDoc.rightsChanged();
										}
										catch( DatastoreException ex )
										{
											application.log( ex );
										}
										catch( ApplicationException ex )
										{
											application.log( ex );
										}
									}
								}

								if( !billReceiptsIndependently )
								{
									for( int k = 0; k < receipts.size(); k++ )
									{
										Value receiptKey = new Value(
																		receipts.get( k ).documentLinkValue() );
										DocumentLink receiptLink =
												receiptKey.documentLinkValue();
										receiptLink.setAccessControl( false );

										Document receiptDoc = null;
										try
										{
											receiptDoc = application.getDocument( receiptLink, true );
										}
										catch( DatastoreException ex )
										{
											application.log( ex );
										}
										catch( AccessException ex )
										{
											application.log( ex );
										}

										if( receiptDoc != null )
										{
											receiptDoc
														.setValue( "CashUp",
																	new Value(
																				true ) );
											try
											{
												receiptDoc.save( true );
												receiptDoc.rightsChanged();
											}
											catch( DatastoreException ex )
											{
												application.log( ex );
											}
											catch( ApplicationException ex )
											{
												application.log( ex );
											}
										}
									}
								}
							}
						}
					}

					// Mark ItemSheet Fields accordingly
					if( sourceDoc.getType().equals( "ItemSheet" ) &&
						sourceDoc.hasValue( "PercentageBilled" ) &&
						sourceDoc.hasValue( "BilledAmount" ) &&
						sourceDoc.hasValue( "UnbilledAmount" ) )
					{
						double sourceAmount = sourceDoc.doubleValue( "AmountTotal" );
						double positionAmount = invoiceLineDoc.doubleValue( "AmountExternal" );

						sourceDoc.setValue( "BilledAmount",
											sourceDoc.doubleValue( "BilledAmount" ) + positionAmount );

						double unbilledAmount = sourceAmount - sourceDoc.doubleValue( "BilledAmount" );
						if( unbilledAmount < 0 )
							sourceDoc.setValue( "UnbilledAmount", 0.0 );
						else
							sourceDoc.setValue( "UnbilledAmount", unbilledAmount );

						double percentageBilled = 0;
						double billedAmount = sourceDoc.doubleValue( "BilledAmount" );
						// A total of 0 leaves the percentage at 0, so CashUp is cleared.
						if( sourceAmount != 0 )
							percentageBilled = billedAmount / sourceAmount * 100;

						sourceDoc.setValue( "PercentageBilled", percentageBilled );

						if( percentageBilled < 100 )
							sourceDoc.setValue( "CashUp", false );

						try
						{
							sourceDoc.save( true );
						}
						catch( DatastoreException ex )
						{
							application.log( ex );
						}
						catch( ApplicationException ex )
						{
							application.log( ex );
						}
					}

				}

				// AmountExternal of lines flagged PreliminaryInvoice or ChargingPreliminaryInvoice
				// is collected here and added to the project's PreliminaryInvoiceAmount after the
				// loop.
				if(
						invoiceLineDoc.hasValue( "PreliminaryInvoice" ) &&
						!invoiceLineDoc.getValue( "PreliminaryInvoice" ).isNull() &&
						invoiceLineDoc.booleanValue( "PreliminaryInvoice" )
					)
				{
					preliminaryInvoiceAmount += invoiceLineDoc.doubleValue( "AmountExternal" );
				}

				if(
						invoiceLineDoc.hasValue( "ChargingPreliminaryInvoice" ) &&
						!invoiceLineDoc.getValue( "ChargingPreliminaryInvoice" ).isNull() &&
						invoiceLineDoc.booleanValue( "ChargingPreliminaryInvoice" )
					)
				{
					preliminaryInvoiceAmount += invoiceLineDoc.doubleValue( "AmountExternal" );
				}

			}

		}

		// The payment is created after all sources are updated and before the header's final save.
		Payment.createPayment( invoiceHeader,
								projectile,
								100.0,
								false );

		// Instantiate KHK once also for null check
		KHK khk = projectile.getKHK();
		// An external invoice id is fetched only when that component exists and allows exporting
		// invoices, and it is stored only if the header has a KHKInvoiceId field.
		if( khk != null && khk.allowExportInvoices() )
		{
			try
			{
				String khkId = khk.getKHKInvoiceId( invoiceHeader );

				if( invoiceHeader.hasValue( "KHKInvoiceId" ) )
					invoiceHeader.setValue( "KHKInvoiceId", khkId );

			}
			catch( ApplicationException ex )
			{
				application.log( ex );
			}
		}

		// Copy Invoice ID to Description
		if( invoiceHeader.hasValue( "KHKInvoiceId" ) )
		{
			DocumentTemplate template = application.getTemplate( "InvoiceHeader" );
			// The CopyToDescription property on the template field decides whether Description
			// takes over the id; the property may be missing, which leaves Description as it is.
			Value copyKHKProperty = template.getField( "KHKInvoiceId" ).getProperty(
																						"CopyToDescription" );
			if( copyKHKProperty != null && copyKHKProperty.booleanValue() )
			{
				invoiceHeader.setValue( "Description", invoiceHeader.getValue( "KHKInvoiceId" ) );
			}
		}

		try
		{
			invoiceHeader.setValue( "InvoiceStatus", new Value( InvoiceStatus.BILLED.toString() ) );
			invoiceHeader.save( true );

			invoiceHeader.rightsChanged();
		}
		catch( DatastoreException ex )
		{
			application.log( ex );

			// On a datastore failure whose root cause reports a duplicate entry for the
			// Description key, a new number is taken by autoNumber and the header saved again. A
			// failure of that retry is only logged.
			try
			{
				// invoice number already taken: assign the next one
				if( ex.getRootCause().getMessage().indexOf( "Duplicate entry" ) > -1
						&& ex.getRootCause().getMessage().indexOf(
																	"for key 'pDescription'" ) > -1 )
				{

					// autoNumber replaces Description, so the retried save no longer clashes on
					// the taken number.
					invoiceHeader.autoNumber( "Description" );
					invoiceHeader.save( true );
					invoiceHeader.rightsChanged();
				}

			}
			catch( Exception ex2 )
			{
				application.log( ex2 );
			}

		}
		catch( ApplicationException ex )
		{
			application.log( ex );
		}

		// Passing a null view is allowed; rightsChangePositions then does nothing.
		rightsChangePositions( view, "InvoiceLines" );

		// KHK export
		if( khk != null && khk.allowExportInvoices() )
		{
			try
			{
				khk.writeInvoiceData( invoiceHeader, false );
			}
			catch( DatastoreException ex )
			{
				application.log( ex );
			}
			catch( IOException ex )
			{
				application.log( ex );
			}
		}

		// Agenda export
		Document agendaConfig = projectile.getCustomization( "Agenda" );
		// Booking through InvoiceHeaderUtil happens only when the Agenda customization exists.
		if( agendaConfig != null )
		{
			InvoiceHeaderUtil.bookInvoice( invoiceHeader );
		}

		// BilledAmounts is recomputed as the sum of InvoiceAmount (the net sum) over the project's
		// invoice headers with status BILLED, which includes this header once its status has been
		// saved.
		Document project = invUtil.getProjectDocument();
		if( project != null && project.hasValue( "BilledAmounts" ) )
		{

			double billedAmounts = 0.0;

			// get all billed invoices
			Vector queryProjectExpressions = new Vector(  );
			QueryExpression queryExpression = new QueryExpression( "InvoiceStatus" , (byte)0, new Value( InvoiceStatus.BILLED.toString() ) );
			queryProjectExpressions.addElement( queryExpression );

			Project projectUtil = new Project( project );
			CollectionDocument billedInvoices = projectUtil.getActualOfType( false, false, "InvoiceHeader", queryProjectExpressions, null );

			for( int ii = 0; ii < billedInvoices.getDocumentCount(); ii++ )
			{
				billedAmounts += billedInvoices.getDocument( ii ).doubleValue( "InvoiceAmount" );
			}

			project.setValue( "BilledAmounts", new Value( billedAmounts ) );
			// save with all actions deactivated
			try
			{
				// The project is saved on the Default datastore with actions off, and actions are
				// switched on again in each catch.
				application.getDatastore( "Default" ).activateActions( false );
				project.save( true );
				application.getDatastore( "Default" ).activateActions( true );
			}
			catch( DatastoreException ex )
			{
				application.getDatastore( "Default" ).activateActions( true );
				application.log( ex );
			}
			catch( ApplicationException ex )
			{
				application.getDatastore( "Default" ).activateActions( true );
				application.log( ex );
			}

		}

		// Adding the value of preliminary invoice positions to the total sum
		// of all preliminary invoices
		if(
				( project != null ) &&
				(
				( project.hasValue( "PreliminaryInvoiceAmount" ) )
				) &&
				( preliminaryInvoiceAmount != 0.0 ) )
		{

			// PreliminaryInvoiceAmount accumulates: the amount of this invoice is added to the
			// stored value, an empty value counting as 0, and notification is off while setting
			// and saving.
			double preliminaryInvoiceAmountOld = 0.0;

			if( !project.getValue( "PreliminaryInvoiceAmount" ).isNull() )
				preliminaryInvoiceAmountOld = project.doubleValue( "PreliminaryInvoiceAmount" );

			try
			{
				project.setNotifyOn( false );
				project.setValue( "PreliminaryInvoiceAmount",
									new Value( preliminaryInvoiceAmountOld + preliminaryInvoiceAmount ) );
				project.save( true );
				project.setNotifyOn( true );
			}
			catch( DatastoreException ex )
			{
				application.log( ex );
			}
			catch( ApplicationException ex )
			{
				application.log( ex );
			}

		}

		ILVUtils.exportILVData( invoiceHeader, (byte) 0 );

		try
		{

			if( application.hasModule( "ExportDaedalus" ) )
			{
				// The external export runs only when the module is present and SkipExport, if the
				// field exists, is false. Maintenance invoices are exported a second time with the
				// INVOICE_MAINTENANCE type.
				boolean export = true;
				if( invoiceHeader.hasValue( "SkipExport" ) )
				{
					export = !invoiceHeader.booleanValue( "SkipExport" );
				}

				if( export )
				{
					ExportDaedalusModule module = (ExportDaedalusModule) Server.getServer().getModule( "ExportDaedalus" );
					module.exportDocument( invoiceHeader, false );
					if( !invoiceHeader.getValue( "BillingPeriod" ).isNull()
							&& invoiceHeader.stringValue( "BillingPeriod" ).equals( "Maintenance" ) )
					{
						module.exportDocument( invoiceHeader, false, "INVOICE_MAINTENANCE" );
					}
				}

			}
		}
		catch( Exception ex )
		{

			application.log( ex );

		}

	}

	// return true if the invoice can be billed
	public static boolean checkInvoiceBeforeBilling( Document invoiceHeader,
														View view,
														Application application,
														Projectile projectile,
														boolean testOnly )
		throws DatastoreException,
		NumberExceededException,
		AutoNumberException,
		ApplicationException
	{

		// Runs the checks in order and collects errors in one Log: grouping of all lines when the
		// header property asks for it, the maintenance split, and, unless overbilling is allowed,
		// whether included job hours still match the times. That last check returns early when any
		// error is logged. Unless testOnly, Description is numbered; the accounting export books
		// the invoice, in test mode as well. Then the debtor and the intercompany rebate line are
		// checked, the billing dates set, and further exports run. On failure outside test mode,
		// Description and the dates are reset and saved.
		ValueList invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );

		if( view != null && view.getLogView() != null )
			view.removeLog();

		boolean ok = true;
		Log currentLog = new Log();
		boolean checkGroupingPositions = false;
		// The header property may be missing or empty; both leave the grouping check off.
		Value checkGroup = invoiceHeader.getProperty( "CheckGroupingBeforeBilling" );
		if( checkGroup != null && !checkGroup.isNull() )
			checkGroupingPositions = checkGroup.booleanValue();

		if( checkGroupingPositions )
		{
			for( int i = 0; i < invoiceLines.size(); i++ )
			{
				DocumentLink link = invoiceLines.get( i ).documentLinkValue();
				link.setAccessControl( false );

				Document invoiceLineDoc = null;
				try
				{
					invoiceLineDoc = application.getDocument( link );

					// The loop stops at the first line whose template has InvoiceGroupingPosition
					// with no value. Load errors are logged and the loop continues with the next
					// line.
					if( invoiceLineDoc.hasValue( "InvoiceGroupingPosition" )
							&& invoiceLineDoc.getValue( "InvoiceGroupingPosition" ).isNull() )
					{
						currentLog.log(
										Log.ERROR,
										new LocalizedString( "Application",
																"Not all position have been grouped yet, please use grouping dialogue" ) );

						ok = false;
						break;
					}
				}
				catch( Exception ex )
				{
					application.log( ex );
				}
			}
		}

		// MaintenanceSplit
		if( !invoiceHeader.getValue( "BillingPeriod" ).isNull()
				&& invoiceHeader.stringValue( "BillingPeriod" ).equals( "Maintenance" ) )
		{
			for( int i = 0; i < invoiceLines.size(); i++ )
			{
				DocumentLink link = invoiceLines.get( i ).documentLinkValue();
				link.setAccessControl( false );

				Document invoiceLineDoc = null;
				try
				{
					invoiceLineDoc = application.getDocument( link );

					// Only manual lines need a split: lines with a Source and preliminary,
					// charging-preliminary or rounding lines are excluded before
					// MaintenancePosSplit is tested.
					boolean considerPosition = true;

					// position from project
					if( !invoiceLineDoc.getValue( "Source" ).isNull() )
						considerPosition = false;
					if( invoiceLineDoc.hasValue( "PreliminaryInvoice" )
							&& invoiceLineDoc.booleanValue( "PreliminaryInvoice" ) )
						considerPosition = false;
					if( invoiceLineDoc.hasValue( "ChargingPreliminaryInvoice" )
							&& invoiceLineDoc.booleanValue( "ChargingPreliminaryInvoice" ) )
						considerPosition = false;
					if( invoiceLineDoc.hasValue( "RoundingPosition" )
							&& invoiceLineDoc.booleanValue( "RoundingPosition" ) )
						considerPosition = false;

					if( considerPosition )
					{
						if( invoiceLineDoc.hasValue( "MaintenancePosSplit" )
								&& !invoiceLineDoc.booleanValue( "MaintenancePosSplit" ) )
						{

							currentLog.log(
											Log.ERROR,
											new LocalizedString( "Application",
																	"Not all positions have been split yet, please use splitting dialogue" ) );

							ok = false;
							break;
						}
					}
				}
				catch( Exception ex )
				{
					application.log( ex );
				}
			}
		}

		if( !projectile.getSettings().getAllowOverBilling() )
		{

			// The first pass sums Hours per job key over all lines, so a job spread over several
			// lines is compared with its total. Example: two lines of one job with 3 h and 2 h are
			// both checked against 5 h.
			Map<String, Double> includedJobTimeMap = new HashMap<String, Double>();

			// sum up the included hours per job
			for( int i = 0; i < invoiceLines.size(); i++ )
			{
				DocumentLink link = invoiceLines.get( i ).documentLinkValue();
				link.setAccessControl( false );

				Document invoiceLineDoc = null;
				try
				{
					invoiceLineDoc = application.getDocument( link );

					if( !invoiceLineDoc.getValue( "Source" ).isNull() )
					{
						DocumentLink sourceLink = invoiceLineDoc.documentLinkValue( "Source" );
						if( sourceLink.getType().equals( "Job" ) )
						{
							Document jobDoc = invoiceLineDoc.followLink( "Source" );

							// The job is identified by its Job field string, so lines pointing to
							// the same job document share one entry.
							String jobKey = jobDoc.stringValue( "Job" );
							double includedTime = invoiceLineDoc.doubleValue( "Hours" );

							Double jobSum = new Double( includedTime );
							if( includedJobTimeMap.containsKey( jobKey ) )
							{
								jobSum =
										new Double(
													jobSum.doubleValue() + includedJobTimeMap.get( jobKey ).doubleValue() );
							}

							includedJobTimeMap.put( jobKey, jobSum );

						}
					}
				}
				catch( DatastoreException ex )
				{
					application.log( ex );
				}
				catch( AccessException ex )
				{
					application.log( ex );
				}
			}

			// gehe durch alle Zeilen
			for( int i = 0; i < invoiceLines.size(); i++ )
			{
				DocumentLink link = invoiceLines.get( i ).documentLinkValue();
				link.setAccessControl( false );

				Document invoiceLineDoc = null;
				try
				{
					invoiceLineDoc = application.getDocument( link );

					if( !invoiceLineDoc.getValue( "Source" ).isNull() )
					{
						DocumentLink sourceLink = invoiceLineDoc.documentLinkValue( "Source" );

						if( sourceLink.getType().equals( "Job" ) )
						{
							Document jobDoc = invoiceLineDoc.followLink( "Source" );

							String jobKey = jobDoc.stringValue( "Job" );

							double includedTime = invoiceLineDoc.doubleValue( "Hours" );

							if( includedJobTimeMap.containsKey( jobKey ) )
							{
								// The summed hours replace the line's own hours; the map always
								// contains the key here unless the first pass failed to load this
								// line.
								includedTime = includedJobTimeMap.get( jobKey ).doubleValue();
							}

							// Lines whose template has HoursOriginal are not compared at all.
							if( !invoiceLineDoc.hasValue( "HoursOriginal" ) )
							{

								// booked positions need not to be checked
								boolean checkTime = true;
								if( invoiceLineDoc.hasValue( "ConfirmationLine" )
										&& !invoiceLineDoc.getValue( "ConfirmationLine" ).isNull() )
								{
									checkTime = false;
								}

								if( checkTime )
								{
									// timeTrackingsChanged returns true when the times are
									// unchanged, hence the negation below.
									boolean includedTimesUnchanged =
											timeTrackingsChanged( application,
																	jobDoc,
																	invoiceHeader,
																	includedTime );

									if( !includedTimesUnchanged )
									{
										currentLog.log(
														Log.ERROR,
														new LocalizedString( "Application",
																				"Times have been changed for invoice position $0 since job has been included",
																				invoiceLineDoc.getDisplayName() ) );

										ok = false;

									}

								}

							}
						}
					}
				}
				catch( DatastoreException ex )
				{
					application.log( ex );
				}
				catch( AccessException ex )
				{
					application.log( ex );
				}
			}

			// Any logged error, including those from the grouping and split checks, is shown in
			// the current view and ends the check with ok before numbering or exports. When
			// overbilling is allowed, this exit is not reached.
			if( currentLog != null && currentLog.size() > 0 )
			{
				application.getCurrentView().showLog( currentLog, false );
				return ok;
			}

		}

		// Both flags are properties of the Description field and default to false when the
		// property is missing.
		boolean generateDescriptionOnBilling =
				invoiceHeader.getProperty( "Description", "GenerateDescriptionOnBilling", new Value( false ) ).booleanValue();

		boolean emptyDescription = invoiceHeader.getValue( "Description" ).isNull()
				|| invoiceHeader.stringValue( "Description" ).trim().equals( "" );

		boolean autoNumberOnInclude = invoiceHeader.getProperty( "Description", "AutoNumberOnInclude", new Value( false ) ).booleanValue();

		// Numbering happens only for a real run, when one of the properties requests it and
		// Description is still empty, so an existing number is never replaced here.
		if( !testOnly && ( generateDescriptionOnBilling || autoNumberOnInclude ) && emptyDescription )
		{
			try
			{
				invoiceHeader.autoNumber( "Description" );
				invoiceHeader.save( true );
			}
			catch( Exception ex )
			{
				application.log( ex );
				// A constraint violation, for example a number already taken, gets one retry with
				// a new number. If that fails too, Description is emptied and saved, and billing
				// stops with false.
				if( (Object) ex instanceof ConstraintViolationException )
				{
					application.log( "creating new invoice number for "
							+ invoiceHeader.stringValue( "Description" ) + " ..." );

					try
					{
						invoiceHeader.autoNumber( "Description" );
						invoiceHeader.save( true );
						application.log( "success: " + invoiceHeader.stringValue( "Description" ) );
					}
					catch( Exception ex1 )
					{
						application.log( "failed to create new invoice number, will not continue with invoice billing" );

						try
						{
							invoiceHeader.setValue( "Description", new Value( Value.TYPE_STRING ) );
							invoiceHeader.save( true, false );
						}
						catch( Exception ex2 )
						{
							application.log( ex2 );
						}
						return false;
					}
				}
			}

			// if the autonumber is set up the description has to be inserted
			// right now
			CreditNoteHeaderUtils.setDescriptionOnInclusion( invoiceHeader, false );
		}

		// Datev
		if( DatevUtils.useDatev( projectile ) )
		{
			Document datevConfig = projectile.getCustomization( "Datev" );
			if( datevConfig != null )
			{
				boolean skip = false;

				// skipping Datev is set by the user on the invoice
				if( invoiceHeader.hasValue( "SkipDatev" ) && invoiceHeader.booleanValue( "SkipDatev" ) )
				{
					skip = true;
				}

				// An invoice with an empty or zero InvoiceTotal cannot be exported unless
				// SkipDatev is set. A Description generated by either property is cleared again so
				// the invoice stays editable, and false is returned.
				if( ( invoiceHeader.getValue( "InvoiceTotal" ).isNull() ||
						invoiceHeader.doubleValue( "InvoiceTotal" ) == 0 ) && !skip )
				{
					// an invoice approved in its workflow is billed with no view
					if( view != null )
						view.showDialog( new ViewDialog( (byte) 2,
														application.getCaption( "Error",
																				"Export of invoices without any amount not possible" ), null ) );

					if( generateDescriptionOnBilling )
					{
						invoiceHeader.setValue( "Description", "" );
						try
						{
							invoiceHeader.save( true, false );
						}
						catch( Exception ex2 )
						{
							application.log( ex2 );
						}
					}

					if( autoNumberOnInclude )
					{
						// Without a Number the invoice can be changed
						invoiceHeader.setValue( "Description", "" );
						// setUnchanged and setWarnUnsavedData(false) keep the view from asking
						// about the cleared Description before the save below.
						invoiceHeader.setUnchanged();
						if( view != null )
							view.setWarnUnsavedData( false );

						try
						{
							invoiceHeader.save( true, false );
						}
						catch( Exception ex2 )
						{
							application.log( ex2 );
						}
					}

					return false;
				}

				String message = "";

				try
				{
					// testOnly is passed on, so the booking runs in test mode too; only its
					// failure decides the message below.
					DatevExport.dokumentBuchen( invoiceHeader, false, true, testOnly );
				}
				catch( Exception ex )
				{
					// Project and customer Mapping incorrect? Day not
					// closed?
					if( ex instanceof DatevException )
					{
						// Exceptions of the export's own type supply a localized text; any other
						// exception gets a generic message and is logged with it.
						message = ( (DatevException) ex ).toString( application );
					}
					else
					{
						message = "Export failed, see log for more details";
						application.log( ex, message );
					}

					// if Description is not set, there is no reference
					// which causes troubles with accounting
					if( generateDescriptionOnBilling )
					{
						// Without a Number the invoice can be changed
						invoiceHeader.setValue( "Description", "" );
						try
						{
							invoiceHeader.save( true, false );
						}
						catch( Exception ex2 )
						{
							application.log( ex2 );
						}
					}

					if( autoNumberOnInclude )
					{
						// Without a Number the invoice can be changed
						invoiceHeader.setValue( "Description", "" );
						invoiceHeader.setUnchanged();
						if( view != null )
							view.setWarnUnsavedData( false );

						try
						{
							invoiceHeader.save( true, false );
						}
						catch( Exception ex2 )
						{
							application.log( ex2 );
						}
					}
				}

				// A non-empty message is shown as an error in the current view and ends the check
				// with false; the Description has already been reset above.
				if( !message.equals( "" ) )
				{
					currentLog.log( Log.ERROR, new LocalizedString( "Error", message ) );
					application.getCurrentView().showLog( currentLog, false );

					return false;
				}
			}
		}

		// checkDebtor shows its own log in the current view when a debtor is missing.
		boolean debtorSet = checkDebtor( application, invoiceHeader, currentLog );
		if( !debtorSet )
		{
			ok = false;
		}
		if( invoiceHeader.hasValue( "Intercompany" )
				&& invoiceHeader.booleanValue( "Intercompany" ) )
		{
			// An intercompany invoice must have a trade discount position; its absence is shown at
			// once but the other checks still run.
			if( InvoiceHeader.getTradeDiscountPosition( invoiceHeader ) == null )
			{
				LocalizedString message =
						new LocalizedString(
											"Error",
											"Intercompany invoice needs a rebate position" );

				currentLog.log( Log.ERROR, message );
				application.getCurrentView().showLog( currentLog, false );
				ok = false;
			}
		}

		// Starts as now and is replaced below by the previous InvoiceDate when that date is
		// overwritten, so the reset block can restore it.
		DateTime invoiceDate = Server.getServer().now();

		if( !testOnly )
		{
			// has to be set before export
			if( invoiceHeader.hasValue( "DateBilled" )
					&& invoiceHeader.getValue( "DateBilled" ).isNull() )
				invoiceHeader.setValue( "DateBilled", Server.getServer().now() );
			// setting invoice-date equal to today
			if( invoiceHeader.hasValue( "InvoiceDate" )
					&& projectile.getProjectileDefault().invoiceDateEqDateBilled() )
			{
				// The previous InvoiceDate is kept before being set to today, so a failed billing
				// puts it back.
				invoiceDate = invoiceHeader.dateValue( "InvoiceDate" );
				invoiceHeader.setValue( "InvoiceDate", Server.getServer().now() );
			}

			// setting created-date set-manual
			if( invoiceHeader.hasValue( "InvoiceCreationDate" )
					&& !invoiceHeader.getValue( "InvoiceDate" ).isNull() )
			{
				// With an InvoiceCreationDate field and an InvoiceDate later than now, DateBilled
				// takes the InvoiceDate instead of today.
				DateTime invDate = invoiceHeader.dateValue( "InvoiceDate" );
				DateTime now = Server.getServer().now();

				// only if the invoice date lies in the future
				if( now.compareTo( invDate ) < 0 )
					invoiceHeader.setValue( "DateBilled", invDate );
			}

		}

		// Billex export
		if( !testOnly && invoiceHeader.getProperty( "BillexType" ) != null )
		{
			// The export is evaluated before && ok, so it runs even when an earlier check already
			// failed, and its failure turns ok false.
			ok = BillexUtils.exportToBillex( invoiceHeader,
												false,
												invoiceHeader.getProperty( "BillexType" ).stringValue(),
												view ) && ok;
		}

		// general export
		if( !testOnly && invoiceHeader.getProperty( "ExportType" ) != null )
		{
			Map<Document, List<LocalizeableObject>> failedDocuments =
					ExportUtils.export( invoiceHeader,
											false,
											invoiceHeader.getProperty( "ExportType" ).stringValue() );
			// Documents that failed the general export are shown to the user, and billing is
			// refused.
			if( ( failedDocuments != null ) && ( failedDocuments.size() > 0 ) )
			{
				ok = false;
				ExportUtils.showFailedExported( view, failedDocuments );
			}
		}

		// Resets the fields set above so the invoice can be billed again later: Description
		// becomes an empty string value, DateBilled is cleared, InvoiceDate is restored, and the
		// header is saved.
		if( !ok && !testOnly )
		{
			// resetting all that is needed for backdoubling
			invoiceHeader.setValue( "Description", new Value( new Value( Value.TYPE_STRING ) ) );

			if( invoiceHeader.hasValue( "DateBilled" )
					&& !invoiceHeader.getValue( "DateBilled" ).isNull() )
				invoiceHeader.setValue( "DateBilled", new Value( "" ) );

			if( invoiceHeader.hasValue( "InvoiceDate" ) )
				invoiceHeader.setValue( "InvoiceDate", invoiceDate );

			invoiceHeader.save( true );

			return false;
		}

		return ok;
	}

	public static boolean checkDebtor( Application application, Document invoiceHeader, Log log )
	{
		// Debtors are required only when the ExportDaedalus module is present; otherwise true is
		// returned at once.
		if( application.hasModule( "ExportDaedalus" ) )
		{
			// The alternative customer is checked first; lookup errors there are logged and the
			// customer check below still runs.
			Value value = invoiceHeader.getLinked( "Project.CustomerAltern", false );
			if( value != null && !value.isNull() )
			{
				try
				{
					DocumentLink custAltLink = value.documentLinkValue();
					custAltLink.setAccessControl( false );
					Document custAltDoc = application.getDocument( custAltLink );
					if( custAltDoc != null )
					{
						if( custAltDoc.getValue( "Debtor" ).isNull() )
						{
							LocalizedString message = new LocalizedString(
							"Condition", "$0 in $1 is a mandatory field",
													Loc.name( "Debtor" ),
													Loc.name( "CustomerAltern" ) );
							log.log( Log.ERROR, message );
							application.getCurrentView().showLog( log, false );
							return false;
						}
					}
				}
				catch( Exception ex )
				{
					application.log( ex );
				}
			}

			// A null result, meaning no value at that path, passes; only an existing but empty
			// Debtor fails.
			value = invoiceHeader.getLinked( "Project.Customer.Debtor", false );
			if( value != null && value.isNull() )
			{
				LocalizedString message = new LocalizedString(
													"Condition", "$0 in $1 is a mandatory field",
													Loc.name( "Debtor" ),
													Loc.name( "Customer" ) );
				log.log( Log.ERROR, message );
				application.getCurrentView().showLog( log, false );
				return false;
			}
		}
		return true;
	}

	public static void startWorkflow( Document invoice, View view )
	{
		// Starts the invoice confirmation workflow for the invoice. An invoice already applied for
		// gets an info message, and a billed invoice is left alone. Any other status, including an
		// empty or unknown one, starts the workflow.
		Application application = view.getApplication();

		Map<String, Object> args = new HashMap<String, Object>();
		args.put( "invoice", invoice.createDocumentLink() );

		InvoiceStatus invoiceStatus = InvoiceStatus.NO_INVOICE;
		// An unknown status name makes forName throw; it is ignored and the status stays
		// NO_INVOICE, which starts the workflow.
		if( !invoice.getValue( "InvoiceStatus" ).isNull() )
		{
			try
			{
				invoiceStatus = InvoiceStatus.forName( invoice.stringValue( "InvoiceStatus" ) );
			}
			catch( ClassNotFoundException ex )
			{
			}
		}
		if( invoiceStatus == InvoiceStatus.APPLIED_FOR )
		{
			view.showInfo( application.getCaption(
													"Workflow",
													"Invoice is in the process of being cleared" ) );
		}
		else if( invoiceStatus == InvoiceStatus.BILLED )
		{
		}
		else
		{
			WorkflowStarting workflowStarting =
					application.getComponentOfType( WorkflowStarting.class );
			WorkflowConfigRealm workflowConfigRealm = application.getComponentOfType( WorkflowConfigRealm.class );

			// The verifier is built with the invoice and the arguments, so a configuration
			// matching this invoice is preferred over the general one.
			WorkflowConfigVerifier verifier = new WorkflowConfigVerifierImpl( invoice, args );

			WorkflowConfig workflowConfig = (WorkflowConfig) workflowConfigRealm.find( application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG,
													ProjectileWorkflow.Type.InvoiceConfirmation.name(),
													verifier );

			// Without a matching configuration, the first one of the InvoiceConfirmation type is
			// used regardless of the invoice.
			if( workflowConfig == null )
			{
				workflowConfig = (WorkflowConfig) workflowConfigRealm.find( application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG,
															ProjectileWorkflow.Type.InvoiceConfirmation.name() );
			}

			// The callback passed to startWorkflow does nothing once the workflow has started.
			AbstractAfterWorkflowStart afterStart = new AbstractAfterWorkflowStart( application, invoice )
			{

				@Override
				public void wasStarted()
				{
				}
			};

			workflowStarting.startWorkflow( application, workflowConfig, args, afterStart );
		}
	}

	public static void calculateInvoiceAmountsForConfirmation( Application application, Document invoiceHeader,
																boolean includeInvoice )
	{
		if( invoiceHeader.hasValue( "ConfirmationHeader" )
				&& !invoiceHeader.getValue( "ConfirmationHeader" ).isNull() )
		{
			try
			{
				Document confirmationHeader =
						invoiceHeader.followLink( "ConfirmationHeader", false );

				if( invoiceHeader.hasValue( "InvoiceLines" )
						&& !invoiceHeader.getValue( "InvoiceLines" ).isNull() )
				{
					ValueList invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );
					for( int i = 0; i < invoiceLines.size(); i++ )
					{
						Document invoiceLine =
								application.getDocument( invoiceLines.get( i ).documentLinkValue() );

						// Lines without a confirmation line, an invalid link or an empty amount
						// are skipped.
						if( invoiceLine != null
								&& invoiceLine.hasValue( "ConfirmationLine" )
								&& !invoiceLine.getValue( "ConfirmationLine" ).isNull()
								&& invoiceLine.getValue( "ConfirmationLine" ).documentLinkValue().isValid()
								&& invoiceLine.hasValue( "AmountExternal" )
								&& !invoiceLine.getValue( "AmountExternal" ).isNull() )
						{
							Document confirmationLine =
									application.getDocument( invoiceLine.getValue( "ConfirmationLine" ).documentLinkValue() );

							// InvoiceAmount
							if( confirmationLine != null )
							{
								double invoiceLineAmount =
										confirmationLine.getValue( "InvoiceAmount" ).doubleValue();

								if( includeInvoice )
								{
									invoiceLineAmount +=
											invoiceLine.getValue( "AmountExternal" ).doubleValue();
								}
								else
								{
									invoiceLineAmount -=
											invoiceLine.getValue( "AmountExternal" ).doubleValue();
								}

								confirmationLine.setValue( "InvoiceAmount", invoiceLineAmount );

								// RemainingAmount
								double remainingAmount =
										confirmationLine.getValue( "AmountExternal" ).doubleValue()
												- invoiceLineAmount;
								// RemainingAmount may go negative when more than the confirmed
								// amount has been invoiced.
								confirmationLine.setValue( "RemainingAmount", remainingAmount );

								confirmationLine.save( false );
							}
						}
					}
				}

				// InvoiceAmount, InvoiceTotal and RemainingAmount for
				// Confirmations
				if( confirmationHeader != null
						&& confirmationHeader.hasValue( "InvoiceAmount" )
						&& confirmationHeader.hasValue( "InvoiceTotal" ) )
				{
					// The header's InvoiceAmount is rebuilt from all its confirmation lines, not
					// only those touched above.
					ValueList confirmationLines =
							confirmationHeader.collectionValue( "ConfirmationLines" );

					double sumInvoiceAmount = 0;

					for( int i = 0; i < confirmationLines.size(); i++ )
					{
						Document confirmationLine =
								application.getDocument( confirmationLines.get( i ).documentLinkValue() );

						if( confirmationLine != null )
						{
							sumInvoiceAmount += confirmationLine.getValue( "InvoiceAmount" ).doubleValue();
						}
					}

					// TaxAmount of the linked tax document is a percentage. Example: 500 net at
					// TaxAmount 19 gives InvoiceTotal 595.
					Double vat = ( application.getDocument( confirmationHeader.getValue(
																						"ValueAddedTax" ).documentLinkValue() ).getValue( "TaxAmount" ).doubleValue() );

					if( vat != null )
					{
						// +VAT
						double sumInvoiceTotal = sumInvoiceAmount * ( 100 + vat ) / 100;

						confirmationHeader.setValue( "InvoiceAmount", sumInvoiceAmount );
						confirmationHeader.setValue( "InvoiceTotal", sumInvoiceTotal );

						// Remaining Amount
						if( confirmationHeader.hasValue( "Amount" )
								&& confirmationHeader.hasValue( "ConfirmationTotal" )
								&& !confirmationHeader.getValue( "Amount" ).isNull()
								&& !confirmationHeader.getValue( "ConfirmationTotal" ).isNull()
								&& confirmationHeader.hasValue( "RemainingAmount" )
								&& confirmationHeader.hasValue( "RemainingTotal" ) )
						{

							// RemainingAmount
							double remainingAmount =
									confirmationHeader.getValue( "Amount" ).doubleValue()
											- sumInvoiceAmount;
							// Remaining amounts are computed only when the header has Amount and
							// ConfirmationTotal with values and both remaining fields exist.
							confirmationHeader.setValue( "RemainingAmount", remainingAmount );

							// Remaining Total
							double remainingTotal =
									confirmationHeader.getValue( "ConfirmationTotal" ).doubleValue()
											- sumInvoiceTotal;
							confirmationHeader.setValue( "RemainingTotal", remainingTotal );

						}

					}

					confirmationHeader.save( false );
				}

			}
			catch( DataNotFoundException e )
			{
				application.log( e );
			}
			catch( AccessException e )
			{
				application.log( e );
			}
			catch( DatastoreException e )
			{
				application.log( e );
			}
			catch( ApplicationException e )
			{
				application.log( e );
			}
		}
	}

	// rounds the minutes part of the time up to the step given by the
	// project's RoundAssessTime
	public static Value roundAssessableTime( Value timeValue,
												Document project )
	{
		Value result = timeValue;

		// Returns timeValue itself when there is no project, no RoundAssessTime, a step of 0 or
		// less, or no minutes beyond whole hours.
		if( timeValue != null && project != null && project.hasValue( "RoundAssessTime" ) && !project.getValue( "RoundAssessTime" ).isNull() )
		{
			int roundToMinutes = project.intValue( "RoundAssessTime" );

			if( roundToMinutes > 0 )
			{
				// Whole hours come from intValue and the minutes beyond them from the time rounded
				// to whole minutes. Half the step is added before J.roundInt with the step, and
				// the rounded minutes are added back to the hours as a fraction. Example: 1.3 h
				// gives hours 1, allMinutes 78 and restMinutes 18.
				double billHours = timeValue.doubleValue();
				int hours = timeValue.intValue();
				int allMinutes = (int) Value.round( billHours * 60, 0 );
				int restMinutes = allMinutes % 60;

				if( restMinutes > 0 )
				{
					int add = roundToMinutes / 2;
					int roundedUpMinutes = com.cyteto.v20.J.roundInt(
																			restMinutes + add,
																			roundToMinutes );
					result = new Value( hours + ( roundedUpMinutes / 60d ) );
				}
			}
		}

		return result;
	}

	/**
	 * Creates or updates the percentage expense positions (times, foreign
	 * invoice lines, contracts) of the invoice from the project's settings.
	 */
	public static void manageExpensePositions( Document invoice )
	{
		// Null invoice or an invoice without project does nothing; errors further down are logged
		// once by the outer catch.
		if( invoice == null )
			return;

		Application application = invoice.getApplication();

		if( !invoice.getValue( "Project" ).isNull() )
		{
			try
			{
				Document project = invoice.followLink( "Project", false );

				// Runs only when the project defines all six expense fields.
				if( project != null && project.hasValue( "ExpensePercentTime" ) && project.hasValue( "ExpenseTimeYes" ) &&
					project.hasValue( "ExpensePercentFI" ) && project.hasValue( "ExpenseFIYes" ) &&
					project.hasValue( "ExpensePercentContract" ) && project.hasValue( "ExpenseContractYes" ) )
				{

					try
					{
						// ActualContract is recomputed first. When a contract is found, its
						// expense settings overwrite the project's and are saved. Any error in
						// this block is swallowed, and the project's current values are used
						// below.
						if( project.hasValue( "ActualContract" ) )
							project.recalculateFigure(
														"ActualContract",
														new FigureAgeDefinition( 0.0 ),
														false, true, true );

						Document contract = null;
						if( !project.getValue( "ActualContract" ).isNull() )
						{
							contract = project.followLink( "ActualContract", false );

							// read values from contract if contract exists
							if( contract != null )
							{
								project.setValue( "ExpensePercentTime", contract.getValue( "ExpensePercentTime" ) );
								project.setValue( "ExpenseTimeYes", contract.getValue( "ExpenseTimeYes" ) );

								project.setValue( "ExpensePercentFI", contract.getValue( "ExpensePercentFI" ) );
								project.setValue( "ExpenseFIYes", contract.getValue( "ExpenseFIYes" ) );

								project.setValue( "ExpensePercentContract", contract.getValue( "ExpensePercentContract" ) );
								project.setValue( "ExpenseContractYes", contract.getValue( "ExpenseContractYes" ) );

								project.save( true, false );
							}
						}
					}
					catch( Exception ex )
					{
					}

					// The invoice is saved with actions off and reloaded before its lines are
					// read; actions come back on in the finally block even if the save fails.
					invoice.getDatastore().activateActions( false );
					try
					{
						invoice.save( true, false );
						invoice.reload();
					}
					finally
					{
						invoice.getDatastore().activateActions( true );
					}

					InvoiceHeader invUtil = new InvoiceHeader( invoice );
					CollectionDocument lines = invUtil.getLines();

					// check if expense-settings are present, after that start
					// handling invoice-lines (existing or to be generated)

					if( lines.getDocumentCount() > 0 )
					{

						// determine basic types needed to handle invoice-lines
						// step by step

						boolean addTimeExpenses = project.booleanValue( "ExpenseTimeYes" );
						boolean addForeignExpenses = project.booleanValue( "ExpenseFIYes" );
						boolean addContractExpenses = project.booleanValue( "ExpenseContractYes" );

						// Each expense type needs its flag on, a non-zero percentage and a
						// positive base below; otherwise an existing expense line of that type is
						// left unchanged.
						double timeExpenses = project.doubleValue( "ExpensePercentTime" );
						double foreignExpenses = project.doubleValue( "ExpensePercentFI" );
						double contractExpenses = project.doubleValue( "ExpensePercentContract" );

						// calculated at invoice level when handling invoice
						// lines
						double sumTimeBilled = 0;
						double sumForeignBilled = 0;
						double sumContractBilled = 0;

						// existing expense positions of the invoice
						Document timeExpensePosition = null;
						Document foreignExpensePosition = null;
						Document contractExpensePosition = null;

						// test lines, detect existing and later to be added
						// expense positions
						// start determine values for percent expenses

						for( int l = 0; l < lines.getDocumentCount(); l++ )
						{
							// Sums AmountExternal by source type. Job lines and lines flagged
							// Compensation count as time, ForeignInvoiceLine lines as foreign, and
							// Contract, ContractPosition and PaymentPlan lines as contracts. Lines
							// without a source but with an ExpenseType are the existing expense
							// positions, and the last one of each type wins. Expense lines
							// themselves have no source and add nothing to any base.
							Document line = lines.getDocument( l );
							if( line != null )
							{
								// charged job-lines and charged
								// foreign-invoice-lines
								if( !line.getValue( "Source" ).isNull() )
								{
									DocumentLink sourceLink = line.documentLinkValue( "Source" );
									if( sourceLink.getType().equals( "Job" ) )
									{
										sumTimeBilled += line.doubleValue( "AmountExternal" );
									}
									if( sourceLink.getType().equals( "ForeignInvoiceLine" ) )
									{
										sumForeignBilled += line.doubleValue( "AmountExternal" );
									}
									if( sourceLink.getType().equals( "Contract" ) ||
										sourceLink.getType().equals( "ContractPosition" ) ||
										sourceLink.getType().equals( "PaymentPlan" ) )
									{
										sumContractBilled += line.doubleValue( "AmountExternal" );
									}
								}
								else if( line.hasValue( "ExpenseType" ) && !line.getValue( "ExpenseType" ).isNull() )
								{

									// lines being deleted are ignored
									if( !application.isDeleting( line ) )
									{
										// Lines currently being deleted are skipped, so a deleted
										// expense line is not reused but recreated.
										if( line.stringValue( "ExpenseType" ).equals( BillingUtils.EXPENSE_TYPE_TIME ) )
										{
											timeExpensePosition = line;
										}
										else if( line.stringValue( "ExpenseType" ).equals( BillingUtils.EXPENSE_TYPE_FOREIGN ) )
										{
											foreignExpensePosition = line;

										}
										else if( line.stringValue( "ExpenseType" ).equals( BillingUtils.EXPENSE_TYPE_CONTRACT ) )
										{
											contractExpensePosition = line;
										}
									}
								}
								else if( line.hasValue( "Compensation" ) && line.booleanValue( "Compensation" ) )
								{
									sumTimeBilled += line.doubleValue( "AmountExternal" );
								}
							}
						}

						// end determine values for percent expenses

						// start manage percent expenses, create/update

						if( addTimeExpenses && timeExpenses != 0 && sumTimeBilled > 0 )
						{
							// expenses for charged times
							if( timeExpensePosition == null )
							{
								timeExpensePosition = application.create( "InvoiceLine" );

								timeExpensePosition.setValue( "Invoice", invoice.createDocumentLink() );

								LocalizedString text = new LocalizedString( "Application",
																			"Additional expenses times $0 %",
																			StringUtils.printPrecision( timeExpenses, 2 ) );

								timeExpensePosition.setValue( "Description", text.toString( application ) );

								timeExpensePosition.setValue( "ExpenseType", BillingUtils.EXPENSE_TYPE_TIME );

								timeExpensePosition.setValue( "Cost", CostManager.getInstance().getProjectCost( application ) );
							}

							// as the percent expenses are shown directly
							// (in the dialog) as amounts, these values
							// should be rounded too
							double expense = sumTimeBilled * ( timeExpenses / 100 );

							// Example: time lines of 2000.00 at 5 percent give 100.00, written
							// into AmountInternal, AmountExternal and AmountExternalOriginal.
							expense = Value.round( expense, 2 );

							timeExpensePosition.setValue( "AmountInternal", expense );

							timeExpensePosition.setValue( "AmountExternal", expense );

							timeExpensePosition.setValue( "AmountExternalOriginal", expense );

							try
							{
								timeExpensePosition.save( true, false );
							}
							catch( Exception ex )
							{
								application.log( ex );
							}
						}

						if( addForeignExpenses && foreignExpenses != 0 && sumForeignBilled > 0 )
						{
							// expenses for charged foreign invoices
							if( foreignExpensePosition == null )
							{
								foreignExpensePosition = application.create( "InvoiceLine" );

								foreignExpensePosition.setValue( "Invoice", invoice.createDocumentLink() );

								LocalizedString text = new LocalizedString( "Application",
																			"Additional expenses foreign invoice lines $0 %",
																			StringUtils.printPrecision( foreignExpenses, 2 ) );

								foreignExpensePosition.setValue( "Description", text.toString( application ) );

								foreignExpensePosition.setValue( "ExpenseType", BillingUtils.EXPENSE_TYPE_FOREIGN );

								foreignExpensePosition.setValue( "Cost", CostManager.getInstance().getProjectCost( application ) );
							}

							// as the percent expenses are shown directly
							// (in the dialog) as amounts, these values
							// should be rounded too
							double expense = sumForeignBilled * ( foreignExpenses / 100 );

							expense = Value.round( expense, 2 );

							foreignExpensePosition.setValue( "AmountInternal", expense );

							foreignExpensePosition.setValue( "AmountExternal", expense );

							foreignExpensePosition.setValue( "AmountExternalOriginal", expense );

							try
							{
								foreignExpensePosition.save( true, false );
							}
							catch( Exception ex )
							{
								application.log( ex );
							}
						}

						if( addContractExpenses && contractExpenses != 0 && sumContractBilled > 0 )
						{
							// expenses for charged contracts
							if( contractExpensePosition == null )
							{
								contractExpensePosition = application.create( "InvoiceLine" );

								contractExpensePosition.setValue( "Invoice", invoice.createDocumentLink() );

								LocalizedString text = new LocalizedString( "Application",
																			"Additional expenses contracts $0 %",
																			StringUtils.printPrecision( contractExpenses, 2 ) );

								contractExpensePosition.setValue( "Description", text.toString( application ) );

								contractExpensePosition.setValue( "ExpenseType", BillingUtils.EXPENSE_TYPE_CONTRACT );

								contractExpensePosition.setValue( "Cost", CostManager.getInstance().getProjectCost( application ) );
							}

							// as the percent expenses are shown directly
							// (in the dialog) as amounts, these values
							// should be rounded too
							double expense = sumContractBilled * ( contractExpenses / 100 );

							expense = Value.round( expense, 2 );

							contractExpensePosition.setValue( "AmountInternal", expense );

							contractExpensePosition.setValue( "AmountExternal", expense );

							contractExpensePosition.setValue( "AmountExternalOriginal", expense );

							try
							{
								contractExpensePosition.save( true, false );
							}
							catch( Exception ex )
							{
								application.log( ex );
							}
						}

						// end manage percent-expenses values

						// make sure, that accumulated sums are
						// present after all is done
						invoice.save( true, false );
						// The invoice is saved, then updateInvoice recomputes and saves the totals
						// including the expense lines.
						updateInvoice( invoice );

					}
				}
			}
			catch( Exception ex )
			{
				application.log( ex );
			}
		}
	}

	/**
	 * Creates, updates or removes compensation positions for rounding
	 * differences per group, depending on the grouping option of the invoice.
	 *
	 * @param invoice
	 *            the InvoiceHeader-Object on which the compensation is applied
	 */
	public static void compensateRoundingDiffs( Document invoice )
	{
		// Acts only on includeable invoices whose InvoiceLine template has Compensation and whose
		// GroupingOption really groups. Whether the invoice has the TopalisInvoiceAddress field
		// chooses between groupPositions, which rebuilds amounts from unit prices, and groupTimes,
		// which rebuilds them from time records. lineCounts starts at 0 and each helper counts on
		// its own copy.
		if( invoice != null )
		{
			Application application = invoice.getApplication();

			DateTime begin = null;
			DateTime end = null;
			if( !invoice.getValue( "DateBegin" ).isNull() )
				begin = invoice.dateValue( "DateBegin" );
			if( !invoice.getValue( "DateEnd" ).isNull() )
				end = invoice.dateValue( "DateEnd" );

			// A missing status is treated as NO_INVOICE when testing whether the invoice is still
			// includeable.
			String status = InvoiceStatus.NO_INVOICE.toString();
			if( !invoice.getValue( "InvoiceStatus" ).isNull() )
			{
				status = invoice.stringValue( "InvoiceStatus" );
			}

			int lineCounts = 0;

			DocumentTemplate invoiceLineTemplate = application.getTemplate( "InvoiceLine" );
			if(
					InvoiceStatus.isIncludeable( status ) &&
					invoiceLineTemplate != null &&
					invoiceLineTemplate.hasValue( "Compensation" )
					)
			{
				String groupingOption = "No grouping";
				if( !invoice.getValue( "GroupingOption" ).isNull() )
				{
					groupingOption = invoice.stringValue( "GroupingOption" );
				}

				// only do something, if we have a grouping
				if(
						groupingOption.equals( "No grouping" ) ||
						groupingOption.equals( "Undefined" ) ||
						groupingOption.equals( "According to top project" )
				)
				{
					// nothing to do
				}
				else
				{
					if(
							invoice.hasValue( "TopalisInvoiceAddress" ) )
					{
						groupPositions(
								invoice,
								groupingOption,
								lineCounts,
								application,
								invoiceLineTemplate
						);
					}
					else
					{
						groupTimes(
								invoice,
								groupingOption,
								lineCounts,
								application,
								invoiceLineTemplate,
								begin,
								end
						);
					}
				}

			}

		}

	}

	private static void groupPositions
	(
			Document invoice,
			String groupingOption,
			int lineCounts,
			Application application,
			DocumentTemplate invoiceLineTemplate
	)
	{
		// Per group (employee, occupation, sub project or process), compares the sum of the job
		// lines' AmountExternal with unit price times the group's hours. A small difference
		// becomes a compensation line; equal sums remove it.
		InvoiceHeader invUtil = new InvoiceHeader( invoice );
		CollectionDocument lines = invUtil.getLines();

		// The edit list of the open invoice view is used only when that view is the current one.
		// No view, an empty view stack, a missing InvoiceLines component or a sub view that is not
		// an edit list keep the stored lines.
		boolean useLinesCollection = false;

		View view = application.getViewManager().getViewForDocument( new DocumentLink( invoice ) );

		try
		{
			View currentView = application.getCurrentView();
			if( view != currentView )
				useLinesCollection = true;
		}
		catch( EmptyStackException ex )
		{
			useLinesCollection = true;
		}

		if( view == null )
		{
			useLinesCollection = true;
		}
		else if( !useLinesCollection )
		{
			ViewComponent c = view.get( "InvoiceLines" );
			if( c == null )
			{
				useLinesCollection = true;
			}
			else if( c instanceof ParentComponent )
			{
				View subView = ( (ParentComponent) c ).getSubView();
				if( !( (Object) subView instanceof EditListView ) )
				{
					useLinesCollection = true;
				}
				else
				{
					// the view maybe not yet refreshed, so we use the getdocument()
					lines = new CollectionDocument( application );
					EditListView listView = (EditListView) (Object) subView;
					// The list is refreshed before its rows are read, since the stored lines may
					// lag behind unsaved edits in the view.
					listView.redisplaying( false, true, false );
					if( listView.size() < 1 )
					{
						useLinesCollection = true;
					}
					for( int i = 0;i < listView.size();i++ )
					{
						try
						{
							Document line = ( (EditListView) (Object) subView ).getDocument( i );
							lines.addDocument( line );
						}
						catch( Exception ex )
						{

						}
						
					}
				}
			}
		}

		// Two or more lines are compared by group; a single line is handled in the else branch at
		// the end.
		int max = lines.getDocumentCount();
		if( max > 1 )
		{

			// collect positions in groups and hours
			Map<DocumentLink, Double> groupingPositionMap = new HashMap<DocumentLink, Double>();
			Map<DocumentLink, Double> groupingPositionUnitPriceMap = new HashMap<DocumentLink, Double>();
			Map<DocumentLink, Double> groupingTimeMap = new HashMap<DocumentLink, Double>();
			Map<DocumentLink, Double> groupingSumMap = new HashMap<DocumentLink, Double>();
			boolean calculateUnitPrice = false;

			// get the sums of every position grouped
			for( int l = 0;l < max;l++ )
			{
				Document line = lines.get( l );

				// we handle only jobs, without expenses
				if( !line.getValue( "Source" ).isNull() )
				{
					DocumentLink sourceLink = line.documentLinkValue( "Source" );
					// Only job lines with a positive amount and a unit price take part;
					// compensation and expense lines have no source and are never counted.
					if( sourceLink.getType().equals( "Job" ) &&
						line.doubleValue( "AmountExternal" ) > 0 &&
						!line.getValue( "UnitPrice" ).isNull() )
					{
						sourceLink.setAccessControl( false );

						try
						{
							Document job = application.getDocument( sourceLink );
							if( job != null )
							{
								// lineCounts counts every job line processed, across all groups,
								// and later scales the tolerance for every group alike.
								lineCounts += 1;

								// we use the fields the user know,
								// independently from how the positions are
								// grouped

								DocumentLink groupingLink = null;

								if(
										groupingOption.equals( "According to employee" ) )
								{
									groupingLink = job.documentLinkValue( "Employee" );
								}
								else if(
										groupingOption.equals( "According to occupation" ) )
								{
									groupingLink = job.documentLinkValue( "Occupation" );
								}
								else if(
										groupingOption.equals( "According to occupation in time tracked" ) )
								{
									if(
											line.hasValue( "Occupation" ) &&
											!line.getValue( "Occupation" ).isNull() )
									{
										groupingLink = line.documentLinkValue( "Occupation" );
									}
									else
									{
										groupingLink = job.documentLinkValue( "Occupation" );
									}
								}
								else if(
										groupingOption.equals( "According to sub project" ) ||
										groupingOption.equals( "According to sub project 2" ) )
								{
									groupingLink = job.documentLinkValue( "Project" );
								}
								else if(
										groupingOption.equals( "According to process" ) )
								{
									groupingLink = job.documentLinkValue( "Process" );
								}

								if( groupingLink != null )
								{
									// test, if all positions have the same unit-price, if not, mark it
									Double unitPrice = new Double( line.doubleValue( "UnitPrice" ) );

									// The first unit price seen in a group is its reference. Any
									// later line deviating by more than 0.001 sets
									// calculateUnitPrice for the rest of the run, in every group.
									if( !groupingPositionUnitPriceMap.containsKey( groupingLink ) )
									{
										groupingPositionUnitPriceMap.put( groupingLink, unitPrice );
									}
									else
									{
										Double standardPrice = groupingPositionUnitPriceMap.get( groupingLink );

										if(
												standardPrice != null &&
												!com.cyteto.v20.util.MathUtils.equal(
												unitPrice.doubleValue(),
												standardPrice.doubleValue(), 0.001d ) )
										{
											calculateUnitPrice = true;
										}
									}

									// then the sum as a base of future
									// calculation
									Double positionSum = new Double( 0 );
									if( groupingPositionMap.containsKey( groupingLink ) )
									{
										positionSum = groupingPositionMap.get( groupingLink );
									}
									positionSum = new Double(
																positionSum.doubleValue() + line.doubleValue( "AmountExternal" ) );
									groupingPositionMap.put( groupingLink, positionSum );

									// then the hours, to calculate the unit price from sums of positions divided by sums of hours
									double hours = line.doubleValue( "Hours" );
									Double hoursSum = new Double( 0 );
									if( groupingTimeMap.containsKey( groupingLink ) )
									{
										hoursSum = groupingTimeMap.get( groupingLink );
									}
									hoursSum = new Double( hoursSum.doubleValue() +	hours );
									groupingTimeMap.put( groupingLink, hoursSum );

									// we calculate the modified price
									if( calculateUnitPrice &&
										lineCounts > 0 &&
										hoursSum != null &&
										hoursSum.doubleValue() != 0 )
									{
										// Once set, the price becomes the group average rounded to
										// 2 places. Example: 300.00 over 7 h gives 42.86, and 7
										// times 42.86 is 300.02, two cents off the line sum.
										unitPrice = Value.round( positionSum.doubleValue() / hoursSum.doubleValue(), 2 );
									}

									// summ of hours * unit-price
									Double amountSum = new Double( com.cyteto.v20.util.MathUtils.multiply( unitPrice.doubleValue(), hoursSum.doubleValue() ) );
									// the compensation will be the difference between sum of positions and this
									groupingSumMap.put( groupingLink, amountSum );
								}
							}
						}
						catch( AccessException ex )
						{
						}
						catch( DatastoreException ex )
						{
							application.log( ex );
						}
					}
				}
			}

			// now we invoke the creation or modification of compensation
			// positions
			Iterator groupLinkIterator = groupingPositionMap.keySet().iterator();

			while( groupLinkIterator.hasNext() )
			{
				DocumentLink groupLink = (DocumentLink) groupLinkIterator.next();
				Double positionSum = groupingPositionMap.get( groupLink );

				// from the hours * mod-price
				Double groupedSum = groupingSumMap.get( groupLink );
				// the compensation here answers the question, if the sums are different
				// and which difference should be for the compensating position
				if( groupedSum != null )
				{
					// The rebuilt sum is rounded to cents before comparing, so only differences of
					// at least a cent trigger a position.
					groupedSum = Value.round( groupedSum.doubleValue(), 2 );
				}

				if( !com.cyteto.v20.util.MathUtils.equal( positionSum.doubleValue(), groupedSum.doubleValue(), 0.001d ) )
				{
					// if there are more than 1 position in the group, we
					// have some situations to handle
					if( lineCounts > 1 )
					{
						// calculate difference
						double compensationAmount = groupedSum - positionSum;
						// The difference is compensated only if its absolute value is below
						// lineCounts times 0.02; larger gaps are left untouched. Example: 5 lines
						// allow up to 0.09, so a group 0.02 off gets a line of +0.02. With a
						// single counted line, any compensation line of the group is removed
						// instead.
						compensationAmount = Value.round( compensationAmount, 2 );

						// if the diff is low (rounding errors and so
						// on) then up or down
						if( java.lang.Math.abs( compensationAmount ) < java.lang.Math.abs( lineCounts * 0.02d ) )
						{
							createOrAlterCompensationPosition(
									invoice,
									groupLink,
									compensationAmount,
									invoiceLineTemplate,
									false
							);
						}
						else
						{
							// nothing to do or to alter
						}
					}
					else
					{
						// we have one position only
						// we just replace the sum without showing the compensation position
						createOrAlterCompensationPosition(
								invoice,
								groupLink,
								0,
								invoiceLineTemplate,
								true
						);
					}

				}
				else
				{
					// summs are correct, we have to delete whatever was
					// existing
					createOrAlterCompensationPosition(
							invoice,
							groupLink,
							0,
							invoiceLineTemplate,
							true
					);
				}
			}
		}
		else if( lines.getDocumentCount() > 0 )
		{
			// there is one compensation position only
			Document line = lines.getDocument( 0 );

			// When only one line is left and it is a compensation line, it is removed, with the
			// group read from its own fields.
			if( line != null )
			{
				if(
						line.hasValue( "Compensation" ) &&
						line.booleanValue( "Compensation" ) )
				{
					DocumentLink groupingLink = null;

					if(
							groupingOption.equals( "According to employee" ) )
					{
						groupingLink = line.documentLinkValue( "Employee" );
					}
					else if(
							groupingOption.equals( "According to occupation" ) )
					{
						groupingLink = line.documentLinkValue( "Occupation" );
					}
					else if(
							groupingOption.equals( "According to occupation in time tracked" ) )
					{
						if(
								line.hasValue( "Occupation" ) &&
								!line.getValue( "Occupation" ).isNull() )
						{
							groupingLink = line.documentLinkValue( "Occupation" );
						}
					}
					else if(
							groupingOption.equals( "According to sub project" ) ||
							groupingOption.equals( "According to sub project 2" ) )
					{
						groupingLink = line.documentLinkValue( "Project" );
					}
					else if(
							groupingOption.equals( "According to process" ) )
					{
						groupingLink = line.documentLinkValue( "Process" );
					}

					if( groupingLink != null )
					{
						// we touch the compensating position only
						createOrAlterCompensationPosition(
								invoice,
								groupingLink,
								0,
								invoiceLineTemplate,
								true
						);
					}

				}
			}
		}
	}

	private static void groupTimes
	(
			Document invoice,
			String groupingOption,
			int lineCounts,
			Application application,
			DocumentTemplate invoiceLineTemplate,
			DateTime begin,
			DateTime end
	)
	{
		// Per group, compares the summed AmountExternal of the group's job lines with an amount
		// rebuilt from the job's time records in the invoice period. Each record contributes
		// assessable time times the external hourly price, or the occupation's price when the
		// invoice takes prices from period occupation; both may be rounded. Differences below
		// lineCounts times 0.01 become a compensation line, and equal sums remove it.
		InvoiceHeader invUtil = new InvoiceHeader( invoice );
		CollectionDocument lines = invUtil.getLines();

		int max = lines.getDocumentCount();
		if( max > 1 )
		{
			// collect positions in groups and hours
			Map<DocumentLink, BigDecimal> groupPeriodAmountsMap = new HashMap<DocumentLink, BigDecimal>();
			Map<DocumentLink, Double> groupNetAmountsMap = new HashMap<DocumentLink, Double>();
			Map<Document, Document> projectwiseOccupationsMap = new HashMap<Document, Document>();

			// control value for compensation to be displayed
			Projectile projectile = application.getComponentOfType( Projectile.class );
			boolean roundTimesToBeBilled = projectile.getSettings().getRoundTimesToBeBilled();
			boolean roundCostsToBeBilled = projectile.getSettings().getRoundCostsToBeBilled();

			// Only when the field exists is its value read; otherwise the job's external price is
			// used for every record.
			boolean takePriceFromPeriodOccupation = false;
			if( invoice.hasValue( "TakePriceFromPeriodOccupation" ) )
			{
				takePriceFromPeriodOccupation = invoice.booleanValue( "TakePriceFromPeriodOccupation" );
			}

			// get the sums of every position grouped
			for( int l = 0;l < max;l++ )
			{
				Document line = lines.get( l );

				// we handle only jobs, without expenses
				if( !line.getValue( "Source" ).isNull() )
				{
					DocumentLink sourceLink = line.documentLinkValue( "Source" );
					if( sourceLink.getType().equals( "Job" ) )
					{
						sourceLink.setAccessControl( false );

						try
						{
							Document job = application.getDocument( sourceLink );
							if( job != null )
							{
								// lineCounts counts job lines across all groups and scales the
								// tolerance for each group.
								lineCounts += 1;

								// we use the fields the user know,
								// independently from how the positions are
								// grouped

								DocumentLink groupingLink = null;

								if(
										groupingOption.equals( "According to employee" ) )
								{
									groupingLink = job.documentLinkValue( "Employee" );
								}
								else if(
										groupingOption.equals( "According to occupation" ) )
								{
									groupingLink = job.documentLinkValue( "Occupation" );
								}
								else if(
										groupingOption.equals( "According to occupation in time tracked" ) )
								{
									if(
											line.hasValue( "Occupation" ) &&
											!line.getValue( "Occupation" ).isNull() )
									{
										groupingLink = line.documentLinkValue( "Occupation" );
									}
									else
									{
										groupingLink = job.documentLinkValue( "Occupation" );
									}
								}
								else if(
										groupingOption.equals( "According to sub project" ) ||
										groupingOption.equals( "According to sub project 2" ) )
								{
									groupingLink = job.documentLinkValue( "Project" );
								}
								else if(
										groupingOption.equals( "According to process" ) )
								{
									groupingLink = job.documentLinkValue( "Process" );
								}

								if( groupingLink != null )
								{
									// then the sum as a base of future
									// calculation
									Double groupedNetAmount = new Double( 0 );
									if( groupNetAmountsMap.containsKey( groupingLink ) )
									{
										groupedNetAmount = groupNetAmountsMap.get( groupingLink );
									}
									groupedNetAmount = new Double(
																	groupedNetAmount.doubleValue() + line.doubleValue( "AmountExternal" ) );
									groupNetAmountsMap.put( groupingLink, groupedNetAmount );
								}

								// get the timetrackings of the job
								CollectionDocument billedTimes =
										getTimeTrackings( job, null, begin, end, false, true, null );

								// The records come from getTimeTrackings with billed false and
								// disRegardInvoice true and no header, so every unbilled record of
								// the job in the date range is returned, whatever invoice it is
								// linked to.
								for( int t = 0;t < billedTimes.getDocumentCount();t++ )
								{
									Document ttDoc = billedTimes.getDocument( t );

									DateTime ttDate = ttDoc.dateValue( "Date" );

									// takeAllPeriods is true when the record's InvoiceHeader
									// resolves to the same key as this invoice's Invoice field.
									boolean takeAllPeriods = false;
									if( !ttDoc.getValue( "InvoiceHeader" ).isNull() )
									{
										DocumentLink invoiceLink = ttDoc.documentLinkValue( "InvoiceHeader" );
										String invoiceKey = null;
										try
										{
											invoiceKey = Links.getFirstKey( application, invoiceLink );
										}
										catch( DataNotFoundException ex )
										{
											application.log( ex );
										}

										if( invoice.stringValue( "Invoice" ).equals( invoiceKey ) )
										{
											takeAllPeriods = true;
										}
									}

									// Prices default to 0 when the pricing lookup fails, so such
									// records add nothing; the first entry is the external hourly
									// price used below.
									double[] prices = { 0, 0 };
									try
									{
										prices = ExternalJobPricing.getExternalPriceArray( job,
																							projectile.getSettings(),
																							ttDate,
																							null,
																							projectile.getComputationCache(),
																							false );
									}
									catch( DatastoreException ex )
									{
										// There is a datastore error, we don't
										// do anything
										application.log( ex );
									}

									//ProjectPrice original
									double hourlyPriceExternalTT = prices[0];

									if( groupingLink != null )
									{
										// only periods for invoices are
										// considered

										boolean addPeriod = false;
										if( takeAllPeriods )
										{
											addPeriod = true;
										}
										else
										{
											DocumentLink periodInvoice = ttDoc.documentLinkValue( "InvoiceHeader" );
											if( periodInvoice != null )
											{
												String periodInvoiceKey = null;
												try
												{
													periodInvoiceKey = Links.getFirstKey( application, periodInvoice );
												}
												catch( DataNotFoundException ex )
												{
													application.log( ex );
												}

												if( J.equal( periodInvoiceKey, invoice.stringValue( "Invoice" ) ) )
												{
													addPeriod = true;
												}
											}
										}

										// A record without its own occupation falls back to the
										// job's occupation, both for the group test and for the
										// price lookup.
										DocumentLink periodOccupation = ttDoc.documentLinkValue( "Occupation" );
										// inherited from timetracking document
										// (job)
										if( periodOccupation == null )
										{
											periodOccupation = job.documentLinkValue( "Occupation" );
										}

										// get keys which are to be compared for occupations
										String periodicOccupationKey = null;
										try
										{
											if( periodOccupation != null )
											{
												periodicOccupationKey = Links.getFirstKey( application, periodOccupation );
											}
										}
										catch( DataNotFoundException ex )
										{
											application.log( ex );
										}

										String groupingKey = null;
										try
										{
											groupingKey = Links.getFirstKey( application, groupingLink );
										}
										catch( DataNotFoundException ex )
										{
											application.log( ex );
										}

										// occupation of periods not being equal to occupation of group cannot be added, so overjump
										if(
												// occupation
												(
												groupingLink.getType().equals( "Occupation" ) &&
												addPeriod &&
												periodOccupation != null &&
												J.equal( periodicOccupationKey,
														groupingKey )
												)
												// other groupings
												||
												(
												!groupingLink.getType().equals( "Occupation" )
												)
												)
										{
											// Occupation groups count a record only when it
											// belongs to this invoice and its occupation key
											// matches the group's. Other groupings count every
											// returned record with positive assessable time.
											Value assessableTime = ttDoc.getValue( "AssessableTime" );

											if( assessableTime != null &&
												!assessableTime.isNull() &&
												assessableTime.doubleValue() > 0 )
											{
												// for calculating the bulk-target-value, we always need
												// a good occupation-price
												double assTime = assessableTime.doubleValue();
												if( roundTimesToBeBilled )
												{
													assTime = Value.round( assTime, 2 );
												}

												double price = hourlyPriceExternalTT;
												if( takePriceFromPeriodOccupation && periodOccupation != null )
												{
													price = BillingUtils.getOccupationPrice(
															application, job, periodOccupation, price, projectwiseOccupationsMap );
												}

												// calculate the bulk-value which we get, by pure multiplying
												double periodAmount = com.cyteto.v20.util.MathUtils.multiply( assTime, price );

												// Example: 1.25 h at 80.00 gives 100.00. With cost
												// rounding on, each record's amount is cut to 2
												// places before being added, and BigDecimal addition
												// keeps the running sum exact.
												if( roundCostsToBeBilled )
												{
													periodAmount = Value.round( periodAmount, 2 );
												}

												// Adding to
												BigDecimal groupedDetailedAmount = BigDecimal.valueOf( 0.0 );
												if( groupPeriodAmountsMap.containsKey( groupingLink ) )
												{
													groupedDetailedAmount = groupPeriodAmountsMap.get( groupingLink );
												}
												groupedDetailedAmount = groupedDetailedAmount.add( BigDecimal.valueOf( periodAmount ) );
												groupPeriodAmountsMap.put( groupingLink, groupedDetailedAmount );
											}
										}
									}

								}
							}
						}
						catch( AccessException ex )
						{
						}
						catch( DatastoreException ex )
						{
							application.log( ex );
						}
					}
				}
			}

			// now we invoke the creation or modification of compensation
			// positions
			Iterator groupLinkIterator = groupPeriodAmountsMap.keySet().iterator();

			while( groupLinkIterator.hasNext() )
			{
				DocumentLink groupLink = (DocumentLink) groupLinkIterator.next();

				// Only groups that have both a rebuilt amount and a line sum are compared; groups
				// present in one map only are skipped.
				BigDecimal groupedPeriodAmount = groupPeriodAmountsMap.get( groupLink );
				Double groupedNetAmount = groupNetAmountsMap.get( groupLink );

				// the compensation here answers the question, if the sums are different
				// and which difference should be for the compensating position

				if( groupedPeriodAmount != null && groupedNetAmount != null )
				{
					// Example: records of 100.004 and 50.004 sum to 150.008, which HALF_UP makes
					// 150.01. Against a line sum of 150.00 the difference is +0.01; with 3 job
					// lines the limit is 0.03, so a compensation line of 0.01 is written.
					groupedPeriodAmount = groupedPeriodAmount.setScale( 2, RoundingMode.HALF_UP );
					// noch einmal, nachdem wir bis zur Waehrung gekuerzt haben
					double roundedDetailed = groupedPeriodAmount.doubleValue();
					// ...  wir muessten doch auch das Ergebnis der anderen Summe auf Waehrung kuerzen, zum Ausgleich
					double roundedNet = Value.round( groupedNetAmount.doubleValue(), 2 );

					if( !com.cyteto.v20.util.MathUtils.equal( roundedDetailed, roundedNet, 0.001d ) )
					{
						// if there are more than 1 position in the group, we
						// have some situations to handle
						if( lineCounts > 1 )
						{
							// calculate difference
							double compensationAmount = roundedDetailed - roundedNet;
							// The difference is rebuilt sum minus line sum, so a positive amount
							// raises the invoice to the time-based total.
							compensationAmount = Value.round( compensationAmount, 2 );

							// if the diff is low (rounding errors and so
							// on) then up or down
							if( java.lang.Math.abs( compensationAmount ) < java.lang.Math.abs( lineCounts * 0.01d ) )
							{
								createOrAlterCompensationPosition(
										invoice,
										groupLink,
										compensationAmount,
										invoiceLineTemplate,
										false
								);
							}
							else
							{
								// nothing to do or to alter
							}
						}
						else
						{
							// we have one position only
							// we just replace the sum without showing the compensation position
							createOrAlterCompensationPosition(
									invoice,
									groupLink,
									0,
									invoiceLineTemplate,
									true
							);
						}

					}
					else
					{
						// summs are correct, we have to delete whatever was
						// existing
						createOrAlterCompensationPosition(
								invoice,
								groupLink,
								0,
								invoiceLineTemplate,
								true
						);
					}
				}
			}
		}
		else if( max == 1 )
		{
			// there is one compensation position only
			Document line = lines.getDocument( 0 );
			// A single remaining compensation line is removed, with its group taken from its own
			// fields.
			if(
					line.hasValue( "Compensation" ) &&
					line.booleanValue( "Compensation" ) )
			{
				DocumentLink groupingLink = null;

				if(
						groupingOption.equals( "According to employee" ) )
				{
					groupingLink = line.documentLinkValue( "Employee" );
				}
				else if(
						groupingOption.equals( "According to occupation" ) )
				{
					groupingLink = line.documentLinkValue( "Occupation" );
				}
				else if(
						groupingOption.equals( "According to occupation in time tracked" ) )
				{
					if(
							line.hasValue( "Occupation" ) &&
							!line.getValue( "Occupation" ).isNull() )
					{
						groupingLink = line.documentLinkValue( "Occupation" );
					}
				}
				else if(
						groupingOption.equals( "According to sub project" ) ||
						groupingOption.equals( "According to sub project 2" ) )
				{
					groupingLink = line.documentLinkValue( "Project" );
				}
				else if(
						groupingOption.equals( "According to process" ) )
				{
					groupingLink = line.documentLinkValue( "Process" );
				}

				if( groupingLink != null )
				{
					// we touch the compensating position only
					createOrAlterCompensationPosition(
							invoice,
							groupingLink,
							0,
							invoiceLineTemplate,
							true
					);
				}
			}
		}
	}

	/**
	 * Creates or updates the compensation position of the given group, or
	 * removes it if requested.
	 */
	private static void createOrAlterCompensationPosition
	(
			Document invoice,
			DocumentLink groupLink,
			double compensationAmount,
			DocumentTemplate invoiceLineTemplate,
			boolean remove
	)
	{
		if(
				invoice != null &&
				groupLink != null )
		{
			// The group link's type doubles as the InvoiceLine field name, so groups whose type is
			// not an InvoiceLine field are skipped entirely.
			Application application = invoice.getApplication();

			// Vorgang pro Gruppenmitglied
			String type = groupLink.getType();
			if(
					invoiceLineTemplate.hasValue( "Compensation" ) &&
					invoiceLineTemplate.hasValue( type ) )
			{
				// Find
				Query query = Query.create(
						false,
						"InvoiceLine" );
				// The lookup is by invoice, the Compensation flag and the group field; the first
				// match is treated as the group's compensation line.
				query.add(
						"Invoice",
						"=",
						new Value( invoice.createDocumentLink() )
				);
				query.add(
						"Compensation",
						"=",
						new Value( true )
				);
				query.add(
						type,
						"=",
						new Value( groupLink ) );

				Document compensationPosition = null;

				CollectionDocument result =
						application.performQuery( query );

				if( result.getDocumentCount() > 0 )
				{
					compensationPosition = result.getDocument( 0 );
				}

				if(
						remove &&
						compensationPosition != null )
				{
					// Removal takes the line out of the InvoiceLines collection and saves the
					// invoice before deleting it, then recomputes the totals. Actions stay off
					// throughout and are switched on again after the catch.
					invoice.getDatastore().activateActions( false );
					try
					{
						// remove document from collection
						invoice.collectionValue( "InvoiceLines" ).remove(
								new Value( compensationPosition.createDocumentLink() ) );

						// save changes or removed documents will be restored
						// before the deletion is done
						invoice.save( true, false );
						// delete document
						compensationPosition.delete(
								true,
								true,
								"Shredder" );

						updateInvoice( invoice );
					}
					catch( Exception ex )
					{
						application.log( ex );
					}
					invoice.getDatastore().activateActions( true );
				}
				else
				{
					if( !remove )
					{
						// Nothing happens when removal is asked for but no compensation line
						// exists.
						boolean created = false;
						// create new position
						if( compensationPosition == null )
						{
							compensationPosition = application.create( "InvoiceLine" );
							compensationPosition.setValue( "Invoice", invoice.createDocumentLink() );
							compensationPosition.setValue( "Compensation", true );
							compensationPosition.setValue( type, groupLink );
							compensationPosition.setValue( "Hours", 0.0 );
							compensationPosition.setValue( "Description",
															application.getCaption(
																					"Application",
																					"Position to compensate for rounding differences" ) );
							compensationPosition.setValue( "AmountInternal", 0.0 );
							// Every compensation line gets the shared rounding-difference cost,
							// created on first use.
							compensationPosition.setValue( "Cost", new Value( createRoundingDiffCost( application ) ) );

							if( compensationPosition.hasValue( "QuantityUnit" ) )
								compensationPosition.setValue( "QuantityUnit", "Hours" );
							if( compensationPosition.hasValue( "HoursOriginal" ) )
								compensationPosition.setValue( "HoursOriginal", 0.0 );
							if( compensationPosition.hasValue( "UnitPriceOriginal" ) )
								compensationPosition.setValue( "UnitPriceOriginal", 0.0 );
							if( compensationPosition.hasValue( "AmountExternalOriginal2" ) )
								compensationPosition.setValue( "AmountExternalOriginal2", 0.0 );
							if( compensationPosition.hasValue( "UnitPriceDiscount" ) )
								compensationPosition.setValue( "UnitPriceDiscount", 0.0 );

							created = true;
						}

						// The amount goes into AmountExternal, AmountExternalOriginal and, if
						// present, SumWOTradeDiscount. Only a newly created line is added to
						// InvoiceLines, and only if its link is not there yet.
						invoice.getDatastore().activateActions( false );
						compensationPosition.setValue( "AmountExternalOriginal", compensationAmount );
						compensationPosition.setValue( "AmountExternal", compensationAmount );
						if( compensationPosition.hasValue( "SumWOTradeDiscount" ) )
							compensationPosition.setValue( "SumWOTradeDiscount", compensationAmount );
						try
						{
							compensationPosition.save( true, false );
							// add document 2 collection
							if( created && !invoice.collectionValue( "InvoiceLines" ).contains(
									new Value( compensationPosition.createDocumentLink() ) ) )
							{
								invoice.collectionValue( "InvoiceLines" ).add(
										new Value( compensationPosition.createDocumentLink() ) );
								invoice.save( true, false );
							}
							updateInvoice( invoice );
						}
						catch( Exception ex )
						{
							application.log( ex );
						}
						invoice.getDatastore().activateActions( true );
					}
				}
			}
		}
	}

	public static double getOccupationPrice
	(
			Application application,
			Document job,
			DocumentLink occupationLink,
			double price,
			Map<Document, Document> projectwiseOccupationsMap
	)
	{
		// Starts from the given price, takes the occupation's HourlyPrice if set, then the
		// project-wise occupation's price for the job's Project if one exists. The map caches
		// found project-wise occupations per occupation document; lookups that find none are not
		// cached and run again next time. Errors are logged and return the price reached so far.
		double occupationPrice = price;
		occupationLink.setAccessControl( false );
		try
		{
			Document occupationDoc = application.getDocument( occupationLink );
			if( occupationDoc != null )
			{
				if( !occupationDoc.getValue( "HourlyPrice" ).isNull() )
				{
					occupationPrice = occupationDoc.doubleValue( "HourlyPrice" );
				}

				// A cache hit skips the query. The map is shared across all records of one
				// groupTimes run.
				if( projectwiseOccupationsMap.containsKey( occupationDoc ) )
				{
					Document projectwiseOccupation =
							projectwiseOccupationsMap.get( occupationDoc );
					if( projectwiseOccupation != null )
					{
						occupationPrice = projectwiseOccupation.doubleValue( "HourlyPrice" );
					}
				}
				else
				{
					// go for the occupation
					Query query = Query.create(
							false,
							"ProjectwiseOccupation" );
					query.add(
							"Occupation",
							"=",
							new Value( occupationDoc.createDocumentLink() ) );
					query.add(
							"Project",
							"=",
							job.getValue( "Project" ) );

					CollectionDocument result =
							application.performQuery( query );

					if( result.getDocumentCount() > 0 )
					{
						Document projectwiseOccupation = result.getDocument( 0 );
						if( projectwiseOccupation != null )
						{
							occupationPrice = projectwiseOccupation.doubleValue( "HourlyPrice" );
							projectwiseOccupationsMap.put(
									occupationDoc,
									projectwiseOccupation );
						}
					}
				}
			}
		}
		catch( Exception ex )
		{
			application.log( ex );
		}
		return occupationPrice;
	}

	/**
	 * Creates (if not yet existing) a cost rounding diff, uses it.
	 */
	private static Document createRoundingDiffCost( Application application )
	{
		// Finds the Cost whose key is Diff or creates it once. A new cost gets the caption, all
		// belongs-to flags off, and the tax for the configured country as of now. A failed save is
		// logged and the unsaved document returned.
		Document cost = null;
		// create or use the Diff-cost-type
		Query query = Query.create(
				false,
				"Cost" );
		query.add(
				"Cost",
				"=",
				new Value( ROUNDING_DIFF ) );

		CollectionDocument result =
				application.performQuery( query );

		if( result.getDocumentCount() > 0 )
		{
			cost = result.getDocument( 0 );
		}
		else
		{
			cost = application.create( "Cost" );
			cost.setValue( "Cost", new Value( ROUNDING_DIFF ) );
			cost.setValue( "Description",
							application.getCaption(
													"Application",
													"Position to compensate for rounding differences" ) );

			cost.setValue( "BelongsToReceipt", false );
			cost.setValue( "BelongsToDrive", false );
			cost.setValue( "BelongsToTravel", false );

			if( cost.hasValue( "BelongsToBudget" ) )
				cost.setValue( "BelongsToBudget", false );
			if( cost.hasValue( "BelongsToOrdering" ) )
				cost.setValue( "BelongsToOrdering", false );

			// Steuer nach Land der Konfiguration
			Projectile projectile = application.getComponentOfType( Projectile.class );
			// Without a configuration or a country, the cost is saved without ValueAddedTax.
			ConfigDocument config = projectile.getConfig();

			if( config != null )
			{
				String country = config.getCountry();

				if( country != null )
				{
					DocumentLink tax = projectile.getTax(
															country,
															new DateTime(),
															cost );

					if( tax != null )
					{
						cost.setValue( "ValueAddedTax", tax );
					}
				}
			}

			try
			{
				cost.save( true, false );
			}
			catch( Exception ex )
			{
				application.log( ex );
			}
		}
		return cost;
	}

	/**
	 * Recalculates the net and gross sums of the invoice from its lines and
	 * saves it.
	 */
	public static void updateInvoice( Document invoice )
	{
		if( invoice != null )
		{
			Application application = invoice.getApplication();

			CollectionDocument lines = new CollectionDocument( application );
			try
			{
				InvoiceHeader invUtil = new InvoiceHeader( invoice );
				lines = invUtil.getLines();
			}
			catch( Exception ex )
			{
			}

			double sumNetRounded = 0;
			double sumNetRounded2 = 0;

			double sumNet = 0;
			double sumNet2 = 0;
			for( int l = 0;l < lines.getDocumentCount();l++ )
			{
				Document line = lines.getDocument( l );

				// normal lines
				double lineNet = line.doubleValue( "AmountExternal" );
				sumNetRounded += lineNet;

				// first tab
				if( line.hasValue( "RoundingAmount" ) && !line.getValue( "RoundingAmount" ).isNull() )
				{
					lineNet = line.doubleValue( "RoundingAmount" );
				}
				sumNet += lineNet;

				if( line.hasValue( "AmountExternal2" ) )
				{

					double lineNet2 = line.doubleValue( "AmountExternal2" );
					sumNetRounded2 += lineNet2;

					// second tab
					if( line.hasValue( "RoundingAmount" ) && !line.getValue( "RoundingAmount" ).isNull() )
					{
						lineNet2 = line.doubleValue( "RoundingAmount" );
					}
					sumNet2 += lineNet2;
				}
			}
			// The net amount uses the plain line amounts, so the stored net stays a sum of cents
			// while the gross can follow the unrounded rounding amount.
			invoice.setValue( "InvoiceAmount", sumNetRounded );

			if( invoice.hasValue( "InvoiceAmount2" ) )
			{
				invoice.setValue( "InvoiceAmount2", sumNetRounded2 );
			}

			// Steuer
			double taxAmountDouble = 0;

			// Without a tax link, or when the tax document cannot be loaded, the tax percentage
			// stays 0 and gross equals net.
			if( !invoice.getValue( "ValueAddedTax" ).isNull() )
			{
				DocumentLink vatLink = invoice.documentLinkValue( "ValueAddedTax" );
				vatLink.setAccessControl( false );
				Document vat = null;
				try
				{
					vat = application.getDocument( vatLink );
				}
				catch( DatastoreException ex )
				{
					application.handleException( ex );
				}
				catch( AccessException ex )
				{
					application.handleException( ex );
				}

				if( vat != null )
				{
					Value taxAmount = vat.getValue( "TaxAmount" );

					taxAmountDouble = taxAmount.doubleValue();
				}
			}

			// InvoiceTotal2 is derived from the second tab's sum with the same tax percentage.
			double sumGros = sumNet * ( ( 100 + taxAmountDouble ) / 100 );
			invoice.setValue( "InvoiceTotal", Value.round( sumGros, 6 ) );

			if( invoice.hasValue( "InvoiceTotal2" ) )
			{
				double sumGros2 = sumNet2 * ( ( 100 + taxAmountDouble ) / 100 );
				invoice.setValue( "InvoiceTotal2", Value.round( sumGros2, 6 ) );
			}

			try
			{
				invoice.save( true, false );
			}
			catch( Exception ex )
			{
				application.log( ex );
			}
		}
	}

	public static void resetBilledCosts( Document project )
	{
		// Writes off everything still unbilled on a project. Time records of its jobs with
		// positive AssessableTime and no invoice get AssessableTime 0. Receipts, drives and item
		// sheets get CashUp, travels get BillingType none, and foreign invoice lines get
		// ToBeBilled false. Each save failure is logged and the rest continues.
		if( project == null )
			return;

		Application application = project.getApplication();
		Projectile projectile = application.getComponentOfType( Projectile.class );

		// all unbilled jobs
		Project projectUtil = new Project( project );
		// jobsVector holds the link of each returned job and serves as the Job filter for the
		// record query.
		CollectionDocument jobs = projectUtil.getJobs( true, false );

		// 1. reset the assessable time of all unbilled TTs
		CollectionDocument unbilledTTs = new CollectionDocument( application );

		// get all tts
		Vector<DocumentLink> jobsVector = new Vector<DocumentLink>();
		for( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ )
		{
			jobsVector.add( jobs.getDocument( jobIndex ).createDocumentLink() );
		}

		// The query keeps records with positive AssessableTime and an empty InvoiceHeader;
		// bulkLoad combines it with packages of Job conditions built from the link list.
		Query ttQuery = new Query();
		ttQuery.setDocumentType( DocumentType.TIME_BIT );
		ttQuery.setAccessControl( false );
		ttQuery.add( Query.exp( "AssessableTime", ">",
								new Value( 0.0 ) ) );
		ttQuery.add( Query.exp( "InvoiceHeader", "=", new Value( "" ) ) );

		unbilledTTs = projectile.bulkLoad( ttQuery,
											projectile.getQueryPackages( "Job",
																			"=",
																			jobsVector ) );

		for( int ttIndex = 0; ttIndex < unbilledTTs.getDocumentCount(); ttIndex++ )
		{
			Document ttDoc = unbilledTTs.getDocument( ttIndex );

			try
			{
				ttDoc.setValue( "AssessableTime", 0.0 );
				ttDoc.save( true, false );
			}
			catch( Exception ex )
			{
				application.log( ex );
			}
		}

		boolean deep = true;

		// all unbilled receipts
		Document dummyInvoice = application.create( "InvoiceHeader" );
		// An InvoiceHeader created only in memory for the project drives the invoiceable-source
		// lookups below; this method never saves it.
		dummyInvoice.setValue( "Project", project.createDocumentLink() );
		CollectionDocument receipts = InvoiceHeader.showInvoiceableReceipts( dummyInvoice, deep );

		for( int r = 0; r < receipts.getDocumentCount(); r++ )
		{
			Document receipt = receipts.getDocument( r );
			try
			{
				receipt.setValue( "CashUp", true );
				receipt.save( true, false );
			}
			catch( Exception ex )
			{
				application.log( ex );
			}
		}

		// all unbilled travels
		CollectionDocument travels = InvoiceHeader.showInvoiceableTravels( dummyInvoice, deep );

		for( int t = 0; t < travels.getDocumentCount(); t++ )
		{
			Document travel = travels.getDocument( t );
			try
			{
				// Travels are not flagged with CashUp but get the billing type BILLING_NONE, which
				// takes them out of billing.
				travel.setValue( "BillingType", TravelUtils.BILLING_NONE );
				travel.save( true, false );
			}
			catch( Exception ex )
			{
				application.log( ex );
			}
		}

		// all unbilled drives
		CollectionDocument drives = InvoiceHeader.showInvoiceableDrives( dummyInvoice, deep );

		for( int d = 0; d < drives.getDocumentCount(); d++ )
		{
			Document drive = drives.getDocument( d );
			try
			{
				drive.setValue( "CashUp", true );
				drive.save( true, false );
			}
			catch( Exception ex )
			{
				application.log( ex );
			}
		}

		// all unbilled itemsheets
		CollectionDocument itemSheets = InvoiceHeader.showInvoiceableItemSheets( dummyInvoice, deep );

		for( int i = 0; i < itemSheets.getDocumentCount(); i++ )
		{
			Document itemSheet = itemSheets.getDocument( i );
			try
			{
				itemSheet.setValue( "CashUp", true );
				itemSheet.save( true, false );
			}
			catch( Exception ex )
			{
				application.log( ex );
			}
		}

		// all unbilled foreign-invoice lines concerning this project
		CollectionDocument foreignInvLines = InvoiceHeader.showInvoiceableForeignInvoiceLines( dummyInvoice, deep );

		for( int f = 0; f < foreignInvLines.getDocumentCount(); f++ )
		{
			Document fl = foreignInvLines.getDocument( f );

			try
			{
				// Foreign invoice lines are changed only if their template has ToBeBilled; others
				// are left as they are.
				if( fl.hasValue( "ToBeBilled" ) )
				{
					fl.setValue( "ToBeBilled", false );
					fl.save( true, false );
				}
			}
			catch( Exception ex )
			{
				application.log( ex );
			}
		}

	}

	public static void logBilling( Application application, String message )
	{

		// Logging happens only when the LogBilling system property is set; without it the method
		// does nothing.
		if( application.hasSystemProperty( "LogBilling" ) )
		{
			try
			{
				// The file is opened in append mode per call, so concurrent entries of one day end
				// up in the same file.
				FileWriter fw = new FileWriter( getLogFile(), true );

				if( message != null )
					fw.write( "-- " + message + " -----\n" );
				else
					fw.write( "------------------------\n" );
				fw.flush();
				fw.close();

			}
			catch( IOException ex )
			{
				application.log( ex, "could not log billing" );
			}
		}
	}

	private static File getLogFile()
		throws IOException
	{
		// Builds today's file name billingTimes-year-MM-DD.log under data/archive/billing,
		// creating the directory and an empty file if missing.
		DateTime date = new DateTime();
		File logPath = new File( Fullname.fullname( "data/archive/billing" ) );
		logPath.mkdirs();
		// Calendar.MONTH counts from 0, so 1 is added. Month and day are padded to two digits:
		// month 3 and day 5 give -03-05.
		int month = date.get( Calendar.MONTH ) + 1;
		int day = date.get( Calendar.DAY_OF_MONTH );
		String monthStr = "";
		String dayStr = "";
		if( month < 10 )
		{
			monthStr = "0" + month;
		}
		else
		{
			monthStr = "" + month;
		}

		if( day < 10 )
		{
			dayStr = "0" + day;
		}
		else
		{
			dayStr = "" + day;
		}
		File logFile = new File( logPath, "billingTimes-" + date.get(
																		Calendar.YEAR ) + "-" + monthStr + "-" + dayStr + ".log" );
		logFile.createNewFile();
		return logFile;
	}

	/**
	 * Adds a new rounding-compensation position for listed currencies, calculated
	 * based on actual invoice total amount. Should be called at save only
	 *
	 * @param application
	 * @param invoice
	 * @param currency
	 */
	public static void addRoundingPosition( Application application, Document invoice, Document currency )
	{
		// Nothing is done unless the currency has a RoundingAmount and the InvoiceLine template
		// has RoundingPosition.
		DocumentTemplate invoiceLineTemplate = application.getTemplate( "InvoiceLine" );

		if(
				currency != null &&
				currency.hasValue( "RoundingAmount" ) &&
				!currency.getValue( "RoundingAmount" ).isNull() &&
				invoiceLineTemplate.hasValue( "RoundingPosition" ) )
		{
			// first destroy the old one and then create a new one only if there is a need
			Query query = Query.create( false, "InvoiceLine" );
			// An existing rounding line is deleted first and the totals recomputed, so the
			// InvoiceAmount read below no longer contains it.
			query.add( "Invoice", "=", new Value( invoice.createDocumentLink() ) );
			query.add( "RoundingPosition", "=", new Value( true ) );
			CollectionDocument temp = application.performQuery( query );
			if( temp.getDocumentCount() >= 1 )
			{
				Document oldRoundingPosition = temp.getDocument( 0 );

				try
				{
					// Actions are off so the delete and the recalculation do not trigger further
					// invoice handlers; an exception here switches them back on, is logged and ends
					// the method.
					invoice.getDatastore().activateActions( false );

					oldRoundingPosition.delete( true, true, "Shredder" );
					updateInvoice( invoice );

					invoice.getDatastore().activateActions( true );
				}
				catch( Exception ex )
				{
					invoice.getDatastore().activateActions( true );
					application.log( ex );
					return;
				}

			}

			// create the rounding position
			Document roundingPosition = application.create( "InvoiceLine" );
			// The new line is created here but only saved and linked when the difference below is
			// not zero.
			roundingPosition.setValue( "Invoice", invoice.createDocumentLink() );
			roundingPosition.setValue( "RoundingPosition", new Value( true ) );
			roundingPosition.setValue( "Description",
										new Value( application.getCaption( "Document", "Rounding compensation" ) ) );

			// - first get the current invoice total sum without rounding position
			double netAmount = invoice.doubleValue( "InvoiceAmount" ) - roundingPosition.doubleValue( "AmountExternal" );

			// Steuer
			double taxAmountDouble = 0;

			if( !invoice.getValue( "ValueAddedTax" ).isNull() )
			{
				DocumentLink vatLink = invoice.documentLinkValue( "ValueAddedTax" );
				vatLink.setAccessControl( false );
				Document vat = null;
				try
				{
					vat = application.getDocument( vatLink );
				}
				catch( DatastoreException ex )
				{
					application.handleException( ex );
				}
				catch( AccessException ex )
				{
					application.handleException( ex );
				}

				if( vat != null )
				{
					Value taxAmount = vat.getValue( "TaxAmount" );

					taxAmountDouble = taxAmount.doubleValue();
				}
			}
			// Gross factor from the tax percentage; without a tax link it is 1, so the rounding
			// applies to the net.
			double vat = ( ( 100 + taxAmountDouble ) / 100 );

			double totalAmount = netAmount * vat;

			// then calculate the rounded sum by the rounding amount
			double roundingAmount = currency.doubleValue( "RoundingAmount" );

			// div is the number of rounding steps per currency unit. Example: RoundingAmount 0.05
			// gives div 20; a gross of 119.03 times 20 is 2380.6, rounded to 2381 and divided back
			// to 119.05, so diff is 0.02.
			double div = 100 / ( roundingAmount * 100 );
			double roundedSum = Value.round( totalAmount * div, 0 );
			roundedSum = roundedSum / div;

			double diff = Value.round( roundedSum - totalAmount, 6 );

			boolean force = false;
			boolean positive = true;
			double diffUnrounded = 0;

			// force records that the gross gap is at least half a cent, so it must not vanish when
			// converted to net cents below.
			if( java.lang.Math.abs( diff ) >= 0.005d )
			{
				force = true;
			}

			if( diff < 0 )
			{
				positive = false;
			}

			// The gross gap is converted to net because the line amount is net. Example: 0.02
			// divided by 1.19 is 0.016807, which HALF_DOWN at 2 places makes 0.02.
			if( vat != 0 )
			{
				diff = diff / vat;
			}

			diffUnrounded = diff;

			BigDecimal bd = BigDecimal.valueOf( diff );
			bd = bd.setScale( 2, RoundingMode.HALF_DOWN );
			diff = bd.doubleValue();

			// guarantee that now 1 cent is included
			if( diff == 0 && force )
			{
				// If the net diff rounds to zero although the gross gap is forced, one cent in the
				// gap's direction is used. Example: a gross gap of 0.005 at 19 percent is 0.0042
				// net, which rounds to 0.00 and becomes 0.01.
				if( positive )
				{
					diff += 0.01;
				}
				else
				{
					diff -= 0.01;
				}
			}
			// A non-zero diff is saved as the line's amount, linked into InvoiceLines, and the
			// totals are recomputed with actions off until the end.
			if( diff != 0 )
			{
				invoice.getDatastore().activateActions( false );

				// then create/update the rounding position to be sure, that invoice sum matches
				// the rounded one
				roundingPosition.setValue( "AmountExternal", diff );
				roundingPosition.setValue( "AmountExternalOriginal", diff );
				if( force && roundingPosition.hasValue( "RoundingAmount" ) )
				{
					// Storing the unrounded net diff in RoundingAmount makes updateInvoice use it
					// for the gross total, so InvoiceTotal lands on the rounded sum while the net
					// line shows whole cents.
					roundingPosition.setValue( "RoundingAmount", diffUnrounded );
				}
				if( roundingPosition.hasValue( "AmountExternal2" ) )
					roundingPosition.setValue( "AmountExternal2", diff );
				if( roundingPosition.getValue( "Cost" ).isNull() )
				{
					roundingPosition.setValue( "Cost", CostManager.getInstance().getProjectCost( application ) );
				}
				try
				{
					roundingPosition.save( true, false );

					// as type invoice-lines is collection, creating of relation have to be done like so - ...
					invoice.collectionValue( "InvoiceLines" ).add(
																	new Value( roundingPosition.createDocumentLink() ), (byte) 1 );

				}
				catch( Exception ex )
				{
					application.log( ex );
				}

				// ONLY AFTER INSERTION!!!
				updateInvoice( invoice );

				// Actions are switched back on after the totals are recomputed, also when the save
				// above failed and was only logged.
				invoice.getDatastore().activateActions( true );
			}
			else
			{
				// diff is zero: remove the position if it is already stored
				if( roundingPosition.getState() != 0 )
				{
					try
					{
						invoice.getDatastore().activateActions( false );
						roundingPosition.delete( true, true, "Shredder" );
						invoice.getDatastore().activateActions( true );
					}
					catch( Exception ex )
					{
					}
				}
			}
		}
	}

}
