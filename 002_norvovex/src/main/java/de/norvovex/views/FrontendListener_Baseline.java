/*
 * Compares two selected plan projects. It writes each one, together with the links configured in
 * the summary options, into a text summary. It then diffs the two summaries and offers the result
 * as a side-by-side HTML file to download.
 */
package de.norvovex.views;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.summary.SummaryMaker;
import com.cyteto.v20.util.summary.SummaryOptions;
import com.cyteto.v20.util.textdiff.PrettyHtml;
import com.cyteto.v20.util.textdiff.diff_match_patch;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;

public class FrontendListener_Baseline extends AbstractFrontendListener{

	private static final long serialVersionUID = 1L;

	/**
	 * Runs only when exactly two rows of the "PlanProjects" collection are selected. Either order
	 * works, but the first selected row becomes the left side of the diff and the second the right
	 * side.
	 */
	public void compareTwoBaselines( ActionEvent actionEvent, View view )
	throws DataNotFoundException, AccessException, IOException {
		Application application = view.getApplication();
		ValueList selectionWithTwoDocuments = view.getDocument().collectionValue( "PlanProjects" ).getSelected();
		// With one, three or no rows selected, it shows an error asking for two plan projects and
		// creates no files.
		if( selectionWithTwoDocuments.size() != 2 ) {
			view.showError(Phrase.pleaseSelect( Loc.name( 2, "PlanProject" ).prepend( "2" ) ) );
		}
		else{
			Document doc0 = application.getDocument(selectionWithTwoDocuments.get( 0 ).documentLinkValue());
			Document doc1 = application.getDocument(selectionWithTwoDocuments.get( 1 ).documentLinkValue());
			//Create Summaries for both Documents
			SummaryOptions options = new SummaryOptions();
			// These link names tell SummaryMaker which related documents to include. Both
			// summaries use the same options, so differences come from the data and not from the
			// configuration.
			options.followLinks.add( "PlanProject.Subprojects" );
			options.followLinks.add( "PlanProject.Processes" );
			options.followLinks.add( "PlanProject.PlanMilestones" );
			options.followLinks.add( "PlanProject.PlanBudgets" );
			options.followLinks.add( "PlanProcess.Jobs" );
			options.followLinks.add( "PlanJob.PlanProjectPlannings" );
			options.followLinks.add( "PlanJob.PlanJobPlannings" );
			options.followLinks.add( "Query: PlanProject.PlanProjectTiming.PlanProject" );
			SummaryMaker summaryMaker = new SummaryMaker(options);
			StringWriter sw0 = new StringWriter();
			StringWriter sw1 = new StringWriter();
			summaryMaker.createSummary(doc0, sw0, true );
			summaryMaker.createSummary(doc1,  sw1, true );
			//Compare both String Summaries and cleanup to get a nicer output
			diff_match_patch dmp = new diff_match_patch();
			// The first summary is the old text and the second is the new text.
			LinkedList<diff_match_patch.Diff> diffs = dmp.diff_main(sw0.toString(), sw1.toString());
			// Semantic cleanup merges tiny character-level edits into word-sized changes, which
			// makes the report readable.
			dmp.diff_cleanupSemantic(diffs);

			// The report goes into a uniquely named temporary file that is removed when the JVM
			// exits. It stays available long enough for the download.
			File outfile = File.createTempFile( "BaselineDiff-", ".html" );
			outfile.deleteOnExit();
			PrettyHtml.sideBySideHtml( diffs, new FileWriter( outfile ), true );
			BSM.download( application, outfile );
		}

	}
}
