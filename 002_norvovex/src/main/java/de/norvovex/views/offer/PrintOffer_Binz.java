/*
 * Declares the public class PrintOffer_Binz with no members.
 */
package de.norvovex.views.offer;

public class PrintOffer_Binz {

}
