package de.norvovex.modules.captionManagement;

import com.cyteto.v20.application.Fullname;

import org.apache.commons.codec.language.ColognePhonetic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Reads, checks, searches, sorts and writes the caption files. A caption file (Captions.txt, or
 * CustomizedCaptions.txt of a customer) holds one entry a line: language, category, caption key and
 * translation, separated by tabs. Loaded, the entries form maps keyed by language, then category,
 * then caption key. The entries found wrong while loading are kept by line number as
 * "&lt;code&gt;--&gt;&gt;&lt;line&gt;" (codes: syntax, exists, cexists, texists, c=t, transitive); only
 * transitive ones are taken into the maps, so saving the maps drops the others.
 */
public class CaptionManagementUtils {

   public static final String CAPTIONS_FILE = "Captions.txt";
   public static final String CUSTOMIZED_CAPTIONS_FILE = "CustomizedCaptions.txt";
   /** The folder of the development copies of the caption files, below the application path. */
   public static final String DEVELOP_FOLDER = "develop";
   /** The folder of the customers' caption files, below the application path. */
   public static final String CUSTOMERS_FOLDER = "customers";
   /** The category the platform's message phrases ("$0 must not be empty") are kept in. */
   public static final String PHRASE_CATEGORY = "Phrase";

   private static final String SEPARATOR = "\t";
   private static final String BACKUP_SUFFIX = ".bak";

   /**
    * Shared by all callers; every load replaces the map of its kind.
    */
   private static Map<Integer, String> wrongEntries = new TreeMap<Integer, String>();
   private static Map<Integer, String> wrongCustomEntries = new TreeMap<Integer, String>();

   /** The standard caption file; null if there is none. */
   public static File loadStandardCaptionsFile( boolean develop ) {
      File file = standardFile( develop );
      return file.isFile() ? file : null;
   }

   /** The customized caption file of the customer (without customer the installation's); null if there is none. */
   public static File loadCustomizedCaptionsFile( String customer, boolean develop ) {
      File file = customizedFile( customer, develop );
      return file.isFile() ? file : null;
   }

   private static File standardFile( boolean develop ) {
      return new File( Fullname.fullname( develop ? DEVELOP_FOLDER + File.separator + CAPTIONS_FILE : CAPTIONS_FILE ) );
   }

   private static File customizedFile( String customer, boolean develop ) {
      String path = CUSTOMIZED_CAPTIONS_FILE;
      if( customer != null && customer.trim().length() > 0 ) {
         path = CUSTOMERS_FOLDER + File.separator + customer.trim() + File.separator + path;
      }
      if( develop ) {
         path = DEVELOP_FOLDER + File.separator + path;
      }
      return new File( Fullname.fullname( path ) );
   }

   /**
    * Reads the caption file into maps language - category - key - translation and keeps its wrong
    * entries (those of the customized file when custom is set) for getWrongEntries/getWrongCustomEntries.
    */
   public static Map<String, Map<String, Map<String, String>>> loadCaptions( File file, boolean custom ) throws IOException {
      Map<String, Map<String, Map<String, String>>> captions = new TreeMap<String, Map<String, Map<String, String>>>();
      Map<Integer, String> wrong = new TreeMap<Integer, String>();
      List<String> lines = Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 );
      for( int i = 0; i < lines.size(); i++ ) {
         String line = lines.get( i );
         // Only a # in the first column marks a comment line; an indented # is read as an entry.
         if( line.trim().isEmpty() || line.startsWith( "#" ) ) {
            continue;
         }
         // The limit of 4 keeps tabs inside the translation as part of it.
         String[] parts = line.split( SEPARATOR, 4 );
         // Language and category are trimmed and must not be blank. The key is not trimmed, so a
         // key of spaces is accepted.
         if( parts.length < 4 || parts[0].trim().isEmpty() || parts[1].trim().isEmpty() || parts[2].isEmpty() ) {
            // Files line numbers count from 1.
            wrong.put( i + 1, "syntax-->>" + line );
            continue;
         }
         String language = parts[0].trim();
         String category = parts[1].trim();
         String key = parts[2];
         String translation = parts[3];
         // Duplicates are only looked for in the same language and category.
         Map<String, String> entries = captions.containsKey( language ) ? captions.get( language ).get( category ) : null;
         if( entries != null && entries.containsKey( key ) ) {
            // The first entry of a key stays. An equal repeat is "exists", a differing one is
            // "cexists".
            wrong.put( i + 1, (translation.equals( entries.get( key ) ) ? "exists" : "cexists") + "-->>" + line );
         } else if( key.equals( translation ) ) {
            wrong.put( i + 1, "c=t-->>" + line );
         } else if( entries != null && !translation.trim().isEmpty() && entries.containsValue( translation ) ) {
            wrong.put( i + 1, "texists-->>" + line );
         } else {
            // A translation that is itself a key is recorded but still taken into the maps.
            if( entries != null && entries.containsKey( translation ) ) {
               wrong.put( i + 1, "transitive-->>" + line );
            }
            addEntry( captions, language, category, key, translation );
         }
      }
      if( custom ) {
         wrongCustomEntries = wrong;
      } else {
         wrongEntries = wrong;
      }
      return captions;
   }

   /** The wrong entries of the standard caption file last loaded, by line number. */
   public static Map<Integer, String> getWrongEntries() {
      return wrongEntries;
   }

   /** The wrong entries of the customized caption file last loaded, by line number. */
   public static Map<Integer, String> getWrongCustomEntries() {
      return wrongCustomEntries;
   }

   /** Puts the translation of the key into the maps, adding the language and category as needed. */
   public static void addEntry( Map<String, Map<String, Map<String, String>>> captions, String language, String category, String key, String translation ) {
      // TreeMaps keep languages, categories and keys in natural order.
      captions.computeIfAbsent( language, l -> new TreeMap<String, Map<String, String>>() )
            .computeIfAbsent( category, c -> new TreeMap<String, String>() )
            .put( key, translation );
   }

   /** The lines of the caption file for the maps, sorted by language, category and key. */
   public static List<String> sortCaptions( Map<String, Map<String, Map<String, String>>> captions ) {
      List<String> lines = new ArrayList<String>();
      if( captions == null ) {
         return lines;
      }
      for( String language : sortStrings( captions.keySet() ) ) {
         Map<String, Map<String, String>> categories = captions.get( language );
         for( String category : sortStrings( categories.keySet() ) ) {
            Map<String, String> entries = categories.get( category );
            for( String key : sortStrings( entries.keySet() ) ) {
               String translation = entries.get( key );
               // A null translation is written as an empty last column.
               lines.add( language + SEPARATOR + category + SEPARATOR + key + SEPARATOR + (translation == null ? "" : translation) );
            }
         }
      }
      return lines;
   }

   /**
    * Writes the lines to the file; without a file to the standard caption file, or when custom is
    * set to the customized caption file of the customer. A file already there is first copied to a
    * backup beside it (file name, time stamp, .bak).
    */
   public static void saveCaptions( File file, List<String> lines, String customer, boolean custom, boolean develop ) throws IOException {
      if( file == null ) {
         file = custom ? customizedFile( customer, develop ) : standardFile( develop );
      }
      // Creates the missing folders, e.g. of a customer that has no caption file yet.
      if( file.getParentFile() != null ) {
         file.getParentFile().mkdirs();
      }
      if( file.isFile() ) {
         // The fixed-width stamp makes the name order the time order.
         String stamp = new SimpleDateFormat( "yyyyMMddHHmmssSSS" ).format( new Date() );
         File backup = new File( file.getParentFile(), file.getName() + "." + stamp + BACKUP_SUFFIX );
         // A backup from the same millisecond gets a counter: Captions.txt.<stamp>.bak, then
         // Captions.txt.<stamp>.1.bak.
         for( int i = 1; backup.exists(); i++ ) {
            backup = new File( file.getParentFile(), file.getName() + "." + stamp + "." + i + BACKUP_SUFFIX );
         }
         // The copy is made before the write; Files.copy fails if the target exists, which the
         // loop rules out.
         Files.copy( file.toPath(), backup.toPath() );
      }
      // Replaces the whole content of the file.
      Files.write( file.toPath(), lines, StandardCharsets.UTF_8 );
   }

   /** The backups of the standard and of the customer's customized caption file, newest first. */
   public static File[] findBackups( String customer, boolean develop ) {
      List<File> backups = new ArrayList<File>();
      for( File file : new File[] { standardFile( develop ), customizedFile( customer, develop ) } ) {
         // listFiles gives null when the folder is missing.
         File[] found = file.getAbsoluteFile().getParentFile().listFiles(
               ( dir, name ) -> name.startsWith( file.getName() + "." ) && name.endsWith( BACKUP_SUFFIX ) );
         if( found != null ) {
            backups.addAll( Arrays.asList( found ) );
         }
      }
      // Sorts on the part from ".txt.", i.e. the stamp, descending. Backups of both files are
      // mixed by time.
      backups.sort( ( a, b ) -> b.getName().substring( b.getName().indexOf( ".txt." ) )
            .compareTo( a.getName().substring( a.getName().indexOf( ".txt." ) ) ) );
      return backups.toArray( new File[backups.size()] );
   }

   /**
    * The entries whose caption key (mode 2), translation (mode 1) or either (mode 0) matches the
    * term, in all languages of the matched keys. A match is: the whole text (termOnly) or any of its
    * words equal to the term ignoring case, or, without termOnly, the text containing it; with
    * similar, differing in at most precision letters; with phonetic, sounding alike (Cologne phonetics).
    */
   public static Map<String, Map<String, Map<String, String>>> findTerm( Map<String, Map<String, Map<String, String>>> captions, String term,
         boolean similar, int precision, boolean phonetic, byte mode, boolean termOnly ) {
      if( captions == null ) {
         return null;
      }
      // A set of category-key pairs, so a key found in several languages or by key and translation
      // counts once.
      Set<List<String>> found = new LinkedHashSet<List<String>>();
      for( Map<String, Map<String, String>> categories : captions.values() ) {
         for( Map.Entry<String, Map<String, String>> category : categories.entrySet() ) {
            for( Map.Entry<String, String> entry : category.getValue().entrySet() ) {
               if( (mode != 1 && matches( entry.getKey(), term, similar, precision, phonetic, termOnly ))
                     || (mode != 2 && matches( entry.getValue(), term, similar, precision, phonetic, termOnly )) ) {
                  // The language is left out, so select returns the pair in every language that
                  // has it.
                  found.add( Arrays.asList( category.getKey(), entry.getKey() ) );
               }
            }
         }
      }
      return select( captions, found );
   }

   private static boolean matches( String text, String term, boolean similar, int precision, boolean phonetic, boolean termOnly ) {
      if( text == null ) {
         return false;
      }
      List<String> candidates = new ArrayList<String>();
      candidates.add( text );
      if( !termOnly ) {
         // Without termOnly a case-insensitive substring match needs no further test.
         if( text.toLowerCase().contains( term.toLowerCase() ) ) {
            return true;
         }
         // Words are split at everything but letters and digits. A leading separator gives an
         // empty first word, which the phonetic test skips.
         candidates.addAll( Arrays.asList( text.split( "[^\\p{L}\\p{N}]+" ) ) );
      }
      ColognePhonetic cologne = new ColognePhonetic();
      for( String candidate : candidates ) {
         if( candidate.equalsIgnoreCase( term )
               || (similar && distance( candidate.toLowerCase(), term.toLowerCase() ) <= precision)
               || (phonetic && !candidate.isEmpty() && !cologne.encode( term ).isEmpty() && cologne.isEncodeEqual( candidate, term )) ) {
            return true;
         }
      }
      return false;
   }

   /** The number of letters to insert, delete or replace to turn one text into the other. */
   private static int distance( String a, String b ) {
      // Levenshtein distance with two rows instead of the full table. Example: "haus" to "maus" is
      // 1, "kitten" to "sitting" is 3.
      int[] previous = new int[b.length() + 1];
      int[] current = new int[b.length() + 1];
      for( int j = 0; j <= b.length(); j++ ) {
         previous[j] = j;
      }
      for( int i = 1; i <= a.length(); i++ ) {
         current[0] = i;
         for( int j = 1; j <= b.length(); j++ ) {
            int cost = a.charAt( i - 1 ) == b.charAt( j - 1 ) ? 0 : 1;
            current[j] = Math.min( Math.min( current[j - 1] + 1, previous[j] + 1 ), previous[j - 1] + cost );
         }
         // After the swap, previous holds the finished row, so the result is read from previous.
         int[] swap = previous;
         previous = current;
         current = swap;
      }
      return previous[b.length()];
   }

   /**
    * The phrases (category Phrase) that the term is made from: those whose translation, with its
    * placeholders ($0, $1 ...) standing for any text, gives the term, or whose key or translation
    * contains it.
    */
   public static Map<String, Map<String, Map<String, String>>> findPhrases( Map<String, Map<String, Map<String, String>>> captions, String term ) {
      if( captions == null ) {
         return null;
      }
      Set<List<String>> found = new LinkedHashSet<List<String>>();
      for( Map<String, Map<String, String>> categories : captions.values() ) {
         Map<String, String> phrases = categories.get( PHRASE_CATEGORY );
         if( phrases == null ) {
            continue;
         }
         for( Map.Entry<String, String> phrase : phrases.entrySet() ) {
            String text = phrase.getValue() == null ? "" : phrase.getValue();
            StringBuilder pattern = new StringBuilder();
            // The -1 keeps empty parts around placeholders. "$0 must not be empty" gives "" and "
            // must not be empty", hence the pattern .* then the quoted rest, which "Name must not
            // be empty" matches.
            for( String part : text.split( "\\$\\d+", -1 ) ) {
               if( pattern.length() > 0 ) {
                  pattern.append( ".*" );
               }
               pattern.append( Pattern.quote( part ) );
            }
            // The pattern has to match the whole term; DOTALL lets placeholders span line breaks.
            if( Pattern.compile( pattern.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL ).matcher( term ).matches()
                  || phrase.getKey().toLowerCase().contains( term.toLowerCase() ) || text.toLowerCase().contains( term.toLowerCase() ) ) {
               found.add( Arrays.asList( PHRASE_CATEGORY, phrase.getKey() ) );
            }
         }
      }
      return select( captions, found );
   }

   /** All phrases (category Phrase) in all languages. */
   public static Map<String, Map<String, Map<String, String>>> listPhrases( Map<String, Map<String, Map<String, String>>> captions ) {
      Map<String, Map<String, Map<String, String>>> phrases = new TreeMap<String, Map<String, Map<String, String>>>();
      if( captions != null ) {
         for( Map.Entry<String, Map<String, Map<String, String>>> language : captions.entrySet() ) {
            if( language.getValue().containsKey( PHRASE_CATEGORY ) ) {
               for( Map.Entry<String, String> phrase : language.getValue().get( PHRASE_CATEGORY ).entrySet() ) {
                  addEntry( phrases, language.getKey(), PHRASE_CATEGORY, phrase.getKey(), phrase.getValue() );
               }
            }
         }
      }
      return phrases;
   }

   /** The entries of the found category - key pairs, in every language that has them. */
   private static Map<String, Map<String, Map<String, String>>> select( Map<String, Map<String, Map<String, String>>> captions, Set<List<String>> found ) {
      Map<String, Map<String, Map<String, String>>> selected = new TreeMap<String, Map<String, Map<String, String>>>();
      for( Map.Entry<String, Map<String, Map<String, String>>> language : captions.entrySet() ) {
         for( List<String> pair : found ) {
            Map<String, String> entries = language.getValue().get( pair.get( 0 ) );
            // A pair is taken only in the languages that have that category and key.
            if( entries != null && entries.containsKey( pair.get( 1 ) ) ) {
               addEntry( selected, language.getKey(), pair.get( 0 ), pair.get( 1 ), entries.get( pair.get( 1 ) ) );
            }
         }
      }
      return selected;
   }

   /**
    * Gives every language the categories and keys of all languages (a missing translation empty),
    * so that all languages can be shown and edited side by side.
    */
   public static void merge( Map<String, Map<String, Map<String, String>>> captions ) {
      // Per category, the keys of all languages, each once.
      Map<String, Set<String>> keys = new TreeMap<String, Set<String>>();
      for( Map<String, Map<String, String>> categories : captions.values() ) {
         for( Map.Entry<String, Map<String, String>> category : categories.entrySet() ) {
            keys.computeIfAbsent( category.getKey(), c -> new LinkedHashSet<String>() ).addAll( category.getValue().keySet() );
         }
      }
      for( String language : new ArrayList<String>( captions.keySet() ) ) {
         for( Map.Entry<String, Set<String>> category : keys.entrySet() ) {
            for( String key : category.getValue() ) {
               // Looked up for each key, since addEntry may just have created the category.
               Map<String, String> entries = captions.get( language ).get( category.getKey() );
               if( entries == null || !entries.containsKey( key ) ) {
                  addEntry( captions, language, category.getKey(), key, "" );
               }
            }
         }
      }
   }

   /** The texts sorted ignoring case. */
   public static List<String> sortStrings( Collection<String> strings ) {
      List<String> sorted = new ArrayList<String>( strings );
      // The natural order breaks ties, so "a" and "A" always come in the same order.
      sorted.sort( String.CASE_INSENSITIVE_ORDER.thenComparing( Comparator.<String>naturalOrder() ) );
      return sorted;
   }

   /** The numbers in ascending order. */
   public static List<Integer> sortIntegers( Collection<Integer> integers ) {
      List<Integer> sorted = new ArrayList<Integer>( integers );
      Collections.sort( sorted );
      return sorted;
   }

}
