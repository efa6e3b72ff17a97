/*
 * Asks the user for a billing time frame and a project selection, then opens the invoice creation
 * view. perform fills a fresh document with a named-period choice, start and end dates and a
 * project list, and shows it in an input dialog whose listener handles two kinds of action.
 * Confirming the period recomputes the start and end from the chosen period name and redisplays
 * the dialog. Any other action checks the dates and either reports a problem or passes the same
 * document and view to InvoiceCreationView.
 */
package de.norvovex.modules.invoiceCreationEdit;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.Document;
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

public class InvoiceWorkViewStarter extends GeneralAction
{
	@Override
  public void perform (Object source)
	{
		// Create data document
		Document data = new Document (application);
		// Supplies the initial Start and End below; they stay independent of the
		// LAST_CALENDAR_MONTH preset until the user confirms a period.
		TimePeriod period = DateUtils.createPeriod ((byte)12);
		try
		{
			data.addValue ("ChartPeriod", new Value (NamedPeriod.LAST_CALENDAR_MONTH.toString ()), false);
			data.setProperty ("ChartPeriod", "Caption", new Value (application.getCaption ("InvoiceCreation", "Billing time frame")));
			data.setProperty ("ChartPeriod", "Collection", new Value ("ChartPeriods"));
			// The OnConfirm action ends in ConfirmChartPeriod, which is the command the listener
			// below tests for to refresh the dates.
			data.setProperty ("ChartPeriod", "OnConfirm", new Value ("actionEvent:ConfirmChartPeriod"));

			data.addValue ("Start", new Value (period.getStart (), Value.TYPE_DATE), false);
			data.addValue ("End", new Value (period.getEnd (), Value.TYPE_DATE), false);

			// Add filter values
			data.addValue ("Projects", new Value (new ValueListImpl (application)), false);
			data.setProperty ("Projects", "Query", new Value (InvoiceCreationView.PROJECT_QUERY));
			data.setProperty ("Projects", "DefaultType", new Value ("DOCUMENT_LINK"));
			data.setProperty ("Projects", "IsSelectBox", new Value ("1"));
		}
		catch (DuplicateValueException ex) { }

		String header = application.getCaption ("InvoiceCreation", "Invoice editing");
		String caption = application.getCaption ("InvoiceCreation", "Please state the time in question and narrow down the choice of projects");

		SimpleInputDialog dialog = new SimpleInputDialog (
				"<STRONG>" + header + "</STRONG><BR>" + caption,
				data,
				new ExtendedActionListener ()
		{
			@Override
			public void actionPerformed (ActionEvent e) throws Exception
			{
				View view = (View)e.getSource ();
				Document data = view.getDocument ();

				if (e.getActionCommand ().equals ("ConfirmChartPeriod"))
				{
					View parameterView = (View)e.getSource ();
					Document parameterData = parameterView.getDocument ();
					// A null period name leaves Start and End as they were, but the view is still
					// redisplayed.
					String periodName = parameterData.stringValue ("ChartPeriod");
					if (periodName != null)
					{
						TimePeriod period = DateUtils.createPeriod (periodName);
						parameterData.setValue ("Start", period.getStart ());
						parameterData.setValue ("End", period.getEnd ());
					}

					parameterView.redisplay ();

				} else
				{

					// Validate
					DateTime start = null;
					if (!data.getValue ("Start").isNull ())
						start = data.dateValue ("Start");
					DateTime end = null;
					if (!data.getValue ("End").isNull ())
						end =  data.dateValue ("End");

					LocalizeableObject object = null;
					if (end == null)
						object = Phrase.mustNotBeEmpty (Loc.name ("End"));
					// This check runs after the End check, so a missing Start replaces the End
					// message and only one problem is reported at a time. The order check runs
					// only when Start is set; end.compare(start) < 0 means End lies before Start.
					if (start == null)
						object = Phrase.mustNotBeEmpty (Loc.name ("Start"));
					else
						if (start != null && end != null && end.compare (start) < 0)
							object = Phrase.wrongDateSpanOrder (Loc.name ("Date"));

					// If valid, then open view
					if (object != null)
						view.showDialog (new ViewDialog ((byte)2, object.toString (application), null));
					else
						new InvoiceCreationView (application, data, view, false);
				}
			}
			});

				// Showing the dialog is the last step here; all further work happens in the
				// listener once the user acts.
				application.show (dialog);
	}
}
