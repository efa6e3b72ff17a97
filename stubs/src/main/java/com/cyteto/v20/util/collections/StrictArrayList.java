// Stand-in for the platform's class com.cyteto.v20.util.collections.StrictArrayList (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.util.collections;

import java.util.ArrayList;

/**
 * An array list as a StrictList.
 */
public class StrictArrayList<E> extends ArrayList<E> implements StrictList<E> {

   public StrictArrayList() {
   }

}
