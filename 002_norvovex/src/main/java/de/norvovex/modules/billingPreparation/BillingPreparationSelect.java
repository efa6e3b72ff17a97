/*
 * Builds a selection form for preparing billing: a period chooser with start and end dates, a
 * project, employees, and check and billing filters, all held as values in the view's document.
 * install() fills the document with these fields and their properties, then lays out label and
 * field pairs row by row. actionPerformed reacts to the commands that the fields and the button
 * send. Confirming a period rewrites Start and End. The evaluate action checks the inputs, makes
 * sure the EditTimeBit template exists via createTemplate, and then opens a BillingPreparationView
 * with the collected filters.
 */
package de.norvovex.modules.billingPreparation;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;

/**
 * The view is its own action listener, so the "actionEvent:" names set as OnConfirm properties and
 * on the button reach actionPerformed as commands such as "ConfirmChartPeriod" and "Perform".
 */
public class BillingPreparationSelect extends View implements ExtendedActionListener
{
	
	/**
	 * Project fixed by the caller; it stays null when the one-argument constructor is used, and
	 * the user then picks the project in the form.
	 */
	private Document project;
	
	/**
	 * Extra entry added to the period choices; when it is confirmed, Start and End come from the
	 * project's planning dates instead of a named period.
	 */
	private static final String PROJECT_INTERVAL = "Project interval";
	
	
	public BillingPreparationSelect (Application application)
	{
		super (application);
		
		// Called before install(), which at once clears and fills the document field.
		getDocument (true);
		install();
		
		// Without this registration the confirm and button commands would not reach
		// actionPerformed.
		setActionListener (this);
	}
	
	
	
	
	
	
	
	public BillingPreparationSelect (Application application, Document project)
	{
		super (application);
		
		// Must be assigned before install(), which reads project to prefill and lock the Project
		// field.
		this.project = project;
		
		getDocument (true);
		install();
		
		setActionListener (this);
	}
	
	
	
	
	
	
	
	/**
	 * Rebuilds the form from scratch: it clears the document values and components, adds each
	 * field with its properties, and places them on a grid. If any addValue throws
	 * DuplicateValueException, the rest of the field setup in the try block is skipped, but the
	 * layout below still runs.
	 */
	protected void install()
	{
		document.clear();
		clear();
		
		clear();
		setIcon ("bill");
		setCaption (application.getCaption ("Billing", "Costs to be billed"));
		
		DocumentTemplate projectTemplate = application.getTemplate ("Default", "Project");
		ViewComponent c;
		
		try
		{
		
			// The default period is the last calendar month: its name becomes the ChartPeriod
			// value and its bounds the first Start and End, so all three agree when the form
			// opens.
			String  defaultPeriod = NamedPeriod.LAST_CALENDAR_MONTH.toString();
			TimePeriod period = DateUtils.createPeriod (defaultPeriod);
			
			document.addValue ("ChartPeriod", new Value (defaultPeriod), false);
			
			// chart periods extended by the project interval option
			ValueList periods = application.getCollectionManager().getCollection ("ChartPeriods");
			// The period choices are the application's ChartPeriods plus the project-interval
			// option; the extended list is registered as ChartPeriodsBilling and bound to the
			// ChartPeriod field.
			ValueList periodsNew = new ValueList (periods);
			periodsNew.add (PROJECT_INTERVAL);
			application.getCollectionManager().setCollection ("ChartPeriodsBilling", periodsNew);
			document.setProperty ("ChartPeriod", "Collection", new Value ("ChartPeriodsBilling"));
			
			// Confirming a period sends ConfirmChartPeriod to actionPerformed, which recomputes
			// Start and End.
			document.setProperty ("ChartPeriod", "OnConfirm", new Value ("actionEvent:ConfirmChartPeriod"));
			
			document.addValue ("Start", new Value (period.getStart(), Value.TYPE_DATE), false);
			document.setProperty ("Start", "Enabled", new Value ("1"));
			document.addValue ("End", new Value (period.getEnd(), Value.TYPE_DATE), false);
			document.setProperty ("End", "Enabled", new Value ("1"));
			
			// Without a project the field starts as an empty document link. With one, the field is
			// prefilled with a link to it and disabled, so the user cannot change it.
			Value projectValue = new Value (Value.TYPE_DOCUMENT_LINK);
			if (project != null) {
				projectValue = new Value (project.createDocumentLink());
			}		
			
			document.addValue ("Project", projectValue, false);
			if (project != null) {
				document.setProperty ("Project", "Enabled", new Value ("0"));					
			}
			// Project choices come from the Project template's Collection_Projects_AssessableTime
			// property when the template has one, and otherwise from the
			// TopProjects_AssessableTime query.
			if (projectTemplate != null && projectTemplate.getProperty ("Collection_Projects_AssessableTime") != null)
			{
				document.setProperty ("Project", "Collection", projectTemplate.getProperty ("Collection_Projects_AssessableTime"));
			}
			else
			{
				document.setProperty ("Project", "Query", new Value ("TopProjects_AssessableTime"));
			}
			
			document.setProperty ("Project", "FilterCombo", new Value ("0"));
			document.setProperty ("Project", "ShowNew", new Value (false));
			document.setProperty ("Project", "ShowCopy", new Value (false));
			document.setProperty ("Project", "ShowPaste", new Value (false));
			document.setProperty ("Project", "ShowFind", new Value (false));
			document.setProperty ("Project", "ShowRemove", new Value (false));
			document.setProperty ("Project", "AutoTranslate", new Value (false));
			document.setProperty ("Project", "AllowedDocumentType", new Value ("Project"));
			document.setProperty  ("Project", "OnConfirm", new Value ("actionEvent:ConfirmProject"));
			
			// Employees is a select box of employee links filled from the collection named here;
			// Perform reads its value as a list.
			document.addValue ("Employees", new Value ((byte) 7), false);
			document.setProperty ("Employees", "Collection", new Value ("bshclass:Collection_EmployeesOfProject.java"));
			document.setProperty ("Employees", "ShowNew", new Value (false));
			document.setProperty ("Employees", "ShowCopy", new Value (false));
			document.setProperty ("Employees", "ShowPaste", new Value (false));
			document.setProperty ("Employees", "ShowFind", new Value (false));
			document.setProperty ("Employees", "AutoTranslate", new Value (false));
			document.setProperty ("Employees", "AllowedDocumentType", new Value ("Employee"));
			document.setProperty ("Employees", "DefaultType", new Value ("DOCUMENT_LINK"));
			document.setProperty ("Employees", "IsSelectBox", new Value ("1"));	
			document.setProperty ("Employees", "ShowCut", new Value (false));
			document.setProperty ("Employees", "ShowReport", new Value (false));
			document.setProperty ("Employees", "ShowExpand", new Value (false));		
		
			document.addValue ("DisplayOption", new Value (Consts.DISPLAY_TIME), false);
			document.setProperty ("DisplayOption", "Collection", new Value ("BillDisplayOption"));
			document.setProperty ("DisplayOption", "CaptionsCategory", new Value ("Billing"));
			
			// The "all" defaults of both filters equal Consts.ALL, which is also the value Perform
			// uses when these fields are empty.
			document.addValue ("Time Checked", new Value ("all"), false);
			document.setProperty ("Time Checked", "Collection", new Value ("TimeCheckedOption"));
			document.setProperty ("Time Checked", "CaptionsCategory", new Value ("TrackAssessableTimeView"));
			
			document.addValue ("ToBeBilled", new Value ("all"), false);
			document.setProperty ("ToBeBilled", "Collection", new Value ("ToBeBilledOption"));
			document.setProperty ("ToBeBilled", "CaptionsCategory", new Value ("Billing"));
			
		}   
		catch (DuplicateValueException ex)
		{
			// ignored
		}
		
		// Each row holds a caption label in column 0 and its field in column 1; after the seven
		// pairs, row is 7.
		int row = 0;
		
		c = createViewComponent ((byte) 1, "Period_Label", 0, row, 1, 1);
		((LabelComponent) c).setCaption (application.getCaption ("Document", "ChartPeriod"));
		c = createViewComponent ((byte) 3, "ChartPeriod", 1, row, 1, 1);
		row++;
		
		c = createViewComponent ((byte) 1, "Start_Label", 0, row, 1, 1);
		((LabelComponent) c).setCaption (application.getCaption ("Document", "Start"));
		c = createViewComponent ((byte) 3, "Start", 1, row, 1, 1);
		row++;
		
		c = createViewComponent ((byte) 1, "End_Label", 0, row, 1, 1);
		((LabelComponent) c).setCaption (application.getCaption ("Document", "End"));
		c = createViewComponent ((byte) 3, "End", 1, row, 1, 1);
		row++;
		
		c = createViewComponent ((byte) 1, "ProjectLabel", 0, row, 1, 1);
		((LabelComponent) c).setCaption (application.getCaption ("Document", "Project"));
		c = createViewComponent ((byte) 3, "Project", 1, row, 1, 1);
		row++;
		
		c = createViewComponent ((byte) 1, "EmployeeLabel", 0, row, 1, 1);
		((LabelComponent) c).setCaption (application.getCaption ("Document", "Employee"));
		c = createViewComponent ((byte) 3, "Employees", 1, row, 1, 1);
		row++;
		
		c = createViewComponent ((byte) 1, "CheckLabel", 0, row, 1, 1);
		((LabelComponent) c).setCaption (application.getCaption ("Billing", "Checked"));
		c = createViewComponent ((byte) 3, "Time Checked", 1, row, 1, 1);
		row++;
		
		c = createViewComponent ((byte) 1, "BillLabel", 0, row, 1, 1);
		((LabelComponent) c).setCaption (application.getCaption ("Billing", "ToBeBilled"));
		c = createViewComponent ((byte) 3, "ToBeBilled", 1, row, 1, 1);
		row++;		
		
		// row of blank spacer labels
		for (int t = 0; t < 12; t++)
		{
			// Twelve labels with blank captions fill columns 0 to 11 on row 7; each name includes
			// its column number, so the names stay distinct.
			c = createViewComponent ((byte) 1, "  " + t, t, row, 1, 1);
			((LabelComponent) c).setCaption ("     ");
		}
		row++;				
			
		// The evaluate button sits below the spacer row, on row 8, and sends the Perform command.
		addButton (new Geometry (1, 1, 1, row), application.getCaption ("Billing", "Start evaluation"), null, null, "actionEvent:Perform");
	}
	
	
	
	
	
	/**
	 * Dispatches on the action command; commands other than the three tested here do nothing.
	 */
	@Override
	public void actionPerformed (ActionEvent e) throws Exception
	{
		View view = (View) e.getSource();
		String command = e.getActionCommand();
		
		String message;
		
		// Example: LastYear is renamed to LastCalendarYear before createPeriod, and Start and End
		// take that period's bounds. Choosing the project interval while no project is set leaves
		// Start and End unchanged.
		if (e.getActionCommand().equals ("ConfirmChartPeriod"))
		{
			String periodName = document.stringValue ("ChartPeriod");
			if (periodName != null)
			{
				if (periodName.equals (PROJECT_INTERVAL))
				{
					if (!document.getValue ("Project").isNull())
					{
						Document project = document.followLink ("Project", false);
						document.setValue ("Start", project.getValue ("ProjectBeginDatePlanning"));
						document.setValue ("End", project.getValue ("ProjectEndDatePlanning"));
					}
				}
				else 
				{
					if (periodName.equals ("LastYear"))
					{
						// map to the calendar-year period name
						periodName = "LastCalendarYear";
					}
					
					TimePeriod period = DateUtils.createPeriod (periodName);
					document.setValue ("Start", period.getStart());
					document.setValue ("End", period.getEnd());				
				}
			}
			// Runs even when ChartPeriod is empty, so the form always shows the current Start and
			// End.
			redisplay();
		}
		else if (e.getActionCommand().equals ("ConfirmProject"))
		{
			// nothing to do
		}
		else if (e.getActionCommand().equals ("Perform"))
		{
			// The checks run in the order project, start, end and stop at the first missing value,
			// so each click shows at most one message.
			if (document.getValue ("Project").isNull())
			{
				message = "One project has to be selected";
				application.getCurrentView().showMessage (application.getCaption ("Application", message));
				return;
			}
			
			if (document.getValue ("Start").isNull())
			{
				message = "Start has to be set";
				view.showDialog (new ViewDialog ((byte) 2, application.getCaption ("Error", message), null));
				return;
			}
			
			if (document.getValue ("End").isNull())
			{
				message = "End date has to be set";
				view.showDialog (new ViewDialog ((byte) 2, application.getCaption ("Application", message), null));
				return;
			}
			
			DateTime start = null;
			if (!document.getValue ("Start").isNull() ) start = document.dateValue ("Start");
			DateTime end = null;
			if (!document.getValue ("End").isNull()) end = document.dateValue ("End");
			Document project = document.followLink ("Project", false);
			ValueList employees = document.collectionValue ("Employees");
			
			// Ensures the EditTimeBit session template is registered before the billing view
			// opens.
			createTemplate (application);	
			
			// Empty filter fields fall back to all entries and to the time display.
			String checkState = Consts.ALL;
			if (!document.getValue("Time Checked").isNull())
			{
				checkState = document.stringValue ("Time Checked");
			}
			
			String billState = Consts.ALL;
			if (!document.getValue ("ToBeBilled").isNull())
			{
				billState = document.stringValue ("ToBeBilled");
			}
			
			String displayOption = Consts.DISPLAY_TIME;
			if (!document.getValue ("DisplayOption").isNull())
			{
				displayOption = document.stringValue ("DisplayOption");
			}
			
			application.show (new BillingPreparationView (application, project, employees, start, end, checkState, billState, displayOption, 0, null, 3));
		}
	}
	
	
	
	
	
	/**
	 * Registers a session template for the EditTimeBit document type only when the application has
	 * no template under that name yet. The type is described to DocumentHelper one line per field,
	 * giving each field's type and, for links, the allowed document type. A
	 * DuplicateValueException is logged, and no template is added.
	 */
	public static void createTemplate (Application application)
	{		
		if (application.getTemplate (Consts.EDIT_TIMEBIT) == null)
		{
			try
			{
				DocumentHelper dh = new DocumentHelper();
				
				dh.put ("DocumentType=" + Consts.EDIT_TIMEBIT);
				dh.put ("FieldName=Job Type=DOCUMENT_LINK AllowedDocumentType=Job");
				dh.put ("FieldName=Employee Type=DOCUMENT_LINK AllowedDocumentType=Employee");
				dh.put ("FieldName=Date Type=DATE");
				dh.put ("FieldName=Time Type=FLOAT SubType=DURATION");
				dh.put ("FieldName=AssessableTime Type=FLOAT SubType=DURATION");
				dh.put ("FieldName=ActualAmount Type=FLOAT SubType=MONEY");
				dh.put ("FieldName=BillAmount Type=FLOAT SubType=MONEY");
				dh.put ("FieldName=Note Type=STRING");
				dh.put ("FieldName=Report Type=BOOLEAN");
				dh.put ("FieldName=Checked Type=BOOLEAN");
				dh.put ("FieldName=ToBeBilled Type=BOOLEAN");
				dh.put ("FieldName=HourlyPrice Type=FLOAT SubType=MONEY");
				dh.put ("FieldName=TimeBit Type=DOCUMENT_LINK AllowedDocumentType=TimeBit");
				
				Document template = dh.getDocument (application);
				
				Templates.addSessionTemplate (application, "Default", new DocumentBasedTemplate (template, "Default", false));
			}
			catch (DuplicateValueException ex)
			{
				application.log (ex);
			}				
		}
	}
	
	
}
