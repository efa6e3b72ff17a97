/*
 * Form for editing a Note document attached to a source document. One constructor creates a new,
 * unsaved Note linked to the source and opens a BorderView. The other takes an existing view
 * holding a Note, loads the note's source, and swaps in a working document. Both give the view a
 * working document with Note and Description fields and call install, which joins the note's four
 * text fields into the single Note field and lays out the components. actionPerformed handles Save
 * by splitting the text into 255-char parts across Note1 to Note4, and handles Cancel by closing
 * the view.
 */
package de.norvovex.util.notes;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;

import java.awt.event.ActionEvent;

/**
 * Use this class to display a form for input of Note information.
 * The note text is split over the fields Note1 ... Note4 when saved.
 */
public class NoteView implements ExtendedActionListener 
  {
  /**
   * Only used after the first save of a new note, with the note's ID appended.
   */
  private String
    onInsert_actionEvent;
    
  /**
   * note is the Note document being edited, while the view shows a separate working document that
   * is copied into note on Save.
   */
  private Document
    source,
    note;
    
  private View
    view;
    
  private Application
    application;
  
  /**
   * How many chars a Note document can save in total
   * (Note1 ... Note4: 4*255=1020)
   */
  public static final int MAX_NOTE_LENGTH = 1020;
  
  
  
  
  /**
   * @param source The attached document
   * @param onInsert_actionEvent Action event that is performed on the source, if the note was inserted.
   *                    the noteID is appended to the action event
   * @param description Text field in Note document
   */
  public NoteView(Document source, String onInsert_actionEvent, String description)
    {
    // The new note stays unsaved until the user presses Save.
    this.onInsert_actionEvent = onInsert_actionEvent;
    this.source = source;
    
    this.application = source.getApplication();
    
    note = application.createDocument("Note");
    note.setValue("Document", new DocumentLink(source));
    note.setValue("Description", description);
    
    view = new BorderView(application);
    try
      {
      // These empty working fields are filled from the note by install.
      view.getDocument(true).addValue("Note", new Value(""), false);
      view.getDocument(true).addValue("Description", new Value(""), false);
      }
    catch(Exception ex)
      {
      }
    
    view.setActionListener(this);
    // Builds the components before the view is shown.
    install();
    try
      {
      application.show(view);
      }
    catch(Exception ex)
      {
      }
    }
    
  
  
    
  /**
   * Used when the view already displays a Note document; that document becomes note.
   */
  public NoteView(View view)
    {
    this.view = view;
    this.application = view.getApplication();
    
    view.setActionListener(this);
    
    note = view.getDocument();
    
    DocumentLink sourceLink = note.documentLinkValue("Document");
    // Access control on the link is switched off before the source is loaded. If loading fails,
    // source stays null and install shows an error caption instead of its name.
    sourceLink.setAccessControl(false);
    
    try 
      {
      source = application.getDocument(sourceLink);
      }
    catch(Exception ex)
      {
      application.log(ex);
      }
      
    
    // The view gets a fresh working document, while note keeps the original Note document.
    view.setDocument(new DocumentImpl(application));
    try
      {
      view.getDocument(true).addValue("Note", new Value(""), false);
      view.getDocument(true).addValue("Description", new Value(""), false);
      }
    catch(Exception ex)
      {
      }
    
    install();
    }
    
  
  
  
  /**
   * Installs the view. Call this method, if you changed any information in 
   * the note or graphical view elements
   */
  public void install()
    {
    // Clearing first lets install be called again after a save without duplicating components.
    view.clear();
    
    view.setCaption(note.getDisplayName());
    // Null parts count as empty: Note1 "abc" and Note2 null give "abc".
    view.getDocument().setValue("Note", 
                                (note.stringValue("Note1") == null? "": note.stringValue("Note1"))+
                                (note.stringValue("Note2") == null? "": note.stringValue("Note2"))+
                                (note.stringValue("Note3") == null? "": note.stringValue("Note3"))+
                                (note.stringValue("Note4") == null? "": note.stringValue("Note4")));
    view.getDocument().setValue("Description", 
                                (note.stringValue("Description") == null? "": note.stringValue("Description")));
    
    // Labels sit in column 0 and values in column 2; the Note field spans three columns.
    int row = 2;
    
    ((LabelComponent)view.createViewComponent((byte) 1, "Description_Label", 0, row, 1, 1)).setCaption("Description");
    view.createViewComponent((byte) 3, "Description", 2, row, 1, 1);
    row++;
    
    ((LabelComponent)view.createViewComponent((byte) 1, "Document_Label", 0, row, 1, 1)).setCaption("Document");
    ((LabelComponent)view.createViewComponent((byte) 1, "Document", 2, row, 1, 1)).setCaption( source==null ? 
                                                                                                          application.getCaption("Error", "Could not load Document") :
                                                                                                          source.getDisplayName());
    row++;
    
    ViewComponent component = view.createViewComponent((byte) 3, "Note", 0, row, 3, 1);
    ((FieldComponent)component).setTextColumns(100);
    ((FieldComponent)component).setTextRows(30);
    row++;
    
    ((LabelComponent)view.createViewComponent((byte) 1, "Length_Label", 0, row, 1, 1)).setCaption("Max.Chars="+MAX_NOTE_LENGTH);
    
    // The buttons send the commands "Save" and "Cancel", which actionPerformed handles.
    component = view.createViewComponent((byte) 2, "Button_Save", 2, row, 1, 1);
    ((LabelComponent)component).setCaption("Save");
    ((ButtonComponent)component).setOnAction("actionEvent:Save");
    component = view.createViewComponent((byte) 2, "Button_Cancel", 3, row, 1, 1);
    ((LabelComponent)component).setCaption("Cancel");
    ((ButtonComponent)component).setOnAction("actionEvent:Cancel");
    
    view.redisplay();
    }
    
  
  
  
  public void actionPerformed(ActionEvent e) throws Exception
    {
    if (e.getActionCommand().equals("Save"))
      {
      String noteString = view.getDocument().stringValue("Note");
      
      // Null text shows a message dialog and returns without saving.
      if (noteString == null)
        {
        ((View)e.getSource()).showDialog(new ViewDialog((byte) 2, application.getCaption("Leere Notizen k\u00f6nnen nicht gespeichert werden"), null));
        return;
        }

      // Text longer than 1020 chars is cut off silently.
      if (noteString.length() > MAX_NOTE_LENGTH) noteString = noteString.substring(0, MAX_NOTE_LENGTH);
      
      String note1 = "";
      String note2 = "";
      String note3 = "";
      String note4 = "";

      // Worked example for 600 chars: note1 holds chars 0–254, note2 holds 255–509, note3 holds
      // the remaining 90 chars, and note4 stays empty.
      note1 = noteString;
      if (noteString.length() > 255)
        note2 = noteString.substring(255);
      if (noteString.length() > 510)
        note3 = noteString.substring(510);
      if (noteString.length() > 765)
        note4 = noteString.substring(765);

      if (note1.length() > 255) note1 = note1.substring(0,255);
      if (note2.length() > 255) note2 = note2.substring(0,255);
      if (note3.length() > 255) note3 = note3.substring(0,255);
      if (note4.length() > 255) note4 = note4.substring(0,255);
      
      note.setValue("Note1", note1);
      note.setValue("Note2", note2);
      note.setValue("Note3", note3);
      note.setValue("Note4", note4);
      note.setValue("Description", view.getDocument().stringValue("Description")   );
      

      // In state 0 the note is saved and, if an insert action was given, that action is run on
      // source with the note's ID appended, e.g. "AddNote:" and "42" give "AddNote:42". The view
      // is then closed. In any other state the note is saved and the form is rebuilt.
      if (note.getState() == 0)
        {
        note.save(false);

        // Without an insert action the view stays open and is not rebuilt.
        if (onInsert_actionEvent != null) 
          {
          application.performDocumentAction(source, onInsert_actionEvent+note.stringValue("ID"));
          application.close(this.view);
          }
        }
      else
        {
        note.save(false);
        install();
        }       
      }
    else
      if (e.getActionCommand().equals("Cancel"))
        {
        // Closes the view without saving any changes.
        application.close(this.view);
        }
    }
   
  }
