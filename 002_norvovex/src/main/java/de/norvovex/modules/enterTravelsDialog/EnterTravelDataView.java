/*
 * Builds a grid form in which every row is backed by its own plain document, and the form's field
 * values are held in the view's document under suffixed names. The constructor reads InitialLines
 * and AddLines from the EnterTravels module config, creates the rows and lays out the form.
 * Because makeView rebuilds the whole form from the row documents, registerFormData must copy the
 * form values back into the rows before any rebuild or check, as both more and confirm do. Confirm
 * then turns each included, non-empty row into a Travel document, validates it and collects errors
 * in validationLogger. It saves the collected documents only when that log stays empty.
 */
package de.norvovex.modules.enterTravelsDialog;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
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
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Log;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog view for entering several travels at once, like {@link EnterDriveDataView} for drives.
 * Each row is a plain document held in travelItems, and the form fields for row i are named with
 * the suffix "_" + i. Rows are turned into "Travel" documents and saved only on confirm. With
 * singleEmployee the rows stay on the current user; otherwise an employee is chosen per row.
 */
public class EnterTravelDataView
extends View
implements ExtendedActionListener
{
	/**
	 * One Value per row, each holding a DocumentLink to that row's document; the position in this
	 * list is the i used in the field suffix "_" + i.
	 */
	private ValueList travelItems;
	/**
	 * Number of rows created at start; addLines is the number of rows each "more" appends. Both
	 * keep 5 and 3 unless the module config sets them.
	 */
	private int itemCount = 5;
	private int addLines = 3;

	private ActionListenerHelper actionDelegator;
	protected Log validationLogger;
	/**
	 * Filled by confirm with the Travel documents that passed validateItem and read by
	 * onValidationSuccess to save them.
	 */
	private List correctTravelItems;
	/**
	 * Instance initializers run after the View constructor returns, so application is available
	 * here; the user taken from projectile becomes the default employee of every new row.
	 */
	protected Projectile projectile = application.getComponentOfType( Projectile.class );
	boolean singleEmployee = false;

	public EnterTravelDataView(Application application, boolean singleEmployee)
	{
		super(application, new Gui5Ref("EnterTravelData"));
		this.singleEmployee = singleEmployee;
		actionDelegator = new ActionListenerHelper(this);
		travelItems     = new ValueListImpl( application );
		getDocument(true);

		// When no EnterTravels module is registered, the defaults of 5 and 3 stay; the config is
		// cast to DocumentBasedEnterTravelsConfig, so any other config type throws here.
		EnterTravelsDialog module = ((EnterTravelsDialog)Server.getServer().getModule("EnterTravels"));
		if (module != null)
		{
			Document config = ((DocumentBasedEnterTravelsConfig)module.getConfig()).getDocument();
			if (config != null)
			{
				// Same settings as the drive view: null entries keep the defaults.
				if (!config.get("InitialLines").isNull())
				{
					// For example, InitialLines 8 makes the loop below create 8 rows instead of 5.
					itemCount = config.intValue("InitialLines");
				}
				if (!config.get("AddLines").isNull())
				{
					addLines = config.intValue("AddLines");
				}
			}
		}
		// The rows must exist before makeView, which lays out one grid line per entry of
		// travelItems.
		for ( int i = 0; i < itemCount; i ++ )
		{
			addTravelItem();
		}
		makeView();
		setActionListener(this);
	}

	/**
	 * The text fields of a row after employee, project, begin and end; the extended view adds its
	 * own.
	 */
	protected List<String> getTextFields()
	{
		List<String> fields = new ArrayList<>();
		fields.add("Destination");
		fields.add("Purpose");
		return fields;
	}

	/** Sets the properties of an extra text field of row i (none in this view). */
	protected void setTextFieldProperties(String field, int i)
	{
	}

	/**
	 * Clears the layout and the form document and lays them out again from the row documents. Any
	 * value typed into the form but not yet copied by registerFormData is lost.
	 */
	private void makeView()
	{
		clear();
		document.clear();
		removeLog();

		int line = 0;
		int column = 0;
		for (String label : new String[] { " ", "Employee", "Project", "TimeBegin", "TimeEnd" })
		{
			addLabel(new Geometry(1, 1, column++, line), label, "TravelList");
		}
		for (String field : getTextFields())
		{
			addLabel(new Geometry(1, 1, column++, line), field, "TravelList");
		}
		line++;

		// Row i goes on grid line i + 1, below the header.
		for (int i = 0; i < travelItems.size(); i++)
		{
			try
			{
				column = 0;
				Document part = travelItems.get(i).documentLinkValue().getDocument();

				document.addValue("DoInclude_" + i, part.get("DoInclude"), false);
				addField(new Geometry(1, 1, column++, line), "DoInclude_" + i, "TravelList");

				document.addValue("Employee_" + i, part.get("Employee"), false);
				// The employee is picked through the Employees query. In single-employee mode the
				// field is disabled, so it keeps the current user set by addTravelItem.
				document.setProperty("Employee_" + i, "Query", new Value("Employees"));
				document.setProperty("Employee_" + i, "ShowRemove", new Value("0"));
				if (singleEmployee)
					document.setProperty("Employee_" + i, "Enabled", new Value("0"));
				addField(new Geometry(1, 1, column++, line), "Employee_" + i, "TravelList");

				document.addValue("Project_" + i, new Value(part.get("Project")), false);
				document.setProperty("Project_" + i, "Query", new Value("Projects"));
				document.setProperty("Project_" + i, "ShowRemove", new Value("0"));
				addField(new Geometry(1, 1, column++, line), "Project_" + i, "TravelList");

				document.addValue("TimeBegin_" + i, new Value(part.get("TimeBegin")), false);
				addField(new Geometry(1, 1, column++, line), "TimeBegin_" + i, "TravelList");
				document.addValue("TimeEnd_" + i, new Value(part.get("TimeEnd")), false);
				addField(new Geometry(1, 1, column++, line), "TimeEnd_" + i, "TravelList");

				// The text fields are added in the same order as the header labels, so each value
				// lines up under its label.
				for (String field : getTextFields())
				{
					document.addValue(field + "_" + i, new Value(part.get(field)), false);
					setTextFieldProperties(field, i);
					addField(new Geometry(1, 1, column++, line), field + "_" + i, "TravelList");
				}
				line++;
			}
			catch (DuplicateValueException e)
			{
			}
		}
		redisplay();
	}

	/**
	 * A fresh Log for each action, so confirm starts from an empty log and errors from an earlier
	 * confirm are not counted again.
	 */
	public void actionPerformed(ActionEvent e)
	throws Exception
	{
		validationLogger = new Log();
		actionDelegator.handle(e);
	}

	public void more( ActionEvent e, View view )
	{
		// Copies the entries first because makeView rebuilds the form. For example, 5 filled rows
		// plus addLines 3 give 8 rows, and the 5 keep their values.
		registerFormData();
		for ( int i = 0; i < addLines; i ++ )
		{
			addTravelItem();
		}
		makeView();
	}

	public void cancel( ActionEvent e, View view )
	{
		application.close( this );
	}

	public void confirm( ActionEvent e, View view )
	{
		registerFormData();
		correctTravelItems = new ArrayList();
		for (int i = 0; i < travelItems.size(); i++)
		{
			Document part = travelItems.get(i).documentLinkValue().getDocument();
			// Unticked rows are skipped. So are rows with begin, end and project all unset, even
			// when they are ticked.
			if (!itemLeftEmpty(part) && part.get("DoInclude").booleanValue())
			{
				Document travelDoc = application.createDocument("Travel");
				travelDoc.setValue( "Employee", part.get( "Employee" ) );
				travelDoc.setValue( "Project", part.get( "Project" ) );
				travelDoc.setValue( "TimeBegin", part.get( "TimeBegin" ) );
				travelDoc.setValue( "TimeEnd", part.get( "TimeEnd" ) );
				for (String field : getTextFields())
				{
					travelDoc.setValue( field, part.get( field ) );
				}

				DocumentValidity validity = validateItem(travelDoc);
				// A validity of 0 counts as valid here. Any other value adds the document's
				// messages to the log and keeps it out of correctTravelItems.
				if ( validity.getValidity() == 0 )
				{
					correctTravelItems.add( travelDoc );
				}
				else
				{
					validationLogger.logAll( validity.createLog( travelDoc ) );
				}
			}
		}

		// Nothing is saved unless every included row is valid.
		try
		{
			// On failure the view stays open with the log shown and the rows kept in travelItems,
			// so the user can correct them and confirm again.
			if ( validationLogger.size() == 0 )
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
			e1.printStackTrace();
		}
	}

	/**
	 * A null validity from the template check is treated as level 0. After that, the own checks
	 * add severity-2 entries per field, so one row can collect several messages, for example both
	 * begin and end missing. End is compared with begin only when both are set.
	 */
	private DocumentValidity validateItem(Document travelDoc)
	{
		travelDoc.validate();
		DocumentValidity validity = travelDoc.getValidity();
		if (validity == null)
		{
			validity = new DocumentValidity(travelDoc, ( byte ) 0, null);
		}
		// The own checks run only when the template validation passed.
		if (validity.getValidity() == 0)
		{
			DateTime begin = travelDoc.get("TimeBegin").dateTimeValue();
			DateTime end = travelDoc.get("TimeEnd").dateTimeValue();
			if (begin == null)
			{
				validity.invalidateField("TimeBegin", ( byte ) 2, application.getCaption( "EnterTravelsData", "Begin must be set" ) );
			}
			if (end == null)
			{
				validity.invalidateField("TimeEnd", ( byte ) 2, application.getCaption( "EnterTravelsData", "End must be set" ) );
			}
			else if (begin != null && end.compare(begin) == -1)
			{
				validity.invalidateField("TimeEnd", ( byte ) 2, application.getCaption( "EnterTravelsData", "End must be after Begin" ) );
			}
			if (travelDoc.get("Employee").isNull())
			{
				validity.invalidateField("Employee", ( byte ) 2, application.getCaption( "Error", "Employee must be set" ) );
			}
		}
		return validity;
	}

	/**
	 * Closes the view first, then numbers each valid Travel with autoNumber before save, so the
	 * saved document carries its number. The collection of new travels is shown only if it holds
	 * at least one document.
	 */
	protected Object onValidationSuccess() throws Exception
	{
		application.close( this );
		CollectionDocument savedTravels = new CollectionDocumentImpl(
			application, application.getCaption( "Application", "Newly created travels" ) );
		for (int i = 0; i < correctTravelItems.size(); i++)
		{
			Document travel = ( Document ) correctTravelItems.get(i);
			travel.autoNumber( "Travel" );
			travel.save( true );
			savedTravels.addDocument( travel );
		}
		if ( savedTravels.getDocumentCount() > 0 )
		{
			application.show( savedTravels );
		}
		return null;
	}

	protected Object onValidationFailure() throws Exception
	{
		showLog( validationLogger, false );
		return null;
	}

	/**
	 * Creates one row document with the fields that makeView and registerFormData address. The
	 * text fields come from getTextFields, so a subclass's extra fields exist in every row.
	 */
	private void addTravelItem()
	{
		Document document = new DocumentImpl(application);
		Document user = projectile.getUser();
		try
		{
			// Every new row starts with the current user as employee, so Employee is not part of
			// the emptiness check.
			document.addValue("Employee", new Value(new DocumentLink(user)), true);
			document.addValue("Project",  new Value(Value.TYPE_DOCUMENT_LINK), true);
			document.addValue("TimeBegin", new Value(( byte ) 5), false);
			document.addValue("TimeEnd", new Value(( byte ) 5), false);
			for (String field : getTextFields())
			{
				document.addValue(field, new Value(Value.TYPE_STRING), false);
			}
			// DoInclude starts ticked, so any row with begin, end or project filled is included
			// unless the user unticks it.
			document.addValue("DoInclude", new Value(true), false);
		}
		catch(DuplicateValueException e)
		{
			//Can't happen
		}
		// Appending keeps the new row's index at size - 1, which matches the suffix that makeView
		// gives its fields.
		travelItems.add(new Value(new DocumentLink( document ) ) );
	}

	/**
	 * Copies every suffixed form value back into row i. This relies on makeView having laid out
	 * fields for every current row, which the constructor and more ensure by calling makeView
	 * after adding rows.
	 */
	private void registerFormData()
	{
		for (int i = 0; i < travelItems.size(); i++)
		{
			Document part = travelItems.get(i).documentLinkValue().getDocument();
			// The single employee view keeps the current user, whatever the form holds.
			if (!singleEmployee)
			{
				part.setValue("Employee", document.documentLinkValue("Employee_" + i));
			}
			part.setValue("Project", document.get("Project_" + i));
			part.setValue("TimeBegin", document.get("TimeBegin_" + i));
			part.setValue("TimeEnd", document.get("TimeEnd_" + i));
			for (String field : getTextFields())
			{
				part.setValue(field, document.get(field + "_" + i));
			}
			part.setValue("DoInclude", document.get("DoInclude_" + i));
		}
	}

	/** A row counts as empty only if begin, end and project are all null. */
	private boolean itemLeftEmpty(Document part)
	{
		// The employee is not checked because every row is created with the current user as
		// employee.
		return part.get("TimeBegin").isNull() && part.get("TimeEnd").isNull() && part.get("Project").isNull();
	}
}
