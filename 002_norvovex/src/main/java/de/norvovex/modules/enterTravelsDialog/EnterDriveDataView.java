/*
 * Lets a user enter several vehicle drives in one grid and saves each valid, included row as a
 * numbered Drive document. Each row is an unsaved document kept in driveItems; makeView copies row
 * i into view fields named with the suffix _i, and registerItem copies them back. Any handler that
 * rebuilds or validates must call registerFormData or registerItem first, because makeView wipes
 * the view document. actionPerformed replaces the shared validationLogger before passing the event
 * to ActionListenerHelper, and the handlers more, cancel, autoFill and confirm read that log to
 * choose between showing errors and going on.
 */
package de.norvovex.modules.enterTravelsDialog;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Log;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.modules.datev.DatevUtils;
import de.norvovex.pmkernel.util.RealtechUtil;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public final class EnterDriveDataView
extends View
implements ExtendedActionListener
{
	/**
	 * Each element is a Value holding a DocumentLink to a row document built by addDriveItem; the
	 * element's index is the _i suffix of that row's view fields.
	 */
	private ValueList driveItems;
	/**
	 * Number of rows created by the constructor; defaults to 5 unless the module config sets
	 * InitialLines.
	 */
	private int itemCount = 5;
	/**
	 * Number of rows appended by each call to more; defaults to 3 unless the module config sets
	 * AddLines.
	 */
	private int addLines = 3;
	/**
	 * Stays null unless the module config has CounterAccountDrive; addExtraFields then falls back
	 * to a fixed account value.
	 */
	private Value counterAccountDrive = null; 
	
	private ActionListenerHelper actionDelegator;
	/**
	 * Replaced on every action, so messages from one action never carry over into the next;
	 * handlers treat size() > 0 as failure.
	 */
	protected Log validationLogger;
	/**
	 * Filled by confirm with the validated Drive documents and read by onValidationSuccess, which
	 * saves them.
	 */
	private List correctDriveItems;
	/**
	 * Field initializers run after super(...) returns and before the constructor body, so config
	 * below is read once per view.
	 */
	protected Projectile projectile = application.getComponentOfType( Projectile.class );
	private ConfigDocument config = projectile.getConfig();
	/**
	 * Set by autoFill from the Holiday and Weekend checkboxes just before getAutofillDates reads
	 * them.
	 */
	private boolean exceptHoliday;
	private boolean exceptWeekend;
	boolean showPaymentMethod;
	boolean singleEmployee = false;
	/**
	 * Turned off for the Realtech Spain version; the Purpose column, row value, copy steps and
	 * emptiness check all follow this flag together.
	 */
	private boolean addPurpose = true;

	/**
	 * Reads the sizing and account settings from the EnterTravels module config, keeping the
	 * defaults when the module, its config or a single entry is null, then creates the rows and
	 * builds the grid.
	 */
	public EnterDriveDataView(Application application, boolean singleEmployee)
	{
		super(application, new Gui5Ref("EnterDriveData"));
		this.singleEmployee = singleEmployee;
		actionDelegator = new ActionListenerHelper(this);
		driveItems      = new ValueListImpl( application );
		getDocument(true);
		
		EnterTravelsDialog module = ((EnterTravelsDialog)Server.getServer().
		getModule("EnterTravels"));

		showPaymentMethod = application.getTemplate("Drive").getField("PaymentMethod").isVisible();
		if (module != null)
		{
			Document config = ((DocumentBasedEnterTravelsConfig)module.getConfig()).getDocument();
			if (config != null)
			{
				if (!config.get("InitialLines").isNull())
				{
					itemCount = config.intValue("InitialLines");
				}
				if (!config.get("AddLines").isNull())
				{
					addLines = config.intValue("AddLines");
				}	
				if( !config.get("CounterAccountDrive").isNull())
				{
					counterAccountDrive = config.get("CounterAccountDrive");
				}
			}
		}
		
		
		// Must be decided before the row loop, because addDriveItem only adds a Purpose value to
		// rows created while this flag is true.
		if( projectile.getSettings().getIsRealtechVersion() && RealtechUtil.isRealtechSpainVersion( document ) )
		{
			addPurpose = false;
		}
		
		// Runs after the config is read so that InitialLines decides how many rows appear.
		for ( int i = 0; i < itemCount; i ++ )
		{
			addDriveItem();
		}
		makeView();
		setActionListener(this);
	}



	/**
	 * Rebuilds the whole grid from driveItems, so edits not yet copied back by registerFormData
	 * are lost.
	 */
	private void makeView()
	{
		clear();
		document.clear();
		removeLog();
		RapidView r = null;
		try
		{
			r = new RapidView( application, this, "EnterDriveData.rav" );
		}
		catch( IOException ex )
		{
			application.log( ex );
			throw new RuntimeException( "Cannot load rav file: EnterDriveData.rav. Reason: " + ex.getMessage() );
		}
		r.install( this );
		
		// Exceptions from building the header are swallowed and the rows are still laid out.
		try
		{
			addTableHeader();
		}
		catch (Exception e)
		{
			//This really shouldn't happen
		}
		
		// Flipped before each row, so row 0 gets Shaded1, row 1 gets Shaded2, and so on
		// alternately.
		boolean colored = true;
		int line = 3;
		for (int i = 0; i < driveItems.size(); i++)
		{
			try
			{
				colored = !colored;
				int bgColor = colored ? application.getSystemProperty("Shaded2").intValue()
									  : application.getSystemProperty("Shaded1").intValue();
				
				int column = 1;
				Document part = driveItems.get(i).documentLinkValue().getDocument();
				
				// The _i suffix ties each view field to row i; registerItem reads the same names
				// back.
				document.addValue("DoInclude_" + i, part.get("DoInclude"), false);
				addField(new Geometry(1, 3, column++, line), "DoInclude_" + i,  "DriveList").setBackgroundColor( bgColor );
	
				document.addValue("Employee_" + i, part.get("Employee"), false);
				document.setProperty("Employee_" + i, "Query", new Value("Employees"));
				document.setProperty("Employee_" + i, "ShowRemove", new Value("0"));
				// In single-employee mode the employee cannot be changed, so every row keeps the
				// employee given by addDriveItem.
				if(singleEmployee)
					document.setProperty("Employee_" + i, "Enabled", new Value("0"));
				addField(new Geometry(1, 1, column++, line), "Employee_" + i,  "DriveList").setBackgroundColor( bgColor );
				
				addSpace(new Geometry(1, 1, column++, line), "DriveList").setBackgroundColor( bgColor );
				document.addValue("Project_" + i, 
								  new Value(part.get("Project")),
								  false);
				document.setProperty("Project_" + i, "Query", new Value("Projects"));
				document.setProperty("Project_" + i, "ShowRemove", new Value("0"));
				addField( new Geometry( 1, 1, column++, line ), "Project_" + i, "DriveList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).setBackgroundColor( bgColor );
				if (addPurpose)
				{
					document.addValue("Purpose_" + i, new Value(part.get("Purpose")), false);
					addField( new Geometry( 1, 1, column++, line ), "Purpose_" + i, "DriveList" ).setBackgroundColor( bgColor );
					addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).setBackgroundColor( bgColor );
				}
				// The value is added even when the column is hidden, because registerItem always
				// reads PaymentMethod_i back.
				document.addValue("PaymentMethod_" + i, new Value(part.get("PaymentMethod")), false);
				if (showPaymentMethod)
				{
					document.setProperty("PaymentMethod_" + i, "Collection", new Value("PaymentMethods"));
					addField( new Geometry( 1, 1, column++, line ), "PaymentMethod_" + i, "DriveList" ).setBackgroundColor( bgColor );
				}
				else
				{
					// The hidden case still takes one grid cell, so the later columns keep their
					// positions.
					document.setProperty("PaymentMethod_" + i, "Visible", new Value(false));
					addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).setBackgroundColor( bgColor );
				}
				addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).setBackgroundColor( bgColor );
				column = 1;
				line++;
	
				document.addValue("Route_" + i, new Value(part.get("Route")), false);
				addField( new Geometry( 1, 1, column++, line ), "Route_" + i, "DriveList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).setBackgroundColor( bgColor );
				document.addValue("DriveBegin_" + i, new Value(part.get("DriveBegin")), false);
				addField( new Geometry( 1, 1, column++, line ), "DriveBegin_" + i, "DriveList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).setBackgroundColor( bgColor );
				document.addValue("DriveEnd_" + i, new Value(part.get("DriveEnd")), false);
				addField( new Geometry( 1, 1, column++, line ), "DriveEnd_" + i, "DriveList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).setBackgroundColor( bgColor );
				column = 1;
				line++;
			
				document.addValue("Vehicle_" + i, new Value(part.get("Vehicle")), false);
				document.setProperty("Vehicle_" + i, "Query", new Value("Vehicles"));
				document.setProperty("Vehicle_" + i, "ShowRemove", new Value(false));
				addField( new Geometry( 1, 1, column++, line ), "Vehicle_" + i, "DriveList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).setBackgroundColor( bgColor );
				document.addValue("LevelOld_" + i, new Value(part.get("LevelOld")), false);
				addField( new Geometry( 1, 1, column++, line ), "LevelOld_" + i, "DriveList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).setBackgroundColor( bgColor );
				document.addValue("LevelNew_" + i, new Value(part.get("LevelNew")), false);
				addField( new Geometry( 1, 1, column++, line ), "LevelNew_" + i, "DriveList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).setBackgroundColor( bgColor );
				document.addValue("Distance_" + i, new Value(part.get("Distance")), false);
				addField( new Geometry( 1, 1, column++, line ), "Distance_" + i, "DriveList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).setBackgroundColor( bgColor );
				
				// Skips one blank line to separate this row from the next.
				line += 2;
			}
			catch (DuplicateValueException e)
			{
			}
		}
		
		redisplay();
	}

	
	/**
	 * Besides the column labels, adds the Holiday and Weekend checkboxes (initially true) and the
	 * empty DateUntil field that autoFill reads; since makeView calls this on every rebuild, they
	 * are added afresh each time.
	 */
	private void addTableHeader() throws Exception
	{
		int listHeaderColor = application.getSystemProperty( "ListHeader" ).intValue();
		document.addValue("Holiday", new Value(true), false);
		document.addValue("Weekend", new Value(true), false);
		document.addValue( "DateUntil", new Value(Value.TYPE_DATE), false );
	
		
		int col = 0;
		int line = 0;
		
		// Header columns must stay in step with makeView, including the Purpose and PaymentMethod
		// branches, or labels drift away from their fields.
		addSpace( new Geometry( 1, 3, col++, line ), "DriveList" ).setBackgroundColor( listHeaderColor );
		addLabel(new Geometry(1, 1, col++, line), " ", "DriveList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, col++, line), "Employee", "DriveList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, col++, line), " " , "DriveList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, col++, line), "Project", "DriveList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, col++, line), " ", "DriveList").setBackgroundColor(listHeaderColor);
		if (addPurpose)
		{
			addLabel(new Geometry(1, 1, col++, line), "Purpose", "DriveList").setBackgroundColor(listHeaderColor);
			addLabel(new Geometry(1, 1, col++, line), " ", "DriveList").setBackgroundColor(listHeaderColor);
		}
		if(showPaymentMethod)
		{
			addLabel(new Geometry(1, 1, col++, line), "PaymentMethod", "DriveList").setBackgroundColor(listHeaderColor);
		}
		else
		{
			addSpace(new Geometry(1, 1, col++, line), "DriveList").setBackgroundColor(listHeaderColor);
		}
		col = 0;
		line++;
		
		addLabel(new Geometry(1, 1, col++, line), " ", "DriveList").setBackgroundColor( listHeaderColor );
		addLabel(new Geometry(1, 1, col++, line), "Route", "DriveList").setBackgroundColor( listHeaderColor );
		addLabel(new Geometry(1, 1, col++, line), " " , "DriveList").setBackgroundColor( listHeaderColor );
		addLabel(new Geometry(1, 1, col++, line), "DriveBegin", "DriveList").setBackgroundColor( listHeaderColor );
		addLabel(new Geometry(1, 1, col++, line), " " , "DriveList").setBackgroundColor( listHeaderColor );
		addLabel(new Geometry(1, 1, col++, line), "DriveEnd", "DriveList").setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).setBackgroundColor( listHeaderColor );
		col = 0;
		line++;
		
		addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, line ), "Vehicle", "DriveList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, line ), "LevelOld", "DriveList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, line ), "LevelNew", "DriveList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, line ), "Distance", "DriveList" ).setBackgroundColor( listHeaderColor );
		
	}
	
	/**
	 * Gives each action a fresh log before the helper hands the event to the matching handler.
	 */
	public void actionPerformed(ActionEvent e)
	throws Exception
	{
		validationLogger = new Log();
		actionDelegator.handle(e);
	}

	/**
	 * Copies all edits back first, because makeView rebuilds every field from driveItems.
	 */
	public void more( ActionEvent e, View view )
	{
		registerFormData();
		for ( int i = 0; i < addLines; i ++ )
		{
			addDriveItem();
		}
		makeView();
	}
	
	
	public void cancel( ActionEvent e, View view )
	{
		application.close( this );
	}

	
	/**
	 * Uses row 0 as a template and copies it onto each later date up to DateUntil, skipping
	 * weekends and holidays when those boxes are checked; afterwards driveItems holds exactly row
	 * 0 plus one row per date.
	 */
	public void autoFill(ActionEvent e, View view)
	{
		/*
		 * Validate input
		 */
		registerItem(0);
		
		// These flags must be set before getAutofillDates, which reads them.
		exceptHoliday = document.get("Holiday").booleanValue();
		exceptWeekend = document.get("Weekend").booleanValue();
		
		DateTime until = document.get("DateUntil").dateValue();
		DateTime beginn = null;
		DateTime end = null;
		
		// A missing end date is only logged, so the row check below still runs and both warnings
		// can be shown together.
		if (until == null)
		{
			validationLogger.log(Log.WARNING, new LocalizedString("EnterTravelsData", "Please enter end date"));
		}
		Document refItem = driveItems.get(0).documentLinkValue().getDocument();
		
		// An empty template row gets a warning and skips validation; a missing end date alone does
		// not stop validation.
		if ( itemLeftEmpty( refItem ) )
		{
			validationLogger.log( Log.WARNING, new LocalizedString( "EnterTravelsData", "Please fill out the form" ) );
		}
		else
		{
			// A scratch Drive document, built only to validate the template row and never saved;
			// the row's Vehicle maps to CarCharacteristic.
			Document driveDoc = application.createDocument("Drive");
			driveDoc.setValue( "DriveBegin", refItem.get( "DriveBegin" ) );
			driveDoc.setValue( "DriveEnd", refItem.get( "DriveEnd" ) );
			driveDoc.setValue( "Employee", refItem.get( "Employee" ) );
			driveDoc.setValue( "Project", refItem.get( "Project" ) );
			driveDoc.setValue( "Distance", refItem.get( "Distance" ) );
			if (addPurpose)
			{
				driveDoc.setValue( "Purpose", refItem.get( "Purpose" ) );
			}
			driveDoc.setValue( "CarCharacteristic", refItem.get( "Vehicle" ) );
			driveDoc.setValue( "Route", refItem.get( "Route" ) );
			driveDoc.setValue( "LevelOld", refItem.get( "LevelOld" ) );
			driveDoc.setValue( "LevelNew", refItem.get( "LevelNew" ) );
			driveDoc.setValue("PaymentMethod", refItem.get("PaymentMethod" ) );
			
			DocumentValidity validity = validateItem(driveDoc);
			boolean itemIsValid                    = validity.getValidity() == 0;
			if ( !itemIsValid )
			{
				validationLogger.logAll( validity.createLog( driveDoc ) );
			}
			else
			{
				beginn = refItem.get("DriveBegin").dateTimeValue();
				end = refItem.get("DriveEnd").dateTimeValue();
				// compare returns -1 when until lies before the first drive's begin, which is
				// refused.
				if(until != null && until.compare(beginn) == -1)
				{
					validationLogger.log( Log.WARNING, new LocalizedString( "EnterTravelsData", "End date must not be before first date" ) );
				}
			}
		}
		// Any warning stops the fill; exceptions from showing the log are swallowed.
		if(validationLogger.size() > 0)
		{
			try
			{
				onValidationFailure();
			}
			catch (Exception e1)
			{
			}
			return;
		}

		//Get a list with all dates to fill after the first drive
		List dates = getAutofillDates(beginn, until, refItem.documentLinkValue("Employee").getDocument());	

		
		// Adds rows so that there is one row after row 0 for each date; with 5 rows and 6 dates
		// this adds 2, giving 7, and with 3 dates it adds none.
		int addNumber = dates.size() - driveItems.size() + 1; 
		if (addNumber > 0)
			while(addNumber-- > 0) addDriveItem();
	
		// The new list starts with the template row, and only rows that receive a date follow, so
		// extra rows are dropped.
		ValueList newItemList = new ValueListImpl();
		newItemList.add(new Value(new DocumentLink( refItem ) ) );
		
		DocumentLink employeeLink = refItem.documentLinkValue("Employee");
		Iterator d = dates.iterator();
		// Starts at 1 so row 0 stays the template.
		for( int i = 1; d.hasNext(); )
		{
			Document item = driveItems.get(i++).documentLinkValue().getDocument();
			
			item.setValue( "Employee", employeeLink);
			item.setValue( "Project", refItem.get( "Project" ));
			item.setValue( "Vehicle", refItem.get( "Vehicle" ) );
			item.setValue( "Route", refItem.get( "Route" ) );
			if (addPurpose)
			{
				item.setValue( "Purpose", refItem.get( "Purpose" ) );
			}
			item.setValue( "LevelOld", refItem.get( "LevelOld" ) );
			item.setValue( "LevelNew", refItem.get( "LevelNew" ) );
			item.setValue( "Distance", refItem.get( "Distance" ) );
			item.setValue( "PaymentMethod", refItem.get( "PaymentMethod" ) );
			
			// Dates come in ascending order from getAutofillDates.
			DateTime thisDay = (DateTime) d.next();
			// Takes the whole date and time of the template, then replaces year, month and day, so
			// the time of day is kept: a begin of 08:00 copied to the third date gives 08:00 on
			// that date.
			DateTime itemStart = new DateTime();
			DateTime itemEnd = new DateTime();
			try
			{
				itemStart.setTimeFromDateTimeString( beginn.toString(), false );
				itemEnd.setTimeFromDateTimeString( end.toString(), false );
			}
			catch( Exception e1 )
			{
				e1.printStackTrace();
			}
			// take year, month and day from the target date
			itemStart.set( java.util.Calendar.YEAR, thisDay.get( java.util.Calendar.YEAR ) );
			itemStart.set( java.util.Calendar.MONTH, thisDay.get( java.util.Calendar.MONTH ) );
			itemStart.set( java.util.Calendar.DAY_OF_MONTH, thisDay.get( java.util.Calendar.DAY_OF_MONTH ) );
			itemEnd.set( java.util.Calendar.YEAR, thisDay.get( java.util.Calendar.YEAR ) );
			itemEnd.set( java.util.Calendar.MONTH, thisDay.get( java.util.Calendar.MONTH ) );
			itemEnd.set( java.util.Calendar.DAY_OF_MONTH, thisDay.get( java.util.Calendar.DAY_OF_MONTH ) );
			
			item.setValue("DriveBegin", itemStart);
			item.setValue("DriveEnd", itemEnd);
			newItemList.add(new Value(new DocumentLink( item ) ) );
		}
		
		
		// Replaces the list outright, so no registerFormData is needed before the rebuild.
		driveItems = new ValueListImpl(newItemList);
		
		makeView();	
	}
	
	/**
	 * Collects the days after start up to and including the day of end, as DateTime copies that
	 * keep start's time of day, leaving out non-work days and holidays when asked.
	 */
	private List getAutofillDates(DateTime start, DateTime end, Document employee)
	{
		Calendar calendar = null;
		String branch = config.getFiliale();
		calendar = projectile.getCalendar(branch);
		
		// The contract cache and the sorted map are created once and passed to every isHoliday
		// call in the loop.
		EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache( application.currentTransaction() );
		SortedMap<DateTime, Document> projectsCache = new TreeMap<>();

		// Moves end to late in the day so the end date itself passes the strict comparison below;
		// both arguments are changed in place, and autoFill only reads the time of day from start
		// afterwards.
		end.set( java.util.Calendar.HOUR, 23 );
		end.set( java.util.Calendar.MINUTE, 59 );
		
		boolean skipDate;
		List dates = new ArrayList();
		
		// Begins one day after the first drive, because row 0 already covers that day; with a
		// begin on Monday 08:00 and until Wednesday, the loop yields Tuesday and Wednesday at
		// 08:00 and stops at Thursday.
		start.add(java.util.Calendar.DAY_OF_MONTH, 1);
		while(start.compare(end) == -1)
		{
			skipDate = false;
			if (exceptWeekend && !calendar.isWorkDay(start))
			{
				skipDate = true;
			}
			// Any non-zero result from isHoliday counts as a holiday for this employee and branch.
			if (exceptHoliday && projectile.isHoliday(
				calendar.getFiliale(), employee, new PureDate(start), contractsCache, projectsCache) != 0)
			{
				skipDate = true;
			}
			if(!skipDate)
			{
				// Stores a copy, because start keeps being moved forward.
				dates.add(new DateTime(start));
			}
			start.add(java.util.Calendar.DAY_OF_MONTH, 1);
		}
		return dates;
		
	}
	
	
	
	/**
	 * Copies the edits back, then builds a Drive document from each row that is not empty and has
	 * DoInclude checked, validating each one; if any row fails, nothing is saved and only the log
	 * is shown.
	 */
	public void confirm( ActionEvent e, View view )
	{
		/*
		 * Validate form
		 */
		registerFormData();
		// Reset on each confirm so that drives from an earlier failed attempt are not saved.
		correctDriveItems = new ArrayList();
		for (int i = 0; i < driveItems.size(); i++)
		{
			Document part = driveItems.get(i).documentLinkValue().getDocument();
			if (!itemLeftEmpty(part) && part.get("DoInclude").booleanValue())
			{
				Document driveDoc = application.createDocument("Drive");
				driveDoc.setValue( "DriveBegin", part.get( "DriveBegin" ) );
				driveDoc.setValue( "DriveEnd", part.get( "DriveEnd" ) );
				driveDoc.setValue( "Employee", part.get( "Employee" ) );
				driveDoc.setValue( "Project", part.get( "Project" ) );
				driveDoc.setValue( "Distance", part.get( "Distance" ) );
				if (addPurpose)
				{
					driveDoc.setValue( "Purpose", part.get( "Purpose" ) );
				}
				driveDoc.setValue( "CarCharacteristic", part.get( "Vehicle" ) );
				driveDoc.setValue( "Route", part.get( "Route" ) );
				driveDoc.setValue( "LevelOld", part.get( "LevelOld" ) );
				driveDoc.setValue( "LevelNew", part.get( "LevelNew" ) );
				driveDoc.setValue("PaymentMethod", part.get( "PaymentMethod" ) );
				
				DocumentValidity validity = validateItem(driveDoc);
				boolean itemIsValid                    = validity.getValidity() == 0;
				if ( itemIsValid )
				{
					addExtraFields( driveDoc );
					correctDriveItems.add( driveDoc );
				}
				else
				{
					validationLogger.logAll( validity.createLog( driveDoc ) );
				}
			}
		}
		
		boolean formIsValid = validationLogger.size() == 0;
		try
		{
			if ( formIsValid )
			{
				onValidationSuccess();
			}
			else
			{
				onValidationFailure();
			}
		}
		catch (Exception e1)
		{
			// Exceptions from saving or from showing the log are displayed to the user, and the
			// dialog is left as it is.
			application.show( e1 );
		}
	}

	
	/**
	 * Runs the template's own validation first, counting a null result as valid (0); only then
	 * checks the vehicle and distance, which can change the document by deriving its Distance.
	 */
	private DocumentValidity validateItem(Document driveDoc)
	{
		driveDoc.validate();
		DocumentValidity validity = driveDoc.getValidity();
		if (validity == null)
		{
			validity = new DocumentValidity(driveDoc, ( byte ) 0, null);
		}
		
		if (validity.getValidity() == 0)  //Only work through if document was valid by template
		{
			// The error is attached to the form name Vehicle, not CarCharacteristic, and the view
			// document's validity is merged in first.
			if (driveDoc.get("CarCharacteristic").isNull())
			{
				String message = application.getCaption( "Error", "Vehicle has to be set" );
				validity.add( document.getValidity() );
				validity.invalidateField("Vehicle", ( byte ) 2, message );
			}
			
			// An empty distance is taken from the odometer levels: LevelOld 12000 and LevelNew
			// 12150 give 150; intValue drops fractions, and a negative result or a missing level
			// is an error.
			if (driveDoc.get("Distance").isNull())
			{
				String message = null;
				if (driveDoc.get("LevelOld").isNull() || driveDoc.get("LevelNew").isNull())
				{
					message = application.getCaption( "Error", "Distance must be set" );
				}
				else
				{
					int calcDistance = driveDoc.get("LevelNew").intValue() - driveDoc.get("LevelOld").intValue(); 
					if (calcDistance < 0)
					{
						message = application.getCaption( "Error", "Levels are invalid" );
					}
					else
					{
						// The derived distance stays on the document, so confirm saves it.
						driveDoc.setValue("Distance", calcDistance);
					}
				}
				
				if (message != null)
				{
					validity.add( document.getValidity() );
					validity.invalidateField( "Distance", ( byte ) 2, message );
				}
			}
		}
		return validity;
	}
	
	

	/**
	 * Adds some fields which aren't part of the form; used to simulate
	 * default values
	 */
	private void addExtraFields( Document driveDoc )
	{
		/*
		 * add datev extra values
		 */
		if( driveDoc.hasValue("CounterAccount") )
		{
			// Only applies when the Drive template has a CounterAccount field; the configured
			// account wins over the fixed fallback.
			if( counterAccountDrive != null ) //Take the account from the module settings
				driveDoc.setValue("CounterAccount", counterAccountDrive );
			else //No explicitly specified account
				driveDoc.setValue("CounterAccount", new Value("^.|Default|Account|1|1743") );
		}
		// Set on every drive, whatever the template holds.
		driveDoc.setValue("CashUp", false );
		// Receipt date and status are only set when Datev is in use and a Datev customization
		// exists.
		if ( DatevUtils.useDatev( projectile ) && projectile.getCustomization("Datev") != null)
		{
			//Add the receipt date; take today's date in case there is no initial value defined  
			if( driveDoc.hasValue("ReceiptDate") && driveDoc.getProperty("ReceiptDate", "InitialValue") == null )
			{
				// Stamped with the current moment only when the template gives no initial value,
				// using the same type code as DriveBegin.
				driveDoc.setValue("ReceiptDate", new Value( new DateTime(), ( byte ) 5) );
			}

			if ( driveDoc.hasValue( "Status" ) )
			{
				driveDoc.setValue( "Status", new Value( "Not Included" ) );
			}
		}
		//Add the standard drive cost, if the drive document has a Cost field
		if( driveDoc.hasValue("Cost") && config.getStandardDriveCost() != null )
		{
			// Only applies when both the Cost field and a configured standard cost exist.
			driveDoc.setValue("Cost", config.getStandardDriveCost() );
			
		}
		
	}



	/**
	 * Closes the dialog, then numbers and saves each drive in order and shows the saved ones
	 * together; if one save throws, confirm reports it and drives saved before it stay saved.
	 */
	protected Object onValidationSuccess() throws Exception
	{
		
		application.close( this );
		CollectionDocument savedDrives = new CollectionDocumentImpl(
			application, application.getCaption( "Application", "Newly created drives" ) );
		for (int i = 0; i < correctDriveItems.size(); i++)
		{
			Document drive = ( Document ) correctDriveItems.get(i);
			drive.autoNumber( "Drive" );
			drive.save( true );
			savedDrives.addDocument( drive );
		}
		
		// With no included rows nothing was saved and no list is shown.
		if ( savedDrives.getDocumentCount() > 0 )
		{
			application.show( savedDrives );
		}
	
		return null;
	}
	
	
	/**
	 * Shows the collected messages and leaves the dialog open for correction.
	 */
	protected Object onValidationFailure() throws Exception
	{
		showLog( validationLogger, false );
		return null;
	}
	
	/**
	 * Appends one empty row with the current user as Employee and, by default, that user's first
	 * vehicle.
	 */
	private void addDriveItem()
	{
		// This local shadows the view's document field; here it is the new row document, not the
		// view.
		Document document = new DocumentImpl(application);
		projectile = application.getComponentOfType( Projectile.class );
		Document user = projectile.getUser();
		Document vehicleDoc = null;
		Query query = new Query();
		// Access control is off, so the current user's vehicle is found even where they could not
		// query it themselves.
		query.setAccessControl( false );
		query.setDocumentType("Vehicle");
		query.addQueryExpression( new QueryExpression( "Employee" , ( byte ) 0, new Value(new DocumentLink( user ) ) ) );
		CollectionDocument vehicles = application.performQuery( query );
		// With no vehicle found the row gets an empty Vehicle link, which validateItem later
		// reports as an error.
		if ( vehicles.getDocumentCount() > 0 )
		{
			vehicleDoc = vehicles.getDocument( 0 );
		}

		
		try
		{
			document.addValue("Employee", new Value(new DocumentLink(user)), true);
			document.addValue("Project",  new Value(Value.TYPE_DOCUMENT_LINK), true);
			
			// DriveBegin and DriveEnd use the same type code 5, as do the receipt dates set in
			// addExtraFields.
			document.addValue("DriveBegin", new Value(( byte ) 5), false);
			document.addValue("DriveEnd", new Value(( byte ) 5), false);
			document.addValue("Route", new Value(Value.TYPE_STRING), false);
			if (addPurpose)
			{
				document.addValue("Purpose", new Value(Value.TYPE_STRING), false);
			}
			document.addValue("LevelOld", new Value(Value.TYPE_DOUBLE), false);
			document.addValue("LevelNew", new Value(Value.TYPE_DOUBLE), false);
			document.addValue("Distance", new Value(Value.TYPE_DOUBLE), false);
			document.addValue("PaymentMethod", new Value( Value.TYPE_STRING ), false );
			
			// New rows are included by default.
			document.addValue("DoInclude", new Value(true), false);
			if (vehicleDoc != null)
			{
				document.addValue("Vehicle", new Value( new DocumentLink( vehicleDoc ) ), true  );
			}
			else
			{
				document.addValue("Vehicle", new Value(Value.TYPE_DOCUMENT_LINK), true);
			}
		}
		catch(DuplicateValueException e)
		{
			//Can't happen
		}
		driveItems.add(new Value(new DocumentLink( document ) ) );
	}
	
	/**
	 * Copies every row's edits back; must run before makeView or before validating all rows.
	 */
	private void registerFormData()
	{
		for (int i = 0; i < driveItems.size(); i++)
		{
			registerItem(i);
		}
	}
	
	/**
	 * Mirrors the field mapping of makeView; PaymentMethod is read even when hidden, while Purpose
	 * is read only when addPurpose is true, because only then do the fields exist.
	 */
	private void registerItem( int i )
	{
		Document part = driveItems.get(i).documentLinkValue().getDocument();
		DocumentLink employeeLink = document.documentLinkValue("Employee_" + i);

		part.setValue("Employee", employeeLink);
		part.setValue("Project", document.get("Project_" + i));
		part.setValue("Vehicle", document.get("Vehicle_" + i));
		part.setValue("DriveBegin", document.get("DriveBegin_" + i));
		part.setValue("DriveEnd", document.get("DriveEnd_" + i));
		part.setValue("Route", document.get("Route_" + i));
		if (addPurpose)
		{
			part.setValue("Purpose", document.get("Purpose_" + i));
		}
		part.setValue("LevelOld", document.get("LevelOld_" + i));
		part.setValue("LevelNew", document.get("LevelNew_" + i));
		part.setValue("Distance", document.get("Distance_" + i));
		part.setValue("PaymentMethod", document.get("PaymentMethod_" + i) );
		part.setValue("DoInclude", document.get("DoInclude_" + i));
	}
	
	/**
	 * A row counts as empty when begin, end and project (and purpose, when shown) are null;
	 * Employee and Vehicle are prefilled, so they are not looked at, and a row with only a route
	 * typed is still empty and skipped by confirm.
	 */
	private boolean itemLeftEmpty(Document part)
	{
		boolean ret = (part.get("DriveBegin").isNull()) && (part.get("DriveEnd").isNull())
					&& (part.get("Project").isNull());
		if ( addPurpose )
		{
			ret = ret && part.get("Purpose").isNull();
		}
		return ret;
	}
}
