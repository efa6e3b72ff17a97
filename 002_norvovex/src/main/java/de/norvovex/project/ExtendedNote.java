/*
 * Stores long text as a chain of note documents and reads it back. Each note holds pieces of the
 * text in its values with type code 0 and links to the next note through a caller-named field.
 * createNote splits text across existing or newly created notes, writing each chunk with the
 * datastore encoding in mind, and deletes a leftover follower. getNote walks the same chain to
 * rebuild the text. removeNote deletes the FurtherNote chain behind a record.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.sql.Recordset;
import com.cyteto.v20.datastore.util.UnicodeColumns;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.encoding.EncodingManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExtendedNote {

  /**
   * Prepends the given note (skipped if null) to the text collected along the chain starting at
   * note1. The result is converted from the database form with prepareStringFromDB, using
   * automatic decoding when the Note1 column of note1's type is not Unicode.
   */
  public static String getNote(String note, Application app, DocumentLink note1, String currentNoteDoc) {
    StringBuffer s = new StringBuffer();
    if (note!=null) {
      s.append(note);
    }

    getNote(s,app,note1, currentNoteDoc);

    note = s.toString();
    boolean autoEncoding = !UnicodeColumns.isUnicode(app.getDefaultDatastore(),
                                                     app.getTemplate(app.getDefaultDatastore(), note1.getDocumentType()),
                                                     "Note1");
    note = Recordset.prepareStringFromDB(note, app.getDefaultDatastore(), EncodingManager.getInstance(), autoEncoding);

    return note;
  }

	private static void getNote(StringBuffer s, Application app, DocumentLink note1, String currentNoteDoc) {

		try {
			note1.setAccessControl(false);
			Document anote = null;

			try {
				anote = app.getDocument(note1);
			} catch (DataNotFoundException ex) {

			}

			// A missing or unreadable note ends the walk silently; text gathered so far is kept.
			if (anote!=null) {

				// 1. nehme die lokale Notiz mit
				for (int i=0;i<anote.size();i++) {
					Value v = anote.getValue(i);
					// Appends every non-null value with type code 0 in field order, then recurses
					// into the note linked by currentNoteDoc.
					if (v.getType()==0) {
						if (!v.isNull()) {
							s.append(v.stringValue());
						}
					}

				}

				// 2. verfolge rekursiv die weitere Notiz $currentNoteDoc$

				if (anote.documentLinkValue(currentNoteDoc)!=null) {
					getNote(s,app,anote.documentLinkValue(currentNoteDoc), currentNoteDoc);
				}

			}

		} catch (AccessException ex) {

		}

	}

  /**
   * Converts text to the database form through prepareStringToDB, with encodeUnicode passed
   * straight through.
   */
  public static String prepareNote(Application app, String note, boolean encodeUnicode) {
    return Recordset.prepareStringToDB(note, app.getDefaultDatastore(), false, EncodingManager.getInstance(), encodeUnicode);
  }

    public static void createNote(Application app, Document master, DocumentLink note,
	                          String restNote,String documentType,String currentNoteDoc) throws DatastoreException, ApplicationException {
	createNoteImpl(app, master, note, restNote, documentType, currentNoteDoc);
    }

    /*
     * Legt eine neue Notiz an oder übergibt am vorhandene Notiz den String.
     * Das aktuelle Document wird abgespeichert.
     */
    private static void createNoteImpl(Application app, Document master, DocumentLink note,
	                          String restNote,String documentType,String currentNoteDoc) throws DatastoreException, ApplicationException {


	Document anote = null;

	// Without a link, a new note of documentType is created, pointed back at master through its
	// Document field, and linked from master's currentNoteDoc field. An existing link that cannot
	// be read leaves anote null and the method returns without writing.
	if (note==null) {
	    anote = app.createDocument(documentType);
	    anote.setValue("Document", new DocumentLink(master));
	    master.setValue(currentNoteDoc, anote.createDocumentLink());
	} else {
	    note.setAccessControl(false);

	    try {
		anote = app.getDocument(note);
	    } catch (AccessException ex) {

	    } catch (DataNotFoundException ex) {

	    }
	}

	if (anote==null) return;

	int currentIndex = 0;

        Datastore ds = anote.getDatastore();
        DocumentTemplate tmp = anote.getTemplate();
	// 1.) schreibe in alle Strings
	for (int i=0;i<anote.size();i++) {
	    Value v = anote.getValue(i);

	    // Each type-0 value takes the next chunk of restNote. The chunk size comes from the
	    // field's Size property (50 if absent) and is shrunk by getNormalizedSize when the column
	    // is not Unicode. Values after the text is used up are set to "".
	    if (v.getType()==0) {
		int size = 50;
                if (anote.getProperty(i,"Size")!=null) size = anote.getProperty(i,"Size").intValue();
                boolean autoEncoding = !UnicodeColumns.isUnicode(ds, tmp, anote.getName(i));
                // For example, with restNote of 120 characters and three fields of size 50, the
                // chunks are 0–50, 50–100 and 100–120.
                size = getNormalizedSize(restNote, currentIndex, size, autoEncoding);
                if (currentIndex>=restNote.length()) {
			anote.setValue(i,"");
		} else if (currentIndex+size>=restNote.length()) {
			anote.setValue(i,restNote.substring(currentIndex));
			currentIndex = restNote.length();
		} else {
			anote.setValue(i,restNote.substring(currentIndex,currentIndex+size));
			currentIndex+=size;
		}
	    }
	}
        // The note is saved before recursing, and saved again if a new follow-up note gets linked.
        anote.save(true);

	// 2.) Falls die Notiz noch nicht verbraucht ist: lege eine neue Notiz an, um den Rest aufzunehmen
	if (currentIndex<restNote.length()) {
            // When text remains, the rest goes into the follower note. If there was no follower
            // link, the recursion creates one and sets it on anote, so anote must be saved a
            // second time to keep that link.
            DocumentLink followLink = anote.documentLinkValue(currentNoteDoc);
            createNoteImpl(app, anote, followLink, restNote.substring(currentIndex), documentType, currentNoteDoc);
            if (followLink==null) anote.save(true);
	} else {
            // When the text fits, the immediate follower note, if readable, is deleted. Read and
            // access errors are ignored.
            DocumentLink nextNote = anote.documentLinkValue(currentNoteDoc);
            Document anote1 = null;
            if (nextNote!=null) {
                nextNote.setAccessControl(false);
                try {
                    anote1 = app.getDocument(nextNote);
                } catch (AccessException e) {
                    // ignore
                } catch (DataNotFoundException e) {
                    // ignore
                }
            }
            if (anote1!=null) {
                try {
                    anote1.delete(true, true, null);
                } catch (AccessException e) {
                    //ignore
                }
            }
	}
    }

    /**
     * Returns the largest chunk length, starting from desiredSize and counting down, whose text at
     * currentIndex is at most desiredSize characters long. With normalize set, the length is
     * measured after unicode2db conversion. Example: if 50 characters convert to 53, size drops to
     * 49, then 48, until the converted text fits. If currentIndex is past the end, desiredSize is
     * returned unchanged.
     */
    public static int getNormalizedSize(String text, int currentIndex, int desiredSize, boolean normalize) {
        boolean ok = false;
        int size = desiredSize;
        while (!ok && size>0) {
            String tmpStr = null;
            if (currentIndex>=text.length()) {
                ok = true;
            } else if (currentIndex+size>=text.length()) {
                tmpStr = text.substring(currentIndex);
            } else {
                tmpStr = text.substring(currentIndex,currentIndex+size);
            }
            if (tmpStr!=null) {
                if (normalize) {
                   tmpStr = EncodingManager.getInstance().unicode2db(tmpStr);
                }
                if (tmpStr.length()>desiredSize) {
                    size--;
                } else {
                    ok = true;
                }
            }
        }
        return size;
    }

    /**
     * Datastore actions are switched off while deleting and switched back on at the end. The
     * record itself is kept; only the documents reached through successive FurtherNote links are
     * removed.
     */
    public static void removeNote(Document rec) {
      Application app = rec.getApplication();
      app.getCurrentDatastore().activateActions(false);
      if (rec.hasValue("FurtherNote")&&!rec.getValue("FurtherNote").isNull()) {
        List deleteDoc = new ArrayList();
        try {
          Document doc = rec.followLink("FurtherNote", false);
          // The whole chain is collected before any deletion. A read error stops the walk, but the
          // notes already collected are still deleted. Errors on single deletions are ignored.
          while (doc!=null) {
            deleteDoc.add(doc);
            doc = doc.followLink("FurtherNote", false);
          }
        } catch (AccessException ex) {
        } catch (DatastoreException ex) {
        }

        Iterator it = deleteDoc.iterator();
        while (it.hasNext()) {
          Document doc = (Document)it.next();
          try {
            doc.delete(false, true, null);
          } catch (AccessException ex) {
          } catch (DatastoreException ex) {
          } catch (ApplicationException ex) {
          }
        }
      }
      app.getCurrentDatastore().activateActions(true);
    }

}
