/*
 * Selects billed confirmation lines that still have effort left to book a time against. It also
 * records time bits against a chosen line and builds invoice headers with positions from grid
 * lines. findConfLines queries ConfirmationLine documents whose header is BILLED and whose
 * ActualDeliveryDate equals a new date-typed Value, sorted by confirmation date. It keeps lines
 * whose grouping position's recalculated AvailableEffort, less the hours the caller has already
 * reserved, leaves room. createInvoices groups grid lines into one InvoiceHeader per key, adds
 * positions through Position.addJobData and links them to InvoiceGroupingPosition records cached
 * per invoice. All maps are local to each call, so the methods share no state.
 */
package de.norvovex.modules.billTime;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Position;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.TrackAssessableTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BillTimeUtils {

	/**
	 * Upper bound of the match score in the direct fallback; the sort key uses MAX_SCORE - score,
	 * so a line matching all three criteria gets key 0 and sorts first.
	 */
	private static final int MAX_SCORE = 3;
	/**
	 * Prefix put before the description of confirmation lines that createInvoices copies onto
	 * another job.
	 */
	private static final String AUTO = "Auto_";

	/**
	 * Returns links to qualifying confirmation lines in the order they were collected. The
	 * assignment must be "direct" or "indirect"; any other value yields an empty list, and a null
	 * assignment throws on equals. The map holds hours already reserved per grouping position
	 * value and is only read here.
	 */
	public static ValueList findConfLines(Application application, Document job, DateTime date, double time,
			Map<Value, Double> timeStoreForConfLineMap, String assignment) {

		ValueList result = new ValueList(application);

		CollectionDocument confLines = new CollectionDocument(application);

		if (assignment.equals("direct")) {
			// DIREKTE AUFRAGSZUORDNUNG

			// Jobs abarbeiten
			Query query = Query.create("ConfirmationLine");
			// Direct pass: only lines whose Source is this very job.
			query.add("Source", "=", new Value(job.createDocumentLink()));
			query.add("ConfirmationLine.Confirmation", "->", "ConfirmationHeader");
			query.add("ConfirmationHeader.ConfirmationStatus", "=", new Value(ConfirmationStatus.BILLED.toString()));
			query.add("ConfirmationHeader.ActualDeliveryDate", "=", new Value(Value.TYPE_DATE));
			query.sort("ConfirmationHeader.ConfirmationDate", true);

			CollectionDocument directLines = application.performQuery(query);

			for (Document jobConfLine : directLines) {

				try {

					Document confGroupPos = jobConfLine.followLink("ConfirmationGroupingPosition", false);
					if (confGroupPos != null) {
						// The figure is recalculated before it is read so that the effort check
						// uses a current value rather than a stored one.
						confGroupPos.recalculateFigure("AvailableEffort", new FigureAgeDefinition(0.0), false, true,
								true);
						// Here time is subtracted before the comparison with zero. Example:
						// AvailableEffort 8, time 5, 2 hours reserved gives rest 1, so the line is
						// kept; with 3 reserved, rest is 0 and the line is dropped.
						double rest = confGroupPos.doubleValue("AvailableEffort") - time;

						if (!jobConfLine.getValue("ConfirmationGroupingPosition").isNull()) {
							Value cv = jobConfLine.getValue("ConfirmationGroupingPosition");

							if (timeStoreForConfLineMap.containsKey(cv)) {
								rest = rest - timeStoreForConfLineMap.get(cv);
							}
						}

						if (MathUtils.greater(rest, 0.0, 0.01)) {
							confLines.addDocument(jobConfLine, (byte) 1);
						}

					}
				} catch (Exception ex) {
					// A failure on one line is logged and only that line is skipped; the loop goes
					// on.
					application.log(ex);
				}
			}

			// Positionen abarbeiten, wenn für diesen Job nichts mehr vorhanden ist
			if (confLines.getDocumentCount() < 1) {

				// The fallback below runs only when the direct pass kept no line at all.
				try {

					Document process = job.followLink("Process", false);

					if (process != null) {
						ValueList jobs = process.collectionValue("Jobs");
						int max = jobs.size();

						// With a single job the process has only the current job, which the direct
						// pass already searched, so the fallback is skipped.
						if (max > 1) {
							// mehr als ein Job für diesen Prozess

							Projectile projectile = application.getComponentOfType(Projectile.class);
							ComputationCache recalculateCache = projectile.getComputationCache();

							// Reference attributes of the current job, compared against each other
							// job to score its lines; the price is taken at the current time.
							Value employeeStatusOri = job.getLinked("Employee.Status", false);
							Value employerOri = job.getLinked("Employee.Employer", false);
							double hourlyPriceExternalOri = ExternalJobPricing.getExternalPrice(job,
									projectile.getSettings(), new DateTime(), recalculateCache, true);

							query = Query.create(false, "ConfirmationLine");

							query.add("ConfirmationLine.Confirmation", "->", "ConfirmationHeader");
							query.add("ConfirmationHeader.ConfirmationStatus", "=",
									new Value(ConfirmationStatus.BILLED.toString()));
							query.add("ConfirmationHeader.ActualDeliveryDate", "=", new Value(Value.TYPE_DATE));

							// One Source = job expression per job of the process, combined into a
							// single expression so that one query covers every job of the process.
							QueryExpression[] exp = new QueryExpression[max];

							for (int j = 0; j < max; j++) {
								exp[j] = Query.exp("Source", "=", jobs.get(j));
							}

							query.add(new QueryExpression(false, exp));

							query.sort("ConfirmationHeader.ConfirmationDate", true);

							CollectionDocument others = application.performQuery(query);

							// Keys are (MAX_SCORE - score, job key), so iteration yields the best
							// matches first, then sorts by job key; each list keeps its lines in
							// query order, that is by confirmation date.
							TreeMap<SimpleCompoundComparable, List<Document>> sortMap = new TreeMap<>();

							for (Document confLine : others) {
								// Lines returned by the direct query belong to this job and
								// already failed the effort test there, so they are not considered
								// again.
								if (!directLines.getCollection().contains(new Value(confLine.createDocumentLink()))) {
									// nur, wenn davon diese Datensätze nicht bereits in der ersten Suche gefunden
									// wurden.

									if (!confLine.getValue("Source").isNull()) {

										Document otherJob = confLine.followLink("Source", false);

										boolean thereIsRestLeft = false;

										if (otherJob != null) {

											try {

												Document confGroupPos = confLine
														.followLink("ConfirmationGroupingPosition", false);
												if (confGroupPos != null) {
													confGroupPos.recalculateFigure("AvailableEffort",
															new FigureAgeDefinition(0.0), false, true, true);

													double rest = confGroupPos.doubleValue("AvailableEffort");

													if (!confLine.getValue("ConfirmationGroupingPosition").isNull()) {
														Value cv = confLine.getValue("ConfirmationGroupingPosition");
														if (timeStoreForConfLineMap.containsKey(cv)) {
															// nur, wenn es noch einen Eintrag in der Map gibt
															// ToDo: Wenn der Eintrag gefunden wird, wird
															// gleichzeitig
															// die Zeit abgezogen
															rest = rest - timeStoreForConfLineMap.get(cv);
														}
													}

													// prüfen, ob es den Rest Zeit überhaupt hergibt
													if (MathUtils.greater(rest, time, 0.01)) {
														// Unlike the direct pass, rest is compared with time
														// itself. Example: available 6, reserved 1, time 4
														// gives 5 > 4, so the line qualifies.
														thereIsRestLeft = true;
													}
												}

											} catch (Exception ex) {
												application.log(ex);
											}

											// no second check for that confLine: if everything is ok, he would not have
											// been found on first search!

											if (thereIsRestLeft) {

												int score = 0;

												// job found, consider sorting
												Value employeeStatus = otherJob.getLinked("Employee.Status", false);
												Value employer = otherJob.getLinked("Employee.Employer", false);
												double hourlyPriceExternal = ExternalJobPricing.getExternalPrice(
														otherJob, projectile.getSettings(), new DateTime(),
														recalculateCache, true);

												// Example: same status and employer but an external
												// price differing by 0.5 gives score 2 and key (1,
												// job), so the line sorts after every score-3 line.
												if (employeeStatusOri.equals(employeeStatus)) {
													score++;
												}

												if (employerOri.equals(employer)) {
													score++;
												}

												if (MathUtils.equal(hourlyPriceExternalOri, hourlyPriceExternal,
														0.01)) {
													score++;
												}

												// The job key as second part keeps lines of one job
												// together among lines with the same score.
												SimpleCompoundComparable scc = new SimpleCompoundComparable(
														new Integer(MAX_SCORE - score), otherJob.stringValue("Job"));
												// Lines with the same score and the same job key are
												// kept together in query order.
												List<Document> sameKey = sortMap.get(scc);
												if (sameKey == null) {
													sameKey = new ArrayList<>();
													sortMap.put(scc, sameKey);
												}
												sameKey.add(confLine);
											}
										}
									}
								}
							}

							// add sorted lines

							for (List<Document> lines : sortMap.values()) {
								// Flattening the TreeMap adds lines in ascending key order to the
								// result.
								for (Document line : lines) {
									// add to grid
									confLines.addDocument(line, (byte) 1);
								}
							}

						} // mehrere Jobs
					}
				} catch (Exception ex) {
					// Any failure in the fallback is logged; the lines collected up to that point
					// are still returned.
					application.log(ex);
				}
			}

		} else if (assignment.equals("indirect")) {
			// INDIREKTE AUFRAGSZUORDNUNG

			Query query = Query.create("ConfirmationLine");
			// Indirect pass: every billed, undelivered line, optionally limited to the job's top
			// project.
			query.add("ConfirmationLine.Confirmation", "->", "ConfirmationHeader");
			query.add("ConfirmationHeader.ConfirmationStatus", "=", new Value(ConfirmationStatus.BILLED.toString()));
			query.add("ConfirmationHeader.ActualDeliveryDate", "=", new Value(Value.TYPE_DATE));

			try {
				Value topProject = job.getValue("TopProject");
				// Without a TopProject the query is not limited by project, so lines of every
				// project are checked.
				if (topProject != null && !topProject.isNull()) {
					query.add("ConfirmationHeader.Project", "=", topProject);
				}
			} catch (Exception ex) {
				application.log(ex);
			}

			query.sort("ConfirmationHeader.ConfirmationDate", true);

			CollectionDocument allLines = application.performQuery(query);

			for (Document confLine : allLines) {
				// alle Datensätze mit diesem Projekt prüfen

				boolean thereIsRestLeft = false;

				try {

					// prüfen, ob es sinnvoll ist, diesen Datensatz überhaupt in die Liste zu
					// nehmen
					Document confGroupPos = confLine.followLink("ConfirmationGroupingPosition", false);
					if (confGroupPos != null) {
						confGroupPos.recalculateFigure("AvailableEffort", new FigureAgeDefinition(0.0), false, true,
								true);

						double rest = confGroupPos.doubleValue("AvailableEffort");

						if (!confLine.getValue("ConfirmationGroupingPosition").isNull()) {
							Value cv = confLine.getValue("ConfirmationGroupingPosition");
							if (timeStoreForConfLineMap.containsKey(cv)) {
								// nur, wenn es noch einen Eintrag in der Map gibt
								// ToDo: Wenn der Eintrag gefunden wird, wird gleichzeitig die Zeit abgezogen
								rest = rest - timeStoreForConfLineMap.get(cv);
							}
						}

						// prüfen, ob es den Rest Zeit überhaupt hergibt
						if (MathUtils.greater(rest, time, 0.01)) {
							// Abschreibepositionen + Buchungen
							thereIsRestLeft = true;
						}
					}

				} catch (Exception ex) {
					application.log(ex);
				}

				if (thereIsRestLeft) {
					// Added without the byte argument the direct branch passes.
					confLines.addDocument(confLine);
				}
			}

		}

		// set confLines to selected value
		for (int j = 0; j < confLines.getDocumentCount(); j++) {
			// Converts the collected documents to links, keeping collection order.
			Document confLine = confLines.getDocument(j);
			DocumentLink cl = confLine.createDocumentLink();
			result.add(cl);
		}

		return result;
	}

	/**
	 * Writes confLineValue into each time bit that has a ConfirmationLine field, marks it Checked
	 * and saves it. It then may call TrackAssessableTimeUtils.updateSum with the whole time-bit
	 * collection.
	 */
	public static void saveTimes(Application application, Value jobValue, Value confLineValue, DateTime start,
			DateTime end, double oldTime, double newTime, CollectionDocument timeBits) {

		CollectionDocument markTimes = new CollectionDocument(application);
		double spreadSum = 0;
		// markTimes refers to the caller's timeBits collection, so every save acts on the caller's
		// documents.
		markTimes = timeBits;

		for (Document timeBit : markTimes) {
			if (timeBit.hasValue("ConfirmationLine")) {
				try {
					timeBit.setValue("ConfirmationLine", confLineValue);
					timeBit.setValue("Checked", true);
					timeBit.save(true, false);
				} catch (Exception ex) {
					application.log(ex);
				}
			}

			// spreadSum stays 0 in this loop, so updateSum runs once per time bit whenever newTime
			// is not within 0.01 of zero.
			if (!MathUtils.equal(newTime, spreadSum, 0.01)) {
				// modify data
				try {
					TrackAssessableTimeUtils.updateSum(application, jobValue.documentLinkValue(), newTime, spreadSum,
							start, end, markTimes.getCollection());
				} catch (Exception ex) {
					application.log(ex);
				}

			}

		}

	}

	/**
	 * Skips grid lines without a ConfirmationLine or Job, and lines whose job has no TopProject.
	 * Returns only the invoices created in this call, in creation order.
	 */
	public static CollectionDocument createInvoices(final Application application, CollectionDocument gridLines,
			DateTime start, DateTime end, boolean split) {

		CollectionDocument invoices = new CollectionDocument(application);

		Projectile projectile = application.getComponentOfType(Projectile.class);

		// The first map lets later grid lines of the same group reuse one invoice; the second map
		// lets positions of one confirmation grouping position on one invoice share one
		// InvoiceGroupingPosition.
		Map<SimpleCompoundKey, Document> topProjectsInvoiceMap = new HashMap<>();
		Map<SimpleCompoundKey, Document> groupingPositionMap = new HashMap<>();

		for (Document line : gridLines) {

			if (!line.getValue("ConfirmationLine").isNull()) {

				if (!line.getValue("Job").isNull()) {

					try {

						Document jobDoc = line.followLink("Job", false);
						if (jobDoc != null) {

							// jeden Datensatz einzeln bearbeiten

							Document topProject = jobDoc.followLink("TopProject", false);

							if (topProject != null) {

								DocumentLink confLineLink = line.documentLinkValue("ConfirmationLine");
								DocumentLink confGroupLink = line.documentLinkValue("ConfirmationGroupingPosition");
								DocumentLink confirmationLink = line
										.getLinked("ConfirmationLine.Confirmation", false).documentLinkValue();

								Document invoice = null;

								String projectKey = topProject.stringValue("Project");
								DocumentLink employerLink = jobDoc.documentLinkValue("Employer");

								SimpleCompoundKey sck;

								// Example: two lines with the same confirmation and project but
								// employers A and B give two invoices with split and one invoice
								// without it.
								if (split) {
									// Fall: "Rechnung pro Füügerlohnarbeiter":
									// je Aufrag/ZE eine eigene Rechnung, ein Datensatz pro Auftrag

									String employer = "";

									// mit Füüger
									if (jobDoc.hasValue("Employer") && !jobDoc.getValue("Employer").isNull()) {
										// Jobs without an employer keep the empty string, so in
										// split mode they share one key per confirmation and
										// project.
										employer = Links.getFirstKey(application, employerLink);
									}

									sck = new SimpleCompoundKey(confirmationLink, projectKey, employer);

								} else {
									// Fall: "Rechnung pro Projekt":
									// jede ZE bekommt eine Rechnung pro Projekt, mehrere Datensätze pro ZE

									sck = new SimpleCompoundKey(confirmationLink, projectKey);

								}

								if (!topProjectsInvoiceMap.containsKey(sck)) {

									// neue Rechnung anlegen
									invoice = application.create("InvoiceHeader");
									invoice.setValue("Project", topProject.createDocumentLink());
									invoice.setValue("DateBegin", start);
									invoice.setValue("DateEnd", end);

									try {
										invoice.setValue("CurrentProjectOrderNumber", topProject.getValue("OrderNumber"));
										invoice.setValue("CurrentProjectNumber", topProject.getValue("Number"));
										invoice.setValue("CurrentProjectDescription", topProject.getValue("Description"));
										topProject.recalculateFigure("TimeCommissionedProject",
												new FigureAgeDefinition(0.0), false, true, true);
										// Copies the project's freshly recalculated commissioned
										// time onto the header as a snapshot.
										invoice.setValue("CurrentCommTime", topProject.doubleValue("TimeCommissionedProject"));

										// set header extra data
										if (invoice.hasValue("Employer")) {
											invoice.setValue("Employer", employerLink);
										}

										invoice.setValue("ConfirmationHeader", confirmationLink);

										invoice.save(true, false);

									} catch (Exception ex) {
										application.log(ex);
									}

									invoices.addDocument(invoice);

									topProjectsInvoiceMap.put(sck, invoice);

								} else {
									invoice = topProjectsInvoiceMap.get(sck);
								}

								// The returned positions are those added for this job; their Hours
								// are summed below into the invoice totals.
								CollectionDocument jobPos = Position.addJobData(jobDoc, invoice,
										projectile.getComputationCache(), (byte) 0, confLineLink);

								double assTime = 0;

								for (Document pos : jobPos) {

									assTime = assTime + pos.doubleValue("Hours");

									if (!pos.getValue("ConfirmationLine").isNull()) {
										try {

											Document confLineDoc = pos.followLink("ConfirmationLine", false);

											if (confLineDoc != null) {

												// create a copy of "forwarded" confLines for this job
												if (!confLineDoc.getValue("Source").isNull()) {
													Document jobDocConf = confLineDoc.followLink("Source", false);

													if (jobDocConf != null) {
														if (jobDocConf.getType().equals("Job")) {
															// A copy is made only when the line's source job has
															// a different Job key than the grid line's job, as
															// with lines found through the fallback. The copy
															// points to this job, has 0 hours and a description
															// with the AUTO prefix.
															if (!jobDoc.stringValue("Job")
																	.equals(jobDocConf.stringValue("Job"))) {

																Document newConfLine = new Document(confLineDoc);
																newConfLine.setValue("Confirmation",
																		confLineDoc.getValue("Confirmation"));
																newConfLine.setValue("Description",
																		AUTO + confLineDoc.getValue("Description"));
																newConfLine.setValue("Source",
																		jobDoc.createDocumentLink());
																newConfLine.setValue("Hours", 0.0);
																newConfLine.setValue(
																		"ConfirmationGroupingPosition",
																		confLineDoc.getValue(
																				"ConfirmationGroupingPosition"));

																try {
																	newConfLine.save(true, false);
																} catch (Exception ex) {
																	application.log(ex);
																}
															}
														}
													}
												}

												// save invoice grouping position
												if (confGroupLink != null) {

													confGroupLink.setAccessControl(false);

													Document confGroupPos = application.getDocument(confGroupLink);

													if (confGroupPos != null) {

														// find existing invoice grouping position or create a new
														// one
														Document invgroupingPos = null;

														// Keyed by invoice and confirmation grouping
														// position; the description of a new record comes
														// from the first confirmation line that creates it.
														SimpleCompoundKey sck2 = new SimpleCompoundKey(
																invoice.createDocumentLink(), confGroupLink);

														if (groupingPositionMap.containsKey(sck2)) {
															invgroupingPos = groupingPositionMap.get(sck2);
														} else {
															// no entry found, create a new one && write it into the
															// stash

															try {

																invgroupingPos = application
																		.create("InvoiceGroupingPosition");
																invgroupingPos.setValue("Invoice",
																		invoice.createDocumentLink());
																invgroupingPos.setValue("Description",
																		confLineDoc.getValue("Description"));
																invgroupingPos.autoNumber("PositionNumber");

																if (invgroupingPos
																		.hasValue("ConfirmationGroupingPosition")) {
																	invgroupingPos.setValue(
																			"ConfirmationGroupingPosition",
																			confGroupLink);
																}

																invgroupingPos.save(true, false);

																// stash in
																groupingPositionMap.put(sck2, invgroupingPos);

															} catch (Exception ex) {
																application.log(ex);
															}
														}

														pos.setValue("InvoiceGroupingPosition",
																invgroupingPos.createDocumentLink());
														pos.save(true, false);
													}
												}

											}

										} catch (Exception ex) {
											application.log(ex);
										}
									}
								}

								try {
									// The invoice may be shared by several grid lines, so both
									// totals are accumulated rather than set; each grows by the
									// same summed hours.
									invoice.setValue("CurrentAssTime", invoice.doubleValue("CurrentAssTime") + assTime);
									invoice.setValue("CurrentBilledTime", invoice.doubleValue("CurrentBilledTime") + assTime);
									invoice.save(true, false);
								} catch (Exception ex) {
									application.log(ex);
								}

							}
						}

					} catch (Exception ex) {
						// A failure on one grid line is logged and processing continues with the
						// next.
						application.log(ex);
					}
				}
			}
		}

		return invoices;
	}

}
