// Stand-in for the platform's duration display setting com.cyteto.v20.util.DurationDisplayStyle
// (the platform is not available here).
package com.cyteto.v20.util;

/**
 * How durations are shown: as hours and minutes (CLASSIC) or as decimal hours (INDUSTRIAL).
 */
public enum DurationDisplayStyle {
   CLASSIC, INDUSTRIAL
}
