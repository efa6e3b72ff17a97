/*
 * Static helpers that turn request input and Document data into HTML-ready strings for the mobile
 * views. getSelected reads indexed select tags from the request. getLocalizedValue and getOptions
 * read field values and choice lists from a Document. encode, htmlEntities and decode convert
 * between plain text and escaped HTML.
 */
package de.norvovex.gui.mobile;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class MobileGuiUtils{
  public MobileGuiUtils(){
    super();
  }

  /**
   * For each tag starting with select, the number in brackets becomes the key, e.g. select[3] with
   * value on maps 3 to "3" and with value x maps 3 to x. A select tag without a bracketed number
   * makes new Integer throw NumberFormatException. The TreeMap keeps keys in ascending order.
   */
  public static Map<Integer, String> getSelected(final InputTags.Tags activeTags){
    Map<Integer, String> selected = new TreeMap<Integer, String>();
    String index;
    String value;

    for(String name : activeTags){
      if(name.startsWith("select")){
        index = name.replaceAll(".*\\[(\\d+)\\].*", "$1");
        value = activeTags.get(name);

        selected.put(new Integer(index), !"on".equals(value) ? value : index);
      }
    }

    return selected;
  }

  /**
   * The field is a dotted path: each step but the last follows a link, e.g. customer.name follows
   * customer, then reads name. Returns null if a link fails or the last field is not found.
   */
  public static String getLocalizedValue(final Document document, final String field){
    String value = null;
    String[] path = field.split("\\.");
    Document doc = (path.length > 1) ? new Document(document) : document;

    for(int i = 0; i < path.length; i++){
      String step = path[i];

      if(i == (path.length - 1)){
        int index = doc.getIndex(step);

        if(index != -1){
          value = doc.getLocalizedValue(index);
        }
      } else{
        try{
          doc = doc.followLink(step);
        } catch(BsmException e){
          return null;
        }
      }
    }

    return value;
  }

  public static String encode(String html){
    //string chars
    html = htmlEntities(html);

    StringBuffer tmp = new StringBuffer();

    // Chars are UTF-16 units, so a character outside the Basic Multilingual Plane becomes two
    // references, one per surrogate.
    for(int i = 0; i < html.length(); i++){
      char c = html.charAt(i);

      // Escapes the HTML special characters first, then writes every char above 127 as a numeric
      // reference, e.g. 'ü' becomes "&#252;".
      if(c <= 127){
        tmp.append(c);
      } else{
        tmp.append("&#" + (int)c + ";");
      }
    }

    return tmp.toString();
  }

  public static String htmlEntities(String html){
    // The ampersand is replaced first so the entities added after it are not escaped again; single
    // quotes are left as they are.
    html = html.replace("&", "&amp;");
    html = html.replace("<", "&lt;");
    html = html.replace(">", "&gt;");
    html = html.replace("\"", "&quot;");

    return html;
  }

  public static String decode(String html){
    if(html == null){
      return null;
    }

    //strip string chars
    html = html.replace("&lt;", "<");
    html = html.replace("&gt;", ">");
    html = html.replace("&quot;", "\"");
    // "&amp;" is undone last so text such as "&amp;lt;" becomes "&lt;", not "<".
    html = html.replace("&amp;", "&");

    // Turns every numeric reference into its number followed by a separator, e.g. "a&#252;b&#65;c"
    // becomes "252|65|c" and splits into 252, 65 and c; the trailing non-number fails to parse and
    // is skipped.
    String[] hts = html.replaceAll("(?s).*?&#(\\d+);", "$1|").split("\\|");

    for(int i = 0; i < hts.length; i++){
      String ht = hts[i];

      try{
        html = html.replace("&#" + ht + ";", "" + (char)new Integer(ht).intValue());
      } catch(NumberFormatException e){
        //skip character
      }
    }

    return html;
  }

  /**
   * Returns the last dotted step, e.g. customer.name gives name; a path without dots is returned
   * whole.
   */
  public static String getFieldOfPath(final String pathString){
    String[] path = pathString.split("\\.");

    return path[(path.length - 1)];
  }

  public static Map<String, String> getOptions(final Application application, final Document document,
        final String fieldName){
    return getOptions(application, document, fieldName, true);
  }

  /**
   * Builds value-to-caption pairs from the field's available values in order, skipping values
   * already held in the document's collection for this field. addEmpty puts a leading empty option
   * only if any values exist. Returns null for an unknown field or no options, but the empty
   * option alone still counts when every value is excluded.
   */
  public static Map<String, String> getOptions(final Application application, final Document document,
        final String fieldName, final boolean addEmpty){
    if(!document.has(fieldName)){
      return null;
    }

    DocumentField field = document.getField(fieldName);
    ValueList exclude   = null;
    Map<String, Value> properties = field.getPropertiesMap();
    Value duplicates = (properties != null) ? properties.get("AllowDuplicates") : null;

    if((duplicates != null) && !duplicates.isNull() && duplicates.booleanValue()){
      //allowed duplicates are not handled separately
    }

    exclude = document.collectionValue(fieldName);

    Map<String, String> options = new LinkedHashMap<String, String>();
    ValueList values            = field.getAvailableValues(application);

    if(addEmpty && values.size() > 0){
      options.put("", "");
    }

    for(Value entry : values){
      if((exclude != null) && exclude.contains(entry)){
        continue;
      }

      String caption = field.formatAndLocalize(application, entry);
      // Keys are raw string values and captions are HTML-encoded; two values with the same string
      // keep the later caption.
      options.put(entry.stringValue(), encode(caption));
    }

    return (options.size() > 0) ? options : null;
  }
}
