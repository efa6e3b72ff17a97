package de.norvovex.api.infomarket;

/**
 * The top lists of the information market: info nodes counted per category or per author.
 */
public enum TopList {
   /**
    * InfomarketTopEntryFilter matches these names in upper case, so renaming one changes the
    * accepted parameter value.
    */
   CATEGORY,
   AUTHOR
}
