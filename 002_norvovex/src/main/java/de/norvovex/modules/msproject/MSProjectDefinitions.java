/*
 * Byte codes for the record types, used when looking up imported records by type.
 */
package de.norvovex.modules.msproject;

public interface MSProjectDefinitions {
    public static final byte UNSPECIFIED = -1;
    public static final byte PROJECT = 0;
    public static final byte JOB = 1;
    public static final byte MILESTONE = 2;
    public static final byte PROJECT_TIMING = 3;

}
