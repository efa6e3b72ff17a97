// Stand-in for the platform's com.cyteto.v20.build.BuildKey (the platform's application building is not
// available here): the key of a node in the application's navigation tree (areas, their queries, filters,
// actions). Holds only the members the project calls.
package com.cyteto.v20.build;

public interface BuildKey {

   /** The last part of the key: the name of its node among its siblings. */
   String getName();

}
