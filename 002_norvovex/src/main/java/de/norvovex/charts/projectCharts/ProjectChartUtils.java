package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.TimeTracking;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for filtering time trackings by cost center in project charts.
 */
public class ProjectChartUtils {

	public final static String PROJECT = "Project";
	public final static String CONTRACT = "EmployeeContract";

	/**
	 * Returns all time trackings that match a cost center of the employee (time
	 * tracking) at the time the ticket was tracked.
	 * @param timeTrackingsCollection
	 *            all time trackings, e.g. from getCompanyActualOfType()
	 * @param costCenterMode
	 *            Project resp. EmployeeContract, the available cost center modes
	 * @param costCenters
	 *            Collection of value objects that specify the cost center(s) to
	 *            include in the result.
	 * @return
	 *  ticket times that match the given cost center criteria
	 * 
	 */
	public static CollectionDocument filterCostCenterTimeTrackings(
			Application application, CollectionDocument timeTrackingsCollection,
			String costCenterMode, ValueList costCenters) {

		// Collects the time trackings that pass the filter. A mode other than PROJECT or CONTRACT
		// returns this collection empty.
		CollectionDocument temp = new CollectionDocumentImpl(application, false);

		// In Project mode the input is returned unfiltered.
		if (costCenterMode.equals(PROJECT)) {
			return timeTrackingsCollection;
		} else if (costCenterMode.equals(CONTRACT)) { // EmployeeContract

			// because there are multiple timetracks from the same tickets we
			// need
			// caches to reduce redundant reads
			if (costCenters == null || costCenters.size() < 1) {
				// Without any cost centers nothing is filtered, and the input collection itself is
				// returned.
				return timeTrackingsCollection;
			}
			Map cachedTTEmployees = new HashMap();
			Map<String, CollectionDocument> contractsCacheMap = new HashMap<>();
			for (int ttIndex = 0; ttIndex < timeTrackingsCollection
					.getDocumentCount(); ttIndex++) {
				Document ttDoc = timeTrackingsCollection
						.getDocument(ttIndex);
				// jobKey stays null when the job link cannot be resolved. Null is still usable as
				// a HashMap key.
				String jobKey = null;
				try {
					jobKey = Links.getFirstKey(application, ttDoc
							.documentLinkValue("Job"));
				} catch (DataNotFoundException dnfex) {
					// log and continue with a jobless timetrack
					application.log(dnfex);
				}
				// cachedTTEmployees is shared across the loop, so trackings of the same employee
				// reuse the looked-up employee.
				Document employee = TimeTracking.getEmployee(
						ttDoc, cachedTTEmployees);

				CollectionDocument employeeContractsCD = new CollectionDocumentImpl(
						application, false);
				if (contractsCacheMap.containsKey(jobKey)) {
					employeeContractsCD = contractsCacheMap
							.get(jobKey);
				} else {
					ValueList employeeContracts = employee
							.collectionValue("Contracts");
					for (int contIndex = 0; contIndex < employeeContracts.size(); contIndex++) {
						DocumentLink link = employeeContracts
								.get(contIndex).documentLinkValue();
						// Access control is turned off to read the employee's contracts.
						// Unreadable contracts are skipped.
						link.setAccessControl(false);
						try {
							Document contract = application
									.getDocument(link);
							if (contract != null) {
								employeeContractsCD.addDocument(contract);
							}
						} catch (DatastoreException dsex) {
							application.log(dsex);
						} catch (AccessException aex) {
							// ignore: link not accessible
						}
					}
				}

				if (ttRelevant(ttDoc, costCenters, employeeContractsCD)) {
					temp.addDocument(ttDoc);
				}

			}
		}

		return temp;
	}

	/**
	 * Returns the contract whose period contains date. Both ContractBegin and ContractEnd are
	 * inclusive, and an empty ContractEnd means the contract is open-ended. If several contracts
	 * match, the last one in the collection wins. Returns null when none match. ContractBegin is
	 * read without a null check.
	 */
	public static Document getMatchingContract(DateTime date,
			CollectionDocument contracts) {
		Document matchingContract = null;
		for (int i = 0; i < contracts.getDocumentCount(); i++) {
			Document contractDoc = contracts.getDocument(i);
			DateTime contractBegin = contractDoc.dateValue("ContractBegin");
			if (contractBegin.compare(date) <= 0) {
				if (contractDoc.getValue("ContractEnd").isNull()) {
					matchingContract = contractDoc;
				} else {
					DateTime contractEnd = contractDoc.dateValue("ContractEnd");
					if (date.compare(contractEnd) <= 0) {
						matchingContract = contractDoc;
					}
				}
			}
		}
		return (matchingContract);
	}

	/**
	 * A tracking is kept when no cost centers are given, when the employee has no contracts, or
	 * when the contract matching the tracking's Date has no cost center. It is dropped when no
	 * contract matches its Date. Otherwise it is kept only if the contract's cost center is in
	 * costCenters.
	 */
	private static boolean ttRelevant(Document ttDoc, ValueList costCenters,
			CollectionDocument employeeContractsCD) {

		boolean useTime = false;
		if (costCenters != null && costCenters.size() >= 1) {
			if (employeeContractsCD.getDocumentCount() < 1) {
				useTime = true;
			} else {
				Document matchingContract = getMatchingContract(ttDoc.dateValue("Date"),employeeContractsCD);
				if (matchingContract != null) {
					Value contractCC = null;
					if (matchingContract.hasValue("CostCenter")
							&& !matchingContract.getValue("CostCenter").isNull()) {
						contractCC = matchingContract.getValue("CostCenter");
						if (costCenters.contains(contractCC)) {
							useTime = true;
						}
					} else {
						useTime = true;
					}
				}
			}
		} else {
			useTime = true;
		}
		return (useTime);
	}

}
