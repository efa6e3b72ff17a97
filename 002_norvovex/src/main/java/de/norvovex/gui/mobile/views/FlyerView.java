package de.norvovex.gui.mobile.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.QuotaException;

import de.norvovex.gui.mobile.MServletApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Document view for a Folder whose "Files" tab lists subfolders and files; the folder can change
 * per request via the "parent" and "goto" parameters.
 */
public class FlyerView extends DocumentView {

  private Folder folder;


  private List<FileHistory> files = new ArrayList<FileHistory>();
  /**
   * Download ids, in the same order as the file histories that have a current revision;
   * unregistered before each refresh so ids do not pile up in the application.
   */
  private List<Long> fileIds = new Vector<>();


  public FlyerView( Folder folder ) throws AccessException {
    super( folder.getDocument() );
    this.folder = folder;
  }


  private FlyerView( MServletApplication application, String tabName ) throws AccessException {
    super( null );
  }


  @Override
  protected void init() {

    setTemplate( "document" );
    setCaption( document.getCaption() );
    // The name depends on the link, so each folder view gets its own name.
    setName( "flyer-" + getLink().toString() );

  }


  @Override
  protected boolean fetchContext() {


    // Navigation runs before refreshFiles so the file list and ids belong to the folder being
    // shown.
    if ( has( "parent" ) ) {
      goToParent();
    }

    if ( has( "goto" ) ) {
      goTo();
    }



    // Following should preferably only be executed when this tab is selected
    try {

      // Any failure here ends the request with false before the superclass builds the context.
      refreshFiles();

    } catch ( Exception e ) {

      // TODO: add logging

      return false;

    }


    // Let super class do the hard work
    if ( !super.fetchContext() ) {

      return false;

    }


    // Choose template depending on what tab is active
    if ( "Files".equals( getCurrentTab() ) ) {
      
      setTemplate( "flyer" );
      
    } else {
      
      setTemplate( "document" );
      
    }
    

    // Runs after the template choice; it returns at once outside the "Files" tab.
    addFilesAndFolders();


    dummyTbar();

    return true;

  }


  public void addFilesAndFolders() {

    // Not needed outside the files tab
    if ( !"Files".equals( getCurrentTab() ) ) {

      return;

    }


    Map<String, List<Map<String, String>>> groups = new LinkedHashMap<String, List<Map<String, String>>>();


    // Add folders
    List<Map<String, String>> items = new Vector<Map<String, String>>();

    for ( Folder sub : folder.getFolders( true ) ) {
      
      Map<String,String> data = new LinkedHashMap<String, String>();
      data.put( "Name", sub.getName() );
      data.put( "goto", sub.toString() );
      items.add( data );
      
    }
    
    groups.put( application.name( "Folders" ), items );


    // Add files
    List<Map<String, String>> fileItems = new Vector<Map<String, String>>();

    // fileIds holds one id per file history with a current revision, in the same order as
    // registerFiles added them; a file without a current revision gets no id and no link.
    int idIndex = 0;
    for ( FileHistory fileHistory : files ) {

      File file = fileHistory.getRelativeFile().getRelativeFile();
      Map<String, String> data = new LinkedHashMap<String, String>();
      data.put( "Name", file.getName() );
      // Gives a link such as "?file=$APPREG_42_a.txt" for id 42 and file name "a.txt".
      if ( fileHistory.getCurrent() != null ) {
        data.put( "href", "?file=$APPREG_" + fileIds.get( idIndex++ ) + "_" + file.getName() );
      }
      fileItems.add( data );
      
    }

    groups.put( application.name( "Files" ), fileItems );

    contextMap.put( "columns", getColumnConfig() );
    contextMap.put( "groups", groups );

  }


  private Map<String,Map<String, String>> getColumnConfig() {

    Map<String, Map<String, String>> columnConfig =
    new LinkedHashMap<String, Map<String, String>>();
    
    Map<String, String> column = new HashMap<String, String>();
    column.put("caption", application.name( "Name" ) );


    columnConfig.put( "Name", column );

    return columnConfig;

  }


  private void goToParent() {

    // No root check here; the parent icon is only offered below the root folder.
    folder = folder.getParent();
    document = folder.getDocument();

    setCaption( document.getCaption() );

  }


  private void goTo() {

    String name = get( "goto" );
    Folder sub = folder.getFolder( name );
    // An unknown name leaves the current folder and caption unchanged.
    if ( sub != null ) {

      this.folder = sub;
      this.document = folder.getDocument();
      setCaption( document.getCaption() );

    }

  }


  private void refreshFiles() throws QuotaException, BackendProblem {

    // Quota is recalculated right after the file system is fetched, before the file list is
    // rebuilt.
    FileSystem fileSystem = folder.getFileSystem( true );

    // Recalculate quota in case the underlying filesystem of this folder was changed
    folder.recalculateQuota();


    // Unregister files, files list may contain files in a tree structure,
    // so first unregister old files, then store in files list
    unregisterFiles();
    // Order matters: the old ids are unregistered before the list is cleared and refilled.
    files.clear();

    // With no file system the list stays empty and registerFiles yields no ids.
    if ( fileSystem != null ) {

      // All files in folder and subfolders are treated as if they are in one folder
      for ( FileHistory fileHistory : fileSystem ) {

        files.add( fileHistory );

      }

    }

    registerFiles();

  }


  private void registerFiles() {

    // A fresh list, so ids from earlier refreshes never remain after unregisterFiles.
    fileIds = new Vector<>();

    for ( FileHistory fileHistory : files ) {

      FileRevision revision = fileHistory.getCurrent();
      if ( revision != null ) {

        File relativeFile = fileHistory.getRelativeFile().getRelativeFile();
        String alias = folder.createDownloadFilename( relativeFile );
        fileIds.add( revision.registerFile( application, alias ) );

      }

    }

  }


  private void unregisterFiles() {

    for ( long fileId : fileIds ) {

      application.unregisterFile( fileId );

    }

  }


  private void dummyTbar() {

    @SuppressWarnings("unchecked")
    List<List> tbar = (List<List>)contextMap.get( "tbar" );
    List<Map> group = new Vector<Map>();



    // Parent icon, only below the root folder
    Map<String,Object> item = new HashMap<String,Object>();

    if ( !folder.isRoot() ) {

      // The group is added to "tbar" only at non-root folders, so the root toolbar gets no empty
      // group.
      tbar.add( group );
      item.put( "type", "image" );
      item.put( "name", "parent" );
      item.put( "param", "images/folder_up_b1_lightgray_32.gif" );
      item.put( "cssClass", "button" );

      group.add( item );

    }

  }

}
