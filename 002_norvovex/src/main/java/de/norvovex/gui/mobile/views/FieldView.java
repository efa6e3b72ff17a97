/*
 * Shows and edits one link-valued field of a document, either a collection of links (type 7) or a
 * single link (type 8), as a list of checkable items. Each fetchContext applies at most one
 * command first: a switch to another field taken from cmd, removal of the checked entries, or an
 * added entry. It then rebuilds the items, options and button flags, taking the buttons from
 * DocumentView's static cache under this document's link and field name. storeValues keeps the
 * select[i] checkbox states named after the items built last. set marks a saved document as
 * needing an update after each change.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.J;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.base.SimpleButtons;

import de.norvovex.gui.mobile.MView;
import de.norvovex.gui.mobile.MobileGuiUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FieldView extends MView {

  /**
   * field, fieldName and fieldType are kept in step by setField.
   */
  protected DocumentField field = null;
  protected String fieldName = null;
  protected byte fieldType = 0;

  public FieldView( Document document, String field )
  {
    super(document);
    // Example: document Smith with field Members gets the caption "Smith: " followed by the
    // localized Members.
    setCaption(document.getCaption() + ": " + application.name(field));
    setField(field);
  }

  @Override
  protected void init() {
    setTemplate("field");
  }

  private void setField( String field )
  {
    this.field = document.getField(field);
    fieldName = field;
    fieldType = this.field.getType();
    // This name matches the "details" entry DocumentView builds for the field, and DocumentView's
    // finalize closes views named this way.
    setName("field-" + field + "-" + document.createDocumentLink().toString());
  }

  @Override
  protected boolean fetchContext() {
    // A field switch taken from cmd takes priority; remove and add are handled only when there is
    // none, and only one of the two runs.
    String newField = getFieldName();
    if ( !J.isEmpty( newField ) ) {
      setField( newField );
    } else if ( has("remove") ) {
      remove();
    } else if ( has("add") ) {
      add();
    }
    // Falls back to SimpleButtons when DocumentView never stored buttons for this link and field.
    Buttons buttons = J.onNull( DocumentView.getButtons("" +getLink( ), fieldName), new SimpleButtons() );
    contextMap.put("type", Value.typeName(field.getType()));
    contextMap.put("items", getValues( buttons ));
    contextMap.put("options", MobileGuiUtils.getOptions( application, document, fieldName ));
    contextMap.put("caption", application.name(fieldName));
    if ( buttons.getNew() ) {
      contextMap.put("newType", field.getAllowedDocumentType());
    }
    if ( buttons.getRemove() ) {
      contextMap.put("remove", "1");
    }
    if ( buttons.getInvert()) {
      contextMap.put("invert", "1");
    }
    // Inversion runs after the items are built and flips their checked states.
    if ( has( "invert" ) ) {
      invert();
    }
    return true;
  }

  private String getFieldName()
  {
    String cmd = get("cmd");
    if ( !J.isEmpty(cmd) )
    {
      // The limit of 3 keeps any dashes after the second part inside the third part. Example:
      // "field-Members-abc-1" gives Members; a cmd with fewer than two dashes gives null.
      String[] parts = cmd.split("-", 3);
      if ( parts.length == 3 )
      {
        return parts[1];
      }
    }
    return null;
  }

  private void add()
  {
    String entry = get("add");
    if ( !J.isEmpty(entry) )
    {
      // Nothing is added when the document has no value for the field.
      Value value = document.get(fieldName);
      if ( value != null )
      {
        Value newValue = null;
        // 7: collection of document links
        if ( field.getType() == 7 )
        {
          ValueList list = value.collectionValue();
          try
          {
            // Parsed only to test the format. A valid link is stored as a document link; any other text is
            // added as a plain value.
            new DocumentLink(entry);
            // Typing the value as a document link keeps it apart from the plain text entries added
            // in the catch branch.
            list.add(new Value(entry, Value.TYPE_DOCUMENT_LINK));
          }
          catch ( MalformedDocumentLinkException e )
          {
            list.add(entry);
          }
          newValue = new Value(list);
        }
        // 8: single document link
        else if ( field.getType() == 8 )
        {
          // A single link is replaced by the entry text as it is.
          newValue = new Value(entry);
        }
        set(newValue);
      }
    }
  }

  private void remove()
  {
    Value value = document.get(fieldName);
    if ( value != null )
    {
      if ( field.getType() == 7 )
      {
        ValueList list = value.collectionValue();
        // Removals go into a copy, so the loop over the original list is not disturbed.
        ValueList newList = new ValueList(list);
        for ( String link : MobileGuiUtils.getSelected(activeTags).values() )
        {
          // A leading "document-" is stripped, so the value can be compared with the stored
          // string.
          link = link.replaceFirst("^document-", "");
          for ( Value item : list )
          {
            if ( J.equal(link, item.stringValue()) )
            {
              newList.remove(item);
              document.setChanged();
            }
          }
        }
        set(new Value(newList));
      }
      else
      {
        set(new Value(""));
      }
    }
    // Clears the stored select values, because after a removal the indexes refer to a shorter
    // list.
    removeValues("select");
  }

  private List<Map<String,Object>> getValues(Buttons buttons)
  {
    Value value = document.get(fieldName);
    List<Map<String,Object>> values = new Vector<Map<String,Object>>();
    if ( value != null && !value.isNull() )
    {
      Map<String,Object> data = new HashMap<String, Object>();
      switch ( fieldType )
      {
        case 7     :
          // The index i matches the select[i] names that storeValues and invert use.
          int i = 0;
          for ( Value item : value.collectionValue() )
          {
            data = new HashMap<String, Object>();
            data.put("value", item);
            DocumentLink link = item.documentLinkValue();
            if ( link != null )
            {
              data.put("caption", MobileGuiUtils.encode(application.getCaption(link)));
              if ( buttons.getGoto() ) {
                data.put("link", "document-" + item.stringValue());
              }
            }
            else
            {
              // Entries that are not links are shown through the field's own formatting.
              data.put("caption", MobileGuiUtils.encode(field.formatAndLocalize( application, item )));
            }
            // An entry is checked when its select[i] value is stored.
            data.put("checked", hasValue("select[" + i + "]") ? "1" : "0");
            values.add(data);
            i++;
          }
          break;
        case 8     :
          data.put("value", value);
          data.put("caption", MobileGuiUtils.encode(document.getLocalizedValue(fieldName)));
          if ( buttons.getGoto() ) {
            data.put("link", "document-" + value.stringValue());
          }
          values.add(data);
          break;
      }
    }
    return values;
  }

  private void invert()
  {
    // An item whose select[i] is present becomes unchecked, and every other item becomes checked.
    List<Map<String,Object>> items = (List<Map<String,Object>>)contextMap.get("items");
    if ( items != null )
    {
      int i = 0;
      for ( Map<String,Object> item : items )
      {
        String checked = "1";
        if ( has("select[" + i + "]") )
        {
          checked = "0";
        }
        item.put("checked", checked);
        i++;
      }
    }
  }

  private void set( Value value )
  {
    document.set(fieldName, value);
    if ( document.getChangeState() == ChangeState.Saved )
    {
      // Only a document in state Saved is moved to NeedUpdate; other change states are left as
      // they are.
      document.setChangeState(ChangeState.NeedUpdate);
    }
  }

  @Override
  protected boolean beforeClose() {
    return true;
  }

  @Override
  protected boolean beforeSave() {
    return false;
  }

  @Override
  protected void storeValues() {
    List<Map<String,Object>> items = (List<Map<String,Object>>) contextMap.get("items");
    if ( items != null )
    {
      // Names select[0] to select[n-1] for the items built by the last fetchContext, and hands
      // them to MView's storeValues.
      String[] fields = new String[items.size()];
      for ( int i=0; i<items.size(); i++ )
      {
        fields[i] = "select[" + i + "]";
      }
      storeValues(fields);
    }
  }

}
