/*
 * Runs a customer plausibility check written as a BeanShell script file. check exposes the
 * PlausiData to the script under the name "plausiData", in a context bound to the employee's
 * application, and runs the file as a class. A missing file or a script error is reported through
 * BSM.fatal together with the file path.
 */
package de.norvovex.tracking_2.util;

import bsh.EvalError;

import com.cyteto.v20.BSM;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import de.norvovex.tracking_2.CustomerPlausiCheck;
import de.norvovex.tracking_2.PlausiData;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * BshPlausiCheck ... For custom plausi checks.
 */
public class BshPlausiCheck implements CustomerPlausiCheck {

	private File bshFile;


	public BshPlausiCheck( File bshFile ) {
		this.bshFile = bshFile;
	}


	@Override
	public void check( PlausiData plausiData ) {
		ContextParameters contextParameters =
				new ContextParameters(
						plausiData.getEmployee().getApplication() );
		
		contextParameters.put( "plausiData", plausiData );
		
		try {
			BshUtils.runAsClass( bshFile, contextParameters );
		}
		catch ( FileNotFoundException ex ) {
			BSM.fatal( ex, "Cannot find bsh file for plausi check: " + bshFile );
		}
		catch ( EvalError ex ) {
			BSM.fatal( ex, "Error in execution of bsh file for plausi check: " + bshFile );
		}
	}
}
