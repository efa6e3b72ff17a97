package de.norvovex.project.printing;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.openoffice.gui.TemplateDesigning;
import com.cyteto.v20.openoffice.gui.TemplateSelectedCallback;
import de.norvovex.projectile.Projectile;
import java.io.File;
import java.util.Collections;
import java.util.List;

public class InvoicePrintOut{

  public static void designTemplate(
    Application application, Projectile projectile, View view, String templateName, String designActionCommand
  ) throws Exception{
    Document document = view.getDocument();
    PrintingSettings settings = projectile.getPrintingSettings();
    boolean enableOpenOffice = settings.getEnableOpenOffice();

    // Start empty so that a disabled OpenOffice setting skips the template lookup and leaves no
    // template to design.
    List<File> templates = Collections.emptyList();
    if( enableOpenOffice ){
      File dir = new File( Fullname.fullname( settings.getOOTemplateDir() ) );
      templates = PrintOutUtils.findTemplates( dir, templateName, document );
    }

    // The print action is created only so the designer can trigger printing with the template
    // being edited; it is not run here.
    String printActionName = getPrintActionCommand( application, designActionCommand );
    PrintAction printAction = new PrintAction( view, application, projectile, settings, document, printActionName );

    DesignAction designTemplate = new DesignAction( application, view, printAction, templateName );
    // With exactly one matching template the designer opens directly; with none, nothing happens,
    // since the list stays empty when OpenOffice is disabled.
    if( templates.size() == 1 ){
      designTemplate.call( templates.get( 0 ) );
    }else if( templates.size() > 1 ){
      // Several matches let the user pick one first, and the chosen file is then passed to this
      // design action.
      PrintOutUtils.selectOfficeTemplate( view, templates, designTemplate );
    }
  }

  /** Prints the invoice with the template that was chosen. */
  static class PrintAction implements TemplateSelectedCallback{

    private View view;
    private Application application;
    private Projectile projectile;
    private PrintingSettings settings;
    private Document document;
    private String actionCommand;
    /**
     * Defaults to false, so printing uses the given template without asking unless a caller
     * switches the dialog on.
     */
    private boolean useSelectionDialog = false;

    public String getActionCommand(){
      return actionCommand;
    }

    public void useSelectionDialog( boolean useSelectionDialog ){
      this.useSelectionDialog = useSelectionDialog;
    }

    public PrintAction(
      View view, Application application, Projectile projectile, PrintingSettings settings, Document document, String actionCommand
    ){
      this.view = view;
      this.application = application;
      this.projectile = projectile;
      this.settings = settings;
      this.document = document;
      this.actionCommand = actionCommand;
    }

    public void call( File selectedTemplate ) throws LockException{
      printInvoiceImpl( view, application, projectile, settings, document, actionCommand, selectedTemplate, useSelectionDialog );
    }
  }

  /** Opens the template designer for the template that was chosen. */
  static class DesignAction implements TemplateSelectedCallback{

    private Application application;
    private View view;
    private TemplateSelectedCallback printAction;
    private String baseTemplateName;

    public DesignAction( Application application, View view, TemplateSelectedCallback printAction, String baseTemplateName ){
      this.application = application;
      this.view = view;
      this.printAction = printAction;
      this.baseTemplateName = baseTemplateName;
    }

    public void call( File selectedTemplate ) throws Exception{
      application.show(
        new TemplateDesigning(
          application, view, "actionEvent:" + ( (PrintAction)printAction ).getActionCommand(), 
          selectedTemplate, printAction, this.baseTemplateName
        )
      );
    }
  }

}
