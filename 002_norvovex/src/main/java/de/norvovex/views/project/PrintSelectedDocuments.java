package de.norvovex.views.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.SimplePrinter;

import java.awt.event.ActionEvent;
import java.io.File;

/**
 * Prints a template for documents of the project which the user selects in a dialog.
 * The kind of documents offered depends on the action command.
 */
public class PrintSelectedDocuments extends SimplePrinter {
	
	// action command of the print out type
	private String actionCommand;
	// document type to select from (Project, SFGMDocument or Prototype)
	private String typeOfSelectedDocuments;
	
	
	
	public PrintSelectedDocuments(
		View view
	) {
		super(view);
	}
	
	public void setActionCommand(String actionCommand) {
		this.actionCommand = actionCommand;
	}
	
	@Override
	protected void printExecution(File selectedTemplate) {
		// as this class is shared between different print outs we have to check which relevant documentTypes are chosen
		typeOfSelectedDocuments = "Project"; // set default to avoid empty variable
		
		// check if there are any projects available that fulfill the settings
		Query query = new Query();
		// The query applies access control, so the offered documents are limited to what the
		// current user may read.
		query.setAccessControl(true);
		String neededProjectCategory = "Bracelet Production";
		// Each shipping command keeps the "Project" type and restricts to projects below this one
		// in the production category; the measure protocol commands switch the type and filter by
		// the owning project instead.
		if (actionCommand.equals("PrototypeShipping")
				|| actionCommand.equals("SFGMShipping")) {
			query.add(Query.exp("TopProject", "=", new Value(document.createDocumentLink())));
			query.add(Query.exp("Category", "=", new Value(neededProjectCategory)));
		} else if (actionCommand.equals("MeasureProtocol")) {
			typeOfSelectedDocuments = "SFGMDocument";
			query.add(Query.exp("Project", "=", new Value(document.createDocumentLink())));
		} else if (actionCommand.equals("MeasureProtocolPrototype")) {
			typeOfSelectedDocuments = "Prototype";
			query.add(Query.exp("Project", "=", new Value(document.createDocumentLink())));
		}
		
		// selection list
		Document selectDialog = new Document(application);
		try {
			// The dialog holds one collection value named after the document type, so the same
			// name is used for value, caption, allowed type and query type.
			selectDialog.addValue(typeOfSelectedDocuments, new Value((byte) 7), false);
			selectDialog.setProperty(typeOfSelectedDocuments, "Type", "COLLECTION");
			selectDialog.setProperty(typeOfSelectedDocuments, "ShowListTag", "1");
			selectDialog.setProperty(
					typeOfSelectedDocuments, 
					"Caption", 
					Loc.name(
						2, 
						typeOfSelectedDocuments
					).toString(application)
			);
			selectDialog.setProperty(typeOfSelectedDocuments, "AllowedDocumentType", typeOfSelectedDocuments);
			// add some extra columns (easier identification)
			selectDialog.setProperty(typeOfSelectedDocuments, "ColumnConfig", "PSSNumber,PSSType,CustomerOfferNr,VA_Number,DeliveryDate");
			
			// The type is set only here, after the branches above, so any earlier change of
			// typeOfSelectedDocuments is honoured.
			query.setDocumentType(typeOfSelectedDocuments);
			CollectionDocument documents = application.perform(query);
			selectDialog.setValue(typeOfSelectedDocuments, documents.getCollection());
			
		} catch (DuplicateValueException ex) {
			// ignored
		}
		
		/* abort if there are no documents to print */
		if (selectDialog.collectionValue(typeOfSelectedDocuments).size() == 0) {
			view.showWarning(
					Phrase.notFound(
							Loc.name(
								2, 
								typeOfSelectedDocuments
							).toString(application)
					)
			);
		/* show dialog for selecting documents */
		} else {
			String dialogName = null;
			// The listener reads typeOfSelectedDocuments and selectedTemplate from the enclosing
			// call, so they must not change while the dialog is open.
			class Listener implements ExtendedActionListener {
				private String actionCommand;
				private Document project;
				
				public Listener(
					String actionCommand,
					Document project
				) {
					this.actionCommand = actionCommand;
					this.project = project;
				}
				
				@Override
				public void actionPerformed(ActionEvent actionEvent) throws Exception {
					View selecDialogView = (View) actionEvent.getSource();
					Application application = selecDialogView.getApplication();
					if (actionEvent.getActionCommand().equals("OK")) {
						Document dialogData = selecDialogView.getDocument();
						ValueList selectedDocuments = dialogData.collectionValue(typeOfSelectedDocuments).getSelected();
						// An empty selection keeps the dialog open with a warning instead of
						// printing.
						if (selectedDocuments.size() > 0) {
							// create replacer with basic replacements
							templateReplacer = new TemplateReplacer(project);
							
							// export selected documents
							ContextParameters context = new ContextParameters(project);
							// These context entries are the names the placeholder script sees;
							// renaming one changes what the script receives.
							context.put("Replacer", templateReplacer);
							context.put("ActionCommand", actionCommand);
							context.put("SelectedDocuments", selectedDocuments);
							// process advanced scripted placeholder replacement
							Value prValue = project.getProperty("PlaceholderReplacement");
							// Scripted replacement runs before printing so its changes to the
							// replacer reach the printed template.
							PrintOutUtils.replaceFromScript(prValue,context);

							// print the template
							printOOTemplate(selectedTemplate);
						} else {
							// user have to select at least one document
							selecDialogView.showWarning(Phrase.pleaseSelect(Loc.name(typeOfSelectedDocuments)));
						}
					} else { // Cancel
						// Only a non-OK command closes the dialog here; a successful print leaves
						// it open.
						application.close(selecDialogView);
					}
				}
			}
			application.show(
					new SimpleInputDialog(
							dialogName,
							selectDialog,
							new Listener(actionCommand,document)
					)
			);
			}
		}

}
