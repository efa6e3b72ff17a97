// Stand-in for the platform's com.cyteto.v20.datastore.FindIterator (the platform is not available
// here): handed each row a find delivers.
package com.cyteto.v20.datastore;

public interface FindIterator {

   IteratorControl iterate( FindRow row );

}
