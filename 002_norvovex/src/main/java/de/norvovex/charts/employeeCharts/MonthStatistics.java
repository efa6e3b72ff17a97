package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;

import java.util.Map;

/**
 * Datastructure representing the monthly statistics of an employee, consisting of the
 * amount of days the employee is spending a certain month of the year on productive,
 * administrative, internal or presales projects
 */
public class MonthStatistics {

	
	/** Key for productive work time */
	static final String PRODUCTIVE = "productive";

	/** Key for internal work time */
	static final String INTERNAL = "internal";

	/** Key for administrative work time */
	static final String ADMIN = "admin";
	
	/** Key for acquise work time */
	static final String ACQUISE = "acquise";
	
	/** Key for travel work time */
	static final String TRAVEL = "travel";
	
	/** Key for sickness work time */
	static final String SICKNESS = "sickness";

	/** Key for vacation work time */
	static final String VACATION = "vacation";
	
	/**Amount of days the employee works and gets paid for for the monitored month with productive work time*/
	private double productiveDays;

	/**Amount of days the employee works and gets paid for for the monitored month with internal work time*/
	private double internalDays;

	/**Amount of days the employee works and gets paid for for the monitored month with administrative work time*/
	private double adminDays;

	/**Amount of days the employee works and gets paid for for the monitored month with presales-work*/
	private double acquiseDays;

	/** Amount of days the employee works and gets paid for for the monotored month with travel work*/
	private double travelDays;
	
	/**Amount of days the employee is or was sick in the monitored month*/
	private double sickDays;
	
	/**Amount of vacation days the employee is or was taking in the monitored month*/
	private double vacations;
	
	/**Amount of working hours the employee is obligated to work according to his working time model*/
	private double plannedWorkingTime;

	/**Amount of working hours the employee has tracked for the monitored month*/
	private double trackedTime;
	
	/** Amount of travel work time bookings*/
	private double trackedTravelTime;
	

	
	public double getProductiveDays() {
		return productiveDays;
	}

	public void setProductiveDays(double productiveDays) {
		this.productiveDays = productiveDays;
	}
	
	public void addProductiveDays(double productiveDays) {
		this.productiveDays += productiveDays;
	}

	public double getInternalDays() {
		return internalDays;
	}

	public void setInternalDays(double internalDays) {
		this.internalDays = internalDays;
	}
	
	public void addInternalDays(double internalDays) {
		this.internalDays += internalDays;
	}

	public double getAdminDays() {
		return adminDays;
	}

	public void setAdminDays(double adminDays) {
		this.adminDays = adminDays;
	}
	
	public void addAdminDays(double adminDays) {
		this.adminDays += adminDays;
	}

	public double getAcquiseDays() {
		return acquiseDays;
	}

	public void setAcquiseDays(double acquiseDays) {
		this.acquiseDays = acquiseDays;
	}
	
	public void addAcquiseDays(double acquiseDays) {
		this.acquiseDays += acquiseDays;
	}

	public double getSickDays() {
		return sickDays;
	}

	public void setSickDays(double sickDays) {
		this.sickDays = sickDays;
	}
	
	public void addSickDays(double sickDays) {
		this.sickDays += sickDays;
	}
	
	public double getTravelDays() {
		return travelDays;
	}

	public void setTravelDays(double travelDays) {
		this.travelDays = travelDays;
	}
	
	public void addTravelDays(double travelDays) {
		this.travelDays += travelDays;
	}

	public double getVacations() {
		return vacations;
	}

	public void setVacations(double vacations) {
		this.vacations = vacations;
	}
	
	public void addVacations(double vacations) {
		this.vacations += vacations;
	}
	
	public double getPlannedWorkingTime() {
		return plannedWorkingTime;
	}

	public void setPlannedWorkingTime(double plannedWorkingTime) {
		this.plannedWorkingTime = plannedWorkingTime;
	}

	public double getTrackedTime() {
		return trackedTime;
	}
	
	public void setTrackedTime(double trackedTime) {
		this.trackedTime = trackedTime;
	}
	
	public void addTrackedTime(double trackedTime) {
		this.trackedTime += trackedTime;
	}
	
	public double getTrackedTravelTime() {
		return trackedTravelTime;
	}
	
	public void setTrackedTravelTime(double trackedTravelTime) {
		this.trackedTravelTime = trackedTravelTime;
	}
	
	public void addTrackedTravelTime(double trackedTravelTime) {
		this.trackedTravelTime += trackedTravelTime;
	}

	
	/**
	 * Getter method for the sub total of all days the user was working for the current month
	 * (travel days are not included)
	 * @return sub total of all working days for the current month
	 */
	public double getSubTotal(){

        double sum = getProductiveDays()+
        getInternalDays()+
        getAdminDays()+
        getAcquiseDays()+
        getSickDays();

		return sum;
	}

	/**
	 * Adds two statistics
	 * @param ms1 MonthStatistic
	 * @param ms2 MonthStatistic which gets add on ms1
	 * @return MonthStatistic containing the values of both MonthStatistics
	 */
	public static MonthStatistics add(MonthStatistics ms1, MonthStatistics ms2) {

		MonthStatistics msSum = new MonthStatistics();

		msSum.setAcquiseDays(  ms1.getAcquiseDays()     + ms2.getAcquiseDays()    );
		msSum.setAdminDays(    ms1.getAdminDays()       + ms2.getAdminDays()      );
		msSum.setInternalDays( ms1.getInternalDays()    + ms2.getInternalDays()   );
		msSum.setProductiveDays(ms1.getProductiveDays() + ms2.getProductiveDays());
		msSum.setSickDays(     ms1.getSickDays()        + ms2.getSickDays()       );
		msSum.setTravelDays(   ms1.getTravelDays()      + ms2.getTravelDays()     );
		msSum.setVacations(    ms1.getVacations()       + ms2.getVacations()      );

		msSum.setPlannedWorkingTime(ms1.getPlannedWorkingTime() + ms2.getPlannedWorkingTime());
		msSum.setTrackedTime(       ms1.getTrackedTime()        + ms2.getTrackedTime()       );
		msSum.setTrackedTravelTime( ms1.getTrackedTravelTime()  + ms2.getTrackedTravelTime() );

		return msSum;

	}

	/**
	 * Adds time to the bucket named by type. Unknown types are silently dropped, and a null type
	 * throws NullPointerException. Planned and tracked time are not reachable from here.
	 */
	public void addTime(String type, double time) {
		if (type.equals(PRODUCTIVE)) {
			addProductiveDays(time);
		}
		else if (type.equals(ADMIN)) {
			addAdminDays(time);
		}
		else if (type.equals(ACQUISE)) {
			addAcquiseDays(time);
		}
		else if (type.equals(TRAVEL)) {
			addTravelDays(time);
		}
		else if (type.equals(SICKNESS)) {
			addSickDays(time);
		}
		else if (type.equals(VACATION)) {
			addVacations(time);
		}
		else if (type.equals(INTERNAL)) {
			addInternalDays(time);
		}
		
	}

	/**
	 * Check is a timetracking is a travel time
	 * 
	 * @param ttDoc
	 *            Timetracking document
	 * @param jobCache
	 *            Cache with the jobs
	 * @param configMap
	 *            Container with the configuration
	 * @return true if the timetracking is a travel time
	 */
	public static boolean isTravelTime(final Document ttDoc, final Map jobCache, final Map configMap) {

		if (ttDoc == null)
			return false;

		Application application = ttDoc.getApplication();

		// Load job
		String jobKey = null;
		try {
			jobKey = Links.getFirstKey(application, ttDoc.documentLinkValue("Job"));
		} catch (DataNotFoundException e) {
			// ignored, job key stays null
		}

		Document jobDoc = null;
		// This shares the job cache with getType, with the same keying by job key and the same
		// null key case.
		if (jobCache.containsKey(jobKey)) {
			jobDoc = (Document) jobCache.get(jobKey);
		} else {
			try {
				DocumentLink jobLink = new DocumentLink("Default", "Job", new Value(jobKey));
				jobLink.setAccessControl(false);
				jobDoc = application.getDocument(jobLink);
			} catch (AccessException e) {
				// ignored
			} catch (DatastoreException e) {
			    application.log(e);
			}
			if (jobDoc != null)
				jobCache.put(jobKey, jobDoc);
		}

		if (jobDoc == null)
			return false;

		if (!jobDoc.getValue("Occupation").isNull()) {
			String travelOccupation = (String) configMap.get(TRAVEL);

			String occupationKey;
			try {
				occupationKey = Links.getFirstKey(application, jobDoc.documentLinkValue("Occupation"));
				// If no travel occupation is configured, travelOccupation is null and equals
				// returns false, so nothing counts as travel.
				if (!occupationKey.equals(travelOccupation))
					return false;
			} catch (DataNotFoundException e) {
				application.log(e);
				return false;
			}
		}

		else {
			return false;
		}

		return true;

	}


	/**
	 * Classifies a time tracking by its job's project and returns one of the key constants, or
	 * null when there is no document or no job can be loaded. The result can be passed straight to
	 * addTime.
	 */
	public static String getType(final Document ttDoc, final Map jobCache, Map projectCache, final Map configMap) {

		if (ttDoc == null)
			return null;

		Application application = ttDoc.getApplication();

        // Load job
		String jobKey = null;
		try {
			jobKey = Links.getFirstKey(application, ttDoc.documentLinkValue("Job"));
		} catch (DataNotFoundException e) {
            application.log(e);
		}

		Document jobDoc = null;
		// A failed link lookup leaves jobKey null; containsKey(null) is then asked of the cache,
		// so the map type must tolerate null keys.
		if (jobCache.containsKey(jobKey)) {
			jobDoc = (Document) jobCache.get(jobKey);
		} else {
			try {
				DocumentLink jobLink = new DocumentLink("Default", "Job", new Value(jobKey));
				jobLink.setAccessControl(false);
				jobDoc = application.getDocument(jobLink);
			} catch (AccessException e) {
				// ignored
			} catch (DatastoreException e) {
                application.log(e);
			}
			// Only successful loads are cached, so a job that was missing or denied is fetched
			// again on each call.
			if (jobDoc != null) {
				jobCache.put(jobKey, jobDoc);
			}
		}

		if (jobDoc == null) {
			return null;
		}

		// Internal job if there is no relation to a project
		if (jobDoc.getValue("Project").isNull()) {
			return INTERNAL;
		}

		// Loading the project requires the access control
		// to be disabled for the link
		Document projectDoc = null;
		// The project cache is keyed by the job key, not the project key, so a caller must not
		// share this map with a cache keyed by project.
		if (projectCache.containsKey(jobKey)) {
			projectDoc = (Document) projectCache.get(jobKey);
		} else {
			try {
				DocumentLink projectLink = jobDoc.documentLinkValue("Project");
				projectLink.setAccessControl(false);
				projectDoc = application.getDocument(projectLink);
			} catch (AccessException e) {
				// ignored
			} catch (DatastoreException e) {
                application.log(e);
			}

			if (projectDoc != null) {
				projectCache.put(jobKey, projectDoc);
			}

		}

		// A project that cannot be loaded, because access was denied or the datastore failed, is
		// counted as internal rather than skipped.
		if (projectDoc == null) {
			return INTERNAL;
		}

		// The External flag takes precedence over the category, so an external project is always
		// productive whatever its category holds.
		if (projectDoc.booleanValue("External")) {
			return PRODUCTIVE;
		}

		if (projectDoc.getValue("Category").isNull()) {
			return INTERNAL;
		}

		String projectCategory = projectDoc.stringValue("Category");

		String adminType = (String) configMap.get(ADMIN);
		String acquiseType = (String) configMap.get(ACQUISE);
		String sickType = (String) configMap.get(SICKNESS);

		// Any category that matches none of the configured admin, acquise or sickness values falls
		// back to internal. TRAVEL and VACATION are never returned from here.
		if (projectCategory.equals(adminType)) {
			return ADMIN;
		} else if (projectCategory.equals(acquiseType)) {
			return ACQUISE;
		} else if (projectCategory.equals(sickType)) {
			return SICKNESS;
		} else {
			return INTERNAL;
		}

	}
}
