/*
 * Holds the per-session state of the mobile web client: a lazily created MViewManager, an
 * input-tag parser with prefix "i", browser information and the Velocity template rendering used
 * by the views. Templates are loaded from the "mgui" area, and a shared macro template is
 * prepended to each before merging. Login state is checked against a user record reloaded from the
 * access manager on every call. Most View-based GUI hooks inherited from WebBasedApplication
 * return empty or null or do nothing, because this client tracks its screens as MViews in the view
 * manager.
 */
package de.norvovex.gui.mobile;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValidationContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.BrowserInfo;
import com.cyteto.v20.gui.cgi.Gui4ValidationContext;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.util.HtmlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.context.Context;

public class MServletApplication extends WebBasedApplication implements Constants {

  /**
   * 20 * 1024 * 1024 = 20971520 bytes, handed to every MRequestData created for a request.
   */
  private static long maxRequestSize = 20 * 1024 * 1024;  // 20 MB

  private MViewManager viewManager;

  private BrowserInfo browserInfo;

  private String macros = null;

  /**
   * All form inputs are read through this parser with tag prefix "i".
   */
  protected InputTags tags = new InputTags("i");

  /**
   * Non-null only while the two-argument applyTpl is merging, so a one-argument applyTpl called
   * during that merge renders with the same context.
   */
  private Context contextCache = null;

  public MServletApplication(HttpServletRequest request, HttpServletResponse response) {

    super( GuiLevel.THREE, request);

    setRewriter(response);

    setBrowserInfo(new BrowserInfo(request));

    setRemoteAddress( request.getRemoteAddr() );
  }

  /**
   * Close session and mark user as not logged in
   *
   * @param request used to access the session
   * @return true if successful
   */
  public boolean logout(Request request, HttpServletResponse response) {
    // If the view manager refuses to close all views, the session and user stay untouched and
    // false is returned.
    if ( !getMViewManager().closeAll() ) {
      return false;
    }

    HttpSession session = request.getServletRequest().getSession( true );
    User user = getUser(true);
    if(user != null) {
      try {
        user.setIsLoggedIn(false);
        getAccessManager().update(user);
      }catch (DatastoreException e){
        // A failed update is only logged; the session is still cleared and true is returned.
        logError("User could not be marked as logged-out!\n"+e.getMessage());
      }
    }
    WebBasedApplication.clearSession( session, response );
    return true;
  }

  /**
   * Retrieve active User, optionally reloaded from the AccessManager
   *
   * @param sync true = reload user from AccessManager
   * @return User
   */
  public User getUser(boolean sync) {
    // With sync set, the user is fetched again from the access manager by client id and user id
    // instead of using the cached object.
    User user = getUser();
    if ( sync && getUser() != null ) {
      user = getAccessManager().getUserById( getClientId(), getUser().getId() );
    }
    return user;
  }

  /**
   * Create a DocumentLink for the active User
   *
   * @return DocumentLink to User Document
   */
  public DocumentLink getUserLink() {
    // The user document is keyed by the user's name with type "Employee" in the default datastore.
    return new DocumentLink( getDefaultDatastore().getName(), "Employee", new Value( getUser().getName() ) );
  }

  /**
   * Create a reference to the user document with the given access control setting.
   *
   * @param accessControl whether access control applies to the link
   * @return DocumentLink to User Document
   */
  public DocumentLink getUserLink(boolean accessControl) {
    DocumentLink link = getUserLink();
    link.setAccessControl(accessControl);
    return link;
  }

  /**
   * Retrieve employee document of active user, loaded without access control.
   *
   * @return Document of active user, or null if it cannot be loaded
   */
  public Document getUserDocument() {
    DocumentLink link = getUserLink(false);
    try {
      return getDocument( getUser().getClientId(), link, false );
    } catch ( Exception e ) {
      logError("Cannot load Document for current User:\n" + e.getMessage());
      return null;
    }
  }

  @Override
  public boolean isLoggedIn() {
    User user = getUser( true );
    // Because the user is reloaded on each call, a logged-in flag cleared through the access
    // manager, as logout does, ends the login here at the next check.
    return super.isLoggedIn() && user != null && user.isLoggedIn();
  }

  public byte getBrowserClass() {
    return browserInfo.getBrowserClass();
  }

  public boolean closeView(MView view) {
    return getMViewManager().close(view);
  }

  public String createExternalDocumentURL( DocumentLink link ) {
    return rewrite(getServletURL() + "?show=" + HtmlUtils.fixSpecialCharsInUrl(link.toString()));
  }

  public TemplateManager getVelocityTemplateManager() {
    return getComponentOfType( TemplateManager.class );
  }

  public static GuiRuntime createRequestInformation(MServletApplication application, HttpServletRequest req, HttpServletResponse res, String applicationName, GuiLevel guiLevel) {
    // applicationName and guiLevel are not used; every request gets an MRequestData with the fixed
    // size limit.
    return new MRequestData(application, req, res, maxRequestSize );
  }

  public void setBrowserInfo(BrowserInfo browserInfo) {
    this.browserInfo = browserInfo;
  }

  public String applyTpl( String templateName) {
    try {
      if(macros == null) {
        // The macro template is loaded and trimmed once per application and then cached for all
        // later merges.
        macros = getTpl("__macros").trim();
      }

      return VelocityUtils.mergeString(macros + getTpl(templateName), contextCache);
    } catch ( Exception e ) {
      logFatal("Error importing template '" + templateName + "':\n" + e.getMessage());
      return e.getMessage();
    }
  }

  public String applyTpl(String templateName, Context context ) {
    contextCache = context;
    String result;

    try {
      if(macros == null) {
        macros = getTpl("__macros").trim();
      }
      result = VelocityUtils.mergeString(macros + getTpl(templateName), context);

    } catch ( Exception e ) {
      // On failure the error message itself is returned as the rendered text, so it appears in the
      // page.
      logFatal("Error importing template '" + templateName + "':\n" + e.getMessage());
      result = e.getMessage();
    }

    contextCache = null;
    return result;
  }

  public String getTpl( String templateName ) {
    try {
      TemplateManager tm = TemplateManager.getInstance(this);

      // Resolves a name such as "intro" to "templates/intro.vm"; errors are logged and the message
      // returned in place of template text.
      return tm.importFile("mgui", "templates/" + templateName + ".vm", false );
    } catch ( Exception e ) {
      logFatal("Error importing template '" + templateName + "':\n" + e.getMessage());
      return e.getMessage();
    }
  }

  public MViewManager getMViewManager() {
    if (viewManager == null) {
      viewManager = new MViewManager(this);
    }
    return viewManager;
  }

  public InputTags getTags() {
    return tags;
  }

  @Override
  public Document getCurrentDocument() {
    MView v = getMViewManager().getCurrent();
    return v == null ? null : v.getDocument();
  }

  /**
   * Holds one entry per open view, in view manager order, including null for views without a
   * document.
   */
  public List<Document> getOpenDocuments() {
    List<Document> docs = new ArrayList<>();
    for (MView v : getMViewManager().getViews()) {
      docs.add(v.getDocument());
    }
    return docs;
  }

  /**
   * Not in use; always returns an empty list.
   *
   * @return empty list
   */
  @Override
  public List<View> getViews() {
    return new ArrayList<View>();
  }

  public void showNavigator(Document document) {
  }

  @Override
  public View getCurrentView() {
    return null;
  }

  @Override
  public void showView(View view, boolean force) {
  }

  /**
   * Searches the views of the document's own application, depth-first through sub views, for the
   * view showing exactly this document instance; null if it has no GUI or no view matches.
   */
  public ValidationContext findValidationContext(Document document) {
    Application application = document.getApplication();
    if (application != null && application.hasGui()) {
      for (View view : J.iterable(application.getViews())) {
        ValidationContext context = check(view, document);
        if (context != null) {
          return context;
        }
      }
    }
    return null;
  }

  private ValidationContext check(View view, Document document) {
    if (view.getDocument() == document) {
      return new Gui4ValidationContext(view);
    }
    // search the sub view components recursively
    for (ViewComponent component : view.getAll((byte) 4, null)) {
      View subView = ((SubViewComponent) component).getSubView();
      if (subView != null) {
        ValidationContext context = check(subView, document);
        if (context != null) {
          return context;
        }
      }
    }
    return null;
  }

  @Override
  public Collection<View> getViewsImplementing(Class<? extends View> viewClass) {
    return Collections.emptyList();
  }

  /**
   * The view to be replaced is ignored; the new view is simply shown.
   */
  public void replace(View view, View newView) {
    show(newView);
  }
}
