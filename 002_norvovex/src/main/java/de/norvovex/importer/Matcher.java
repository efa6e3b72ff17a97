/*
 * Finds, for each row of import data, the existing documents the row refers to, and records a
 * lookup key for each one that is not found. match clears the per-run results and then calls the
 * subclass's matchRow for every row index in order; matchRow searches through getDocument or
 * doQuery and reports each outcome through add under the row index and a type name. Type names
 * come from the importer's prepareTypes map, where each key is a group of names and each value is
 * what a missing key is recorded as. Documents that were found are shared across rows by their
 * document link, in a map that match does not clear.
 */
package de.norvovex.importer;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundComparable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

public abstract class Matcher {
  
  protected Importer importer;
  protected Application application;
  
  /**
   * Maps each single type name to the whole prepareTypes entry it came from, so one name reaches
   * every name in its group and the group's value.
   */
  private Map<String,Entry<String[],String>> types;
  
  /**
   * Row index to type name to matched document.
   */
  private Map<Integer,Map<String,Document>> cache 
    = new HashMap<Integer,Map<String,Document>>();
  /**
   * Row index to type name to the key of a lookup that found nothing.
   */
  private Map<Integer,Map<String,SimpleCompoundComparable>> newCache
      = new HashMap<Integer,Map<String,SimpleCompoundComparable>>();
  /**
   * Lookup key to the configured value for missing documents, shared by all rows, so the same key
   * in two rows keeps a single value.
   */
  private Map<SimpleCompoundComparable,String> newTypes 
      = new HashMap<SimpleCompoundComparable,String>();
  
  /**
   * Document link string to the first instance loaded for it, so rows matching the same document
   * get the same object. Unlike the other maps it is never cleared and lasts as long as the
   * matcher.
   */
  private Map<String,Document> matches 
    = new HashMap<String,Document>();
  
  public Matcher( Importer importer ) {
    this.importer = importer;
    this.application = importer.getApplication();
    // prepareTypes is read only once, in the constructor; later runs of match reuse the same type
    // groups.
    buildTypeCache( importer.prepareTypes() );
  }

  public final void match( ImportData data ) {
    // Clearing first keeps results from an earlier run from showing up under the same row indices.
    cache.clear();
    newCache.clear();
    newTypes.clear();
    for( int i = 0; i < data.size(); i++ ) {
      matchRow( i, data.get( i ) );
    }
  }
  
  /**
   * Creates and stores an empty row map on first access, so it never returns null and callers may
   * write into the map it returns.
   */
  public final Map<String,Document> getMatch( int i ) {
    Map<String,Document> row = cache.get( i );
    if( row == null ) {
      row = new HashMap<String,Document>();
      cache.put( i, row );
    }
    return row;
  }
  
  /**
   * Returns a new list that holds one entry per type name, so a group of three names mapped to one
   * document yields that document three times.
   */
  public final List<Document> getMatches( int i ) {
    List<Document> matches = new ArrayList<Document>();
    for( Document item : getMatch( i ).values() ) {
      matches.add( item );
    }
    return matches;
  }
  
  public final Document getMatch( int i, String type ) {
    return getMatch( i ).get( type );
  }

  public final Map<String,SimpleCompoundComparable> getMissing( int i ) {
    Map<String,SimpleCompoundComparable> row = newCache.get( i );
    if( row == null ) {
      row = new HashMap<String,SimpleCompoundComparable>();
      newCache.put( i, row );
    }
    return row;
  }

  /**
   * The TreeSet sorts keys by their own ordering and drops keys that compare equal, so a key
   * stored under two type names appears once.
   */
  public final Set<SimpleCompoundComparable> getMissingKeys( int i ) {
    Set<SimpleCompoundComparable> matches = new TreeSet<SimpleCompoundComparable>();
    for( SimpleCompoundComparable item : getMissing( i ).values() ) {
      matches.add( item );
    }
    return matches;
  }

  public final SimpleCompoundComparable getMissing( int i, String type ) {
    return getMissing( i ).get( type );
  }

  public final String getType( SimpleCompoundComparable key ) {
    return newTypes.get( key );
  }

  /**
   * Subclasses look up row i's related documents here and report each result through add, addMatch
   * or addMissing.
   */
  public abstract void matchRow( int i, Map<String,Value> row );
  
  /**
   * Adds one equality expression per non-null value. If every value is null, no query runs and
   * null is returned; add then finds no key values and records nothing.
   */
  protected final Document getDocument( String type, Map<String,Value> query ) {
    Query q = Query.create( false, type );
    boolean ok = false;
    for( String key : query.keySet() ) {
      Value val = query.get( key );
      if( ! J.isNull( val ) ) {
        q.add( Query.exp( key, "=", val ) );
        ok = true;
      }
    }
    return ok ? doQuery( q ) : null;
  }

  /**
   * Uses only the first document of the result and ignores any further hits. If a document with
   * the same link was loaded before, the earlier instance is returned in place of the new one.
   */
  protected final Document doQuery( Query q ) {
    CollectionDocument res = application.perform( q );
    Document doc = null;
    if( res.getDocumentCount() > 0 ) doc = res.getDocument( 0 );
    if( doc != null ) {
      String key = doc.createDocumentLink().toString();
      Document match = matches .get( key );
      if( match != null ) {
        doc = match;
      } else {
        matches.put( key, doc );
      }
    }
    return doc;
  }

  /**
   * When doc is null, the non-null query values form the missing key, in the order query.values()
   * yields them; with no non-null value, nothing is recorded at all.
   */
  protected final void add( int i, String type, Document doc, Map<String,Value> query ) {
    if( doc == null ) {
      List<Value> values = new ArrayList<Value>();
      for( Value val : query.values() ) {
        if( ! J.isNull( val ) ) values.add( val );
      }
      Value[] array = values.toArray( new Value[values.size()] );
      if( array.length > 0 ) {
        SimpleCompoundComparable key = new SimpleCompoundComparable( array );
        addMissing( i, type, key );
      }
    } else {
      addMatch( i, type, doc );
    }
  }

  protected final void add( int i, String type, Document doc, SimpleCompoundComparable key ) {
    if( doc == null ) {
      addMissing( i, type, key );
    } else {
      addMatch( i, type, doc );
    }
  }

  /**
   * Ignores a type name that is not configured. Otherwise it stores the document under every name
   * in that type's group, so getMatch(i, t) finds it for any name t of the group.
   */
  protected final void addMatch( int i, String type, Document doc ) {
    Entry<String[],String> typeCfg = types.get( type );
    if( typeCfg != null ) {
      Map<String,Document> row = cache.get( i );
      if( row == null ) {
        row = new HashMap<String,Document>();
        cache.put( i, row );
      }
      for( String t : typeCfg.getKey() ) {
        row.put( t, doc );
      }
    }
  }

  /**
   * A key seen before keeps its earlier value even when it is added under another type, and in
   * that case it is recorded even for an unconfigured type name. Only the given name is stored in
   * the row, not its whole group as addMatch does. An unconfigured name with no earlier record is
   * dropped.
   */
  protected final void addMissing( int i, String type, SimpleCompoundComparable key ) {
    String mdt = newTypes.get( key );
    if( mdt == null ) {
      Entry<String[],String> typeCfg = types.get( type );
      if( typeCfg != null ) {
        mdt = typeCfg.getValue();
      }
    }
    if( mdt != null ) {
      Map<String,SimpleCompoundComparable> newRow = newCache.get( i );
      if( newRow == null ) {
        newRow = new HashMap<String,SimpleCompoundComparable>();
        newCache.put( i, newRow );
      }
      newRow.put( type, key );
      newTypes.put( key, mdt );
    }
  }
  
  /**
   * If a name appears in two groups, the entry iterated later replaces the earlier one.
   */
  private void buildTypeCache( Map<String[],String> types ) {
    this.types = new HashMap<String,Entry<String[],String>>();
    for( Entry<String[],String> entry : types.entrySet() ) {
      String[] typeFields = entry.getKey();
      for( String t : typeFields ) {
        this.types.put( t , entry );
      }
    }
  }

}
