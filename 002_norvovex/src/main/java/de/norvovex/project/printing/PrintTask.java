/*
 * A background user task that renders a template into a print file through an OpenOffice
 * connection pool. The constructor stores everything the run needs. callImpl fills the template in
 * the requested printing language, optionally finalizes the replacer, runs an optional follow-up
 * action, and returns the result action for presentation. link and unlink pass an application to
 * the replacer and both actions, or detach them, together, so all three share the same attachment
 * state.
 */
package de.norvovex.project.printing;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.background.task.BsmUserTask;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.queue.AfterExecutionAction;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;

public class PrintTask extends BsmUserTask {

    private static final long serialVersionUID = 1l;

    private AfterExecutionAction afterExecutionAction;
    /**
     * May be null; callImpl returns it unchanged, and link and unlink skip it.
     */
    private PresentResultAction presentResultAction;
    /**
     * Must not be null: callImpl, link and unlink use it without a check.
     */
    private TemplateReplacer replacer;
    private java.io.File openOfficeTemplate;
    private EasyFile printFile;
    private OOFilters.Format outputFormat;
    private String printingLanguage;
    /**
     * When true, callImpl calls finalize on the replacer after a successful render; when false,
     * that call is left out.
     */
    private boolean finalize = false;
    
    public PrintTask(final String clientId,
    				 final int userId,
                     final AfterExecutionAction afterExecutionAction,
                     final PresentResultAction presentResultAction,
                     final TemplateReplacer replacer,
                     final java.io.File openOfficeTemplate,
                     final EasyFile printFile,
                     final OOFilters.Format outputFormat,
                     final String language,
                     final boolean finalize) {

        super(clientId, userId);

        this.afterExecutionAction = afterExecutionAction;
        this.presentResultAction = presentResultAction;
        this.replacer = replacer;
        this.openOfficeTemplate = openOfficeTemplate;
        this.printFile = printFile;
        this.outputFormat = outputFormat;
        this.printingLanguage = language;
        this.finalize = finalize;
    }

    /**
     * The description shows the print file name untranslated, so printFile must be non-null.
     */
    public LocalizeableObject describe() {

        return Loc.untranslated("Print " + printFile.getFileName());
    }

    public String getIcon() {

        return "printer";
    }

    @Override
    public PresentResultAction callImpl(final Application application) throws Exception {

        TemplateProcessor templateProcessor = new TemplateProcessor();
        OOConnectionPool connectionPool = application
                .getComponentOfType(OOConnectionPool.class);

        String defaultLanguage = application.getLanguage();
        // The application language is switched only for the duration of rendering. It is
        // restored in a finally block, also when replace throws.
        application.setLanguage(printingLanguage);
        try {
            templateProcessor.replace(application, connectionPool, replacer, openOfficeTemplate,
                    printFile, outputFormat);
        } finally {
            application.setLanguage(defaultLanguage);
        }
        // Reached only when replace returned normally. An exception from replace propagates after
        // the language is restored, which skips both finalize and the after-execution action.
        if (finalize) {
        	replacer.finalize();
        }

        if (afterExecutionAction != null) {
            // The follow-up action is linked to this application right before perform, even if
            // link was already called on the task.
            afterExecutionAction.link(application);
            afterExecutionAction.perform(application);
        }

        return presentResultAction;
    }

    public void unlink() {

        replacer.unlink();
        if (presentResultAction != null) {
            presentResultAction.unlink();
        }
        if (afterExecutionAction != null) {
            afterExecutionAction.unlink();
        }
    }

    public void link(final Application application) {

        replacer.link(application);
        if (presentResultAction != null) {
            presentResultAction.link(application);
        }
        if (afterExecutionAction != null) {
            afterExecutionAction.link(application);
        }
    }

}
