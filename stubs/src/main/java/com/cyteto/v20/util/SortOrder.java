// Stand-in for the platform's sort direction com.cyteto.v20.util.SortOrder (the platform is not
// available here).
package com.cyteto.v20.util;

public enum SortOrder {

   UNSORTED, ASCENDING, DESCENDING

}
