package de.norvovex.charts.orderCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.projectCharts.ProjectChartUtils;
import de.norvovex.pmkernel.DocumentType;

import java.util.Map;

public class OrderChartsUtils {
	
	/** 
	* This method returns an actual Time for the given Job, including all TimeTracking Entries that are billable for one of the given Units.
	* Obviously - that is hard to figure out, because many Employees have been at that job, there may be different contingent models and different units. The way we do it is: We scan all TTs. For each of them, the contingent models and units currently valid at Job-Employee are identified. Then it is decided if either the special unit of the contingent model or one of the units of the employee is in the list of given units.
	* The result holds the time and the resource time.
	*/
	public static double[] getActualTimeForUnit(final Document job, final ValueList units, final DateTime begin, final DateTime end, final Map<String, CollectionDocument> contractsCache) {
		
		// Both totals start at zero, so a job with no matching time tracking entries yields {0, 0}
		// rather than null.
		double time = 0, resourceTime = 0;
		boolean hasResource = false;
		if (!job.getValue("ResourceItem").isNull()) {
			hasResource = true;
		}
		String jobId = job.stringValue("Job");
		Application application = job.getApplication();
		CollectionDocument employeeContractsCD = new CollectionDocument(application, false);
		// Contracts are cached per job id so repeated calls for the same job load the employee's
		// contracts only once; the caller owns the map and its lifetime.
		if (contractsCache.containsKey(jobId)) {
			employeeContractsCD = contractsCache.get(jobId);
		} else { // create list
			employeeContractsCD = getEmployeeContracts(job, application);
			contractsCache.put(jobId, employeeContractsCD);
		}
		
		Query query = new Query();
		query.setDocumentType(DocumentType.TIME_TRACKING_DONE);
		query.setAccessControl(false);
		query.add(Query.exp("Job", "=", new Value(job.createDocumentLink())));
		// Only entries with positive time are summed, so zero or negative bookings never reach the
		// totals.
		query.add(Query.exp("Time", ">", new Value(0.0)));
		// A null begin or end leaves that side of the date range open.
		if (begin != null) 
			query.add(Query.exp("Date", ">=", new Value(begin)));
		
		if (end != null)
			query.add(Query.exp("Date", "<=", new Value(end)));
		
		CollectionDocument tts = application.performQuery(query);
		
		for (int i = 0; i < tts.getDocumentCount(); i++) {
			Document ttDoc = tts.getDocument(i);
			boolean useTime = ttRelevant(ttDoc, units, employeeContractsCD);
			if (useTime) { // add time
				time += ttDoc.doubleValue("Time");
				// Resource time is a subset of time: it counts only when the job has a
				// ResourceItem and the entry's InternalNote is exactly "1".
				if (hasResource && !ttDoc.getValue("InternalNote").isNull() && ttDoc.stringValue("InternalNote").equals("1")) {
					resourceTime += ttDoc.doubleValue("Time");
				}
			}
		}
		
		return new double[] {time, resourceTime};
	}
	
	/** 
	* This method returns the actual Time of the given TimeTracking Entry, if it is billable for one of the given Units of its Job.
	* The contingent models and units currently valid at Job-Employee are identified. Then it is decided if either the special unit of the contingent model or one of the units of the employee is in the list of given units. The time and the resource time are returned.
	*/
	public static double [] getActualTimeForUnit(final Document timeTracking, final Document job, final ValueList units, final Map<String, CollectionDocument> contractsCache) {
		
		double time = 0, resourceTime = 0;
		boolean hasResource = false;
		if (!job.getValue("ResourceItem").isNull()) {
			hasResource = true;
		}
		Application application = timeTracking.getApplication();
		// If the job link cannot be resolved, jobId stays null and the contracts are cached under
		// a null key, which a HashMap accepts and shares across all such entries.
		String jobId = null;
		try {
			jobId = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
		} catch (DataNotFoundException ex) {
			application.log(ex);
		}
		CollectionDocument employeeContractsCD = new CollectionDocument(application, false);
		if (contractsCache.containsKey(jobId)) {
			employeeContractsCD = contractsCache.get(jobId);
		} else { // create list
			// Contracts are loaded from the job passed in, not from the entry's Job link, so the
			// cache key and the loaded list can differ if the two disagree.
			employeeContractsCD = getEmployeeContracts(job, application);
			contractsCache.put(jobId, employeeContractsCD);
		}
		boolean useTime = ttRelevant(timeTracking, units, employeeContractsCD);
		if (useTime) { // add time
			time += timeTracking.doubleValue("Time");
			if (hasResource && !timeTracking.getValue("InternalNote").isNull() && timeTracking.stringValue("InternalNote").equals("1")) {
				resourceTime += timeTracking.doubleValue("Time");
			}
		}
		return new double[] {time, resourceTime};
	}
	
	/**
	* Helper method. Gets the relevant list of contracts for an employee owning a job.
	*/
	private static CollectionDocument getEmployeeContracts(final Document job, final Application application) {
		
		CollectionDocument employeeContractsCD = new CollectionDocument(application, false);

		Document employeeDoc = null;
		ValueList employeeContractsVL = new ValueListImpl(application);
		
		try {
			employeeDoc = job.followLink("Employee", false);
		} catch (DatastoreException ex) {
			application.log(ex);
		} catch (AccessException ex) {
		}
		if (employeeDoc != null) { // we have an employee
			employeeContractsVL = employeeDoc.collectionValue("Contracts");
			for (int contractIndex = 0; contractIndex < employeeContractsVL.size(); contractIndex++) {
				Document employeeContractDoc = null;
				try {
					DocumentLink link = employeeContractsVL.get(contractIndex).documentLinkValue();
					// Access control is switched off on each link so contracts load regardless of
					// the current user's rights.
					link.setAccessControl(false);
					employeeContractDoc = application.getDocument(link);
					if (employeeContractDoc != null) { // we have a contingent model
						employeeContractsCD.addDocument(employeeContractDoc);
					}
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (AccessException ex) {
				}
			}
		}
		
		return employeeContractsCD;
	}
	
	/**
	 * Decides whether one time tracking entry counts for the given units. A null or empty unit
	 * list counts every entry; with units given, an entry with no contracts or no contract valid
	 * at its date never counts.
	 */
	private static boolean ttRelevant(final Document ttDoc, final ValueList units, final CollectionDocument employeeContractsCD) {
		boolean useTime = false;
		if (units == null || units.size() < 1) {
			useTime = true;
		} else { // there are units we are looking for
			if (employeeContractsCD.getDocumentCount() > 0) { // in case we actually have contingent models at all
				Document matchingContract = ProjectChartUtils.getMatchingContract(ttDoc.dateValue("Date"), employeeContractsCD);
				// the contingent model valid at the TT date decides which units count
				if (matchingContract != null) {
					Value contractUnit = null;
					// A special unit on the contract overrides the employee's units; only when it
					// is absent or null are the employee's own units compared.
					if (matchingContract.hasValue("LauerSpecialUnit") && !matchingContract.getValue("LauerSpecialUnit").isNull()) {
						contractUnit = matchingContract.getValue("LauerSpecialUnit");
						if (units.contains(contractUnit)) {
							useTime = true;
						}							
					} else { // we use the employees units
						Application application = matchingContract.getApplication();
						try {
							Document employee = matchingContract.followLink("Employee", false);
							if (employee != null) {
								ValueList empUnits = employee.collectionValue("Unit");
								if (units.containsAny(empUnits)) {
									useTime = true;
								}
							}
						} catch (DatastoreException ex) {
							application.log(ex);
						} catch (AccessException ex) {
						}
					}
				}
			}
		}
		
		return useTime;
	}

}
