/*
 * Runs a script file named in the action's Text field as a timed action, choosing an engine from
 * the file extension. The path is resolved with Fullname, and anything after the first "?" is
 * ignored when checking that the file exists. Files ending in ".java" are run through
 * BshUtils.runAsClass, with the mails and recipients passed through application data. Files ending
 * in ".js", ".bsh" and ".groovy" are read as text and run by the application interpreter, a new
 * BeanShell interpreter or GroovyUtils. Files with any other extension are found but not run.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.scripting.Interpreter;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.scripting.groovy.GroovyUtils;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;

import java.io.File;
import java.util.Collection;

public class Plugin_Javascript extends AbstractPlugin {
	/**
	 * Application data key under which the collected mails are passed to a ".java" script.
	 */
	public final static String MAILS_PARAMETER = "de.norvovex.timedAction.mails";
	public final static String RECIPIENTS_PARAMETER = "de.norvovex.timedAction.recipients";
	
	public Plugin_Javascript( TimedActionPlugins timedActions ) {
		super( timedActions, "Javascript", RECIPIENTS_AS_DEFINED );
	}

	@Override
	public void performAction( Application application, PlannedAction action,
			Document source, MailRecipient[] recipients, CollectedMails mails ) {
		String 				scriptFileName = action.getText();
		
		if ( StringUtils.isEmpty( scriptFileName ) )
			application.log( "Please define script file in field Text, example: scripts/Test.js" );
		else {
			try {
				String				fullName = Fullname.fullname( scriptFileName );
				// Only the part before the first "?" is checked, so a name such as
				// "scripts/Test.java?x=1" passes the check when scripts/Test.java exists.
				File 				scriptFile = new File( J.beforeFirst( fullName, "?" ) );
				
				if ( !scriptFile.exists() )
					application.log( "Script file '" + scriptFile.getAbsolutePath() + "' not found" );
				else {
					// Lower-casing makes the extension match case-insensitive; the file itself is
					// still opened through fullName and scriptFile, not through this lower-cased
					// name.
					scriptFileName = scriptFileName.toLowerCase();
					
					// The ".java?" case lets a Java script carry text after its name; the full
					// name, including that text, is passed to runAsClass.
					if ( scriptFileName.endsWith( ".java" ) || scriptFileName.contains( ".java?" ) ) {
						ContextParameters	contextParameters = new ContextParameters( application );
						// ContextParameters gets only the application, so mails and recipients are
						// handed over through these two application data keys.
						application.putData( MAILS_PARAMETER, mails );
						application.putData( RECIPIENTS_PARAMETER, recipients );						
						BshUtils.runAsClass( new File( fullName ), contextParameters );
					}
					else if ( scriptFileName.endsWith( ".js" ) ) {				
						String			scriptCode = FileUtils.readFile( scriptFile ).toString();
						Interpreter		interpreter = application.getInterpreter();
						interpreter.start();
						// The script sees the recipients as "allEmployees" and the two manager
						// fields of this plugin under the names given.
						interpreter.exportObject( "allEmployees", recipients );
						interpreter.exportObject( "timedAction2", applicationTimedActionManager );
						interpreter.exportObject( "timedActionManager", manager );
						// Errors thrown by the script are handled here, so stop is still called
						// after a failing run.
						try {
							interpreter.run( "timedAction_script", scriptCode );						
						}
						catch ( Exception ex ) {
							application.handleException( ex );
						}
						interpreter.stop();
					}
					else if ( scriptFileName.endsWith( ".bsh" ) ) {
						String				scriptCode = FileUtils.readFile( scriptFile ).toString();
						ContextParameters	contextParameters = new ContextParameters( application );
						// Each run gets a new BeanShell interpreter whose only preset variable is
						// "parameters".
						bsh.Interpreter  	bsh = new bsh.Interpreter();
						bsh.set( "parameters", contextParameters );
				
						bsh.eval( scriptCode );
					}
					else if ( scriptFileName.endsWith( ".groovy" ) ) {
						ContextParameters	contextParameters = new ContextParameters( application );
						String				scriptCode = FileUtils.readFile( scriptFile ).toString();
						
						GroovyUtils.eval( scriptCode, contextParameters );
					}
				}
			}
			catch ( Exception ex ) {
				// Errors from resolving or reading the file, from runAsClass, from BeanShell and
				// from Groovy all end up here.
				application.handleException( ex );
			}
		}
	}

	/**
	 * The overload taking a single User does nothing.
	 */
	public void performAction( Application application, PlannedAction action,
			Document source, User recipient,
			CollectedMails mails ) {
	}
	
	@Override
	public Collection getSources( Application application, PlannedAction action ) {
	 	// Returns null as its source collection.
	 	return null;
	}
}
