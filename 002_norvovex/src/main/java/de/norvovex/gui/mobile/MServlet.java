/*
 * Serves the mobile web client: every GET or POST goes through one handler that looks up or
 * creates the per-session MServletApplication, checks its licence and wraps the work in an
 * application and a server transaction. Login and logout parameters are acted on first. The
 * request then either streams a registered file or resolves a view command from the active input
 * tags into an MView. Views are reused from the MViewManager when one is already registered under
 * the command, and otherwise built by prefix-specific factory methods. The application is kept in
 * an instance field that only holds a valid value inside the synchronized handler.
 */
package de.norvovex.gui.mobile;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.WebApplicationType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.workflow.WorkflowException;

import de.norvovex.gui.mobile.views.AbsenceView;
import de.norvovex.gui.mobile.views.AppointmentsView;
import de.norvovex.gui.mobile.views.ChartConfigView;
import de.norvovex.gui.mobile.views.ChartView;
import de.norvovex.gui.mobile.views.ChartsView;
import de.norvovex.gui.mobile.views.DeleteDocumentView;
import de.norvovex.gui.mobile.views.DocumentView;
import de.norvovex.gui.mobile.views.FieldView;
import de.norvovex.gui.mobile.views.FlyerView;
import de.norvovex.gui.mobile.views.IntroView;
import de.norvovex.gui.mobile.views.LoginView;
import de.norvovex.gui.mobile.views.NewDocumentView;
import de.norvovex.gui.mobile.views.SearchView;
import de.norvovex.gui.mobile.views.TimeTrackerView;
import de.norvovex.gui.mobile.views.WorkflowView;
import de.norvovex.gui.mobile.views.WorkflowsView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MServlet extends HttpServlet {

  static {
    ThreadUtils.foregroundClasses.add( MServlet.class.getCanonicalName() );

  }

  private static final long serialVersionUID = 1L;
  /**
   * Set at the start of each request and read by every helper method below, so it is only
   * consistent because handleRequest is synchronized on the servlet.
   */
  private MServletApplication application;

  /**
   * Verarbeite einen HTTP-GET-Request
   * @param request servlet request
   * @param response servlet response
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    handleRequest(request, response);
  }

  /**
   * Verarbeite einen HTTP-POST-Request
   * @param request servlet request
   * @param response servlet response
   */
  public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
    handleRequest(request, response);
  }

  /**
   * Synchronized on the servlet instance, so all requests to this servlet run one at a time; the
   * application field would otherwise be overwritten by a concurrent request. If the licence is
   * invalid, the session is invalidated and nothing is written to the response.
   */
  private synchronized void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    // Die Transaktionszeit wird gemessen.
    // start timer
    long t0 = System.currentTimeMillis();

    // The application is looked up per request for the MOBILE type; a fresh one gets IntroView as
    // its default view.
    this.application = (MServletApplication) WebBasedApplication.getInstance( request, WebApplicationType.MOBILE);

    if ( application == null ) {
      application = new MServletApplication( request, response );
      application.getMViewManager().setDefault(new IntroView(application));
    }

    // Es wird geprueft ob die Lizenz der Applikation gueltig ist.
    if ( !application.isValid() ) {
      application.logFatal( "Licence expired." );
      request.getSession().invalidate();

    } else {
      // The application transaction is opened before the server transaction and closed after it,
      // so the two nest.
      application.startTransaction("Mobile Client Http Request");
      Server.getServer().startTransaction( application );


      synchronized( application ) {
        try {
          work(request, response);
        } finally {
          // reset the response rewriter after the request
          application.setRewriter(null);
        }
      }

      Server.getServer().endTransaction( application );
      application.endTransaction();

      // Transaktionszeit-Messung wird beendet.
      long ttime = System.currentTimeMillis() - t0;
      application.logDebug("Transaction time: " + ttime + " ms");
      application.logDebug("user request finished: " + request.getRemoteHost());
    }

  }

  /**
   * Any exception from login, logout or rendering is logged and replaced by a short error text on
   * the runtime output, so the handler's transaction bookkeeping still runs.
   */
  private void work(HttpServletRequest request, HttpServletResponse response) throws IOException {

    // Es wird ein GuiRuntime (BSMRequestFacade) ueber die Hilfsfunktion
    // createRequestInformation erzeugt.
    GuiRuntime guiRuntime = MServletApplication.createRequestInformation(application, request, response, "" + this, application.getGuiLevel());
    try {

      // HTTP-Parameter auswerten
      // Login
      if (request.getParameter("dologin") != null) {
        // Login and logout are not exclusive; with both parameters present, logout runs after
        // login in the same request.
        login(guiRuntime);
      }
      // Logout
      if (request.getParameter("dologout") != null) {
        logout(guiRuntime);
      }
      // A file parameter suppresses view rendering entirely for this request.
      if (request.getParameter("file") != null) {
        showFile(guiRuntime);
      } else {
        showView(request, response);
      }

    } catch (Exception e) {
      String msg = "Error while rendering GUI-entity";
      application.log(e, msg);
      guiRuntime.getOut().println(msg + "\nSee appserver.log for details.");
    }

  }

  /**
   * The client id comes from the "client" input tag and is passed to the application login
   * together with the login and password request values; on success the application is registered
   * in the HTTP session.
   */
  private boolean login(GuiRuntime guiRuntime) {

    final Request request = guiRuntime.getBSMRequestFacade();

    InputTags.Tags activeTags = application.getTags().getActiveTags(request.getServletRequest());
    String clientId = J.onEmpty(activeTags.get("client"), "0");
    if (application.login(request.get("login"), request.get("password"), clientId, guiRuntime)) {
      application.registerInSession(guiRuntime.getSession());
      return true;
    } else {
      return false;
    }
  }

  private boolean logout(GuiRuntime guiRuntime) {
    return application.logout(guiRuntime.getBSMRequestFacade(), guiRuntime.getServletResponse());
  }

  /**
   * Only file names starting with "$APPREG_" are served. They are resolved to an id and then to a
   * file registered on the application, and copied to the response in 10000-byte chunks. Other
   * names are silently ignored.
   */
  private void showFile(GuiRuntime guiRuntime) {

    final Request request = guiRuntime.getBSMRequestFacade();

    String filename = request.get("file");
    if (!J.isEmpty(filename) && filename.startsWith("$APPREG_")) {
      try {
        long fileId = FileServlet.parseFileId(filename);
        File file = application.getRegisteredFile(fileId);
        HttpServletResponse response = guiRuntime.getServletResponse();

        // Set the content length.
        response.setContentLength((int) file.length());

        ServletOutputStream outputStream = response.getOutputStream();
        InputStream fin = new FileInputStream(file);
        byte[] buffer = new byte[10000];
        for ( int count = fin.read(buffer); count != -1; count = fin.read(buffer) ) {
          outputStream.write(buffer, 0, count);
        }
        outputStream.close();
        fin.close();

      } catch (IOException e) {
        application.logFatal("Cannot send file (" + filename + "):\n" + e);
      }
    }

  }

  /**
   * Until the user is logged in, every request renders the login view, flagged when the request
   * was itself a login attempt.
   */
  private void showView(HttpServletRequest request, HttpServletResponse response) {

    // alle Views koennen erst dargestellt werden wenn der User eingeloggt ist
    if (!application.isLoggedIn()) {
      LoginView loginView = new LoginView(application, request.getParameter("dologin") != null);
      loginView.show(response);

    } else {

      InputTags.Tags activeTags = application.getTags().getActiveTags(request);
      String cmd = activeTags.get("cmd");
      MViewManager vm = application.getMViewManager();
      MView v = null;

      // A force-close tag forces the close command; otherwise the nav tag is combined with cmd
      // through J.onEmpty.
      if (activeTags.has("force-close")) {
        cmd = "close";
      } else {
        cmd = J.onEmpty(activeTags.get("nav"), cmd);
      }

      if (!J.isEmpty(cmd)) {
        // A leading "|" names another input tag that holds a document key, e.g. cmd "|sel" with
        // tag sel = "x1" becomes "document-x1".
        if (cmd.startsWith("|")) {
          cmd = "document-" + activeTags.get(cmd.substring(1));
        }
        // A view already registered under the command is reused, so factory methods only run for
        // commands without an open view.
        v = application.getMViewManager().get(cmd);
        if (v == null) {
          if (cmd.equals("intro")) {
            v = new IntroView(application);
          } else if (cmd.equals("absence")) {
            v = new AbsenceView(application);
          } else if (cmd.equals("appointments")) {
            v = new AppointmentsView(application);
          } else if (cmd.equals("charts")) {
            v = new ChartsView(application);
          } else if (cmd.equals("delete")) {
            // Delete acts on the document of the currently shown view.
            v = new DeleteDocumentView(vm.getCurrent().getDocument());
          } else if (cmd.equals("newdocument")) {
            v = new NewDocumentView(application);
          } else if (cmd.equals("search")) {
            v = new SearchView(application);
          } else if (cmd.equals("timetracker")) {
            v = new TimeTrackerView(application);
          } else if (cmd.equals("workflows")) {
            v = new WorkflowsView(application);

          } else if (cmd.startsWith("chart-")) {
            v = createChartView(cmd);
          } else if (cmd.startsWith("chartConfig-")) {
            v = createChartConfigView(cmd);

          } else if (cmd.startsWith("document-")) {
            v = createDocumentView(cmd);

          } else if (cmd.startsWith("field-")) {
            v = createFieldView(cmd);

          } else if (cmd.startsWith("flyer-")) {
            v = createFlyerView(cmd);

          } else if (cmd.startsWith("workflow-")) {
            v = createWorkflowView(cmd);

          } else {

            // der aktuellen MView die Eingaben aus dem Formular (inputTags) uebergeben,
            // bevor das Kommando ausgefuehrt wird
            vm.getCurrent().loadTags(request);

            if (cmd.equals("reload")) {
              vm.reload();
            } else if (cmd.equals("save")) {
              vm.save();
            } else if (cmd.equals("close")) {
              vm.close(activeTags.has("force-close"));
            } else if (cmd.equals("closeall")) {
              vm.closeAll();
            }
          }
        }
      }

      // v stays null for action commands, unknown commands and failed factories.
      vm.show(v, request, response);
    }
  }

  /**
   * Instantiate an MView for a chart result document.
   *
   * @param cmd command of the form "chart-&lt;id&gt;"
   * @return chart document MView
   */
  private MView createChartView(String cmd) {
    String[] parts = cmd.split("-", 2);
    if (parts.length == 2) {
      MView view = application.getMViewManager().get(cmd);
      if (view == null) {
        MView parent = application.getMViewManager().get("chartConfig-" + parts[1]);
        if (parent != null) {
          view = new ChartView(parent.getDocument());
        }
      }
      return view;
    } else {
      return null;
    }
  }

  /**
   * Everything after the first dash is passed to ChartConfigView as its id.
   */
  private MView createChartConfigView(String cmd) {
    String[] parts = cmd.split("-", 2);
    if (parts.length == 2) {
      MView view = application.getMViewManager().get(cmd);

      if (view == null) {
        view = new ChartConfigView(application, parts[1]);
      }
      return view;
    } else {
      return null;
    }
  }

  /**
   * A ChartResult document is shown in a ChartView whose configuration is the current view's
   * document. Any load failure is recorded as a problem on the current view and null is returned.
   */
  private MView createDocumentView(String cmd) {
    MView view = application.getMViewManager().get(cmd);
    if (view == null) {
      try {
        Document document = getDocumentForAction(cmd);
        String type = document.getType();

        if("ChartResult".equals(type)) {
          Document config = application.getMViewManager().getCurrent().getDocument();
          view = new ChartView(config, ChartResult.load(document));
        } else {
          view = new DocumentView(document);
        }
      } catch (Exception e) {
        MView current = application.getMViewManager().getCurrent();
        current.addProblem(e);
      }
    }
    return view;
  }

  /**
   * Expects "field-<field>-<key>": the limit of 3 keeps dashes in the key, e.g.
   * "field-amount-new-Invoice" gives field "amount" and key "new-Invoice". The document comes from
   * the open "document-" view for the key, falling back to the "chartConfig-" view.
   */
  private MView createFieldView(String cmd) {
    String[] parts = cmd.split("-", 3);
    if (parts.length == 3) {
      Document doc = null;

      MView view = application.getMViewManager().get("document-" + parts[2]);
      if (view == null) {
        view = application.getMViewManager().get("chartConfig-" + parts[2]);
      }
      if (view != null) {
        doc = view.getDocument();
      }
      if (doc != null) {
        return new FieldView(doc, parts[1]);
      }
    }

    application.logError("Cannot create View for requested field (" + parts[2] + " : " + parts[1] + "). " +
        "No matching Document-View found");
    return null;
  }

  /**
   * The whole command is resolved as a document and the Flyer module's folder for it is shown.
   * Without that module, or on any exception, null is returned.
   */
  private MView createFlyerView(String cmd) {
    String[] parts = cmd.split("-", 2);
    if (parts.length == 2) {
      MView view = application.getMViewManager().get(cmd);
      if (view == null) {
        Flyer flyer = (Flyer) application.getModule("Flyer");
        if (flyer != null) {
          try {
            view = new FlyerView(flyer.getFolder(getDocumentForAction(cmd)));
          } catch (Exception e) {
            // ignore
          }
        }
      }
      return view;
    } else {
      return null;
    }
  }

  /**
   * Workflow ids must be non-empty; creation errors are logged and yield null.
   */
  private MView createWorkflowView(String cmd) {
    String[] parts = cmd.split("-", 2);
    if (parts.length == 2 && !J.isEmpty(parts[1])) {
      try {
        return new WorkflowView(application, parts[1]);
      } catch (WorkflowException e) {
        application.logError("Cannot create View for Workflow ():\n" + e.getMessage());
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * The text after the prefix is either "new-<template>", which builds an unsaved document from
   * that template in the current datastore, or a document link. For links the limit-3 split is
   * rejoined, so "document-a-b-c" yields link text "a-b-c". A command without a dash yields null.
   */
  private Document getDocumentForAction(String cmd) throws DataNotFoundException, AccessException, MalformedDocumentLinkException {
    Document document = null;
    String[] parts = cmd.split("-", 3);

    if (parts.length > 1) {
      if (parts[1].equals("new")) {
        document = new Document(application.getTemplate(parts[2]), application, application.getCurrentDatastore(), false, false);
      } else {
        if (parts.length == 3) {
          parts[1] = parts[1] + "-" + parts[2];
        }
        document = application.getDocument(new DocumentLink(parts[1]));
      }
    }
    return document;
  }

}
