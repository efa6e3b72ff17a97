/*
 * Byte codes for the time units used when shifting dates, and for the beautify modes, forward or
 * backward, each with a silent variant.
 */
package de.norvovex.projectCreation;

/**
 * Some constants used during the project creation import.
 *
 */
public interface ProjectCreationConstants {
	public static final byte DAYS   =  6;
	public static final byte WEEKS  =  3;
	public static final byte MONTHS =  2;
	public static final byte YEARS  =  1;

	public static final byte BEAUTIFY_NONE = 0;
	public static final byte BEAUTIFY_FORWARD = 1;
	public static final byte BEAUTIFY_BACKWARD = 2;
	public static final byte BEAUTIFY_FORWARD_SILENT = 3;
	public static final byte BEAUTIFY_BACKWARD_SILENT = 4;
}
