/*
 * Prints a change request by filling the "ProjectCR.odt" office template with the document's
 * values. It then shows the produced file for download. Rendering either runs as a queued
 * PrintTask or runs directly through the office connection pool, depending on a system property.
 * Both paths end in printFinished, which lists the output file from the "$invoices/" fileset. The
 * template folder, output format and invoice path all come from the Projectile printing settings.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.queue.Execution;
import com.cyteto.v20.queue.QueueUtils;
import com.cyteto.v20.queue.SimplePresentResultAction;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;

import de.norvovex.project.printing.PrintTask;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;

public class FrontendListener_ChangeRequest extends DefaultViewActionListener {

	public void printCR(ActionEvent event, View crView) throws Exception {
		Document changeRequestDoc = crView.getDocument();
		Application application = crView.getApplication();
		Projectile pjl = application.getComponentOfType(Projectile.class);
		// The document is reloaded through its link so the template sees the stored state. A
		// missing document becomes an unchecked exception.
		try {
			changeRequestDoc = application
					.load(new DocumentLink(changeRequestDoc));
		} catch (DataNotFoundException e) {
			throw new RuntimeException(e);
		}
		PrintingSettings printingSettings = pjl.getPrintingSettings();

		boolean useOfficeInterface = printingSettings.getEnableOpenOffice();
		// With the office interface disabled, the user gets a dialog and no file is produced.
		if ( !useOfficeInterface ) {
			String messageText = application.getCaption( "Error", "Office interface must be enabled to print this document" );
			crView.showDialog( new ViewDialog( (byte) 2, messageText, null ) );
			return;
		}


		String fileNameStub = "ProjectCR.odt";

		File templateFile = new File(Fullname.fullname(printingSettings.getOOTemplateDir() + "/"
				+ fileNameStub));

		// A missing template ends the action silently, with no message.
		if (!templateFile.exists())
			return;

		
		TemplateReplacer templateReplacer = new TemplateReplacer(
				changeRequestDoc);
		OOFilters.Format format = printingSettings.getOutputFormat();
		String outputExtension = OOFilters.getExtension(format);
		String outputName = application.getCaption( "Document", "ChangeRequest" );
		// The file is written to the invoice path under the translated "ChangeRequest" caption
		// plus the format's extension. printFinished looks up that same name.
		EasyFile outputFile = new EasyFile( new File( pjl.getInvoicePath() ), outputName, outputExtension );
		// Only the literal setting "bsm.openoffice.queue" selects the queued path; it defaults to
		// "false", which means direct rendering.
		if( Value.toBoolean( System.getProperty( "bsm.openoffice.queue", "false" ) ) ) {

			// switch to the default language if one is configured
			String applicationLanguage = application.getLanguage();
			// The current language is captured before switching, and that captured value is what
			// the PrintTask receives.
			String defaultLanguage = (String) application.getData( "DefaultLanguage" );
			if( defaultLanguage != null ) {
				application.setLanguage( defaultLanguage );
			}

			// The queued path finishes later, so this action carries the output name and extension
			// and calls printFinished once the task's result is presented.
			class PresentPrintResult extends SimplePresentResultAction {

				private static final long serialVersionUID = 1L;

				private String outputName;
				private String extension;

				public PresentPrintResult(
					String outputName,
					String extension ) {
					super(Loc.untranslated("Print ChangeRequest") );
					this.extension = extension;
					this.outputName = outputName;
				}

				public void perform(Application application) {
					printFinished(application, outputName, extension);
				}

			}

			PresentResultAction presentResultAction = new PresentPrintResult(outputName, outputExtension);

			PrintTask task = new PrintTask (
					application.getClientId(), application.getUserId(), null, presentResultAction,
					templateReplacer, templateFile, outputFile, format, applicationLanguage, false );
			try {
				// The cast assumes a web-based application. Any failure while queueing, including
				// a failed cast, is shown to the user instead of being thrown.
				QueueUtils.performTask( (WebBasedApplication) application, task, new Execution() );
			} catch ( Exception e ) {
				application.show( e );
			}
		} else {
			// The direct path blocks until the template is rendered, then presents the file at
			// once.
			OOConnectionPool connections = application.getComponentOfType( OOConnectionPool.class );
			TemplateProcessor templateProcessor = new TemplateProcessor();
			templateProcessor.replace(
					application,
					connections,
					templateReplacer,
					templateFile,
					outputFile,
					format);

			printFinished( application, outputName, outputExtension );
		}
	}
	  
	/**
	 * Offers a single file, named outputName.outputExtension, from the "$invoices/" fileset in a
	 * new window titled with the change-request caption.
	 */
	private void printFinished(Application application, String outputName, String outputExtension){
		DownloadableFileset fs = new DownloadableFileset( "$invoices/", application, false );
		fs.add( outputName + "." + outputExtension);                                       
		FilesetView filesetView = new FilesetView( application, application.getCaption( "Document", "ChangeRequest" ), fs, "_new" );
		application.show( filesetView );
	}
}
