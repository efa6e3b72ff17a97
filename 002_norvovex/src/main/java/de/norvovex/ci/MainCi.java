/*
 * Command-line entry point for CI workers. With "-d" it waits for one byte on standard input
 * before starting. The field initializer creates the Ci instance before the constructor calls
 * startWorkers; args are otherwise unused.
 */
package de.norvovex.ci;

import de.norvovex.Main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainCi extends Main {

	
	
	public static void main ( String... args ) {
		
		List<String> arguments = new ArrayList<String> ( Arrays.asList ( args ) );
		
		if ( arguments.contains ( "-d" ) ) {
			// Pause until RETURN is pressed
			System.out.println ( "Debug mode. Press RETURN to start node." );
			try {
				System.in.read();
			} catch ( IOException ex ) {
				// Ignore
			}
		}
		new MainCi ( args );
	
	}
	
	
	

	
	
	private Ci ci = new Ci();
	
	
	public MainCi ( String[] args ) {
		
		
		ci.startWorkers();
		
		
	}

	
}
