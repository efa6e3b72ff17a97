package de.norvovex.projectile;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.password.PasswordQuality;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.calendar.Holiday;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.intro.consolidate.config.ConsolidateViewConfig;
import de.norvovex.modules.KHK.KHK;
import de.norvovex.modules.datev.DatevConfig;
import de.norvovex.modules.datev.LexwareConfig;
import de.norvovex.money.Currency;
import de.norvovex.money.ExchangeRate;
import de.norvovex.money.MoneyManagerPool;
import de.norvovex.multiclient.ProjectileClientData;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.JobEndDeviationMapping;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.tracking_2.TimeTrackerBase;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public interface Projectile
extends JobEndDeviationMapping {


	/**
	 * Values returned by getFlatProjectAccess.
	 */
	public final static byte FLAT_PROJECT_ACCESS_NEVER = 0;
	public final static byte FLAT_PROJECT_ACCESS_ALWAYS = 1;
	/**
	 * Flat project access inherits deimv access rights from its top project.
	 */
	public final static byte FLAT_PROJECT_ACCESS_PROJECTWISE = 2;


	/****************************************************************************************************
	 *
	 * INSTANCE MANAGEMENT
	 *
	 ***************************************************************************************************/


	/**
	 * Gets and sets the maximum number of query expressions to be processed in
	 * a single datastore call.
	 * 
	 * @param size
	 */
	public int getMaxQueryExpressions();
	/**
	 * Bounds how many expressions getQueryPackages puts into one package.
	 */
	public void setMaxQueryExpressions( int size );


	/**
	 * Returns this projectile instance's application.
	 * @return
	 */
	public Application getApplication();


	/**
	 * Gets projectile user document.
	 */
	public Document getUser();


	/**
	 * Gets a calendar.
	 */
	public Calendar getCalendar( String name );


	/**
	 * Get the standard calendar.
	 */
	public Calendar getStandardCalendar();


	/**
	 * Get the user calendar.
	 */
	public Calendar getUserCalendar();
	

	/**
	 * Returns the default currency, defined by system settings.
	 */
	public Currency getDefaultCurrency();
	

	/**
	 * Returns the secondary currency, defined by system settings.
	 */
	public Currency getSecondaryCurrency();


	/**
	 * Returns Euro.
	 */
	public Currency getEuroCurrency();


	/**
	 * Gets the currency from current system settings by its ID used as link.
	 */
	public Currency getCurrencyByLink( DocumentLink link );


	/**
	 * Gets the currency from cached System document by its key.
	 */
	public Currency getCurrencyById( String id );


	/**
	 * Gets the currency from cached system document by its print constant.
	 */
	public Currency getCurrencyByPrintConstant( String printConstant );


	/**
	 * Gets projectile's currencies.
	 */
	public Collection< String > getCurrencies();


	/**
	 * Gets the print constants of projectile's currencies.
	 * @return
	 */
	public Collection< String > getCurrencyPrintConstants();


	/**
	 * Gets projectile config document.
	 */
	public ConfigDocument getConfig();


	/**
	 * Saves the given config document and sets current config document
	 * with the settings.
	 */
	public void setConfig( Document configDoc );


	/**
	 * Returns the system document.
	 */
	public SystemDocument getSystemDocument();


	/**
	 * Gets the tax link valid for a given date.
	 * @param name
	 * @param date
	 * @param doc
	 * @return
	 */
	public DocumentLink getTax(
			String name,
			DateTime date,
			Document doc
	);


	/**
	 * Gets the tax link valid for a given date.
	 * @param name
	 * @param date
	 * @param doc
	 * @param showError show an error message if the tax was not found.
	 * @return
	 */
	public DocumentLink getTax(
			String name,
			DateTime date,
			Document doc,
			boolean showError
	);


	/**
	 * Gets the tax valid for a given date.
	 * @param name
	 * @param date
	 * @param value
	 * @return
	 */
	public Document getTax( String name, DateTime date, double value );


	/****************************************************************************************************
	 *
	 * SECURITY MANAGEMENT
	 *
	 ***************************************************************************************************/


	/**
	 * returns amount of available user licenses.
	 */
	public int getAmountLicenses();


	/**
	 * returns amount of available top-projects.
	 */
	public int getAmountTopProjects();


	/**
	 * sets a user in the system to inactive.
	 */
	public void disableUser(Document user);


	/**
	 * activates a user in the system.
	 */
	public void enableUser(Document user);


	/**
	 * removes a user from the system
	 */
	public void removeUser(Document user);


	/**
	 * changes a user's password
	 * @param employee the employee (its key) whose user gets the password
	 * @param newPass new password
	 * @param violations list for storing violations, set if return value is false
	 * @return true, if password has been set (passes check)
	 */
	public boolean setPassword(
			String employee,
			String newPass,
			List<PasswordQuality> violations );


	/****************************************************************************************************
	 *
	 * PROJECT AND JOB MANAGEMENT
	 *
	 ***************************************************************************************************/

	/**
	 * returns the top projects from the given collection of projects.
	 */
	public CollectionDocument getTopProjects(CollectionDocument projects);


	/**
	 * returns recursively the sub projects in the given collection.
	 */
	public CollectionDocument addSubProjects(CollectionDocument projects);


	/**
	 * returns recursively the sub projects of the given document in the given collection.
	 */
	public CollectionDocument getSubProjectsFromCollection(Document project, CollectionDocument projects);


	/**
	 * sets whether the access groups are updated
	 */
	public void setUpdateGroups( boolean b );


	/****************************************************************************************************
	 *
	 * ACCESS MANAGEMENT
	 *
	 ***************************************************************************************************/


	/**
	 * generate the access document to the datastore and fill in the default group inheritence scheme
	 */
	public void updateAccess( )
	throws DatastoreException, ApplicationException;


	/**
	 * generate the access document with special rights to the datastore and fill in the default group inheritence scheme
	 */
	public void updateAccess(
			int accessType,
			boolean changeGroups,
			boolean setData,
			boolean changeData,
			boolean setAccess,
			boolean changeAccess,
			boolean setCurrentDatastore,
			boolean analyze,
			boolean createUsers,
			boolean chargeUsers,
			boolean migrate,
			boolean unlockFiles,
			boolean resetPaths, boolean resetAccessGroups
	) throws DuplicateKeyException, DatastoreException, ApplicationException;


	/**
	 * generate the access groups to the datastore
	 */
	public boolean updateAccessGroup(
			String type,
			ValueList accessDocType,
			ValueList accessTaskGroups )
	throws DatastoreException, ApplicationException;


	/**
	 * add the given user group to the access of the given access group, that is the user group will be inherited to the access group
	 */
	public void addGroupToGroup( String name, String group )
	throws DatastoreException;


	/**
	 * remove the given user group from the access of the given access group
	 */
	public void removeGroupFromGroup( String name, String group )
	throws DatastoreException;


	/**
	 * get the ids belonging to the given user
	 */
	public Integer[] getAccessIDs( Document user )
	throws DatastoreException;


	/**
	 * remove the given group from the access document, watch out!
	 */
	public void removeGroup( String name )
	throws DatastoreException;


	/**
	 * set the groups the given user belongs to
	 */
	public void setGroups(
			Document user,
			String groups,
			String proxies
	) throws DatastoreException, ApplicationException;


	/****************************************************************************************************
	 *
	 * WORKTIME INFORMATION
	 *
	 ***************************************************************************************************/

	public boolean trackWorktime();

	/**
	 * Whether the time tracker shows the occupation chart.
	 */
	public boolean occupationChartInTimeTracker();

	/****************************************************************************************************
	 *
	 * SEMI SYSTEM FUNCTIONS
	 *
	 ***************************************************************************************************/


	/**
	 * returns all the ids of employees belonging to the given group
	 */
	public Set getEmployeesOfUserGroup(String group)
	throws DatastoreException;


	/**
	 * returns the xml document of the given name with the customization settings.
	 */
	public Document getCustomization(String name);


	/**
	 * gets the name of the weekday of the given date translated to the user's language.
	 */
	public String getWeekDay(DateTime date);


	/**
	 * creates a link to the local occupation object valid for the time the function is called.
	 */
	public DocumentLink getDefaultOccupation();


	/**
	 * Sets the actual amount of working hours on the given job time.
	 */
	public void setActualJobTime(
			Document jobTime
	)
	throws DatastoreException, ApplicationException;


	/**
	 * load all documents specified in the query and return the collection
	 */
	public CollectionDocument bulkLoad(Query query, List defaultValues);


	/**
	 * returns the list of query expressions for the given values, split into packages
	 */
	public List<QueryExpression> getQueryPackages(
			String exp,
			String column,
			List valueList
	);


	/**
	 * returns the list of query expressions for the given string values, split into packages
	 */
	public List<QueryExpression> getQueryPackagesString(
			String exp,
			String column,
			List valueList
	);

	/**
	 * Gets a job time from the job time cache.
	 */
	public Double getJobTime(
		Hashtable jobTimes,
		DocumentLink jobLink,
		DateTime start,
		DateTime end
	);

	/**
	 * Stores a job time into the job time cache.
	 */
	public void setJobTime(
		Hashtable jobTimes,
		DocumentLink jobLink,
		DateTime start,
		DateTime end,
		double time
	);

	/**
	 * Applies the job times of a hash table for the given period.
	 */
	public void applyJobTimes(Hashtable jobTimes, DateTime start, DateTime end);

	/**
	 * Retrieves the unit managers from which projects may be seen in the project management tree.
	 * @return
	 */
	public int unitManagersProjectAccess();

	
	/**
	 * Presents a new note view in order to supply additional information about what has been done
	 * to a certain document
	 *
	 */
	public void showNewNoteView(
			Document document,
			String summary,
			String description
	);
	

	/**
	 * Builds the note view content into the given view.
	 */
	public void createNoteView(
			View view
	);
	
	/**
	 * Gets a parameter that tells us whether flat projects and subprojects
	 * shall inherit their deimv from the projects above them.
	 * 
	 * @return 0 never, 1 always, 2 project level-wise
	 */
	public byte getFlatProjectAccess();
	
	
	/**
	 * Tells if the chart parameters are required for calculation of project charts.
	 */
	public boolean getRequireChartParameter();
	
	/**
	 * Tells if the input data for completion date is required.
	 */
	public boolean getRequireInputdata();
	
	
	
	/**
	 * Setter for getRequireChartParameter.
	 */
	public void setRequireChartParameter(boolean isRequired);
	
	
	/**
	 * Setter for getRequireInputdata.
	 */
	public void setRequireInputdata(boolean isRequired);
	
	

	/**
	 * Employee states that count as plannable.
	 */
	public Set getPlannableEmployeeStates();
	
	
	/**
	 * Replaces the set of plannable employee states.
	 */
	public void setPlannableEmployeeStates(Set plannableEmployeeStates);


	/**
	 * Builds the default input map.
	 */
	public Map createDefaultInput();


	/**
	 * Job end deviation thresholds from JobEndDeviationMapping.
	 */
	@Override
	public double getAheadThreshold();


	@Override
	public double getOnTimeThreshold();


	@Override
	public double getDangerThreshold();
	

	@Override
	public void setAheadThreshold( double threshold );


	@Override
	public void setOnTimeThreshold( double threshold );


	@Override
	public void setDangerThreshold( double threshold );


	/**
	 * Time tracker base for a contract over a period; limit is passed on as given.
	 */
	public TimeTrackerBase createTimeTrackerBase(
			Document contract,
			DateTime start,
			DateTime end,
			boolean limit
	);


	/**
	 * Gets the projectile settings.
	 */
	public ProjectileDefault getSettings();
	/**
	 * Same settings as getSettings under another name.
	 */
	public ProjectileDefault getDefault();
	public ProjectileDefault getProjectileDefault();

	/**
	 * Gets the employee belonging to the given user.
	 */
	public Employee getEmployeeForUser( User user );
	
	/**
	 * Access to the KHK module object.
	 */
	public KHK getKHK();


	/**
	 * Gets the employee belonging to the current user
	 * logged in at the client.
	 */
	public Employee getCurrentEmployee();


	/**
	 * Gets the version.
	 */
	public ProjectileVersion getVersion();


	/**
	 * Gets the session data cache.
	 */
	public ComputationCache getComputationCache();


	/**
	 * Session data cache for recalculating documents.
	 */
	public ComputationCache getRecalculateCache();


	/**
	 * Pool of money managers.
	 */
	public MoneyManagerPool getMoneyManagerPool();


	/**
	 * Gets the client data.
	 */
	public ProjectileClientData getClientData();


	/**
	 * Returns the client settings document
	 */
	public ClientSettingsDocument getClientSettings();


	/**
	 * Gets the exchange rate between the given source currency and
	 * the given target currency for a given date.
	 * 
	 * @param month
	 * @param sourceCurrency
	 * @param targetCurrency
	 * 
	 * @return 
	 */
	public ExchangeRate getExchangeRate( 
			Currency sourceCurrency,
			Currency targetCurrency,
			PureDate month
	);
	
	/**
	 * Gets the exchange rate between the given source currency and
	 * the given target currency for a given date.
	 * 
	 * @param month
	 * @param sourceCurrency
	 * @param targetCurrency
	 * 
	 * @return
	 */
	public ExchangeRate getExchangeRate( 
			Currency sourceCurrency,
			Currency targetCurrency,
			PureDate month,
			boolean skipCache
	);


	/**
	 * Exchanges amount from a source into a target currency in a given month.
	 * 
	 * @param amount
	 * @param sourceCurrency
	 * @param targetCurrency
	 * @param month
	 * @return
	 */
	public double exchange( 
			double amount,
			Currency sourceCurrency,
			Currency targetCurrency,
			PureDate month
	) throws NoExchangeRateException;
	
	
	/**
	 * Gets all exchange rates for the source currency and the target currency.
	 * 
	 * @param source
	 * @param target
	 * 
	 * @return 
	 */
	public Collection< ExchangeRate > getExchangeRates( Currency source, Currency target );

	
	/**
	 * Gets the path to the invoice directory.
	 */
	public String getInvoicePath();


	/**
	 * gets the money exchange to exchange money between two
	 * currencies (and/or compute alternative currencies).
	 */
	public com.cyteto.v20.application.MoneyExchange getMoneyExchange();


	/**
	 * Gets the user filiale.
	 */
	public String getUserFiliale();
	
	
	/**
	 * Gets the standard filiale.
	 */
	public String getStandardFiliale();


	/**
	 * Gets the holiday object for a given day.
	 */
	public Holiday getHoliday( String name, PureDate day );
	
	
	/**
	 * Checks if a given employee has a holiday for a given day.
	 */
	public byte isHoliday( String name, Document employee, PureDate day, EmployeeContractCache cache, SortedMap< DateTime, Document > stateMap );


	/**
	 * Gets the holiday object for a given day.
	 */
	public Holiday getHoliday( Calendar calendar, PureDate day );


	/**
	 * Checks if a given employee has a workday for a given day following
	 * a given calendar.
	 */
	public byte isWorkingDay( Calendar calendar, Document employee, PureDate day, EmployeeContractCache cache, SortedMap< DateTime, Document > stateMap );


	/**
	 * Checks if any of the days within a given period are holidays.
	 */
	public boolean hasHoliday( DateTime start, DateTime end, String calendarName, Document employee );


	/**
	 * Gets the printing settings.
	 */
	public PrintingSettings getPrintingSettings();


	/**
	 * Gets the consolidate view configuration
	 */
	public ConsolidateViewConfig getConsolidateViewConfig();

	
	/**
	 * Gets the Lexware configuration.
	 */
	public LexwareConfig getLexwareConfig();


	/**
	 * Gets the DATEV configuration.
	 */
	public DatevConfig getDatevConfig();
	
	
	/**
	 * Gets the employee document.
	 */
	public Document getEmployee();


	/**
	 * Gets the default roles.
	 * @param useMainRecipientIfNull
	 * @return
	 */
	public Map< String, DocumentLink > getDefaultRoles( boolean useMainRecipientIfNull );


}
