// Stand-in for the platform's text difference com.cyteto.v20.util.textdiff.diff_match_patch (the
// platform is not available here): the character differences of two texts, found by the Myers
// algorithm of java-diff-utils, and their cleanup into readable chunks.
package com.cyteto.v20.util.textdiff;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class diff_match_patch {

   public enum Operation { DELETE, INSERT, EQUAL }

   /** One piece of the difference: text kept, deleted from the first or inserted in the second. */
   public static class Diff {

      public Operation operation;

      public String text;

      public Diff( Operation operation, String text ) {
         this.operation = operation;
         this.text = text;
      }

      public String toString() {
         return operation + ":" + text;
      }

   }

   /** The differences that turn text1 into text2, in text order. */
   public LinkedList<Diff> diff_main( String text1, String text2 ) {
      LinkedList<Diff> diffs = new LinkedList<Diff>();
      int position = 0;
      for( AbstractDelta<Character> delta : DiffUtils.diff( chars( text1 ), chars( text2 ) ).getDeltas() ) {
         int start = delta.getSource().getPosition();
         add( diffs, Operation.EQUAL, text1.substring( position, start ) );
         add( diffs, Operation.DELETE, text( delta.getSource().getLines() ) );
         add( diffs, Operation.INSERT, text( delta.getTarget().getLines() ) );
         position = start + delta.getSource().size();
      }
      add( diffs, Operation.EQUAL, text1.substring( position ) );
      return diffs;
   }

   /**
    * Turns each equality no longer than the edits on both its sides into a deletion and an
    * insertion, and joins neighbouring pieces of the same kind, until nothing changes.
    */
   public void diff_cleanupSemantic( LinkedList<Diff> diffs ) {
      boolean changed = true;
      while( changed ) {
         changed = false;
         merge( diffs );
         for( int i = 1; i < diffs.size() - 1; i++ ) {
            Diff equal = diffs.get( i );
            if( equal.operation == Operation.EQUAL && equal.text.length() <= edited( diffs, i - 1, -1 )
               && equal.text.length() <= edited( diffs, i + 1, 1 ) ) {
               diffs.set( i, new Diff( Operation.DELETE, equal.text ) );
               diffs.add( i + 1, new Diff( Operation.INSERT, equal.text ) );
               changed = true;
               break;
            }
         }
      }
   }

   /** The length of the longer of the deletion and the insertion next to index, going in step. */
   private static int edited( List<Diff> diffs, int index, int step ) {
      int deleted = 0;
      int inserted = 0;
      for( int i = index; i >= 0 && i < diffs.size() && diffs.get( i ).operation != Operation.EQUAL; i += step ) {
         if( diffs.get( i ).operation == Operation.DELETE ) {
            deleted += diffs.get( i ).text.length();
         } else {
            inserted += diffs.get( i ).text.length();
         }
      }
      return Math.max( deleted, inserted );
   }

   /** Joins the deletions and insertions between two equalities, and neighbouring equalities. */
   private static void merge( LinkedList<Diff> diffs ) {
      LinkedList<Diff> merged = new LinkedList<Diff>();
      StringBuilder deleted = new StringBuilder();
      StringBuilder inserted = new StringBuilder();
      for( Diff diff : diffs ) {
         if( diff.operation == Operation.DELETE ) {
            deleted.append( diff.text );
         } else if( diff.operation == Operation.INSERT ) {
            inserted.append( diff.text );
         } else {
            add( merged, Operation.DELETE, deleted.toString() );
            add( merged, Operation.INSERT, inserted.toString() );
            deleted.setLength( 0 );
            inserted.setLength( 0 );
            if( !merged.isEmpty() && merged.getLast().operation == Operation.EQUAL ) {
               merged.getLast().text += diff.text;
            } else {
               add( merged, Operation.EQUAL, diff.text );
            }
         }
      }
      add( merged, Operation.DELETE, deleted.toString() );
      add( merged, Operation.INSERT, inserted.toString() );
      diffs.clear();
      diffs.addAll( merged );
   }

   private static void add( List<Diff> diffs, Operation operation, String text ) {
      if( text.length() > 0 ) {
         diffs.add( new Diff( operation, text ) );
      }
   }

   private static List<Character> chars( String text ) {
      List<Character> chars = new ArrayList<Character>( text.length() );
      for( char c : text.toCharArray() ) {
         chars.add( c );
      }
      return chars;
   }

   private static String text( List<Character> chars ) {
      StringBuilder text = new StringBuilder( chars.size() );
      for( Character c : chars ) {
         text.append( c.charValue() );
      }
      return text.toString();
   }

}
