/*
 * Abstract import pipeline: parse turns an ImportSource into ImportData, match works on that data,
 * convert builds a collection of documents, validate checks them and importData saves them. Each
 * stage uses a parser, matcher, converter or validator that the subclass supplies through its
 * create methods, each built once on first use. Parsed data and the converted result are kept
 * between calls, so the stages depend on running in this order. autoImport runs them all at once,
 * while ImportView drives them step by step.
 */
package de.norvovex.importer;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.impl.SimpleLocalTime;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.log.base.Log4JLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Importer {

  public static final String IMPORT_DONE = "Import done";

  protected Application application;
  private Logger logger;
  /**
   * Set by parse and reused by match, update, convert and the view's edit log.
   */
  private ImportData data;
  /**
   * Output of the last convert; validate and importData both work on it.
   */
  private CollectionDocument result;
  private Parser parser;
  private Matcher matcher;
  private Converter converter;
  private Validator validator;
  /**
   * Keyed by document type and read through getMapping; this class never writes to it.
   */
  protected Map<String, Map<String, String>> mappings = new LinkedHashMap<String, Map<String, String>>();
  
  public Importer(Application application, Logger logger) {
    this.application = application;
    this.logger = logger;
  }
  
  public ImportData getData() {
    return data;
  }
  
  public final Parser getParser() {
    if (parser == null) {
      parser = createParser();
    }
    return parser;
  }

  public final Matcher getMatcher() {
    if (matcher == null) {
      matcher = createMatcher();
    }
    return matcher;
  }

  public final Converter getConverter() {
    if (converter == null) {
      converter = createConverter();
    }
    return converter;
  }

  public final Validator getValidator() {
    if (validator == null) {
      validator = createValidator();
    }
    return validator;
  }

  /**
   * Importiert automatisch alles ohne wenn und aber
   * @param source Import-Stream
   * @param ignoreInvalid trotz invalider Daten durchziehen
   * @return true wenn alles ohne Fehler lief
   * @throws ImportException
   */
  public final boolean autoImport(ImportSource source, boolean ignoreInvalid) throws ImportException {
    // Runs every stage with no row selection and no view document. With ignoreInvalid, invalid
    // documents are still imported and the result is still false; for example, two invalid
    // documents with ignoreInvalid true are saved and the call returns false.
    parse(source);
    match();
    convert(null);
    CollectionDocument invalid = validate();
    if (ignoreInvalid || (invalid.getDocumentCount() == 0)) {
      importData();
      return invalid.getDocumentCount() == 0;
    } else {
      return false;
    }
  }

  /**
   * Replaces any earlier data, so later stages always see the latest parse.
   */
  public final ImportData parse(ImportSource source) throws ImportException {
    Parser parser = getParser();
    logger.info("" + getClass().getSimpleName() + ": start parsing");
    data = parser.parse(source);
    logger.info("" + getClass().getSimpleName() + ": end parsing");
    return data;
  }
  
  public final ImportData match() {
    Matcher matcher = getMatcher();
    logger.info("" + getClass().getSimpleName() + ": start matching");
    matcher.match(data);
    logger.info("" + getClass().getSimpleName() + ": end matching");
    return data;
  }

  /**
   * Feeds edited row documents back into the parsed data; it needs a prior parse.
   */
  public final ImportData update(List<Document> rows) {
    data.update(rows);
    return data;
  }

  public final CollectionDocument convert(Document view) {
    return convert(null, view);
  }
  
  public final CollectionDocument convert(List<Integer> selected, Document view) {
    Converter converter = getConverter();
    logger.info("" + getClass().getSimpleName() + ": start converting");
    result = converter.convert(data, selected, view);
    logger.info("" + getClass().getSimpleName() + ": end converting");
    return result;
  }

  /**
   * Validates the last convert result and logs each returned document's validity through a
   * Log4J-backed log. Callers treat the returned collection as the invalid documents.
   */
  public final CollectionDocument validate() {
    Validator validator = getValidator();
    CollectionDocument validationResult = validator.validate(result);
    String className = getClass().getSimpleName();
    logger.info("" + className + ": start validating");
    for (Document document : validationResult) {
      DocumentValidity validity = document.getValidity();
      validity.log(new Log4JLog(new SimpleLocalTime(), logger, application), document);
    }
    logger.info("" + className + ": end validating");
    return validationResult;
  }

  /**
   * Saves each converted document with automatic numbering off and its links resolved. A
   * BsmException on one document is logged together with its debug text, and the loop moves on.
   * onImport and the done message follow once every document has been handled.
   */
  public final void importData() {
    for (Document item : result) {
      try {
        // keine Autonumber vergeben
        item.autoNumbersAfterCreate(false);
        updateLinks(item);
        int count = 0;
        // count++ < 10 lets count run from 0 to 9, so there are at most ten attempts. An attempt
        // succeeds only when the document is saveable and save returns true; otherwise onInvalid
        // decides whether to revalidate and try again.
        while (count++ < 10) {
          if (item.getValidity(true).isSaveable() && item.save(false)) {
            onSave(item);
            break;
          }
          if (!onInvalid(item)) {
            break;
          }
          getValidator().validate(item);
        }
      } catch (BsmException e) {
        application.log(e);
        logger.error(e + " " + item.debug());
      }
    }
    onImport();
    logger.log(Importer.IMPORT_DONE);
  }

  /**
   * Replaces each non-null value of type code 8, read as a document link, by the document that
   * checkDocument returns. Links whose target is not found stay unchanged.
   */
  private void updateLinks(Document document) {
    for (int i=0; i<document.size(); i++) {
      if (document.getType(i) == 8) {
        Value value = document.getValue(i);
        if (!J.isNull(value)) {
          DocumentLink link = value.documentLinkValue();
          Document doc = link.checkDocument();
          if (doc != null) {
            document.setValue(i, new Value(doc));
          }
        }
      }
    }
  }

  public final Application getApplication() {
    return application;
  }

  public final Map<String,String> getMapping(String type) {
    return mappings.get(type);
  }

  /**
   * Falls back to the logger named importer when the constructor received null; the pipeline
   * methods use the field directly, not this getter.
   */
  public Logger getLogger() {
    if (logger == null) {
      logger = BSM.getLogger("importer");
    }
    return logger;
  }

  protected abstract Parser createParser();

  protected abstract Matcher createMatcher();

  protected abstract Converter createConverter();

  protected abstract Validator createValidator();

  protected abstract Map<String[], String> prepareTypes();

  protected abstract void initMappings();

  /**
   * Return true to have importData revalidate and retry the document, or false to stop trying it.
   */
  protected abstract boolean onInvalid(Document document);

  /**
   * Called only after a document has been saved successfully.
   */
  protected abstract void onSave(Document document);

  /**
   * Called once after every converted document has been processed, whether saved or not.
   */
  protected abstract void onImport();


}
