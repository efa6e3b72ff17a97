// Stand-in for the platform's com.cyteto.v20.util.LimitedProportionalDistribution (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shares an amount among buckets in proportion to their shares. Each bucket takes no more than
 * its limit; what a full bucket can not take goes to the others. Buckets are served in the order
 * they were added: first each gets its minimum filling while the amount lasts, and with a maximum
 * result size only that many buckets (the first ones) get anything.
 */
public class LimitedProportionalDistribution {

   private final Map<Object, double[]> buckets = new LinkedHashMap<Object, double[]>();
   private final Map<Object, Double> result = new LinkedHashMap<Object, Double>();
   private int maxResultSize;

   /** A bucket with its share, its limit and the minimum it gets first. */
   public void addBucket( Object key, double share, double limit, double minFilling ) {
      buckets.put( key, new double[] { share, limit, minFilling } );
   }

   /** The most buckets that get something; zero or less for no limit. */
   public void setMaxResultSize( int maxResultSize ) {
      this.maxResultSize = maxResultSize;
   }

   public void distribute( double amount ) {
      result.clear();
      List<Object> open = new ArrayList<Object>();
      for( Object key : buckets.keySet() ) {
         if( maxResultSize > 0 && open.size() >= maxResultSize ) {
            break;
         }
         open.add( key );
         result.put( key, 0.0 );
      }
      for( Object key : open ) {
         double fill = Math.min( buckets.get( key )[2], amount );
         result.put( key, fill );
         amount -= fill;
      }
      while( amount > 0.0000001 ) {
         double shares = 0.0;
         for( Object key : open ) {
            if( result.get( key ) < buckets.get( key )[1] ) {
               shares += buckets.get( key )[0];
            }
         }
         if( shares <= 0.0 ) {
            break;
         }
         double given = 0.0;
         for( Object key : open ) {
            double[] bucket = buckets.get( key );
            double room = bucket[1] - result.get( key );
            if( room > 0.0 ) {
               double part = Math.min( room, amount * bucket[0] / shares );
               result.put( key, result.get( key ) + part );
               given += part;
            }
         }
         amount -= given;
         if( given <= 0.0 ) {
            break;
         }
      }
   }

   /** What the bucket got (0 for a bucket that got nothing). */
   public double getBucket( Object key ) {
      Double value = result.get( key );
      return value == null ? 0.0 : value.doubleValue();
   }

}
