/*
 * Turns a text page's markup into output. Each action first copies the view's document into a
 * TextPage object. preview renders the text through IDMLImpl with HtmlFormatter and shows the HTML
 * as a message. office renders it with OpenOfficeFormatter into an .odt temp file and offers it
 * for download. exportToFile writes the page through TextPageFile. Both formatters resolve FILE
 * tokens against the document's Flyer folder, either by a 1-based "#n" index or by exact file
 * name; a token that cannot be resolved, or any FILE token when no folder was found, is written as
 * "?" followed by the token content.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.pojo.PojoDocument;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.idml.IDML;
import com.cyteto.v20.idml.IDMLFormatter;
import com.cyteto.v20.idml.IDMLToken;
import com.cyteto.v20.idml.IDMLTokenStream;
import com.cyteto.v20.idml.impl.IDMLImpl;
import com.cyteto.v20.idml.impl.TokenizerImpl;
import com.cyteto.v20.openoffice.OOConnection;
import com.cyteto.v20.openoffice.editing.DocCreator;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.file.NamedTempFile;
import com.cyteto.v20.util.file.RelativeFile;

import de.norvovex.text.TextPage;
import de.norvovex.text.TextPageFile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Writer;

public class FrontendListener_TextPage extends DefaultViewActionListener
{
  
  
  public void preview( ActionEvent event, View view )
  {


    Application application = view.getApplication();
    Document document = view.getDocument();
    
    // The document's fields are copied into a TextPage object, so the rest of the method reads
    // title, text and keyword from it.
    TextPage textPage = new TextPage();
    PojoDocument.fromDocument( document, textPage );
    // The parts are joined with newlines when toString is called.
    StringList html = new StringList( "\n" );
    
    // The title is optional; without one, no h1 heading is written.
    if ( textPage.getTitle() != null )
    {
      html.add( "<h1>" );
      html.add( escapeHtml( textPage.getTitle() ) );
      html.add( "</h1>" );
    }
    html.add( "<div>" );

    // A failing folder lookup is logged and leaves folder null, so rendering still runs and every
    // FILE token comes out as unresolved text.
    Flyer flyer = application.getComponentOfType( Flyer.class );
    Folder folder = null;
    try{
      folder = flyer.getFolder( document ); }
    catch ( Exception ex ){ application.log( ex ); }
    // The formatter needs the application both to register files for download URLs and to log
    // errors.
    HtmlFormatter htmlFormatter = new HtmlFormatter( application, folder );
    IDML idml = new IDMLImpl( new TokenizerImpl(), htmlFormatter );
    // The single-argument render returns the formatted text, which goes inside the div.
    html.add( idml.render( textPage.getText() ) );
    html.add( "</div>" );
    
    application.showMessage( html.toString() );
    
    
  }
  
  
  
  public void office( ActionEvent event, View view ) throws Exception
  {


    Application application = view.getApplication();
    Document document = view.getDocument();
    
    TextPage textPage = new TextPage();
    PojoDocument.fromDocument( document, textPage );

    Flyer flyer = application.getComponentOfType( Flyer.class );
    Folder folder = null;
    try{
      folder = flyer.getFolder( document ); }
    catch ( Exception ex ){ application.log( ex ); }
    
    // Write odt to temp dir
    String fileName = textPage.getKeyword();
    fileName = FileUtils.cleanFileName( fileName );
    NamedTempFile tempFile = new NamedTempFile( fileName + ".odt", view );
  
    OOConnectionPool openOfficeConnectionPool = 
      application.getComponentOfType( OOConnectionPool.class );
    OOConnection ooConnection = null;
    try
    {
      // release sits in finally, so the pooled connection is returned even when rendering or the
      // download fails.
      ooConnection = openOfficeConnectionPool.fetch();
      // The formatter's constructor already writes the title heading into the new document.
      OpenOfficeFormatter officeFormatter = 
        new OpenOfficeFormatter(
          folder, ooConnection, 
          tempFile.getFile(), textPage.getTitle() );
      IDML idml = new IDMLImpl( new TokenizerImpl(), officeFormatter );
      // No writer is passed; OpenOfficeFormatter ignores it and saves the file through DocCreator
      // at the end of format.
      idml.render( textPage.getText(), null );
      // The download is offered only after format has saved the temp file.
      FilesetView.showDownload( application, tempFile.getFile() );
    }
    finally
    {
      openOfficeConnectionPool.release( ooConnection );
    }
    
    
  }
  
  
  
  public void exportToFile( ActionEvent event, View view ) throws IOException
  {
  
    Document document = view.getDocument();
    
    TextPage textPage = new TextPage();
    PojoDocument.fromDocument( document, textPage );
    
    // Write file to temp dir
    String fileName = 
      FileUtils.cleanFileName( textPage.getKeyword() );
    // Unlike office, no extension is appended; the cleaned keyword is used as the file name
    // unchanged.
    NamedTempFile tempFile = new NamedTempFile( fileName, view );
  
    TextPageFile.export( textPage, tempFile.getFile() );
    
  }
  
  
  
  /**
   * Escapes the five HTML special characters; null stays null. Example: a<b&"c" becomes
   * a&lt;b&amp;&quot;c&quot;.
   */
  private static String escapeHtml( String text )
  {
    if ( text == null )
    {
      return null;
    }
    // Starts at the input length; each escaped character grows the buffer past that.
    StringBuilder result = new StringBuilder( text.length() );
    for ( int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt( i );
      switch ( c )
      {
        case '&': result.append( "&amp;" ); break;
        case '<': result.append( "&lt;" ); break;
        case '>': result.append( "&gt;" ); break;
        case '"': result.append( "&quot;" ); break;
        case '\'': result.append( "&#39;" ); break;
        default: result.append( c );
      }
    }
    return result.toString();
  }
  

  
  
  
  
  
  /**
   * A simple HTML transformation.
   */
  class HtmlFormatter implements IDMLFormatter
  {
    /**
     * Used to register files for download, to rewrite their URLs and to log failures.
     */
    private Application application;
    /**
     * May be null, in which case every FILE token is written as "?" plus its content.
     */
    private Folder folder;
    
    
    public HtmlFormatter( Application application, Folder folder )
    {
      this.application = application;
      this.folder = folder;
    }
    
    

    @Override
    public void format( IDMLTokenStream tokens, Writer out ) throws IOException
    {
      // Only TEXT and FILE tokens produce output; tokens of any other type are skipped.
      while ( tokens.hasNext() )
      {
        IDMLToken token = tokens.next();
        if ( token.getType() == IDMLToken.Type.TEXT )
        {
          // Text is escaped, so markup inside the page text is shown literally and not
          // interpreted.
          out.write( escapeHtml( token.getContent() ) );
        }
        else if ( token.getType() == IDMLToken.Type.FILE )
        {

          if ( folder != null )
          {
            
            File[] files = folder.getFiles();
            String name = token.getContent();
            File file = null;
            if ( name.startsWith( "#" ) )
            {
              // "#3" gives Value.toInt("3") - 1 = 2, the third entry of getFiles; "#0" gives -1,
              // which fails the range check and writes "?#0".
              int index = Value.toInt( name.substring( 1 ) ) - 1;
              if ( index >= 0 && index < files.length )
              {
                file = files[index];
              }
              else
              {
                out.write( "?" + escapeHtml( token.getContent() ) );
              }
            }
            else
            {
              // The loop has no break, so if several files had the same name, the last one wins.
              for ( File currentFile : files )
              {
                if ( currentFile.getName().equals( name ) )
                {
                  file = currentFile;
                }
              }
              if ( file == null )
              {
                out.write( "?" + escapeHtml( token.getContent() ) );
              }
            }
            
            if ( file != null )
            {
              try
              {
                FileSystem fileSystem = folder.getFileSystem( false );
                FileHistory history = 
                  fileSystem.getFileHistory( new RelativeFile( file ), false );
                FileRevision revision = history.getCurrent();
                // The current revision is registered with the application under a numeric id,
                // which becomes part of the URL.
                long fileId = revision.registerFile( application, file.getName() );
                String fileName = folder.createDownloadFilename( file );
                String relativeName = HtmlUtils.fixSpecialCharsInUrl( fileName );
                // Example result before rewriting: an id of 42 and a name of a.png give
                // "startFile?f=$APPREG_42_a.png". The cast needs a ServletApplication; any other
                // application type fails here and is logged by the catch below.
                String url = ( (ServletApplication)application ).rewrite(
                  "startFile?f=$APPREG_" + fileId + "_" + relativeName );
                // Every resolved file is written as an image tag, whatever its type; the URL is
                // escaped because it sits inside an attribute.
                String aTag = "<img src=\"" + escapeHtml( url ) + "\" border=0 />";
                out.write( aTag );
              }
              catch ( Exception ex ){ application.log( ex ); }
            }
            
          }
          else
          {
            out.write( "?" + escapeHtml( token.getContent() ) );
          }
            
        }
      }
    }
    
    
    
    
  }
  
  
  
  
  /**
   * Writes the token stream into an OpenOffice document through DocCreator, ending each format
   * call with a save; the out writer is never used.
   */
  class OpenOfficeFormatter implements IDMLFormatter
  {
    private Folder folder;
    private DocCreator docCreator;
    
    
    public OpenOfficeFormatter( 
      Folder folder, OOConnection ooConnection, File file, String title ) 
    throws Exception
    {
      this.folder = folder;
      // The heading and blank line are written at construction, so they come before any token
      // text.
      docCreator = new DocCreator( ooConnection, file );
      if ( title != null )
      {
        docCreator.addHeader( title, 1 );
        docCreator.addText( "\n" );
      }
    }

    

    
    
    @Override
    public void format( IDMLTokenStream tokens, Writer out ) throws Exception
    {
      while ( tokens.hasNext() )
      {
        IDMLToken token = tokens.next();
        if ( token.getType() == IDMLToken.Type.TEXT )
        {
          // Text goes in unescaped, since it is added as document text, not HTML.
          docCreator.addText( token.getContent() );
        }
        else if ( token.getType() == IDMLToken.Type.FILE )
        {

          if ( folder != null )
          {
            
            File[] files = folder.getFiles();
            String name = token.getContent();
            File file = null;
            if ( name.startsWith( "#" ) )
            {
              int index = Value.toInt( name.substring( 1 ) ) - 1;
              if ( index >= 0 && index < files.length )
              {
                file = files[index];
              }
              else
              {
                // Unresolved references stay visible in the document as "?" plus the token
                // content, not escaped.
                docCreator.addText( "?" + token.getContent() );
              }
            }
            else
            {
              for ( File currentFile : files )
              {
                if ( currentFile.getName().equals( name ) )
                {
                  file = currentFile;
                }
              }
              if ( file == null )
              {
                docCreator.addText( "?" + token.getContent() );
              }
            }
            
            if ( file != null )
            {
              FileSystem fileSystem = folder.getFileSystem( false );
              FileHistory history = 
                fileSystem.getFileHistory( new RelativeFile( file ), false );
              FileRevision revision = history.getCurrent();
              // The current revision is copied into a fresh temp directory so addImage gets a real
              // file; the directory is removed in finally, even when addImage throws.
              File tempDir = FileUtils.createTempDir( "textPage", "tmp" );
              try
              {
                File tempFile = revision.copyTo( tempDir );
                docCreator.addImage( tempFile );
              }
              finally
              {
                FileUtils.rmdir( tempDir );
              }
            }
            
          }
          else
          {
            docCreator.addText( "?" + token.getContent() );
          }
            
        }
      }
      // Saved only once every token is processed; an exception earlier leaves the file unsaved.
      docCreator.save();
    }
    
    
    
    
  }
  
  
  
  
  
  
  
}
