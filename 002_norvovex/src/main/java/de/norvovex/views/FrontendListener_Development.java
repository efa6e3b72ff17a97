/*
 * Builds ticket lists for a development document, one for each release phase. For each phase it
 * finds the tickets whose "FixedVersion" equals that phase's version field. It shows them through
 * the phase's report definition, or as a plain list if no report is set.
 */
package de.norvovex.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportMaker;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class FrontendListener_Development
	extends AbstractFrontendListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Handles eight phases independently, in this order. Each one opens its own result.
	 */
	public void createReports( ActionEvent actionEvent, View additionalConfirmationFeatureView )  throws ApplicationException, ParseException, IOException, DataNotFoundException {
		showTickets(additionalConfirmationFeatureView, "Shipping");
		showTickets(additionalConfirmationFeatureView, "Developing");
		showTickets(additionalConfirmationFeatureView, "Testing");
		showTickets(additionalConfirmationFeatureView, "Next");
		showTickets(additionalConfirmationFeatureView, "Next1");
		showTickets(additionalConfirmationFeatureView, "Next2");
		showTickets(additionalConfirmationFeatureView, "NextMajor");
		showTickets(additionalConfirmationFeatureView, "Later");
	}

	private void showTickets(
		View additionalConfirmationFeatureView, String phase ) throws ApplicationException, DataNotFoundException, ParseException, IOException {
		Application application = additionalConfirmationFeatureView.getApplication();
		Document development = additionalConfirmationFeatureView.getDocument();

		// Field names come from the phase name: "Testing", for example, reads "TestingVersion" and
		// "TestingReport".
		String phaseVersionFieldName = phase + "Version";
		String phaseReportFieldName = phase + "Report";

		Value phaseVersion = development.get(phaseVersionFieldName);

		// A phase with no version gives a warning and is skipped. The calling loop still goes on
		// to the next phase.
		if (J.isNull(phaseVersion)){
			additionalConfirmationFeatureView.showWarning(Phrase.mustNotBeEmpty(development.getCaption(phaseVersionFieldName)));
			return;
		}

		Query query = Query.create( "Ticket" );
		// Matches tickets whose "FixedVersion" equals the phase version value.
		query.add(Query.exp("FixedVersion", "=", phaseVersion));

		CollectionDocument features = application.perform(query);

		Document reportDefinitionDocument = null;
		// When a report definition is linked, the tickets are passed to ReportMaker and its view
		// result is shown. Otherwise the raw ticket collection is shown.
		if (!development.get( phaseReportFieldName ).isNull()){
			reportDefinitionDocument = application.load(development.documentLinkValue(phaseReportFieldName));
			ReportDefinition reportDefinition = new ReportDefinition(reportDefinitionDocument);
			application.show(ReportMaker.createReportResult(application, reportDefinition, new DocumentList(features), OutputFormat.VIEW, null).getView());
		}else {
			application.show(features);
		}
	}


}
