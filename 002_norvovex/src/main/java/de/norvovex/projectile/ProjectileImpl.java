/*
 * Serves one application as its single component for settings, customizations, calendars and
 * holidays, currencies and exchange rates, taxes, project trees and query packaging. Most answers
 * come from the per-client data, which each call looks up anew through the ProjectileClients
 * component under the application's client id. Customization documents are cached per instance in
 * customizationCache, and reload empties that cache together with the client's money manager pool.
 * start reads the deviation thresholds from the "Projectile" customization, so the client data
 * must be reachable when the container starts the component. Every CurrencyManager borrowed from
 * the pool is released in a finally block, and the access-administration, job-time writing and
 * note-view methods throw UnsupportedOperationException instead of acting.
 */
package de.norvovex.projectile;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.password.PasswordQuality;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.calendar.Holiday;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.intro.consolidate.config.ConsolidateViewConfig;
import de.norvovex.modules.KHK.KHK;
import de.norvovex.modules.datev.DatevConfig;
import de.norvovex.modules.datev.LexwareConfig;
import de.norvovex.modules.datev.config.StandardDatevConfig;
import de.norvovex.modules.datev.config.StandardLexwareConfig;
import de.norvovex.money.Currency;
import de.norvovex.money.CurrencyManager;
import de.norvovex.money.ExchangeRate;
import de.norvovex.money.MoneyManagerPool;
import de.norvovex.multiclient.ProjectileClientData;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.tracking_2.TimeTrackerBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;

import org.picocontainer.Startable;

/**
 * The Projectile component of one application: settings, currencies, calendars, taxes and the
 * client's cached data, read through the client data of the application's client.
 */
public class ProjectileImpl implements Projectile, ApplicationComponent, Startable, Serializable {

	private static final long serialVersionUID = 1L;

	/** Values per query package of getQueryPackages, unless set otherwise. */
	public static final int DEFAULT_MAX_QUERY_EXPRESSIONS = 100;

	/**
	 * Transient, so serialization leaves it out and a deserialized instance holds null here, while
	 * settings, user and the customization cache are written with the instance.
	 */
	protected transient Application application;
	protected ProjectileDefault settings;

	/** The employee document of the application's user (null for a background application). */
	protected Document user;

	/** Customization documents already read, by name. */
	protected Map<String, Document> customizationCache = new HashMap<String, Document>();

	/**
	 * Number of values per package in getQueryPackages; only setMaxQueryExpressions changes it.
	 */
	private int maxQueryExpressions = DEFAULT_MAX_QUERY_EXPRESSIONS;
	private boolean updateGroups = true;
	/**
	 * These two flags start false and are only kept for callers through their getters and setters.
	 */
	private boolean requireChartParameter = false;
	private boolean requireInputdata = false;
	/**
	 * The getter returns this set itself, not a copy, so a caller that changes the returned set
	 * changes this instance's set.
	 */
	private Set plannableEmployeeStates = new HashSet();

	/**
	 * These stay 0.0 until start finds AheadThreshold in the customization or a setter sets them;
	 * reload does not reset them.
	 */
	private double aheadThreshold;
	private double onTimeThreshold;
	private double dangerThreshold;


	/**
	 * The user document is taken once, here; getUser, getEmployee, getCurrentEmployee,
	 * getUserFiliale and getDefaultOccupation all read this value and never ask the application
	 * again.
	 */
	public ProjectileImpl( Application application, ProjectileDefault settings ) throws LoginException {
		this.application = application;
		this.settings = settings;
		this.user = application.getUserDocument();
	}


	/**
	 * The Projectile component of the application.
	 */
	public static Projectile getInstance( Application application ) {
		// The lookup is by the interface type, so it returns whatever component the application
		// registered for Projectile, which need not be this class.
		return application.getComponentOfType( Projectile.class );
	}


	/**
	 * Splits start to end into consecutive periods of periodFactor units of the calendar field
	 * periodConstant, each starting where such a period starts; the first starts at start, the last ends at end.
	 */
	public static Vector<TimePeriod> createPeriodIntervals( DateTime start, DateTime end, int periodConstant, int periodFactor ) {
		// An empty vector is returned for a null start or end, for a factor below 1, and when
		// start lies after end, because the loop then never runs.
		Vector<TimePeriod> periods = new Vector<TimePeriod>();
		if( start == null || end == null || periodFactor < 1 ) {
			return periods;
		}
		// A copy of start, so the caller's DateTime is never moved.
		DateTime periodStart = new DateTime( start.getTime() );
		while( !periodStart.getTime().after( end.getTime() ) ) {
			// next is aligned back to the start of the period that holds periodStart and then
			// moved forward by the factor, so it always lies after periodStart and the loop ends.
			DateTime next = new DateTime( periodStart.getTime() );
			// the next period starts where such a period starts (a week on its first day, months at a
			// multiple of the factor, a year on 1 January): the first period is cut at start
			if( periodConstant == java.util.Calendar.WEEK_OF_YEAR ) {
				// The first day of the week comes from the default locale; with Monday (2) first
				// and a Wednesday (4) date, (4 - 2 + 7) % 7 = 2 moves next back two days to
				// Monday.
				int first = java.util.Calendar.getInstance().getFirstDayOfWeek();
				next.add( java.util.Calendar.DAY_OF_MONTH, -( ( next.get( java.util.Calendar.DAY_OF_WEEK ) - first + 7 ) % 7 ) );
			}
			else if( periodConstant == java.util.Calendar.MONTH ) {
				next.set( java.util.Calendar.DAY_OF_MONTH, 1 );
				// Month indexes count from 0 for January, so with factor 2 periods start in
				// January, March, May and so on. Example with start 15 March, end 10 June, factor
				// 2: March is index 2, 2 % 2 = 0, so next is 1 March plus two months, 1 May,
				// giving 15 March to the end of 30 April; then 1 May to 1 July, cut at 10 June.
				next.add( java.util.Calendar.MONTH, -( next.get( java.util.Calendar.MONTH ) % periodFactor ) );
			}
			else if( periodConstant == java.util.Calendar.YEAR ) {
				next.set( java.util.Calendar.DAY_OF_YEAR, 1 );
			}
			// For any other calendar field no alignment happens, so periods simply step from start
			// by factor units, for example seven-day spans for DAY_OF_MONTH with factor 7.
			next.add( periodConstant, periodFactor );
			DateTime periodEnd = new DateTime( next.getTime() );
			// One millisecond before the next period starts, so consecutive periods touch without
			// overlapping.
			periodEnd.add( java.util.Calendar.MILLISECOND, -1 );
			if( periodEnd.getTime().after( end.getTime() ) ) {
				periodEnd = new DateTime( end.getTime() );
			}
			periods.add( new TimePeriod( periodStart, periodEnd ) );
			periodStart = next;
		}
		return periods;
	}


	/**
	 * Reads the job end deviation thresholds from the Projectile customization.
	 */
	public void start() {
		// Goes through getCustomization, so the document read here is also cached for later calls.
		Document config = getCustomization( "Projectile" );
		// Only AheadThreshold is checked; the other two values are read whenever it is present.
		if( config != null && config.hasValue( "AheadThreshold" ) ) {
			aheadThreshold = config.doubleValue( "AheadThreshold" );
			onTimeThreshold = config.doubleValue( "OnTimeThreshold" );
			dangerThreshold = config.doubleValue( "DangerThreshold" );
		}
	}


	public void stop() {
	}


	public void reload() {
		// Clearing the cache makes the next getCustomization read from the client data again; the
		// thresholds read by start are not read again here.
		customizationCache.clear();
		getClientData().getMoneyManagerPool().clear();
	}


	// - Instance management -------------------------------------------------------------------

	public int getMaxQueryExpressions() {
		return maxQueryExpressions;
	}

	public void setMaxQueryExpressions( int size ) {
		// Takes effect on the next getQueryPackages call; packages built earlier keep their size.
		maxQueryExpressions = size;
	}

	public Application getApplication() {
		return application;
	}

	public Document getUser() {
		return user;
	}

	public Document getEmployee() {
		return user;
	}

	public Employee getCurrentEmployee() {
		// Wraps the stored document in a new EmployeeDocument on each call.
		return user == null ? null : new EmployeeDocument( user );
	}

	public Employee getEmployeeForUser( User user ) {
		// The employee is found by the user's id within the application's client; null when there
		// is none.
		Document employee = ProjectileDirectoryService.getEmployeeForUserId(
			application, application.getClientId(), user.getId() );
		return employee == null ? null : new EmployeeDocument( employee );
	}

	public ProjectileDefault getSettings() {
		return settings;
	}

	public ProjectileDefault getDefault() {
		return settings;
	}

	public ProjectileDefault getProjectileDefault() {
		return settings;
	}

	public ProjectileVersion getVersion() {
		// A new version object on each call.
		return new ProjectileVersion();
	}

	public ProjectileClientData getClientData() {
		// Looked up on every call rather than held, so each delegating getter reaches the client
		// data through the component and client id.
		ProjectileClients clients = application.getComponentOfType( ProjectileClients.class );
		return clients.get( application.getClientId() );
	}

	public ClientSettingsDocument getClientSettings() {
		return getClientData().getClientSettings( application );
	}

	public ConfigDocument getConfig() {
		return getClientData().getConfigDocument( application );
	}

	/**
	 * Saves the document as the client's config document; the next getConfig reads it.
	 */
	public void setConfig( Document configDoc ) {
		try {
			// A failed save is logged and rethrown as IllegalStateException, so the clients are
			// reloaded only after a successful save; this instance's customization cache is not
			// cleared.
			configDoc.save( true );
		}
		catch( Exception ex ) {
			application.log( ex );
			throw new IllegalStateException( ex.getMessage(), ex );
		}
		ProjectileClients clients = application.getComponentOfType( ProjectileClients.class );
		clients.reload();
	}

	public SystemDocument getSystemDocument() {
		return getClientData().getSystemDocument( application );
	}

	/** The system document's invoice path, below the application path where it is relative (the folder "$invoices" offers). */
	public String getInvoicePath() {
		return application.fullname( getSystemDocument().getInvoicePath() );
	}

	public Document getCustomization( String name ) {
		// Only found documents are stored, so a missing customization is asked for again on each
		// call.
		Document customization = customizationCache.get( name );
		if( customization == null ) {
			customization = getClientData().getCustomization( application, name );
			if( customization != null ) {
				customizationCache.put( name, customization );
			}
		}
		return customization;
	}

	public ComputationCache getComputationCache() {
		// Same cache instance as getRecalculateCache returns for this application.
		return ComputationCache.getInstance( application );
	}

	/**
	 * The cache of the current transaction, as for any other computation.
	 */
	public ComputationCache getRecalculateCache() {
		return ComputationCache.getInstance( application );
	}

	public PrintingSettings getPrintingSettings() {
		return getClientData().getPrintingSettings( application );
	}

	public ConsolidateViewConfig getConsolidateViewConfig() {
		return getClientData().getConsolidateViewConfig( application );
	}

	/**
	 * The DATEV settings (customization Datev) as read by the Lexware parts of the export; null
	 * without them.
	 */
	public LexwareConfig getLexwareConfig() {
		Document datev = getCustomization( "Datev" );
		// A new wrapper on each call; getDatevConfig builds one more of these from the same
		// document.
		return datev == null ? null : new StandardLexwareConfig( datev );
	}

	/**
	 * The settings of the DATEV export, the customization Datev; null without them (DATEV not in use).
	 */
	public DatevConfig getDatevConfig() {
		Document datev = getCustomization( "Datev" );
		// Both wrappers read the same customization document.
		return datev == null ? null : new StandardDatevConfig( datev, getLexwareConfig() );
	}

	public KHK getKHK() {
		Document khk = getCustomization( "KHK" );
		// A new wrapper on each call, null when that customization is missing.
		return khk == null ? null : new KHK( khk );
	}

	public CostManager getCostManager() {
		return CostManager.getInstance();
	}


	// - Calendars and holidays -------------------------------------------------------------------

	public Calendar getCalendar( String name ) {
		return getClientData().getCalendar( application, name );
	}

	public String getStandardFiliale() {
		// The config document's branch office name also serves as the calendar name in
		// getStandardCalendar.
		return getConfig().getFiliale();
	}

	/**
	 * The branch office of the user's employee document, else the standard one.
	 */
	public String getUserFiliale() {
		if( user != null && user.hasValue( "Filiale" ) ) {
			return user.stringValue( "Filiale" );
		}
		return getStandardFiliale();
	}

	public Calendar getStandardCalendar() {
		return getCalendar( getStandardFiliale() );
	}

	public Calendar getUserCalendar() {
		return getCalendar( getUserFiliale() );
	}

	public Holiday getHoliday( String name, PureDate day ) {
		return getClientData().getHolidayCache().getHoliday( application, name, day );
	}

	public Holiday getHoliday( Calendar calendar, PureDate day ) {
		// A null calendar yields null instead of a lookup; otherwise the calendar's branch office
		// is the holiday name.
		return calendar == null ? null : getHoliday( calendar.getFiliale(), day );
	}

	/**
	 * 0 no holiday, 1 a half day holiday, 2 a full day holiday in the branch office's calendar.
	 */
	public byte isHoliday( String name, Document employee, PureDate day, EmployeeContractCache cache, SortedMap<DateTime, Document> stateMap ) {
		// The employee, contract cache and state map play no part in the result; it depends only
		// on the holiday of the named calendar on that day.
		Holiday holiday = getHoliday( name, day );
		if( holiday == null ) {
			return 0;
		}
		// Mode 1 gives 1; every other mode, for example 0 or 2, counts as a full day and gives 2.
		return holiday.getMode() == 1 ? (byte) 1 : (byte) 2;
	}

	/**
	 * 0 a working day, 1 a half day holiday, 2 no working day (not one the calendar works on, or a
	 * full day holiday), as the calendar's isWorkingDay tells it.
	 */
	public byte isWorkingDay( Calendar calendar, Document employee, PureDate day, EmployeeContractCache cache, SortedMap<DateTime, Document> stateMap ) {
		// A null calendar counts as no working day.
		if( calendar == null || !calendar.isWorkingDay( day ) ) {
			return 2;
		}
		// The employee, cache and state map are only passed on to isHoliday.
		return isHoliday( calendar.getFiliale(), employee, day, cache, stateMap );
	}

	public boolean hasHoliday( DateTime start, DateTime end, String calendarName, Document employee ) {
		PureDate last = new PureDate( end );
		// Works on a copy of start, so the caller's DateTime does not move.
		DateTime date = new DateTime( start.getTime() );
		PureDate day = new PureDate( date );
		// Both ends count: with start and end on the same day one day is checked, and start after
		// end checks none and returns false; the employee argument is not used.
		while( !day.after( last ) ) {
			if( getHoliday( calendarName, day ) != null ) {
				return true;
			}
			date.add( java.util.Calendar.DAY_OF_MONTH, 1 );
			day = new PureDate( date );
		}
		return false;
	}

	public String getWeekDay( DateTime date ) {
		String[] days = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime( date.getTime() );
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Monday (2) picks days[1]; that
		// English name is a caption key under "Document", and the caption is returned.
		return application.getCaption( "Document", days[calendar.get( java.util.Calendar.DAY_OF_WEEK ) - 1] );
	}


	// - Currencies ------------------------------------------------------------------------------

	public MoneyManagerPool getMoneyManagerPool() {
		return getClientData().getMoneyManagerPool();
	}

	public com.cyteto.v20.application.MoneyExchange getMoneyExchange() {
		// Looks up the component registered under this package's MoneyExchange type and casts it
		// to the application library's MoneyExchange; a component not implementing both fails with
		// ClassCastException.
		return (com.cyteto.v20.application.MoneyExchange) application.getComponentOfType( MoneyExchange.class );
	}

	public Currency getCurrencyById( String id ) {
		CurrencyManager currencyManager = getMoneyManagerPool().getCurrencyManager();
		try {
			// The manager is released in finally, so it returns to the pool even when the lookup
			// throws.
			return currencyManager.getCurrencyById( id );
		}
		finally {
			getMoneyManagerPool().release( currencyManager );
		}
	}

	public Currency getCurrencyByPrintConstant( String printConstant ) {
		CurrencyManager currencyManager = getMoneyManagerPool().getCurrencyManager();
		try {
			return currencyManager.getCurrencyByPrintConstant( printConstant );
		}
		finally {
			getMoneyManagerPool().release( currencyManager );
		}
	}

	public Currency getCurrencyByLink( DocumentLink link ) {
		// The currency id is the key of the link; a null link yields null without touching the
		// pool.
		return link == null ? null : getCurrencyById( link.getKey().stringValue() );
	}

	public Currency getDefaultCurrency() {
		// Both currency getters read the link from the config document; a config without that link
		// gives null.
		return getCurrencyByLink( getConfig().getCurrency() );
	}

	public Currency getSecondaryCurrency() {
		return getCurrencyByLink( getConfig().getForeignCurrency() );
	}

	public Currency getEuroCurrency() {
		// Looks the currency up by the print constant of Currency.FALLBACK, so it returns the
		// client's currency with that constant.
		return getCurrencyByPrintConstant( Currency.FALLBACK.getPrintConstant() );
	}

	public Collection<String> getCurrencies() {
		CurrencyManager currencyManager = getMoneyManagerPool().getCurrencyManager();
		try {
			// Copied into a new list before the manager is released, so the caller holds a list
			// independent of the pooled manager.
			return new ArrayList<String>( currencyManager.getCurrencyIds() );
		}
		finally {
			getMoneyManagerPool().release( currencyManager );
		}
	}

	public Collection<String> getCurrencyPrintConstants() {
		CurrencyManager currencyManager = getMoneyManagerPool().getCurrencyManager();
		try {
			return new ArrayList<String>( currencyManager.getCurrencyPrintConstants() );
		}
		finally {
			getMoneyManagerPool().release( currencyManager );
		}
	}

	public ExchangeRate getExchangeRate( Currency sourceCurrency, Currency targetCurrency, PureDate month ) {
		return getExchangeRate( sourceCurrency, targetCurrency, month, false );
	}

	/**
	 * The newest rate dated on or before month; with skipCache the rates are read anew.
	 */
	public ExchangeRate getExchangeRate( Currency sourceCurrency, Currency targetCurrency, PureDate month, boolean skipCache ) {
		if( skipCache ) {
			// Builds a new CurrencyManager for the client id on each call instead of borrowing
			// one, so nothing is released and no pooled rates are used.
			return new CurrencyManager( application.getClientId() ).getExchangeRate( sourceCurrency, targetCurrency, month );
		}
		CurrencyManager currencyManager = getMoneyManagerPool().getCurrencyManager();
		try {
			return currencyManager.getExchangeRate( sourceCurrency, targetCurrency, month );
		}
		finally {
			getMoneyManagerPool().release( currencyManager );
		}
	}

	public Collection<ExchangeRate> getExchangeRates( Currency source, Currency target ) {
		CurrencyManager currencyManager = getMoneyManagerPool().getCurrencyManager();
		try {
			return new ArrayList<ExchangeRate>( currencyManager.getExchangeRates( source, target ) );
		}
		finally {
			getMoneyManagerPool().release( currencyManager );
		}
	}

	/**
	 * Exchanges by the rate from source to target, else back by the rate from target to source.
	 */
	public double exchange( double amount, Currency sourceCurrency, Currency targetCurrency, PureDate month ) throws NoExchangeRateException {
		// sourceCurrency must not be null. Equal currencies return the amount unchanged without
		// any rate lookup.
		if( sourceCurrency.equals( targetCurrency ) ) {
			return amount;
		}
		// Both lookups use the pooled manager; with no rate in either direction the method throws
		// NoExchangeRateException.
		ExchangeRate rate = getExchangeRate( sourceCurrency, targetCurrency, month );
		if( rate != null ) {
			return rate.exchange( amount );
		}
		// Falls back to the reverse rate and converts back with it, for example USD into EUR by an
		// EUR-to-USD rate.
		rate = getExchangeRate( targetCurrency, sourceCurrency, month );
		if( rate != null ) {
			return rate.exchangeBack( amount );
		}
		throw new NoExchangeRateException( "No exchange rate found: " + sourceCurrency.getPrintConstant()
			+ " into " + targetCurrency.getPrintConstant() + " for " + month );
	}


	// - Taxes -----------------------------------------------------------------------------------

	public DocumentLink getTax( String name, DateTime date, Document doc ) {
		return getTax( name, date, doc, true );
	}

	/**
	 * The tax of the country valid on the date for the document, as the tax manager finds it.
	 */
	public DocumentLink getTax( String name, DateTime date, Document doc, boolean showError ) {
		try {
			// A NullPointerException raised here, from getConfig, the tax manager or a null date
			// in new PureDate, is taken as "no tax": logged when showError is set, then null is
			// returned.
			return de.norvovex.money.TaxManager.getInstance().getTax(
				application, getConfig(), name, new PureDate( date ), doc );
		}
		catch( NullPointerException ex ) {
			if( showError ) {
				application.logError( "No value added tax found for " + name + " on " + date );
			}
			return null;
		}
	}

	/**
	 * The newest tax document of the country with that amount dated on or before the date.
	 */
	public Document getTax( String name, DateTime date, double value ) {
		// Country and amount must match exactly, and the descending date sort makes document 0 the
		// newest one dated on or before the date.
		Query query = Query.create( false, "ValueAddedTax" );
		query.add( Query.exp( "Country", "=", new Value( name ) ) );
		query.add( Query.exp( "TaxAmount", "=", new Value( value ) ) );
		query.add( Query.exp( "Date", "<=", new Value( date ) ) );
		query.sort( "Date", false );
		CollectionDocument taxes = application.perform( query, "Default" );
		return taxes.getDocumentCount() == 0 ? null : taxes.getDocument( 0 );
	}


	// - Security --------------------------------------------------------------------------------

	/**
	 * The user licences of the installation, as its Projectile customization grants them; none
	 * without it.
	 */
	public int getAmountLicenses() {
		Document config = getCustomization( "Projectile" );
		// A missing customization or value counts as zero licences; getAmountTopProjects reads its
		// value the same way.
		return config != null && config.hasValue( "AmountLicenses" ) ? config.intValue( "AmountLicenses" ) : 0;
	}

	/**
	 * The top projects the installation may hold, as its Projectile customization grants them;
	 * none without it.
	 */
	public int getAmountTopProjects() {
		Document config = getCustomization( "Projectile" );
		return config != null && config.hasValue( "AmountTopProjects" ) ? config.intValue( "AmountTopProjects" ) : 0;
	}

	/**
	 * Marks the user of the employee document (the user named by its key) inactive in the host's
	 * directory: he can no longer sign in.
	 */
	public void disableUser( Document user ) {
		setUserActive( user, false );
	}

	public void enableUser( Document user ) {
		setUserActive( user, true );
	}

	/**
	 * Removes the user of the employee document from the host's directory.
	 */
	public void removeUser( Document user ) {
		// The employee document's "Employee" value serves as the login name for the host user
		// lookup.
		application.getAccessManager().removeUser( getHostUser( user.stringValue( "Employee" ) ) );
	}

	/**
	 * Sets the password of the user of the employee (its key, the user's login) in the host's
	 * password manager; false, the rules it breaks added to the violations, if it breaks one.
	 */
	public boolean setPassword( String employee, String password, List<PasswordQuality> violations ) {
		PasswordManager passwordManager = application.getComponentOfType( PasswordManager.class );
		// The violations list is filled by the password manager; the caller supplies it and reads
		// it after a false result.
		return passwordManager.setPassword( getHostUser( employee ), password, violations );
	}

	private User getHostUser( String employee ) {
		// Users are found by name within the application's client.
		return application.getAccessManager().getUserByName( application.getClientId(), employee );
	}

	private void setUserActive( Document employee, boolean active ) {
		try {
			application.getAccessManager().setUserActive( application.getClientId(), employee.stringValue( "Employee" ), active );
		}
		catch( DatastoreException ex ) {
			// A datastore failure is rethrown as IllegalArgumentException with the original as its
			// cause.
			throw new IllegalArgumentException( ex.getMessage(), ex );
		}
	}


	// - Projects --------------------------------------------------------------------------------

	/**
	 * The projects of the collection that have no parent project in it.
	 */
	public CollectionDocument getTopProjects( CollectionDocument projects ) {
		// Two passes are needed: all keys first, so a parent that comes later in the collection is
		// still recognised.
		Set<String> keys = new HashSet<String>();
		for( int i = 0; i < projects.getDocumentCount(); i++ ) {
			keys.add( projects.getDocumentLink( i ).getKey().stringValue() );
		}
		CollectionDocument result = new CollectionDocument( application );
		for( int i = 0; i < projects.getDocumentCount(); i++ ) {
			DocumentLink parent = projects.getDocument( i ).documentLinkValue( "ParentProject" );
			// Example: A, B with parent A, and C with parent X outside the collection gives A and
			// C; B is dropped as its parent is present.
			if( parent == null || !keys.contains( parent.getKey().stringValue() ) ) {
				result.addDocument( projects.getDocument( i ) );
			}
		}
		return result;
	}

	/**
	 * The projects with all their sub projects, each once.
	 */
	public CollectionDocument addSubProjects( CollectionDocument projects ) {
		// Each given project is added with its subtree depth-first, the parent before its sub
		// projects, in the collection's order.
		CollectionDocument result = new CollectionDocument( application );
		Set<String> keys = new HashSet<String>();
		for( int i = 0; i < projects.getDocumentCount(); i++ ) {
			addProject( projects.getDocument( i ), result, keys );
		}
		return result;
	}

	private void addProject( Document project, CollectionDocument result, Set<String> keys ) {
		// Set.add is false for a key already seen, which skips duplicates and also stops a loop
		// among sub project links.
		if( !keys.add( project.createDocumentLink().getKey().stringValue() ) ) {
			return;
		}
		result.addDocument( project );
		ValueList subprojects = project.collectionValue( "Subprojects" );
		for( int i = 0; subprojects != null && i < subprojects.size(); i++ ) {
			try {
				// A sub project that fails to load is logged and skipped together with its own
				// subtree; the rest of the result is still built.
				addProject( application.getDocument( subprojects.get( i ).documentLinkValue() ), result, keys );
			}
			catch( Exception ex ) {
				application.log( ex );
			}
		}
	}

	/**
	 * The sub projects of the project, at any depth, that the collection holds.
	 */
	public CollectionDocument getSubProjectsFromCollection( Document project, CollectionDocument projects ) {
		CollectionDocument result = new CollectionDocument( application );
		// Unlike addSubProjects, this follows the ParentProject links of the collection's
		// documents and loads nothing; the project itself is not part of the result.
		String key = project.createDocumentLink().getKey().stringValue();
		for( int i = 0; i < projects.getDocumentCount(); i++ ) {
			DocumentLink parent = projects.getDocument( i ).documentLinkValue( "ParentProject" );
			if( parent != null && parent.getKey().stringValue().equals( key ) ) {
				result.addDocument( projects.getDocument( i ) );
				// Each match scans the whole collection again for its own children, depth-first,
				// so children come directly after their parent.
				CollectionDocument below = getSubProjectsFromCollection( projects.getDocument( i ), projects );
				for( int j = 0; j < below.getDocumentCount(); j++ ) {
					result.addDocument( below.getDocument( j ) );
				}
			}
		}
		return result;
	}

	public void setUpdateGroups( boolean b ) {
		updateGroups = b;
	}

	public byte getFlatProjectAccess() {
		Document config = getCustomization( "Projectile" );
		// The stored number is narrowed to a byte; with no customization or value the interface's
		// FLAT_PROJECT_ACCESS_NEVER applies.
		return config != null && config.hasValue( "FlatProjectAccess" ) ? (byte) config.intValue( "FlatProjectAccess" ) : FLAT_PROJECT_ACCESS_NEVER;
	}

	public int unitManagersProjectAccess() {
		Document config = getCustomization( "Projectile" );
		// Zero when the customization or the value is missing.
		return config != null && config.hasValue( "UnitManagersProjectAccess" ) ? config.intValue( "UnitManagersProjectAccess" ) : 0;
	}


	// - Access ----------------------------------------------------------------------------------

	public void updateAccess() throws DatastoreException, ApplicationException {
		throw new UnsupportedOperationException( "Access administration is the host's" );
	}

	public void updateAccess( int accessType, boolean changeGroups, boolean setData, boolean changeData,
			boolean setAccess, boolean changeAccess, boolean setCurrentDatastore, boolean analyze,
			boolean createUsers, boolean chargeUsers, boolean migrate, boolean unlockFiles,
			boolean resetPaths, boolean resetAccessGroups )
		throws DuplicateKeyException, DatastoreException, ApplicationException {
		throw new UnsupportedOperationException( "Access administration is the host's" );
	}

	public boolean updateAccessGroup( String type, ValueList accessDocType, ValueList accessTaskGroups )
		throws DatastoreException, ApplicationException {
		throw new UnsupportedOperationException( "Access administration is the host's" );
	}

	public void addGroupToGroup( String name, String group ) throws DatastoreException {
		throw new UnsupportedOperationException( "Access administration is the host's" );
	}

	public void removeGroupFromGroup( String name, String group ) throws DatastoreException {
		throw new UnsupportedOperationException( "Access administration is the host's" );
	}

	/**
	 * The access groups of the document (a project): its relatives (index 0) and friends (index
	 * 1), 0 where it has none.
	 */
	public Integer[] getAccessIDs( Document user ) throws DatastoreException {
		// Rights are read with false as the second argument; missing rights or a missing member
		// both become 0.
		com.cyteto.v20.access.model.IndividualAccessRights rights = com.cyteto.v20.access.AccessManager.getRights( user, false );
		Integer relatives = rights == null || rights.getRelatives() == null ? Integer.valueOf( 0 ) : rights.getRelatives();
		Integer friends = rights == null || rights.getFriends() == null ? Integer.valueOf( 0 ) : rights.getFriends();
		return new Integer[] { relatives, friends };
	}

	public void removeGroup( String name ) throws DatastoreException {
		throw new UnsupportedOperationException( "Access administration is the host's" );
	}

	public void setGroups( Document user, String groups, String proxies ) throws DatastoreException, ApplicationException {
		throw new UnsupportedOperationException( "Access administration is the host's" );
	}

	public Set getEmployeesOfUserGroup( String group ) throws DatastoreException {
		throw new UnsupportedOperationException( "Access administration is the host's" );
	}

	public Map<String, DocumentLink> getDefaultRoles( boolean useMainRecipientIfNull ) {
		Map<String, DocumentLink> roles = new LinkedHashMap<String, DocumentLink>();
		// The query runs anew on each call; the map keeps the query's order and uses each
		// document's key, so a repeated key keeps its last link.
		CollectionDocument documents = application.perform( Query.create( false, "DefaultRole" ), "Default" );
		for( int i = 0; i < documents.getDocumentCount(); i++ ) {
			roles.put( documents.getDocumentLink( i ).getKey().stringValue(), documents.getDocumentLink( i ) );
		}
		return roles;
	}


	// - Work time -------------------------------------------------------------------------------

	public boolean trackWorktime() {
		// Read from the system document on each call.
		return getSystemDocument().getOptionWorkTime();
	}

	public boolean occupationChartInTimeTracker() {
		Document config = getCustomization( "Projectile" );
		// False unless the value is present and true.
		return config != null && config.hasValue( "OccupationChartInTimeTracker" ) && config.booleanValue( "OccupationChartInTimeTracker" );
	}

	/**
	 * The occupation of the user's employee document.
	 */
	public DocumentLink getDefaultOccupation() {
		// Null when there is no user document or it has no occupation.
		return user == null ? null : user.documentLinkValue( "Occupation" );
	}

	public void setActualJobTime( Document jobTime ) throws DatastoreException, ApplicationException {
		throw new UnsupportedOperationException( "Job times are set by the time tracking" );
	}

	public Double getJobTime( Hashtable jobTimes, DocumentLink jobLink, DateTime start, DateTime end ) {
		// Null when no time was stored for that job and span; start and end must have the same
		// string form as when setJobTime stored it.
		return (Double) jobTimes.get( jobTimeKey( jobLink, start, end ) );
	}

	public void setJobTime( Hashtable jobTimes, DocumentLink jobLink, DateTime start, DateTime end, double time ) {
		jobTimes.put( jobTimeKey( jobLink, start, end ), new Double( time ) );
	}

	public void applyJobTimes( Hashtable jobTimes, DateTime start, DateTime end ) {
		throw new UnsupportedOperationException( "Job times are set by the time tracking" );
	}

	private static String jobTimeKey( DocumentLink jobLink, DateTime start, DateTime end ) {
		// The job's key and the string forms of start and end joined by "|", so the same job over
		// a different span is a separate entry.
		return jobLink.getKey().stringValue() + "|" + start + "|" + end;
	}

	public TimeTrackerBase createTimeTrackerBase( Document contract, DateTime start, DateTime end, boolean limit ) {
		// A new tracker on each call for the given contract and span.
		return new TimeTrackerBase( application, contract, start, end, limit );
	}


	// - Queries ---------------------------------------------------------------------------------

	/**
	 * Runs the query once per package expression and returns all documents found, each once.
	 */
	public CollectionDocument bulkLoad( Query query, List defaultValues ) {
		// The elements of defaultValues must be QueryExpression objects, such as those
		// getQueryPackages returns; an empty list gives an empty result.
		CollectionDocument result = new CollectionDocument( application );
		Set<String> keys = new HashSet<String>();
		for( Object expression : defaultValues ) {
			// A copy per package, so the caller's query never gains the package expressions.
			Query packageQuery = query.copy();
			packageQuery.add( (QueryExpression) expression );
			CollectionDocument documents = application.performQuery( packageQuery );
			for( int i = 0; i < documents.getDocumentCount(); i++ ) {
				// Documents are recognised by the string form of their link, so one found by two
				// packages is added once, the first time.
				if( keys.add( documents.getDocumentLink( i ).toString() ) ) {
					result.addDocument( documents.getDocument( i ) );
				}
			}
		}
		return result;
	}

	/**
	 * One expression per package of at most getMaxQueryExpressions values: the field compared by
	 * the operator with each value of the package, or'ed.
	 */
	public List<QueryExpression> getQueryPackages( String exp, String column, List valueList ) {
		List<QueryExpression> packages = new ArrayList<QueryExpression>();
		// Example with 250 values and a package size of 100: packages of values 0 to 99, 100 to
		// 199 and 200 to 249; an empty value list gives no packages.
		for( int from = 0; from < valueList.size(); from += maxQueryExpressions ) {
			List<QueryExpression> expressions = new ArrayList<QueryExpression>();
			for( int i = from; i < Math.min( from + maxQueryExpressions, valueList.size() ); i++ ) {
				Object value = valueList.get( i );
				// exp fills the field position and column the operator position of Query.exp, as
				// in getTax; values that are not Value are wrapped with Value.create.
				expressions.add( Query.exp( exp, column, value instanceof Value ? (Value) value : Value.create( value ) ) );
			}
			packages.add( Query.or( expressions.toArray( new QueryExpression[expressions.size()] ) ) );
		}
		return packages;
	}

	/**
	 * As getQueryPackages, with each value compared as text.
	 */
	public List<QueryExpression> getQueryPackagesString( String exp, String column, List valueList ) {
		List strings = new ArrayList();
		for( Object value : valueList ) {
			// A Value gives its stringValue and anything else its String.valueOf, so a null
			// element becomes the text "null".
			strings.add( new Value( String.valueOf( value instanceof Value ? ( (Value) value ).stringValue() : value ) ) );
		}
		return getQueryPackages( exp, column, strings );
	}


	// - Views -----------------------------------------------------------------------------------

	public void showNewNoteView( Document document, String summary, String description ) {
		throw new UnsupportedOperationException( "No GUI in this application" );
	}

	public void createNoteView( View view ) {
		throw new UnsupportedOperationException( "No GUI in this application" );
	}


	// - Charts and planning ---------------------------------------------------------------------

	public boolean getRequireChartParameter() {
		return requireChartParameter;
	}

	public boolean getRequireInputdata() {
		return requireInputdata;
	}

	public void setRequireChartParameter( boolean isRequired ) {
		requireChartParameter = isRequired;
	}

	public void setRequireInputdata( boolean isRequired ) {
		requireInputdata = isRequired;
	}

	public Set getPlannableEmployeeStates() {
		return plannableEmployeeStates;
	}

	public void setPlannableEmployeeStates( Set plannableEmployeeStates ) {
		this.plannableEmployeeStates = plannableEmployeeStates;
	}

	/**
	 * An empty input map for a chart or report.
	 */
	public Map createDefaultInput() {
		// A new empty map on each call, so callers may fill it freely.
		return new HashMap();
	}

	public double getAheadThreshold() {
		return aheadThreshold;
	}

	public double getOnTimeThreshold() {
		return onTimeThreshold;
	}

	public double getDangerThreshold() {
		return dangerThreshold;
	}

	public void setAheadThreshold( double threshold ) {
		// Overrides what start read; a later start call would read the customization values again.
		aheadThreshold = threshold;
	}

	public void setOnTimeThreshold( double threshold ) {
		onTimeThreshold = threshold;
	}

	public void setDangerThreshold( double threshold ) {
		dangerThreshold = threshold;
	}

}
