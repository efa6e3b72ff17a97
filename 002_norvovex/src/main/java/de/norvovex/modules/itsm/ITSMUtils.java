/*
 * Imports time entries from the ITSM datastore as time bookings on project jobs. importTimes
 * checks that the four source templates exist, then runs queryTable once per template with one
 * shared set of lookup caches, so an employee, project or customer resolved for one table is
 * reused by the later ones. queryTable selects rows by their Flag value, validates each row's
 * fields, resolves employee, product number, project and customer, finds or creates the matching
 * job and passes the row to saveTime. A row that fails at any step is flagged STATE_ERROR by
 * saveError, and a booked row is flagged STATE_OK. After each table, every job that was touched
 * gets its workflow information updated.
 */
package de.norvovex.modules.itsm;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.views.VirtualProcesses;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Job;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.util.TimeBitUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ITSMUtils
{

	private static Logger logger = Logger.getLogger ("itsm");

	/**
	 * Names the datastore that holds the source tables; the source queries and template lookups
	 * are directed at it.
	 */
	public static String DS_ITSM = "ITSM";

	// The template names
	public static String TEMPLATE_CHANGE = "Change";
	public static String TEMPLATE_INCIDENT = "Incident";
	public static String TEMPLATE_PROBLEM = "Problem";
	public static String TEMPLATE_DIARY = "Diary";


	// The field names
	public static String FIELD_UNUMBER = "UNummer";
	public static String FIELD_DATE = "Datum";
	public static String FIELD_MINUTES = "Minuten";
	public static String FIELD_MAND = "Mandant";
	public static String FIELD_PROD_NR = "ProduktNr";
	public static String FIELD_SERV = "ServicePruefung";
	public static String FIELD_FLAG = "Flag";

	// Service desk unit and the project its employees' entries are booked on
	public static final String SERVICE_DESK_UNIT = "60900200";
	public static final String USER_HELP_DESK_PROJECT = "601501";

	// The status identifiers
	public static String STATE_OK = "OK";
	public static String STATE_ERROR = "ERR";

	/**
	 * Appended after each error text in a row's message; saveError turns it into line breaks for
	 * the second log line.
	 */
	public static String SEP = " | ";

	/**
	 * Nothing is imported when the datastore is absent or any template lookup yields null, and
	 * only the first missing template is reported, in the order change, incident, problem, diary.
	 * An exception that escapes queryTable is logged through the application and skips the
	 * remaining tables.
	 */
	public static void importTimes(Application application)
	{

		Datastore itsm = application.getDatastore(DS_ITSM);

		if(itsm != null)
		{
			try
			{
				DocumentTemplate changeT = application.getTemplate(DS_ITSM, TEMPLATE_CHANGE);
				DocumentTemplate incidentT = application.getTemplate(DS_ITSM, TEMPLATE_INCIDENT);
				DocumentTemplate problemT = application.getTemplate(DS_ITSM, TEMPLATE_PROBLEM);
				DocumentTemplate diaryT = application.getTemplate(DS_ITSM, TEMPLATE_DIARY);

				if(changeT == null)
				{
					logger.error("ITSM import failed, error: template missing: " + TEMPLATE_CHANGE);
				} else if (incidentT == null)
				{
					logger.error("ITSM import failed, error: template missing: " + TEMPLATE_INCIDENT);
				} else if (problemT == null)
				{
					logger.error("ITSM import failed, error: template missing: " + TEMPLATE_PROBLEM);
				} else if(diaryT == null)
				{
					logger.error("ITSM import failed, error: template missing: " + TEMPLATE_DIARY);

				} else
				{

					//Caches: Schlüssel (Login, Projektnummer, Debitor); Wert (Dokumentlink)

					Map<String, DocumentLink> employeeLoginCache = new HashMap<>();
					// The caches live only for this call, so each run of importTimes resolves
					// everything afresh.
					Map<String, DocumentLink> projectNumberCache = new HashMap<>();
					Map<String, DocumentLink> customerCredCache = new HashMap<>();
					Map<SimpleCompoundKey, DocumentLink> subProjectCache = new HashMap<>();


					// Tables are processed strictly one after another, so lookups cached for an
					// earlier table are reused by later ones.
					queryTable(application, TEMPLATE_CHANGE, employeeLoginCache, projectNumberCache, customerCredCache, subProjectCache);
					queryTable(application, TEMPLATE_INCIDENT, employeeLoginCache, projectNumberCache, customerCredCache, subProjectCache);
					queryTable(application, TEMPLATE_PROBLEM, employeeLoginCache, projectNumberCache, customerCredCache, subProjectCache);
					queryTable(application, TEMPLATE_DIARY, employeeLoginCache, projectNumberCache, customerCredCache, subProjectCache);

				}

			} catch(Exception ex)
			{
				application.log(ex);
			}
		} else
		{
			logger.error("Error: datastore ITSM missing");
		}
	}

	/**
	 * Queriee einer der vier Tabellen
	 * @param application
	 * @param table
	 */
	private static void queryTable(Application application, String table, Map<String, DocumentLink> employeeLoginCache, Map<String,DocumentLink> projectNumberCache, Map<String,DocumentLink> customerCredCache, Map<SimpleCompoundKey,DocumentLink> subProjectCache )
	{

		Projectile projectile = application.getComponentOfType (Projectile.class);
    ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType (ProjectWorkflowConfig.class);
    // activeStates is the set of Active values a project must have before time can be booked on
    // it; projectile is used later for a new job's default occupation.
    Collection activeStates = projectWorkflowConfig.getActiveStates ();

    Query query = Query.create(false, table);
		query.setDatastore(DS_ITSM);

		//Neue (unbearbeitete) oder fehlerhafte Einträge
		QueryExpression []exp = new QueryExpression [4];
		// The four comparisons on Flag are grouped into one expression: the empty string, a single
		// blank and a value built from the string type constant aim at an unset flag, and
		// STATE_ERROR brings back rows that failed before.
		exp[0] = Query.exp (FIELD_FLAG, "=", new Value (""));
		exp[1] = Query.exp (FIELD_FLAG, "=", new Value (" "));
		exp[2] = Query.exp (FIELD_FLAG, "=", new Value (Value.TYPE_STRING));
		exp[3] = Query.exp (FIELD_FLAG, "=", new Value (STATE_ERROR));

		query.add (new QueryExpression (false, exp));

		logger.info("\n\n\nStart import " + table + "---------------------------------------\n\n\n");

		// Link to the service desk unit, used to check the units of the employee
		DocumentLink serviceDeskUnit = new DocumentLink("Default", "Unit", new Value(SERVICE_DESK_UNIT));

		//Collect all jobs involved, because we will need to update their workflow infos
		//once all jobs are imported
		CollectionDocument involvedJobs = new CollectionDocument (application);


		// The query runs before the row loop, and an exception here is not caught inside
		// queryTable, so it ends the call for this table.
		CollectionDocument allEntries = application.performQuery(query);

		// Each row has its own try block, so an exception on one row is logged and the loop
		// continues with the next. Such a row keeps its flag unless saveError already ran.
		for(int e = 0; e < allEntries.getDocumentCount(); e++)
		{
			try
			{
				Document entry = allEntries.getDocument(e);

				// Each check appends its text plus SEP rather than stopping, so one row can
				// collect several problems; after trimming, an empty message means the row is
				// still valid.
				String errorMessage = "";

				//Werte pruefen
				String login = "";
				String dateString = "";
				int minutes = 0;
				String client = "";
				String productNr = "";

				//#########################################UNummer###########################################
				if(!entry.getValue(FIELD_UNUMBER).isNull())
				{
					login = entry.stringValue(FIELD_UNUMBER);
				} else
				{
					errorMessage += "Field empty: " + FIELD_UNUMBER + SEP;
				}

				//##########################################Datum############################################
				if(!entry.getValue(FIELD_DATE).isNull())
				{
					dateString = entry.stringValue(FIELD_DATE);
					try
					{
						// A date that fails to parse and a date whose year is before 2000 both
						// count as implausible; for example, a parsed year of 1970 adds "Field
						// implausible: Datum | ".
						DateTime date = new DateTime(dateString, true);
						//Here we assume that all dates involved must be after that year - if the parse
						//process ends up delivering a year before that, something is wrong with the
						//format in the imported data
						int year = date.get(Calendar.YEAR);
						if(year < 2000)
						{
							errorMessage += "Field implausible: " + FIELD_DATE + SEP;
						}
					} catch(Exception ex)
					{
						errorMessage += "Field implausible: " + FIELD_DATE + SEP;
					}
				} else
				{
					errorMessage += "Field empty: " + FIELD_DATE + SEP;
				}

				//######################################Minuten##################################################
				if(!entry.getValue(FIELD_MINUTES).isNull() && entry.intValue(FIELD_MINUTES) > 0)
				{
					minutes = entry.intValue(FIELD_MINUTES);
					if(minutes > 1440)
					{
						//Error: minutes per day exceeded
						errorMessage += "Field implausible: " + FIELD_MINUTES + SEP;
					}
				} else
				{
					errorMessage += "Field empty: " + FIELD_MINUTES + SEP;
				}

				//#######################################Mandant#############################################

				if(!entry.getValue(FIELD_MAND).isNull())
				{
					client = entry.stringValue(FIELD_MAND);
				} else
				{
					errorMessage += "Field empty: " + FIELD_MAND+ SEP;
				}


				//Wenn alle Eingaben gültig sind, dann Mitarbeiter etc. ermitteln

				if(errorMessage.trim().equals(""))
				{
					// Set up employee, customer, top project.
					// Note that the job has not been created yet.
					DocumentLink employee = null;
					DocumentLink topProject = null;
					String topProjectDescription = "";
					DocumentLink customer = null;
					Document job = null;
					Document topProjectDocument = null;



					//###############################Mitarbeiter auffinden############################

					//Mitarbeiter auffinden oder Fehlermeldung, wenn nicht gefunden
					Document employeeDoc = null;
					// A cache hit still reloads the employee document so the unit check below can
					// run. If that load fails, the error is only logged, employeeDoc stays null
					// and the entry's own product number is used. An unknown login adds an error,
					// yet the lookups below still run, so their problems land in the same message.
					if(employeeLoginCache.containsKey(login))
					{
						employee = employeeLoginCache.get(login);
						employee.setAccessControl(false);
						try
						{
							employeeDoc = application.getDocument(employee);
						} catch(Exception ex)
						{
							application.log(ex);
						}
					} else
					{
						Query queryEmp = Query.create(false, "Employee");
						queryEmp.add("Login", "=", new Value(login));
						CollectionDocument emps = application.performQuery(queryEmp);

						if(emps.getDocumentCount() > 0)
						{
							employeeDoc = emps.getDocument(0);
							employee = employeeDoc.createDocumentLink();
							employeeLoginCache.put(login, employee);

						} else
						{
							errorMessage += "No employee found for: " + login + SEP;
						}
					}

					//#################################Produktnummer ermitteln##########################

					if(employeeDoc != null)
					{
						// Service desk membership is tested by looking for a link to the unit
						// numbered SERVICE_DESK_UNIT in the employee's Unit list.
						ValueList units = employeeDoc.collectionValue("Unit");
						if(units.contains(new Value(serviceDeskUnit)))
						{
							// Service desk employees: the product number is always
							// set to USER_HELP_DESK_PROJECT, so that all their
							// entries are recorded on one project.
							productNr = USER_HELP_DESK_PROJECT;
						} else
						{
							// Other employees use the product number of the entry
							if(!entry.getValue(FIELD_PROD_NR).isNull())
							{
								productNr = entry.stringValue(FIELD_PROD_NR);
							}
						}
					} else
					{
						// No employee document available: use the product number of the entry
						productNr = entry.stringValue(FIELD_PROD_NR);
					}

					// The null check covers the branch that reads ProduktNr without testing it.
					// Without a product number, no project, customer or job lookup happens.
					if(productNr == null || productNr.trim().equals(""))
					{
						errorMessage += "Field empty: " + FIELD_PROD_NR + SEP;

					} else
					{
						// Valid project number found
						//###############################Projekt ermitteln############################


						if(projectNumberCache.containsKey(productNr))
						{
							// Only projects that passed the active check are cached, so a cached
							// project is not checked again. Its description becomes the
							// Description of a new job.
							topProject = projectNumberCache.get(productNr);
							topProject.setAccessControl(false);
							try
							{
								topProjectDocument = application.getDocument(topProject);
								topProjectDescription = topProjectDocument.stringValue("Description");
							} catch(Exception ex)
							{
								application.log(ex);
							}
						} else
						{
							Query queryProj = Query.create(false, "Project");
							queryProj.add("Number", "=", new Value(productNr));
							CollectionDocument projects = application.performQuery(queryProj);
							int max = projects.getDocumentCount();


							// Exactly one project must carry the number. None, several, or a
							// single inactive project each add their own error and leave
							// topProject null.
							if(max == 1)
							{
								// Fits
								topProjectDocument = projects.getDocument(0);
								Value active = topProjectDocument.getValue ("Active");
								if (!activeStates.contains (active))
								{
									errorMessage += "Project not active : " + productNr + SEP;
								} else
								{
									topProjectDescription = topProjectDocument.stringValue("Description");
									topProject = topProjectDocument.createDocumentLink();
									projectNumberCache.put(productNr, topProject);
								}

							} else if(max < 1)
							{
								errorMessage += "No project found for: " + productNr + SEP;

							} else if(max > 1)
							{
								errorMessage = errorMessage + "More than one project found for: " + productNr + SEP;
							}
						}



						//################################Kunde ermitteln#########################
						if(customerCredCache.containsKey(client))
						{
							// The customer lookup does not depend on the project result, so a row
							// with a project problem also reports its customer problems.
							customer = customerCredCache.get(client);
							customer.setAccessControl(false);
							try
							{
								application.getDocument(customer); //Refresh it
							} catch(Exception ex)
							{
								application.log(ex);
							}
						} else
						{
							Query queryCust = Query.create(false, "Customer");
							queryCust.add("Debtor", "=", new Value(client));
							CollectionDocument customers = application.performQuery(queryCust);
							int max = customers.getDocumentCount();

							// As with projects, the Debtor must match exactly one customer;
							// otherwise an error is added and customer stays null.
							if(max == 1)
							{
								// Fits
								Document customerDoc = customers.getDocument(0);
								customer = customerDoc.createDocumentLink();
								customerCredCache.put(client, customer);
							} else if(max < 1)
							{
								errorMessage += "No customer found for: " + client + SEP;

							} else if(max > 1)
							{
								errorMessage = errorMessage + "More than one customer found for: " + client + SEP;
							}
						}
						//############################# END Kundenanalyse###############################


						if(errorMessage.trim().equals("") && topProject != null)
						{
							// An existing job for this employee and project is reused, taking the
							// first of any matches; otherwise a new job is created below.
							if(errorMessage.trim().equals(""))
							{
								Query jobQuery = Query.create(false, "Job");
								jobQuery.add("Employee", "=", new Value(employee));
								jobQuery.add("Project", "=", new Value(topProject));

								CollectionDocument jobs = application.performQuery(jobQuery);

								int maxJob = jobs.getDocumentCount();

								if(maxJob > 0)
								{
									job = jobs.getDocument(0);
								} else	//Create job
								{
									jobQuery = Query.create(false, "Job");
									jobQuery.add("Project", "=", new Value(topProject));

									Value processID = null;
									Document firstJob = null;

									// The project's first job, if there is one, supplies ProcessId
									// and also Process when virtual processes are not active, so
									// the new job follows the same process as the existing ones.
									jobs = application.performQuery(jobQuery);
									maxJob = jobs.getDocumentCount();

									// Load ProcessID / Process from the first job of the project
									if(maxJob > 0)
									{
										firstJob = jobs.getDocument(0);
										processID = firstJob.getValue("ProcessId");
									}
									try
									{
										job = application.create("Job");
										//Job mit dem Top Projekt verknüpfen
										job.setValue("Project", topProject);

										//Prozess uebernehmen
										if(processID != null)
										{
											job.setValue("ProcessId", processID);
										}

										if(!VirtualProcesses.active() && firstJob != null)
										{
											job.setValue("Process", firstJob.getValue("Process"));
										}

										//MA setzen
										job.setValue("Employee", employee);

										//Occupation
										job.setValue("Occupation", projectile.getDefaultOccupation ());

										//Description
										job.setValue("Description", topProjectDescription);
										job.setValue("EstimatedTime", 0.0);
										//LimitCommissionedEffort
										if(job.hasValue("LimitCommissionedEffort"))
										{
											job.setValue("LimitCommissionedEffort", false);
										}
										//External
										job.setValue("External", false);
										//Beginn/Ende
										DateTime jobBegin = application.getLocalTime().now();
										// Planning starts on 1 January of the current year, or on
										// the project's planned begin if that is earlier. A
										// project planned to begin in an earlier year moves the
										// begin back to that date, while a later project begin
										// leaves 1 January. Begin and end planning are set to the
										// same day.
										jobBegin.set(Calendar.MONTH, 0);
										jobBegin.set(Calendar.DAY_OF_MONTH, 1);
										//BeginDatePlanning

										if(topProjectDocument != null)
											if(!topProjectDocument.getValue("ProjectBeginDatePlanning").isNull())
											{
												DateTime projectBegin = new DateTime(topProjectDocument.dateValue("ProjectBeginDatePlanning"));
												Date date = DateUtils.getMin(jobBegin.getTime(), projectBegin.getTime());
												jobBegin = new DateTime(date);
											}

										job.setValue("BeginDatePlanning", jobBegin);
										job.setValue("EndDatePlanning", jobBegin);

										job.setValue("LimitTrackEnd", true);
										job.save(true, false);

									} catch(Exception ex)
									{
										application.log(ex);
										// A failed create or save becomes a row error, so the
										// entry is flagged STATE_ERROR and no time is booked for
										// it.
										errorMessage += "Unable to create job for: " + topProjectDescription + SEP;
									}
								}
							}



							if(errorMessage.trim().equals(""))
							{
								// Jobs are collected here, and their workflow information is
								// updated only after all rows of the table have been processed,
								// not after each booking.
								saveTime(job, entry, customer);
								involvedJobs.addDocument (job, (byte)1);
							}


						}
					}
				}

				//Fehler wurde evtl waehrend der Bearbeitung in jedem Zweig erzeugt
				if(!errorMessage.trim().equals(""))
				{
					// All failed checks and lookups of a row end in this single call, so one row
					// produces one error flag and one combined message.
					saveError(application, entry, errorMessage);
				}
			}
			catch (Exception ex)
			{
				application.log(ex);
			}
		}
    // A failure to update one job is logged, and the remaining jobs are still processed.
    for (int i = 0; i < involvedJobs.getDocumentCount (); i++)
    {
      // Update workflow info
      Document job = involvedJobs.getDocument (i);
      try
      {
        Job.updateWorkflowInformation (job);
      }
      catch (ApplicationException ex) {
        application.log(ex);
      }
      catch (DatastoreException ex) {
        application.log(ex);
      }
    }
	}

	/**
	 * Erzeuge Fehlermeldung, wenn Zeile nicht valide
	 * @param application
	 * @param entry
	 * @param errorMessage
	 */
	private static void saveError(Application application, Document entry, String errorMessage)
	{
		// Logs the row's display name with the raw message, then sets Flag to STATE_ERROR and
		// saves the row. The second log line repeats the message with each SEP replaced by a
		// newline. A failing save is only logged.
		try
		{
			logger.error("Failed: " + entry.getDisplayName() + " : " + errorMessage);
			errorMessage = StringUtils.replace(errorMessage, SEP, "\n");
			entry.setValue(FIELD_FLAG, STATE_ERROR);
			entry.save(true, false);
			logger.error(errorMessage);
		} catch (Exception ex)
		{
			application.log(ex);
		}

	}

	/**
	 * Speichere ITSM-Eintrag als Projekt-Zeitbuchung
	 * @param job
	 * @param entry
	 * @param customer
	 */
	private static void saveTime(Document job, Document entry, DocumentLink customer)
	{
		// Books the row's minutes as hours on the job, so 90 minutes become 1.5, with zero
		// assessable time and the customer found earlier. The date is copied as stored in the row.
		// On success the row is flagged STATE_OK; an exception is logged and passed to saveError
		// with its message.
		boolean error = false;
		Application application = job.getApplication();
		Document timeBit = application.create(DocumentType.TIME_BIT);

		try
		{
			int minutes = entry.intValue(FIELD_MINUTES);
			double time = minutes / 60.0;


			timeBit.setValue("Date", entry.getValue(FIELD_DATE));
			timeBit.setValue("Job", job.createDocumentLink());
			timeBit.setValue("Time", time);
			timeBit.setValue ("AssessableTime", 0.0);
			timeBit.setValue ("Note", "ITSM-Import");

			// ITSMRecord is filled only when the time bit has that field, and it links the booking
			// back to its source row.
			if (timeBit.hasValue ("ITSMRecord"))
				timeBit.setValue ("ITSMRecord", entry.createDocumentLink ());

			//Kunden uebernehmen
			timeBit.setValue("Customer", customer);

			timeBit.save(true, false);

  		TimeBitUtils.logTimeBitChange (application, null, // We assume that this is a new entry,
  				timeBit, "ITSM");

		} catch(Exception ex)
		{
			application.log(ex);
			error = true;
			saveError(application, entry, ex.getMessage());
		}

		if(!error)
		{
			logger.info("Imported: " + entry.getDisplayName() + " / " + timeBit.getDisplayName());
			try
			{
				// OK is written only after the time bit has been saved. If saving the flag fails,
				// the booking remains, and the row keeps its previous flag.
				entry.setValue(FIELD_FLAG, STATE_OK);
				entry.save(true, false);
			} catch(Exception ex)
			{
				application.log(ex);
			}
		}

	}
}
