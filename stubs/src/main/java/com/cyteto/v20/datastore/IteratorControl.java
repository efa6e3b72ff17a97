// Stand-in for the platform's com.cyteto.v20.datastore.IteratorControl (the platform is not available
// here): whether a find goes on with the next row.
package com.cyteto.v20.datastore;

public enum IteratorControl {

   CONTINUE, STOP

}
