/*
 * Builds a tabular report of effort per employee, split into external, internal and miscellaneous
 * effort, with one accumulated line per unit and one line over all employees. evaluate reads the
 * period, effort type, hours type and display format from the parameter document, loads the
 * project data through a ChartInputDataFilter and passes it to fillReportDocuments.
 * fillReportDocuments turns each effort key from ProjectEffortUtils into hours or prices on the
 * matching employee line, adds the sum lines, then fills the percent fields and sorts. evaluate
 * then takes the report layout from the first line and writes the report files into the result.
 * The line layout comes from the session template that createSessionTemplates registers, which the
 * constructor taking an application calls.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.ProjectEffortFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.ProjectEffortUtils;
import de.norvovex.project.pricing.ExternalJobPricing;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Liefert den Aufwand pro Mitarbeiter, zusätzlich summiert je Unit
 * (Haupt-Unit bzw. erste Unit des Mitarbeiters) und insgesamt.
 */
public class ProjectEffortUnitSum extends AbstractReportBasedChart {



	/**
	 * Document type of every generated line, name of the session template and of the report
	 * definition, and the chart type passed to the superclass.
	 */
	private final static String chartDocumentType = "ProjectEffortUnitSum";



	/**
	 * Unlike the constructor below, registers no session template.
	 */
	public ProjectEffortUnitSum() {
	}



	/**
	 * The superclass receives the document type first, then the line layout is registered as a
	 * session template, before any line of this type is created.
	 */
	public ProjectEffortUnitSum( Application application ) {
		super( application, chartDocumentType );
		createSessionTemplates( application );
	}



	/**
	 * Ermittelt anhand der Parameter die Aufwände, erstellt daraus einen
	 * Report und liefert die erzeugten Dateien im Ergebnis zurück.
	 * 
	 * @param parameters
	 * @param result
	 * @return true, falls Daten gefunden wurden, sonst false
	 */
	public boolean evaluate( Document parameters,
			ChartResult result ) {

		// The returned map is keyed by document type name; only its "Project" entry is used below.
		ChartInputDataFilter filter = new ChartInputDataFilter( application,
				new ProjectEffortFilter( application ), Fullname
						.fullname( "./config/charts/Empty.xml" ) );
		Map<String, CollectionDocument> data = filter.getSourceData( parameters );

		// Start: Monatserster
		DateTime begin = new DateTime();
		// Without a Start parameter the period begins in the current month.
		if ( !parameters.getValue( "Start" ).isNull() ) {
			begin = parameters.dateValue( "Start" );
		}
		// The start always moves to the first of its month at midnight, so 17 March becomes 1 March.
		begin.set( Calendar.DAY_OF_MONTH, 1 );
		begin.setMidnight( false );

		// Zeitende
		DateTime end = new DateTime();
		// Without an End parameter the period ends with the current month.
		if ( !parameters.getValue( "End" ).isNull() ) {
			end = parameters.dateValue( "End" );
		}
		// Zeitende muss Monatsletzter sein
		end.add( Calendar.MONTH, 1 );
		end.set( Calendar.DAY_OF_MONTH, 1 );
		end.add( Calendar.DAY_OF_MONTH, -1 );

		// Mitarbeiter
		CollectionDocument employees = ProjectEffortUtils.getEmployees( parameters );

		// Null when the filter delivered no "Project" entry; it goes to ProjectEffortUtils
		// unchanged.
		CollectionDocument projects = data.get( "Project" );

		// Mitarbeiter sortieren
		if ( employees != null ) {
			// Sorted in place before ProjectEffortUtils receives it; skipped when no employee
			// collection is given.
			employees.sort( application.getDescriptiveSorting() );
		}

		// EffortType
		String effortType = "Percent";
		// "Percent" converts the sums to percentages, "Price" sums prices instead of hours, and
		// any other value keeps raw hours.
		if ( parameters.hasValue( "EffortType" )
				&& !parameters.getValue( "EffortType" ).isNull() ) {
			effortType = parameters.stringValue( "EffortType" );
		}

		// HoursType
		String hoursType = "ActualHours";
		// Only "ActualHours", "BilledHours" and "AssessableHours" fill effort values in
		// fillReportDocuments; any other value leaves every effort at zero.
		if ( parameters.hasValue( "HoursType" )
				&& !parameters.getValue( "HoursType" ).isNull() ) {
			hoursType = parameters.stringValue( "HoursType" );
		}

		CollectionDocument reportData = fillReportDocuments( projects,
				employees,
				begin,
				end,
				effortType,
				hoursType );

		// Report laden und ausführen
		// Report laden
		ReportDefinition reportDefinition = getReportDefinition(
				chartDocumentType, parameters );

		// Beim Report das korrekte Template (Layout) setzen, das aus dem ersten
		// Dokument der Collection herausgeholt werden kann.
		if ( reportData.getDocumentCount() > 0 ) {
			// Every line has the same document type, so the first line's template serves as the
			// layout for all of them.
			Document line = reportData.getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			if ( template == null ) {
				// Lines without an attached template get one built from their own fields.
				template = this.createChartTemplate( line );
			}
			reportDefinition.setTemplate( template );

			// Ausgabemodus holen
			OutputFormat format = OutputFormat.DEFAULT;
			try {
				// An unknown display name throws ClassNotFoundException and falls back to DEFAULT,
				// as does CHART.
				if ( !parameters.getValue( "Display" ).isNull() ) {
					format = OutputFormat.forName( parameters
							.stringValue( "Display" ) );
					if ( format == OutputFormat.CHART ) {
						format = OutputFormat.DEFAULT;
					}
				}
			} catch (ClassNotFoundException ex) {
				application.log( ex );
				format = OutputFormat.DEFAULT;
			}

			// Verzeichnis holen, wo Report-Dateien abgespeichert werden
			String[] fileNames = application.getDownloadableDirectories(
					"./charts",
					"$charts",
					true );
			// Only the first downloadable directory is used. The URL base comes from the servlet
			// when running as a servlet, otherwise from the ApplicationURL system property, which
			// the concatenation turns into a String.
			String outputDirectory = fileNames[ 0 ];
			String urlBase = null;
			if ( application instanceof ServletApplication ) {
				urlBase = ( (ServletApplication) application ).getServletURL();
			} else {
				urlBase = "" + application.getSystemProperty( "ApplicationURL" );
			}

			// Report ausführen
			try {
				Report report = Report.createReport( reportDefinition,
						reportData,
						format,
						urlBase,
						parameters );
				TokenStream parameterInfo = new TokenStream();
				// The default parameter description is written into the stream first and the
				// evaluated original footer after it, so the new footer shows the parameters above
				// the old footer text.
				ChartUtils.createDefaultParameterInfo( this ).format(
						application,
						parameterInfo );
				Block reportFooter = report.getReportFooter();
				if ( reportFooter != null ) {
					reportFooter.evaluate( null ).flush( parameterInfo );
				}

				report.setReportFooter( parameterInfo );

				// Zurückmelden der zu ladenen HTML- und begleitenden Dateien
				result.addFiles( report.generate( outputDirectory ) );
			} catch (ParseException ex) {
				// Each failure is logged and stored as an invalid result with its message, but the
				// method still returns true below, so the failure is visible only through the
				// result's validity flag.
				application.log( ex );
				result.setValid( false );
				result
						.setErrorMessage( new LocalizedString( null, ex
								.getMessage() ) );
			} catch (ApplicationException ex) {
				application.log( ex );
				result.setValid( false );
				result
						.setErrorMessage( new LocalizedString( null, ex
								.getMessage() ) );
			} catch (IOException ex) {
				application.log( ex );
				result.setValid( false );
				result
						.setErrorMessage( new LocalizedString( null, ex
								.getMessage() ) );
			} catch (BaseException ex) {
				application.log( ex );
				result.setValid( false );
				result
						.setErrorMessage( new LocalizedString( null, ex
								.getMessage() ) );
			}
			return true;
		}
		// Reached only when fillReportDocuments produced no line at all.
		result.setValid( false );
		result.setErrorMessage( new LocalizedString( "System",
				"No data found" ) );
		return false;
	}



	/**
	 * Creates one line per relevant employee with zero efforts and a unit, then adds each effort
	 * key's hours or cost to the line of the employee at key position 1, in the category named at
	 * key position 3. Afterwards it adds an accumulated line per unit and one overall line, fills
	 * the percent fields and TotalSum, and sorts by unit and employee. The returned collection
	 * holds employee lines, unit lines and the overall line.
	 */
	protected CollectionDocument fillReportDocuments( CollectionDocument projects,
			CollectionDocument employees,
			DateTime begin,
			DateTime end,
			String effortType,
			String hoursType ) {
		CollectionDocument result = new CollectionDocument( application, false );

		// Utility anlegen, um Projektaufwände mit Mitarbeitern einheitlich
		// zu bestimmen
		ProjectEffortUtils eut = new ProjectEffortUtils( begin, end,
				projects, employees, application, false, true, true,
				hoursType );

		// Liste der relevanten Keys (Mitarbeiter an Position 1, Typ an
		// Position 3)
		Set keyset = eut.getKeySet();

		// Map für ermittelte Werte, da Werte pro Mitarbeiter summiert werden
		// müssen statt pro Typ
		// Key: SimpleCompoundKey: Employee
		// Value: Document ProjectEffortUnitSum
		Map employeeLinesMap = new HashMap();

		// External price per job, shared by both hours branches and all keys, so each job is
		// priced once per call. A cached price was computed with the date of the entry that first
		// filled it. Nothing is cached when the job cannot be loaded.
		Map<DocumentLink, Value> jobPricesMap = new HashMap<DocumentLink, Value>();

		// Relevante Mitarbeiter (Documents)
		List relevantEmployees = eut.getRelevantEmployees();

		// Lines are created up front so that relevant employees without any recorded effort still
		// appear, with all efforts at zero.
		for (int e = 0; e < relevantEmployees.size(); e++) {
			Document employeeDoc = (Document) relevantEmployees.get( e );

			ValueList units = employeeDoc.collectionValue( "Unit" );

			Value unitValue = new Value( Value.TYPE_DOCUMENT_LINK );
			// Unit choice: MainUnit if set, otherwise the first entry of the Unit list, otherwise
			// an empty document link.
			if ( !employeeDoc.getValue( "MainUnit" ).isNull() ) {
				unitValue = employeeDoc.getValue( "MainUnit" );
			} else {
				if ( units.size() > 0 ) {
					unitValue = units.get( 0 );
				}
			}

			// Must equal the key later built from position 1 of each effort key, or that key's
			// effort lands on a separate line instead of this one.
			SimpleCompoundKey scc = new SimpleCompoundKey( new Object[] { new Value(
					employeeDoc.createDocumentLink() ) } );

			Document line = application.create( chartDocumentType );
			line.setValue( "Employee", employeeDoc.createDocumentLink() );
			line.setValue( "Unit", unitValue );
			line.setValue( "ExternalEffort", 0.0 );
			line.setValue( "InternalEffort", 0.0 );
			line.setValue( "MiscEffort", 0.0 );
			// Outside Percent mode this value is replaced at the end by the sum of the three
			// efforts.
			line.setValue( "TotalSum", 100.0 );

			employeeLinesMap.put( scc, line );

		}

		ComputationCache computationCache = projectile.getComputationCache();

		// Bei ActualHours die tatsächlich erfassten Zeiten anwenden
		if ( hoursType.equals( "ActualHours" ) ) {
			Iterator iterator = keyset.iterator();
			while (iterator.hasNext()) {
				SimpleCompoundKey scc = (SimpleCompoundKey) iterator.next();

				SimpleCompoundKey scc2 = new SimpleCompoundKey(
						new Object[] { scc.getKey( 1 ) } );

				// An employee missing from the map gets a fresh line without Employee and Unit; it
				// is stored at the end of the iteration and still appears in the report.
				Document line = application.create( chartDocumentType );
				if ( employeeLinesMap.containsKey( scc2 ) ) {
					line = (Document) employeeLinesMap.get( scc2 );
				}

				// "external" and "internal" select their fields; any other type counts as
				// miscellaneous effort.
				String type = (String) scc.getKey( 3 );

				CollectionDocument times = eut.getTimes( scc, application );
				double sumTime = 0;
				double sumCost = 0;
				for (int ttIndex = 0; ttIndex < times.getDocumentCount(); ttIndex++) {
					Document timeDoc = times.getDocument( ttIndex );

					// Time tracking entries contribute "Time" and, in Price mode, time multiplied
					// by the job's external price; all other entries contribute "Duration" to
					// hours only and never to cost.
					if ( timeDoc.getType().equals( DocumentType.TIME_TRACKING ) ) {
						double time = timeDoc.doubleValue( "Time" );
						sumTime += time;

						if ( effortType.equals( "Price" ) ) {
							DateTime date = timeDoc.dateValue( "Date" );
							DocumentLink jobLink = timeDoc
									.documentLinkValue( "Job" );
							jobLink.setAccessControl( false );
							Document jobDoc = null;
							try {
								jobDoc = application.getDocument( jobLink );

								// Prüfe, ob der Preis schon im Hash liegt
								if ( jobPricesMap.containsKey( jobLink ) ) {
									Value price = jobPricesMap.get( jobLink );
									if ( price != null ) {
										sumCost += time * price.doubleValue();
									}
								} else {
									// A job that cannot be loaded adds no cost, but its hours
									// still count in sumTime.
									if ( jobDoc != null ) {
										double externalPrice = ExternalJobPricing
												.getExternalPrice(
														jobDoc,
														projectile
																.getSettings(),
														date,
														computationCache,
														true );

										sumCost += time * externalPrice;
										jobPricesMap
												.put(
														jobLink,
														new Value(
																externalPrice ) );
									}
								}
							} catch (AccessException ex) {
								// nothing to do
							} catch (DatastoreException ex) {
								application.log( ex );
							}
						}

					} else {
						double time = timeDoc.doubleValue( "Duration" );
						sumTime += time;
					}
				}

				// Example: a key of type "internal" with entries of 3.0 and 4.5 hours adds 7.5 to
				// InternalEffort; a second internal key of the same employee adds to that total.
				if ( effortType.equals( "Price" ) ) {
					if ( type.equals( "external" ) ) {
						line.setValue( "ExternalEffort", line
								.doubleValue( "ExternalEffort" )
								+ sumCost );
					} else {
						if ( type.equals( "internal" ) ) {
							line.setValue( "InternalEffort", line
									.doubleValue( "InternalEffort" )
									+ sumCost );
						} else {
							line.setValue( "MiscEffort", line
									.doubleValue( "MiscEffort" )
									+ sumCost );
						}
					}
				} else {
					if ( type.equals( "external" ) ) {
						line.setValue( "ExternalEffort", line
								.doubleValue( "ExternalEffort" )
								+ sumTime );
					} else {
						if ( type.equals( "internal" ) ) {
							line.setValue( "InternalEffort", line
									.doubleValue( "InternalEffort" )
									+ sumTime );
						} else {
							line.setValue( "MiscEffort", line
									.doubleValue( "MiscEffort" )
									+ sumTime );
						}
					}
				}

				// Re-storing is needed for a line created just above; for an existing line it is
				// the same document.
				employeeLinesMap.put( scc2, line );

			}
		} else {
			// Bei BilledHours oder AssessableHours die abrechenbaren
			// Leistungen
			// anwenden
			if ( hoursType.equals( "BilledHours" )
					|| hoursType.equals( "AssessableHours" ) ) {
				Iterator iterator = keyset.iterator();
				while (iterator.hasNext()) {
					SimpleCompoundKey scc = (SimpleCompoundKey) iterator.next();

					SimpleCompoundKey scc2 = new SimpleCompoundKey(
							new Object[] { scc.getKey( 1 ) } );

					Document line = application.create( chartDocumentType );
					if ( employeeLinesMap.containsKey( scc2 ) ) {
						line = (Document) employeeLinesMap.get( scc2 );
					}

					String type = (String) scc.getKey( 3 );

					CollectionDocument invoiceLines = eut.getTimes( scc,
							application );
					double sumTime = 0;
					double sumCost = 0;
					for (int index = 0; index < invoiceLines
							.getDocumentCount(); index++) {
						Document tempDoc = invoiceLines.getDocument( index );

						// In Price mode the invoice line's AmountExternal is added as is, without
						// a job price lookup.
						if ( tempDoc.getType().equals( "InvoiceLine" ) ) {
							Document invoiceLineDoc = tempDoc;

							double time = invoiceLineDoc.doubleValue( "Hours" );
							sumTime += time;

							if ( effortType.equals( "Price" ) ) {
								sumCost += invoiceLineDoc
										.doubleValue( "AmountExternal" );
							}
						} else if ( tempDoc.getType().equals( DocumentType.TIME_TRACKING_DONE ) ) {

							Document timeDoc = tempDoc;
							if ( timeDoc.getType().equals(
									DocumentType.TIME_TRACKING ) ) {
								double time = timeDoc
										.doubleValue( "AssessableTime" );
								sumTime += time;
								if ( effortType.equals( "Price" ) ) {

									DateTime date = timeDoc
											.dateValue( "Date" );
									DocumentLink jobLink = timeDoc
											.documentLinkValue( "Job" );
									jobLink.setAccessControl( false );
									Document jobDoc = null;
									try {
										jobDoc = application
												.getDocument( jobLink );

										// Prüfe, ob der Preis schon im Hash liegt
										if ( jobPricesMap
												.containsKey( jobLink ) ) {
											Value price = jobPricesMap
													.get( jobLink );
											if ( price != null ) {
												sumCost += time
														* price.doubleValue();
											}
										} else {
											if ( jobDoc != null ) {
												double externalPrice = ExternalJobPricing
														.getExternalPrice(
																jobDoc,
																projectile
																		.getSettings(),
																date,
																computationCache,
																true );

												sumCost += time * externalPrice;
												jobPricesMap
														.put(
																jobLink,
																new Value(
																		externalPrice ) );
											}
										}

									} catch (AccessException ex) {
										// nothing to do
									} catch (DatastoreException ex) {
										application.log( ex );
									}
								}
							} else {
								double time = timeDoc.doubleValue( "Duration" );
								sumTime += time;
							}
						}
					}

					// Same category dispatch as in the ActualHours branch.
					if ( effortType.equals( "Price" ) ) {
						if ( type.equals( "external" ) ) {
							line.setValue( "ExternalEffort", line
									.doubleValue( "ExternalEffort" )
									+ sumCost );
						} else {
							if ( type.equals( "internal" ) ) {
								line.setValue( "InternalEffort", line
										.doubleValue( "InternalEffort" )
										+ sumCost );
							} else {
								line.setValue( "MiscEffort", line
										.doubleValue( "MiscEffort" )
										+ sumCost );
							}
						}
					} else {
						if ( type.equals( "external" ) ) {
							line.setValue( "ExternalEffort", line
									.doubleValue( "ExternalEffort" )
									+ sumTime );
						} else {
							if ( type.equals( "internal" ) ) {
								line.setValue( "InternalEffort", line
										.doubleValue( "InternalEffort" )
										+ sumTime );
							} else {
								line.setValue( "MiscEffort", line
										.doubleValue( "MiscEffort" )
										+ sumTime );
							}
						}
					}

					employeeLinesMap.put( scc2, line );

				}
			}
		}

		// Summenzeile über alle Mitarbeiter
		Document sumLine = application.create( chartDocumentType );
		// The overall line has no Employee or Unit; its efforts are accumulated from each employee
		// line below.
		sumLine.setValue( "Name", "caption" );
		sumLine.setValue( "TotalSum", 100.0 );

		// HashMap speichert für jede Unit den aktuellen Stand
		// Key: Value: Unit
		// Value: Document: ProjectEffortUnitSum
		Map unitSumMap = new HashMap();

		// HashMap iteration order is unspecified; the final sort sets the output order.
		Iterator iterator = employeeLinesMap.keySet().iterator();
		while (iterator.hasNext()) {
			Document line = (Document) employeeLinesMap
					.get( iterator.next() );
			result.addDocument( line );

			// Summen-Dokument pro Unit abspeichern
			Document unitSumLine = application.create( chartDocumentType );
			// Employees without a unit share the key " ", so they are collected into one
			// accumulated line whose Unit is an empty link.
			Value unitValue = new Value( " " );
			if ( !line.getValue( "Unit" ).isNull() ) {
				unitValue = line.getValue( "Unit" );
				unitSumLine.setValue( "Unit", unitValue );
			} else {
				unitSumLine.setValue( "Unit", new Value( Value.TYPE_DOCUMENT_LINK ) );
			}

			// Get entry from Map if exists
			if ( unitSumMap.containsKey( unitValue ) ) {
				unitSumLine = (Document) unitSumMap.get( unitValue );

			} else {
				// The generic caption is replaced by the unit's caption when the unit value yields
				// a document link.
				String caption = application.getCaption(
						"Application",
						"Zero no unit membership" );
				if ( unitValue.documentLinkValue() != null ) {
					caption = application.getCaption( unitValue
							.documentLinkValue() );
				}

				// If not: Set Name -> is caption
				unitSumLine.setValue(
						"Name",
						application.getCaption( "Document", "Accumulated" )
								+ " " + caption );
				unitSumLine.setValue( "TotalSum", 100.0 );
			}

			// Each employee line is added both to its unit's line and to the overall line, so the
			// overall efforts equal the sum over all unit lines.
			unitSumLine.setValue( "ExternalEffort", unitSumLine
					.doubleValue( "ExternalEffort" )
					+ line.doubleValue( "ExternalEffort" ) );
			unitSumLine.setValue( "InternalEffort", unitSumLine
					.doubleValue( "InternalEffort" )
					+ line.doubleValue( "InternalEffort" ) );
			unitSumLine.setValue( "MiscEffort", unitSumLine
					.doubleValue( "MiscEffort" )
					+ line.doubleValue( "MiscEffort" ) );

			// Summen Dokument pro Report
			sumLine.setValue( "ExternalEffort", sumLine
					.doubleValue( "ExternalEffort" )
					+ line.doubleValue( "ExternalEffort" ) );
			sumLine.setValue( "InternalEffort", sumLine
					.doubleValue( "InternalEffort" )
					+ line.doubleValue( "InternalEffort" ) );
			sumLine.setValue( "MiscEffort", sumLine
					.doubleValue( "MiscEffort" )
					+ line.doubleValue( "MiscEffort" ) );

			// Update entry in Map
			unitSumMap.put( unitValue, unitSumLine );
		}

		// Summenzeile speichern
		result.addDocument( sumLine );

		// At this point the collection holds the employee lines, then the overall line, then the
		// unit lines.
		iterator = unitSumMap.keySet().iterator();
		while (iterator.hasNext()) {
			Document unitLine = (Document) unitSumMap
					.get( iterator.next() );
			result.addDocument( unitLine );
		}

		// Nun Werte normalisieren, Prozentwerte berechnen
		for (int i = 0; i < result.getDocumentCount(); i++) {
			Document lineDoc = result.getDocument( i );

			// In Percent mode setPercentage handles the conversion. In every other mode the
			// percent fields hold the raw hours or prices, and TotalSum becomes their sum, e.g. 10
			// + 5 + 2.5 = 17.5.
			if ( effortType.equals( "Percent" ) ) {
				ProjectEffortUtils.setPercentage( lineDoc );
			} else {
				lineDoc.setValue(
						"ExternalEffortPercent",
						lineDoc.doubleValue( "ExternalEffort" ) );
				lineDoc.setValue(
						"InternalEffortPercent",
						lineDoc.doubleValue( "InternalEffort" ) );
				lineDoc
						.setValue(
								"MiscEffortPercent",
								lineDoc.doubleValue( "MiscEffort" ) );

				lineDoc
						.setValue( "TotalSum", lineDoc
								.doubleValue( "ExternalEffort" )
								+ lineDoc.doubleValue( "InternalEffort" )
								+ lineDoc.doubleValue( "MiscEffort" ) );
			}

		}

		// Sortierung nach Unit und Mitarbeiter durchführen.
		Sorting sort = new Sorting( application );
		// Ascending by Unit, then by Employee. This sort sets the final order of all lines,
		// including the sum lines that lack one or both fields.
		sort.sort( "Unit", true );
		sort.sort( "Employee", true );
		result.sort( sort.getComparator( application ) );
		return result;
	}



	/**
	 * Registers this class under the "ProjectChart" group with the key
	 * "PerformProjectEffortUnitSum".
	 */
	@Override
	public void registerChart() {
		ChartRegistry.registerChart(
				"ProjectChart",
				"PerformProjectEffortUnitSum",
				getClass() );
	}



	public byte getType() {
		return 2;
	}



	@Override
	public DocumentTemplate[] createReportSamples() {
		// The single sample is the session template registered by createSessionTemplates, looked
		// up by the chart's document type.
		DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
		samples[ 0 ] = application.getTemplate( chartDocumentType );
		return samples;
	}
	
	@Override
	public boolean isDesigneableReport(){
		return true;
	}



	/**
	 * The line layout is registered per session in createSessionTemplates, not globally.
	 */
	@Override
	public void createGlobalTemplates() {
		// do nothing
	}



	/**
	 * Registers the line layout under the name "Default". The raw effort fields are hidden
	 * (Visible=0), while the percent fields and TotalSum are shown; outside Percent mode those
	 * shown fields carry the raw values. If the definition raises DuplicateValueException, the
	 * exception is logged and no template is added.
	 */
	@Override
	public void createSessionTemplates( Application application ) {
		try {
			DocumentHelper dh = new DocumentHelper();

			dh.put( "DocumentType=" + chartDocumentType );

			dh
					.put( "FieldName=Name IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortType" );
			dh
					.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=0" );
			dh
					.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
			dh
					.put( "FieldName=ExternalEffort IsKey=0 Type=FLOAT Precision=2 Descriptive=0 Visible=0" );
			dh
					.put( "FieldName=InternalEffort IsKey=0 Type=FLOAT Precision=2 Descriptive=0 Visible=0" );
			dh
					.put( "FieldName=MiscEffort IsKey=0 Type=FLOAT Precision=2 Descriptive=0 Visible=0" );
			dh
					.put( "FieldName=ExternalEffortPercent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh
					.put( "FieldName=InternalEffortPercent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh
					.put( "FieldName=MiscEffortPercent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );

			dh
					.put( "FieldName=TotalSum IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );

			Document template = dh.getDocument( application );

			// createChartTemplate wraps the generated document before it is stored.
			Templates.addSessionTemplate( application, "Default",
					createChartTemplate( template ) );
		} catch (DuplicateValueException ex) {
			application.log( ex );
		}
	}
}
