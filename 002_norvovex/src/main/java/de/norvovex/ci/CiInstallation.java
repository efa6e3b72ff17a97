/*
 * Identifies a CI installation by version plus trunk, a branch or a tag, optionally prefixed by a
 * name. It converts that identity into a ".installation" file name and a relative SVN path. The
 * canonical string from toString drives equals, hashCode and compareTo, so two installations
 * parsed from the same name are equal. The name "bsmjars" maps to one shared instance.
 */
package de.norvovex.ci;

import com.cyteto.v20.J;

import java.text.ParseException;

public class CiInstallation implements Comparable<CiInstallation> {


	String version;
	String branch;
	String tag;
	boolean isHead = false;
	boolean isTrunk = false;
	int port = -1;
	String name;
	private boolean isBsmJars;

	private CiInstallation ( boolean isBsmJars ) {
		this.isBsmJars = isBsmJars;
	}
	
	
	
	public boolean isBsmJars() {
		return isBsmJars;
	}



	/**
	 * Trunk is checked before head, and tag is the fallback. For example, name "app", version "7"
	 * and branch "stable-x" give "app.7.stable-x".
	 */
	@Override
	public String toString() {

		if ( isBsmJars ) {
			return "bsmjars";
		}
		
		String toString = hasName() ? name + "." : "";

		if ( isTrunk ) {
			toString += version + ".trunk";
		} else if ( isHead ) {
			toString += version + "." + branch;
		} else {
			toString += version + "." + tag;
		}

		return toString;
	}

	
	public boolean hasName () {
		return name != null;
	}
	


	@Override
	public int compareTo ( CiInstallation o ) {
		return toString().compareTo ( o.toString() );
	}



	@Override
	public boolean equals ( Object o ) {

		if ( o instanceof CiInstallation ) {
			return toString().equals ( o.toString() );
		} else {
			return false;
		}

	}



	@Override
	public int hashCode() {
		return toString().hashCode();
	}



	/**
	 * Uses the same precedence as toString: tag "rel-3" gives "tags/rel-3", and branch "bp-2"
	 * gives "branches/bp-2".
	 */
	public String getRelativeSvnUrl() {
		
		if ( isTrunk ) {
			return "trunk";
		} else if ( isHead ) {
			return "branches/" + branch;
		} else {
			return "tags/" + tag;
		}
		
	}



	public static CiInstallation parse ( String installationName,
											boolean removeExtension )
	throws ParseException {
		
		if ( removeExtension ) {
			installationName = J.before ( installationName, ".installation" );
		}
		
		
		// This check runs before the dot count, so "bsmjars" returns BSMJARS, whose isBsmJars is
		// true, instead of failing the release check.
		if ( installationName.equals ( "bsmjars" ) ) {
			return BSMJARS;
		}
		
		
		CiInstallation installation = new CiInstallation ( false );
		
		// Determine number of dots
		// installationName=version.release 
		// vs
		// installationName=name.version.release
		
		int dotCount = 0;
		for ( int i = 0; i < installationName.length(); i++ ) {
			if ( installationName.charAt ( i ) == '.' ) {
				dotCount++;
			}
		}
		
		if ( dotCount == 2 ) {
			installation.name = J.beforeFirst ( installationName, "." );
			installationName = J.afterFirst ( installationName, "." );
		}
		
		String release = null;
		try {
			installation.version = J.beforeFirst ( installationName, "." );
			release = J.afterFirst ( installationName, "." );
		} catch ( Exception ex ) {
			throw new ParseException ( "Invalid installation name: " 
												+ installationName,
											0 );
		}
		
		
		
		// Only "trunk", "bp-…", "stable-…" and "rel-…" releases are accepted. A "bp-" or "stable-"
		// release becomes the branch with isHead set; a "rel-" release becomes the tag.
		if ( release.equals ( "trunk" ) ) {
			installation.isTrunk = true;
		} else if ( release.startsWith ( "bp-" )
				|| release.startsWith ( "stable-" ) ) {
			installation.isHead = true;
			installation.branch = release;
		} else if ( release.startsWith ( "rel-" ) ) {
			installation.tag = release;
		} else {
			throw new ParseException ( "Invalid installation name: " 
											+ installationName,
										0 );
		}
		
		return installation;
	}
	

	
	
	public String makeFilename() {
		return toString() + ".installation";
	}

	
	
	private static final CiInstallation BSMJARS 
			= new CiInstallation ( true );

}
