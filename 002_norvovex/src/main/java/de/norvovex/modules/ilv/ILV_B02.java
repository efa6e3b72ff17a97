/*
 * Declares an empty B02 record type with no fields or methods.
 */
package de.norvovex.modules.ilv;

public class ILV_B02 {
}
