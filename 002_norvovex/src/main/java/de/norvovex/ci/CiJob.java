/*
 * Represents one CI job, made of a timestamp, a job type and an installation, and records its
 * progress in status files. markStatus moves the job's status file between the directories
 * returned by ci.getStatusDir, logs each transition and removes the job's command file. getStatus
 * locates that file again, and getOutputStream appends job output to the RUNNING file.
 */
package de.norvovex.ci;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class CiJob implements Comparable<CiJob> {


	long timestamp;
	CiInstallation installation;
	CiJobType jobType;
	long performedTimestamp;
	private Ci ci;

	public CiJob ( Ci ci ) {
		this.ci = ci;
	}

	/**
	 * Orders by timestamp, then by CiJobType declaration order, then by installation string, which
	 * are the same fields that equals compares.
	 */
	@Override
	public int compareTo ( CiJob other ) {

		long diff = timestamp - other.timestamp;

		if ( diff < 0 ) {
			return -1;
		} else if ( diff > 0 ) {
			return 1;
		}

		int typeDiff = jobType.compareTo ( other.jobType );
		if ( typeDiff != 0 ) {
			return typeDiff;
		}

		return installation.toString().compareTo ( 
				other.installation.toString() );
	}


	@Override
	public int hashCode() {
		return toString().hashCode();
	}


	@Override
	public boolean equals ( Object o ) {

		if ( o instanceof CiJob ) {
			CiJob other = ( CiJob ) o;
			return timestamp == other.timestamp
					&& installation.equals ( other.installation )
					&& jobType == other.jobType;
		}

		return false;
	}

	@Override
	public String toString() {
		return timestamp + ":" + jobType + ":" + installation;
	}
	
	
	
	public String format() {
		
		StringBuffer format = new StringBuffer();
		
		format.append ( "Timestamp:" + timestamp
				+ " (" + new Date ( timestamp ) + ")\n" );
		format.append ( "JobType: " + jobType + "\n" );
		format.append ( "Installation: " + installation.toString() + "\n" );
		
		
		return format.toString();
	}

	

	public void markStatus ( CiJobStatus status ) {
		markStatus ( status, null );
	}



	public void markStatus ( CiJobStatus status, String message ) {
		try {
			File statusFile = getStatusFile ( status );

			// Renaming the current file into the new status directory keeps one status file per
			// job and carries its earlier lines over.
			CiJobStatus currentStatus = getStatus();
			if ( currentStatus != null ) {
				File currentStatusFile = getStatusFile ( currentStatus );
				if ( currentStatusFile.exists() ) {
					currentStatusFile.renameTo ( statusFile );
				}
			}

			// A RUNNING status starts a fresh file, all others are appended
			boolean append = status != CiJobStatus.RUNNING;

			if ( !statusFile.exists() ) {
				statusFile.createNewFile();
			} else {
				// For RUNNING, an existing file (for example one just renamed from a previous
				// status) goes to ci.moveToArchive, and the writer below opens it without append.
				if ( !append ) {
					ci.moveToArchive ( statusFile );
				}
			}

			PrintWriter out
					= new PrintWriter ( new FileWriter ( statusFile, 
							append ) );
			String dateTime = Ci.dateTimeFormat.format ( new Date() );

			out.println ( dateTime + " Status set to " + status );
			if ( message != null ) {
				out.println ( dateTime + " " + message );
			}
			out.close();

			// Remove command file
			File commandFile = getCommandFile();
			// Marking any status removes the command file at jobsDir/<type>/<installation file
			// name>.
			if ( commandFile.exists() ) {
				commandFile.delete();
			}

		} catch ( IOException ex ) {
			ci.handle ( ex, "Cannot set status of job " + this + " to " 
					+ status );
		}
	}

	
	
	/**
	 * Checks RUNNING, FINISHED and ERROR in enum order and returns the first whose file exists.
	 * Returns null when none exists.
	 */
	public CiJobStatus getStatus() {
		for ( CiJobStatus status : CiJobStatus.values() ) {
			if ( getStatusFile ( status ).exists() ) {
				return status;
			}
		}
		return null;
	}

	
	
	/**
	 * For example, installation "7.trunk" with BUILD gives "7.trunk.installation.build" inside
	 * that status's directory.
	 */
	private File getStatusFile ( CiJobStatus status ) {
		File statusDir = ci.getStatusDir ( status );
		return new File ( statusDir,
				installation.makeFilename() + "." 
						+ jobType.name().toLowerCase() );
	}

	
	
	private File getCommandFile() {
		File dir = new File ( ci.getJobsDir(), 
				jobType.name().toLowerCase() );
		return new File ( dir, 
				installation.makeFilename() );
	}

	

	
	/**
	 * Appends to the RUNNING status file, creating it if needed, so job output follows the status
	 * lines written by markStatus.
	 */
	public OutputStream getOutputStream() throws IOException {
		File file = getStatusFile ( CiJobStatus.RUNNING );
		if ( !file.exists() ) {
			file.createNewFile();
		}
		return new FileOutputStream ( file,
				true );
	}

}
