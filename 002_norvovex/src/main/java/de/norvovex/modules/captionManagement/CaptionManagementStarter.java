/*
 * Opens a caption-management input dialog whose fields are defined on a fresh Document. On OK, it
 * dispatches on the chosen action. Each dispatch first loads the standard caption file and, when
 * one is found, a customized one through CaptionManagementUtils, both as nested maps. Search
 * actions then compute matches and open a CaptionManagementView. Sort actions save a sorted copy
 * only when no wrong entries are reported. Other actions list phrases, show wrong entries or offer
 * backups. Any command other than OK closes the dialog's view.
 */
package de.norvovex.modules.captionManagement;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Phrase;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class CaptionManagementStarter extends GeneralAction{

	@Override
	public void perform( Object source ) {


		// A new Document is built on every perform call, so no input carries over from an earlier
		// dialog.
		Document data = new Document(application);


		// Create input dialog ----------------------------------------------------------------------------------------------------------------------------------------------

		data.addValue("Action", new Value(Value.TYPE_STRING), false);
		// The Action field is tied to the CMActions collection. Its values have to match the
		// strings compared in the listener below, such as FindCaption or RollBack.
		data.setProperty("Action", "Collection", new Value("CMActions"));
		data.setProperty("Action", "CaptionsCategory", new Value("Value.CMActions"));

		data.addValue("SearchTerm", new Value(Value.TYPE_STRING), false);
		data.setProperty("SearchTerm", "Size", new Value(100));
		data.setProperty("SearchTerm", "Caption", new Value(application.getCaption("CaptionManagement", "SearchTerm")));

		// TermOnly, Similar and Phonetic are all read back with booleanValue in the listener.
		data.addValue("TermOnly", new Value((byte) 3), false);
		data.setProperty("TermOnly", "Caption", new Value(application.getCaption("CaptionManagement", "TermOnly")));

		data.addValue("Similar", new Value((byte) 3), false);
		data.setProperty("Similar", "Caption", new Value(application.getCaption("CaptionManagement", "Similar")));

		// Precision is read back as an int and clamped to the range 0 to 5 in the listener.
		data.addValue("Precision", new Value((byte) 1));
		data.setProperty("Precision", "Caption", new Value(application.getCaption("CaptionManagement", "Precision")));

		data.addValue("Phonetic", new Value((byte) 3), false);
		data.setProperty("Phonetic", "Caption", new Value(application.getCaption("CaptionManagement", "Phonetic")));

		// only for develop users
		if(J.notNull(application.getSystemProperty("develop")) && application.getSystemProperty("develop").booleanValue()){
			// Develop and Customer exist only when the develop system property is set and true.
			// The listener tests hasValue("Develop") rather than the property, so elsewhere
			// develop stays false and customer stays null.
			data.addValue("Develop", new Value((byte) 3), false);
			data.setProperty("Develop", "Caption", new Value(application.getCaption("CaptionManagement", "Develop")));

			data.addValue("Customer", new Value(Value.TYPE_STRING), false);
			data.setProperty("Customer", "Caption", new Value(application.getCaption("CaptionManagement", "Customer")));
		}

		// Create simple input dialog -------------------------------------
		String title = application.getCaption("CaptionManagement", "CaptionManagement");

		SimpleInputDialog dialog = new SimpleInputDialog( title, data, new ExtendedActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) throws Exception {

				// The event source is the dialog's view. It is used to read the entered Document,
				// to show messages and to close the dialog.
				View view = (View) actionEvent.getSource();
				Document doc = view.getDocument();
				Map<String, Map< String, Map<String, String>>> captions = null;
				Map<String, Map< String, Map<String, String>>> customizedCaptions = null;

				if (actionEvent.getActionCommand().equals("OK")) {

					// When Action is missing, all of this work is skipped and the check after this
					// block reports it.
					if (J.notNull(doc.getValue("Action"))) {

						Map<String, Map< String, Map<String, String>>> standardMatches = null;
						Map<String, Map< String, Map<String, String>>> customizedMatches = null;

						String action = doc.stringValue("Action");
						boolean termOnly = doc.booleanValue("TermOnly");
						boolean findSimilar = doc.booleanValue("Similar");
						boolean findPhonetic = doc.booleanValue("Phonetic");
						int precision = 0;
						// Values 1 to 5 are kept as entered, anything above 5 becomes 5, and
						// anything below 0 becomes 0; 0 keeps the initial 0. For example, 9 gives
						// 5 and -2 gives 0.
						if (doc.intValue("Precision") > 0 && doc.intValue("Precision") < 6)
							precision = doc.intValue("Precision");
						else if (doc.intValue("Precision") < 0)
							precision = 0;
						else if (doc.intValue("Precision") > 5)
							precision = 5;

						boolean develop = false;
						String customer = null;

						if (doc.hasValue("Develop")) {
							develop = doc.booleanValue("Develop");
							customer = doc.stringValue("Customer");
						}

						// initiate captions
						File standardCaptionsFile = CaptionManagementUtils.loadStandardCaptionsFile(develop);

						if (J.notNull(standardCaptionsFile)) {
							captions = CaptionManagementUtils.loadCaptions(standardCaptionsFile, false);
						}


						// The customer and the develop flag choose the customized file.
						// customizedCaptions stays null when none is found, which is why the
						// search branches compute customizedMatches only under notNull.
						File customizedCaptionsFile = CaptionManagementUtils.loadCustomizedCaptionsFile(customer, develop);

						if (J.notNull(customizedCaptionsFile)) {
							customizedCaptions = CaptionManagementUtils.loadCaptions(customizedCaptionsFile, true);
						}

						// --- ACTION COMMANDS ---

						if (action.equals("FindCaption")
								|| action.equals("FindTranslation")
								|| action.equals("FindSearchTerm")
								|| action.equals("FindCorrespondingPhrase")) {

							String searchTerm = doc.stringValue("SearchTerm");

							// A missing search term shows an error dialog with a German phrase and
							// opens no view.
							if (searchTerm == null){

								String msg = null;

								if (searchTerm == null) {
									msg = Phrase.mustNotBeEmpty("Suchbegriff").toString("German");
									view.showDialog(
											new ViewDialog(
													(byte) 2,
													msg,
													null)
											);
								}

							} else {

								// The three find branches differ only in the byte passed to
								// findTerm. Each runs the same search over the standard captions
								// and, when present, the customized ones.
								if (action.equals("FindTranslation")) {

									standardMatches = CaptionManagementUtils.findTerm(captions, searchTerm, findSimilar, precision, findPhonetic, (byte) 1, termOnly);

									if (J.notNull(customizedCaptions)) {
										customizedMatches = CaptionManagementUtils.findTerm(customizedCaptions, searchTerm, findSimilar, precision, findPhonetic, (byte) 1, termOnly);
									}
								} else if (action.equals("FindCaption")) {

									standardMatches = CaptionManagementUtils.findTerm(captions, searchTerm, findSimilar, precision, findPhonetic, (byte) 2, termOnly);

									if (J.notNull(customizedCaptions)) {
										customizedMatches = CaptionManagementUtils.findTerm(customizedCaptions, searchTerm, findSimilar, precision, findPhonetic, (byte) 2, termOnly);
									}
								} else if (action.equals("FindSearchTerm")) {

									standardMatches = CaptionManagementUtils.findTerm(captions, searchTerm, findSimilar, precision, findPhonetic, (byte) 0, termOnly);

									if (J.notNull(customizedCaptions)) {
										customizedMatches = CaptionManagementUtils.findTerm(customizedCaptions, searchTerm, findSimilar, precision, findPhonetic, (byte) 0, termOnly);
									}
								} else if (action.equals("FindCorrespondingPhrase")) {

									// Finding corresponding phrases ignores the similarity,
									// precision, phonetic and term-only options.
									standardMatches = CaptionManagementUtils.findPhrases(captions, searchTerm);

									if (J.notNull(customizedCaptions)) {
										customizedMatches = CaptionManagementUtils.findPhrases(customizedCaptions, searchTerm);
									}
								}

								// The matches go to the view together with the full caption maps.
								// The two wrong-entry arguments are null for searches.
								application.show(new CaptionManagementView(
											application,
											searchTerm,
											captions,
											customizedCaptions,
											standardMatches,
											customizedMatches,
											null,
											null,
											customer,
											develop));
							}

						} else if (action.equals("SortCaptions")) {

							// Sorting and saving happen only when getWrongEntries is empty.
							// Otherwise this branch saves nothing and shows an error dialog.
							if (J.isEmpty(CaptionManagementUtils.getWrongEntries())) {
								List<String> sortedEntries = CaptionManagementUtils.sortCaptions(captions);
								CaptionManagementUtils.saveCaptions(null, sortedEntries, null, false, develop);
								view.showDialog(new ViewDialog((byte) 0, application.getCaption("CaptionManagement", "File sorted and saved"), null));

							} else {
								view.showDialog(new ViewDialog((byte) 2, application.getCaption("CaptionManagement", "File contains errors"), null));
							}

						} else if (action.equals("SortCustomizedCaptions")) {

							if (J.isEmpty(CaptionManagementUtils.getWrongCustomEntries())) {
								// Works like the standard sort, but checks the custom wrong
								// entries and saves with the customer and the customized flag set.
								List<String> sortedEntries = CaptionManagementUtils.sortCaptions(customizedCaptions);
								CaptionManagementUtils.saveCaptions(null, sortedEntries, customer, true, develop);
								view.showDialog(new ViewDialog((byte) 0,
										application.getCaption("CaptionManagement", "File sorted and saved"), null));
							} else {
								view.showDialog(new ViewDialog((byte) 2,
										application.getCaption("CaptionManagement", "File contains errors"), null));
							}

						} else if (action.equals("ListPhrases")) {

							standardMatches = CaptionManagementUtils.listPhrases(captions);

							if (J.notNull(customizedCaptions)) {
								// The customized phrases are handed to the view together with
								// the customized captions.
								customizedMatches = CaptionManagementUtils.listPhrases(customizedCaptions);
							}

							application.show(new CaptionManagementView(
									application,
									null,
									captions,
									customizedCaptions,
									standardMatches,
									customizedMatches,
									null,
									null,
									null,
									develop));

						} else if (action.equals("FindWrongEntries")) {

							// Only this branch hands the wrong-entry maps to the view, and it
							// passes no match maps.
							Map<Integer, String> wrongEntries = CaptionManagementUtils.getWrongEntries();
							Map<Integer, String> wrongCustomEntries = CaptionManagementUtils.getWrongCustomEntries();

							application.show(new CaptionManagementView(
									application,
									null,
									captions,
									customizedCaptions,
									null,
									null,
									wrongEntries,
									wrongCustomEntries,
									customer,
									develop));

						} else if (action.equals("RollBack")) {

							File[] backups = CaptionManagementUtils.findBackups(customer, develop);
							// The File.toString form of each backup serves as both the label and
							// the value of an option. With no backups, the option list is empty.
							String[] options = new String[backups.length];

							for (int i = 0; i < backups.length; i++) {
								options[i] = backups[i].toString();
							}

							ViewDialog dialog = new ViewDialog(
									(byte) 4,
									application.getCaption("CaptionManagement", "Please select backup"),
									"",
									options,
									options);

							view.showDialog(dialog);

						} else if (action.equals("ShowCustomizedCaptions")) {

							if (J.notNull(customizedCaptions)) {
								// merge is called on the customized map before that same map is
								// passed as both the caption map and the match map.
								CaptionManagementUtils.merge(customizedCaptions);

								application.show(new CaptionManagementView(
										application,
										null,
										null,
										customizedCaptions,
										null,
										customizedCaptions,
										null,
										null,
										customer,
										develop));
							}

						} else if (action.equals("SearchCode")) {

						} else if (action.equals("AddEntry")) {

						}

					}

					// Kept outside the branch above so that pressing OK without an Action produces
					// the German must-not-be-empty message.
					if (J.isNull(doc.getValue("Action"))) {
						String msg = Phrase.mustNotBeEmpty("Aktion").toString("German");
						view.showDialog(new ViewDialog((byte) 2, msg, null));
					}
				} else {

					// Any command besides OK closes the view without reading the Document.
					application.close(view);
				}
			}

		});

		// The dialog is only shown here. All the work runs later in the listener when a button
		// fires.
		application.show(dialog);

	}

	public void rollBack(File backup){

	}
}
