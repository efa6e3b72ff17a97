/*
 * Base class for one server-rendered mobile page bound to a Document. A subclass fills contextMap
 * in fetchContext(); show() adds the shared entries, renders the named Velocity template through
 * the application and writes the HTML to the response. Request input arrives as activeTags, loaded
 * per request by loadTags. storeValues copies chosen fields into the "values" map, where get(...,
 * true) finds them on later renders. Problems are kept as icon/text maps under "problems".
 * MViewManager decides which view is current and when show, onBlur and close are called.
 */
package de.norvovex.gui.mobile;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

public abstract class MView{
  //--DATA-------------------------------------------------------
  //Problem/message severity types, from FATAL to INFO
  public static final int INFO  = 2;
  public static final int WARN  = 1;
  public static final int ERROR = 0;
  public static final int FATAL = -1;

  /**
   * Created on the first getProjectile call and cached from then on.
   */
  private Projectile projectile = null;
  private String viewName       = "";
  private String caption        = "";
  private String templateName   = "";
  /**
   * True until the first successful show and set true again by reload; while true, show skips
   * storeValues, so input from an earlier request is not stored into a fresh or reloaded view.
   */
  private boolean suspendStore  = true;
  /**
   * Set only by finalize; once true, fetchContext(boolean) returns false, so show renders nothing.
   */
  private boolean closed        = false;

  protected MServletApplication application = null;
  protected Document document               = null;
  /**
   * Velocity model for the template. Keys set here are app, tags, styleUrl, arrowUrl, title,
   * views, currentView, values (field name to string) and problems (list of icon/text maps);
   * subclasses add their own in fetchContext().
   */
  protected Map<String, Object> contextMap  = new HashMap<String, Object>();
  /**
   * Parameters of the current request: replaced by loadTags, emptied by clearTags, and read by
   * get, has, isPageReload and storeValues.
   */
  protected InputTags.Tags activeTags       = null;


  //--INIT-------------------------------------------------------
  private MView(){}

  protected MView(final MServletApplication application){
    // Without a document argument, a new Document for the application is created and bound to this
    // view.
    this(application, new Document(application));
  }

  protected MView(final Document document){
    // The application is taken from the document, so it must be an MServletApplication or the cast
    // fails.
    this((MServletApplication)document.getApplication(), document);
  }

  protected MView(final MServletApplication application, final Document document){
    super();
    this.application = application;
    this.document    = document;
    this.activeTags  = application.getTags().getActiveTags();

    // init() runs inside this constructor, before any subclass field initializers run, so subclass
    // init code cannot rely on its own initialized fields.
    this.init();
  }


  //--PUBLIC-----------------------------------------------------
  public final Projectile getProjectile(){
    if(projectile == null){
      projectile = ProjectileImpl.getInstance(application);
    }
    return projectile;
  }

  public final Document getDocument(){
    return document;
  }

  public final DocumentLink getLink(){
    return document.createDocumentLink();
  }

  public final void setCaption(String caption){
    // The caption is HTML-encoded once here; fetchContext puts this encoded form under title again
    // on each render.
    this.caption = MobileGuiUtils.encode(caption);
    contextMap.put("title", this.caption);
  }

  public final String getCaption(){
    return caption;
  }

  protected final void setName(String name){
    viewName = name;
  }

  public final String getName(){
    return viewName;
  }

  protected final void setTemplate(String templateName){
    this.templateName = templateName;
  }

  /**
   * Views of the same class on the same Document object match. Otherwise, if neither document link
   * has keys, only the two view names decide. If there are keys, the views match only when the
   * links are equal and both documents are persistent.
   */
  public final boolean equals(MView view){
    if(view == null){
      return false;
    } else if(view == this){
      return true;
    } else if(!this.getClass().equals(view.getClass())){
      return false;
    } else if(document == view.getDocument()){
      return true;
    }

    DocumentLink lk_1 = document.createDocumentLink();
    DocumentLink lk_2 = view.getDocument().createDocumentLink();

    if((lk_1.getKeyCount() == 0) && (lk_2.getKeyCount() == 0)){
      if(!J.isEmpty(viewName) && !J.isEmpty(view.getName())){
        return J.equal(viewName, view.getName());
      } else{
        return false;
      }
    } else if(lk_1.equals(lk_2)
          && document.getChangeState().isPersistent() && view.getDocument().getChangeState().isPersistent()){
      return true;
    }

    return false;
  }

  /**
   * A closed view returns false without touching contextMap. Input is stored before the shared
   * keys are written, so storeValues sees the current tags; the subclass's fetchContext() decides
   * the final result.
   */
  protected final boolean fetchContext(final boolean storeInput){
    if(closed){
      return false;
    } else if(storeInput){
      storeValues();
    }

    contextMap.put("app", this.application);
    contextMap.put("tags", this.application.getTags());
    contextMap.put("styleUrl", "mgui/mgui.css");
    contextMap.put("arrowUrl", "mgui/arrow.png");

    contextMap.put("title", caption);
    // Maps each managed view's name to its caption, in the manager's list order.
    contextMap.put("views", getViewsMap());
    contextMap.put("currentView", getName());

    return fetchContext();
  }

  //view input fields
  protected String get(final String name){
    return get(name, false, null);
  }

  protected String get(final String name, final boolean lookAtContext){
    return get(name, lookAtContext, null);
  }

  protected String get(final String name, final boolean lookAtContext, final String onNull){
    return get(name, lookAtContext, onNull, false);
  }

  /**
   * Lookup order is the current request tag, then, if lookAtContext, a stored entry in the values
   * map, then a String entry in contextMap under the same name. onEmpty chooses whether onNull is
   * applied through J.onEmpty or J.onNull.
   */
  protected String get(final String name, final boolean lookAtContext, final String onNull, final boolean onEmpty){
    String value = activeTags.get(name);

    if(lookAtContext && (value == null)){
      //look for a previous set value
      value = getValue(name);

      if(value == null){
        try{
          // A non-String entry, for example the views map, throws ClassCastException here and
          // leaves value null for the fallback step.
          value = (String)contextMap.get(name);
        } catch(ClassCastException e){
          //value is not a String, but an Object
        }
      }
    }

    return onEmpty ? J.onEmpty(value, onNull) : (String)J.onNull(value, onNull);
  }

  protected boolean has(final String name){
    return activeTags.has(name);
  }

  protected final void setValue(final String name, final String value){
    // The values map is created on first use; putting it back each time keeps contextMap holding a
    // freshly created map.
    Map<String, String> values = (Map<String, String>)contextMap.get("values");

    if(values == null){
      values = new HashMap<String, String>();
    }

    values.put(name, value);
    contextMap.put("values", values);
  }

  protected final boolean hasValue(final String name){
    return (getValue(name) != null);
  }

  protected final void addValue(final String name, final String value){
    // Sets the value only when none is present; a stored null counts as absent and is overwritten.
    if(!hasValue(name)){
      setValue(name, value);
    }
  }

  protected final String getValue(final String name){
    String value = null;

    // A missing values map throws NullPointerException, which is caught, so the result is null.
    try{
      value = ((Map<String, String>)contextMap.get("values")).get(name);
    } catch(RuntimeException e){
      //no values map exists
    }

    return value;
  }

  protected void removeValue(final String... names){
    // Each name is removed on its own; with no values map the call changes nothing.
    for(String name : names){
      try{
        ((Map<String, String>)contextMap.get("values")).remove(name);
      } catch(RuntimeException e){
        //no values map exists
      }
    }
  }

  /**
   * Removes every stored value whose name begins with start, e.g. start "row" removes "row1" and
   * "rowName". The loop reads the original map and removes from a copy, which then replaces it, so
   * no ConcurrentModificationException arises.
   */
  protected final void removeValues(final String start){
    if(J.isEmpty(start)){
      return;
    }

    try{
      // With no values map, the copy constructor throws NullPointerException, which is caught, so
      // nothing changes.
      Map<String, String> values = new HashMap<String, String>((Map<String, String>)contextMap.get("values"));

      for(String name : ((Map<String, String>)contextMap.get("values")).keySet()){
        if(name.startsWith(start)){
          values.remove(name);
        }
      }

      contextMap.put("values", values);
    } catch(RuntimeException e){
      //no values map exists
    }
  }

  private final Map<String, String> getViewsMap(){
    Map<String, String> map = new LinkedHashMap<String, String>();

    // When views share a name, the caption of the later one wins because later puts overwrite.
    for(MView view : application.getMViewManager().getViews()){
      map.put(view.getName(), view.getCaption());
    }

    return map;
  }

  /**
   * Returns this, so the manager can chain onBlur or show after loading the request's tags.
   */
  public final MView loadTags(final HttpServletRequest request){
    activeTags = application.getTags().getActiveTags(request);

    return this;
  }

  public final MView clearTags(){
    activeTags.clear();

    return this;
  }

  public final void show(final HttpServletResponse response){
    show(response, false);
  }

  /**
   * Input is stored only when neither the caller nor this view's flag suspends it; after
   * fetchContext succeeds, the flag is cleared so later renders store input. Any exception from
   * rendering or writing returns false, and MViewManager then closes the view.
   */
  public boolean show(final HttpServletResponse response, final boolean suspendStore){
    if(fetchContext(!suspendStore && !this.suspendStore)){
      this.suspendStore = false;

      try{
        application.getTags().clear();

        PrintWriter out = response.getWriter();
        String html = application.applyTpl(templateName, new VelocityContext(contextMap));

        // Collapses every run of whitespace to one space, including inside pre blocks, textarea
        // contents and inline scripts.
        html = html.replaceAll("\\s+", " ");

        out.print(html);
        // Closing the writer commits the response, so nothing more can be written to it in this
        // request.
        out.close();
      } catch(Exception e){
        return false;
      }

      return true;
    } else{
      return false;
    }
  }

  /**
   * Problems are cleared first, so those shown afterwards come from beforeSave or this save.
   * beforeSave can veto. After a successful document.save(false), the result of reload is
   * returned. A BsmException is logged with the document link and gives false.
   */
  public boolean save(){
    clearProblems();

    if(beforeSave()){
      try{
        if(document.save(false)){
          return reload();
        } else{
          return false;
        }
      } catch(BsmException e){
        String link = document.createDocumentLink().toString();
        application.logError("Cannot save Document (" + link + "):\n" + e.getMessage());

        return false;
      }
    } else{
      return false;
    }
  }

  public boolean reload(){
    clearProblems();
    // Empties the whole model, stored values included; setting suspendStore keeps the next show
    // from storing stale input over the reloaded data.
    contextMap.clear();

    suspendStore = true;

    try{
      document.reload();
    } catch(DatastoreException e){
      String link = document.createDocumentLink().toString();
      application.logWarn("Cannot reload Document (" + link + "):\n" + e.getMessage());
      return false;
    }

    return true;
  }

  /**
   * beforeClose runs here and again in MViewManager.close(view, false), so it must tolerate two
   * calls in a row.
   */
  public final boolean close(){
    if(beforeClose()){
      return application.getMViewManager().close(this);
    } else{
      return false;
    }
  }

  /**
   * A request without any tags, such as a plain page reload, counts as a reload; storeValues then
   * stores nothing.
   */
  protected boolean isPageReload(){
    return activeTags.size() == 0;
  }

  /**
   * <p>Add an problem to the problems list.
   * Using the values INFO,WARN,ERROR,FATAL as type.</p>
   *
   * @param type Type of problem.
   * @param category Category of the problem.
   * @param text Description of the problem.
   */
  public void addProblem(final int type, final String category, final String text){
    this.addProblem(type, new LocalizedString(category, text));
  }

  /**
   * <p>Add an problem to the problems list.
   * Using the values INFO,WARN,ERROR,FATAL as type.</p>
   *
   * @param type Type of problem.
   * @param text Description of the problem.
   */
  public void addProblem(final int type, final LocalizeableObject text){
    this.addProblem(type, text.toString(application));
  }

  /**
   * Only a NullPointerException is FATAL; every other exception is ERROR. The message appends the
   * exception message to the localized system text.
   */
  public void addProblem(final Exception e){
    String msg = Loc.system("An error has occured").append(e.getMessage()).toString(application);

    if(e instanceof NullPointerException){
      this.addProblem(FATAL, msg);
    } else if(e instanceof AccessException){
      this.addProblem(ERROR, msg);
    } else if(e instanceof DataNotFoundException){
      this.addProblem(ERROR, msg);
    } else if(e instanceof MalformedDocumentLinkException){
      this.addProblem(ERROR, msg);
    } else{
      this.addProblem(ERROR, msg);
    }
  }

  /**
   * Icon paths are built as images/<kind>_i1_22.gif, e.g. WARN gives images/warning_i1_22.gif. A
   * problem equal in icon and text to one already listed is not added again.
   */
  public void addProblem(final int type, final String text){
    String icon = "images/";

    switch(type){
      case FATAL: icon += "error";
                  break;
      case ERROR: icon += "error";
                  break;
      case WARN:  icon += "warning";
                  break;
      default:    icon += "info";
    }

    // The problems list is created on first use and put back into contextMap at the end.
    List<Map<String, String>> problems = (List<Map<String, String>>)contextMap.get("problems");

    if(problems == null){
      problems = new Vector<Map<String, String>>();
    }

    Map<String, String> problem = new HashMap<String, String>();
    problem.put("icon", icon + "_i1_22.gif");
    problem.put("text", text);

    if(!problems.contains(problem)){
      problems.add(problem);
    }

    contextMap.put("problems", problems);
  }

  public void clearProblems(){
    // Both entries are removed together, so save and reload start without earlier problems.
    contextMap.remove("problems");
    contextMap.remove("discardchanges");
  }


  //--OVERWRITE--------------------------------------------------
  protected abstract void init();

  protected abstract boolean fetchContext();

  protected abstract boolean beforeClose();

  protected abstract boolean beforeSave();

  protected abstract void storeValues();

  /**
   * MViewManager calls this when another view is shown, after loadTags, so storeValues reads the
   * request that leaves this view.
   */
  public void onBlur(){
    this.storeValues();
  }

  /**
   * MViewManager.close calls this directly; marking the view closed and dropping its document
   * makes later show calls render nothing.
   */
  @Override
  public void finalize(){
    closed   = true;
    document = null;

    try{
      super.finalize();
    } catch(Throwable e){
      //do nothing
    }
  }


  //--PROTECTED--------------------------------------------------
  protected void storeValues(final String... fields){
    // Each named tag is copied into values, and null is stored for a tag missing from the request.
    if(isPageReload()){
      return;
    }

    for(String field : fields){
      setValue(field, activeTags.get(field));
    }
  }

  protected void storeValues(final boolean ignoreNull, final String... fields){
    if(isPageReload()){
      return;
    }

    for(String field : fields){
      String value = activeTags.get(field);

      // With ignoreNull true, a tag missing from the request keeps the previously stored value.
      if(!ignoreNull || (value != null)){
        setValue(field, value);
      }
    }
  }
}
