/*
 * Keeps the ordered list of MView pages of one application and decides which one is current per
 * request. show finds the managed instance equal to the requested view or adds it, and may move it
 * to the list end. It lets the previous view store its input through onBlur, then renders the
 * view; a failed render closes it and shows the new current view. close removes a view, makes the
 * last listed view current and sets closeing, so the next show uses cleared tags and stores no
 * input. close never removes the default view.
 */
package de.norvovex.gui.mobile;

import com.cyteto.v20.J;

import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class MViewManager{
  //--DATA-------------------------------------------------------
  private MServletApplication application = null;
  /**
   * Order matters: the last element becomes current after a close, and prev/next walk by index.
   */
  private Vector<MView> views             = null;
  private MView defaultView               = null;
  private MView currentView               = null;
  /**
   * Index of currentView in views after a show, -1 before the first.
   */
  private int currentIndex                = -1;
  /**
   * Set by a successful close and cleared at the end of the next show.
   */
  private boolean closeing                = false;


  //--INIT-------------------------------------------------------
  public MViewManager(final MServletApplication application){
    super();
    views = new Vector<MView>();

    this.application = application;
  }


  //--PUBLIC-----------------------------------------------------
  public void setDefault(final MView view){
    // Replaces the previous default in the list; the new default is appended, not placed first.
    if(defaultView != null){
      views.remove(defaultView);
    }

    defaultView = view;
    views.add(view);
  }

  public MView getDefault(){
    return defaultView;
  }

  public MView getCurrent(){
    return currentView;
  }

  public MView get(final int index){
    return views.get(index);
  }

  public MView get(final String viewName){
    if(J.isEmpty(viewName)){
      return null;
    }

    for(MView v : views){
      // Names are compared exactly, and the first match in list order wins.
      if(v.getName().equals(viewName)){
        return v;
      }
    }

    return null;
  }

  public MView get(final MView view){
    // Finds the managed instance that MView.equals matches, which can be a different object on the
    // same document link; view must not be null.
    if(view.equals(defaultView)){
      return defaultView;
    }

    for(MView v : views){
      if(view.equals(v)){
        return v;
      }
    }

    return null;
  }

  public boolean has(final MView view){
    return (get(view) != null);
  }

  public List<MView> getViews(){
    // Returns the live list, so callers see later changes and can change it.
    return views;
  }

  public void show(final HttpServletRequest request, final HttpServletResponse response){
    this.show(currentView, request, response, false);
  }

  public void show(final int index, final HttpServletRequest request, final HttpServletResponse response){
    this.show(index, request, response, true);
  }

  public void show(final MView view, final HttpServletRequest request, final HttpServletResponse response){
    this.show(view, request, response, true);
  }

  public void show(final int index, final HttpServletRequest request, final HttpServletResponse response,
        final boolean reorder){
    try{
      // Vector.get throws ArrayIndexOutOfBoundsException for a bad index, which is logged instead
      // of passed on.
      this.show(views.get(index), request, response, reorder);
    } catch(ArrayIndexOutOfBoundsException e){
      application.logError("Cannot show View for index '" + index + "'. View not found.");
    }
  }

  public void show(final MView viewArg, final HttpServletRequest request, final HttpServletResponse response,
        boolean reorder){
    MView view = viewArg;

    // A null view falls back to the current view, then the default, and is never reordered.
    if(view == null){
      reorder = false;

      if(currentView != null){
        view = currentView;
      } else if(defaultView != null){
        view = defaultView;
      } else{
        return;
      }
    }

    // An equal managed instance replaces the argument so its stored state is reused; an unknown
    // view is appended without the duplicate check.
    MView v = this.get(view);

    if(v != null){
      view = v;
    } else{
      this.add(view, false);
    }

    // Reordering moves the view to the end, e.g. with views [A, B, C], showing A gives [B, C, A]
    // and currentIndex 2.
    if(reorder){
      views.remove(view);
      views.add(view);
      currentIndex = views.size() - 1;
    } else{
      currentIndex = views.indexOf(view);
    }

    // Storing is suspended for a newly shown view. For the same view it is suspended only right
    // after a close. A different previous view first gets the request's tags and stores them
    // through onBlur.
    boolean suspendStore = true;

    if(currentView != null){
      if(currentView.equals(view)){
        suspendStore = closeing;
      } else{
        currentView.loadTags(request).onBlur();
      }
    }

    // After a close the request's input belongs to the closed view, so the newly current view gets
    // cleared tags.
    currentView = closeing ? view.clearTags() : view.loadTags(request);
    if(!currentView.show(response, suspendStore)){
      // A failed show closes the view and shows whatever becomes current; this can recurse until a
      // view renders, none is left, or the failing view stays current.
      MView failed = currentView;
      this.close();
      if(currentView != failed){
        this.show(request, response);
      }
    }

    closeing = false;
  }

  public boolean reload(){
    return (currentView != null) ? currentView.reload() : false;
  }

  public boolean save(){
    return (currentView != null) ? currentView.save() : false;
  }

  protected boolean add(final MView view, final boolean check){
    // With check false, the view is appended even if an equal one is managed; show passes false
    // only after its own lookup failed.
    if(check){
      if(hasView(view)){
        return false;
      } else{
        views.add(view);
      }
    } else{
      views.add(view);
    }

    return true;
  }

  public boolean add(final MView view){
    return add(view, true);
  }

  public void showPrev(final HttpServletRequest request, final HttpServletResponse response){
    if(hasPrev()){
      // Prev and next do not reorder, so walking through the list keeps its order.
      this.show(currentIndex - 1, request, response, false);
    }
  }

  public void showNext(final HttpServletRequest request, final HttpServletResponse response){
    if(hasNext()){
      this.show(currentIndex + 1, request, response, false);
    }
  }

  public boolean hasPrev(){
    return currentIndex > 0;
  }

  public MView prev(){
    // Moves currentIndex without a bounds check and without changing currentView; call hasPrev
    // first.
    return get(--currentIndex);
  }

  public boolean hasNext(){
    return currentIndex < views.size() - 1;
  }

  public MView next(){
    return get(++currentIndex);
  }

  public boolean close(){
    return close(false);
  }

  public boolean close(final boolean force){
    if(currentView == null){
      return false;
    }

    return close(currentView, force);
  }

  public boolean close(final String name){
    return this.close(name, false);
  }

  public boolean close(final String name, final boolean force){
    return this.close(get(name), force);
  }

  public boolean close(final int index){
    return this.close(index, false);
  }

  public boolean close(final int index, final boolean force){
    try{
      return this.close(views.get(index), force);
    } catch(ArrayIndexOutOfBoundsException e){
      application.logError("Cannot close view for index '" + index + "'. View not found.");
    }

    return false;
  }

  public boolean close(final MView view){
    return this.close(view, false);
  }

  /**
   * The default view is never removed, yet this reports true. Without force, beforeClose can veto.
   * After removal the last listed view becomes current, whichever view was closed.
   */
  public boolean close(MView v, final boolean force){
    if(v == null){
      return false;
    } else if(v.equals(defaultView)){
      //cannot remove default view
      return true;
    } else if(!force && !v.beforeClose()){
      return false;
    }

    views.remove(v);
    v.finalize();
    v         = null;
    currentView = (views.size() > 0) ? views.lastElement() : null;
    closeing    = true;

    return true;
  }

  public boolean closeAll(){
    // Moving the default view to the front only changes the order; close skips it, so it stays.
    // The result is false if any other view's beforeClose vetoes.
    views.remove(defaultView);
    views.insertElementAt(defaultView, 0);

    boolean ok = true;

    for(Object view : views.toArray()){
      if(!this.close((MView)view)){
        ok = false;
      }
    }

    return ok;
  }

  public boolean hasView(final MView view){
    return (get(view) != null);
  }
}
