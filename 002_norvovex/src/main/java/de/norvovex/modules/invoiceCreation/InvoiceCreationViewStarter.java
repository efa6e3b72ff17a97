/*
 * Action that asks for a billing period and a project choice, then starts invoice creation.
 * perform builds an in-memory parameter document with ChartPeriod, Start, End and Projects fields
 * and shows it in a SimpleInputDialog. The listener handles two cases. ConfirmChartPeriod
 * recomputes Start and End from the chosen named period and redisplays the view. Any other command
 * checks the dates and, if they are valid, constructs InvoiceCreationView with the same document.
 */
package de.norvovex.modules.invoiceCreation;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;

public class InvoiceCreationViewStarter extends GeneralAction
{
	/** Performes the action
	 * @param source the actioned object (context
	 * object) or <I>null</I> when not applicable.
	 */
	public void perform( Object source )
	{									
		// create the data object (attribute selection)
		final Document data = new DocumentImpl(application);
		// Initial Start and End come from DateUtils.createPeriod with code 12, not from the
		// ChartPeriod default set below; they follow ChartPeriod only after the user confirms a
		// period.
		TimePeriod period = DateUtils.createPeriod((byte) 12);
		try
		{
			// ChartPeriod defaults to the last calendar month. Its OnConfirm property names the
			// ConfirmChartPeriod command that the listener below handles.
			data.addValue("ChartPeriod", new Value(NamedPeriod.LAST_CALENDAR_MONTH.toString()), false);
			data.setProperty("ChartPeriod", "Caption", new Value(application.getCaption("InvoiceCreation", "Billing time frame")));
			data.setProperty("ChartPeriod", "Collection", new Value("ChartPeriods"));
			data.setProperty("ChartPeriod", "OnConfirm", new Value("actionEvent:ConfirmChartPeriod"));
			data.addValue("Start", new Value(period.getStart(), Value.TYPE_DATE), false);
			data.addValue("End", new Value (period.getEnd(), Value.TYPE_DATE), false);
			// Projects starts as an empty link list; if it is left empty, InvoiceCreationView uses
			// the PROJECT_QUERY result instead.
			data.addValue("Projects", new Value(new ValueListImpl(application)), false);
			data.setProperty("Projects", "Query", new Value(InvoiceCreationView.PROJECT_QUERY));
			data.setProperty("Projects", "DefaultType", new Value("DOCUMENT_LINK"));
			data.setProperty("Projects", "IsSelectBox", new Value("1"));
		}
		catch (DuplicateValueException ex) {}		
		
		// Show dialog to get the parameter
		String header = application.getCaption("InvoiceCreation", "Create invoices");
		String caption = application.getCaption("InvoiceCreation", "Please state the time in question and narrow down the choice of projects");
		SimpleInputDialog dialog
	  	= new SimpleInputDialog ("<STRONG>" + header + "</STRONG><BR>" + caption, data,
				new ExtendedActionListener ()
		    	{
					public void actionPerformed( ActionEvent e ) throws Exception
				    	{							  		
				    		// The event source is the dialog's view, and its document holds the
				    		// values the user edited.
				    		View view = (View)e.getSource();
				    		Document data = view.getDocument();
				    		
				    		if (e.getActionCommand().equals("ConfirmChartPeriod"))
				    		{
				    			View parameterView = (View)e.getSource();
				    			Document parameterData= parameterView.getDocument();
						    	
				    			// set new period
				    			String periodName = parameterData.stringValue ("ChartPeriod");
									 
				    			// A null period name leaves Start and End unchanged, but the view
				    			// is still redisplayed.
				    			if (periodName != null)
				    			{
				    				TimePeriod period = DateUtils.createPeriod(periodName);
				    				parameterData.setValue("Start", period.getStart());
				    				parameterData.setValue("End", period.getEnd());					    		
				    			}	
				    			parameterView.redisplay();
							}	
				    		else
				    		{				    	
						    	// get Start
			    				DateTime start = null;
			    				if (!data.getValue("Start").isNull())
			    					start = data.dateValue("Start");
			    				
			    				// get End
			    				DateTime end = null;
			    				if (!data.getValue("End").isNull())
			    					end = data.dateValue("End");
			    				
			    				//Verify, if nescessary data is given
			    				LocalizeableObject error = null;
			    				// End is checked before Start, so when both are empty the Start
			    				// message replaces the End one. The span is rejected only when End
			    				// is before Start, so equal dates pass.
			    				if (end == null)
			    					error = Phrase.mustNotBeEmpty( Loc.name("End") );
			    				
			    				if (start == null)
			    					error = Phrase.mustNotBeEmpty( Loc.name("Start") );			    					
			    				else if (start != null && end != null && end.compare (start) < 0)
			    					error = Phrase.wrongDateSpanOrder( Loc.name("Date") );
			    				
			    				if (error != null)
			    				{
			    					// On error the message is shown over the dialog's view and no
			    					// invoices are created.
			    					ViewDialog dialog = new ViewDialog ((byte) 2, error.toString(application), null);
			    					view.showDialog (dialog);
			    				}
			    				else
			    				{
			    					// The constructor itself creates the invoices and shows the
			    					// edit view; the instance is not kept.
			    					new InvoiceCreationView (application, data);
			    				}
				    		}				    		
				    	}
		    	});
		application.show(dialog);		
	}
	
}
