/*
 * Carries the log of one plan calculation, plus a report that can be attached later. It also
 * defines the status kinds of planned time, each with the hex color used to draw it.
 */
package de.norvovex.projectPlanning;

import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.report.simple.SimpleReport;

public class CalculationProtocol {

    public enum Status {
        /**
         * Init has no color, so getColor returns null for it and callers must allow for that.
         */
        Init( null ),
        StartDay( "#e5eae5" ),
        WorkTime( "#81ff7c" ),
        FixedTime( "#ffc491" ),
        Plan( "#85e6fd" ),
        NoPastPlanning( "#b885fd" ),
        Tracked( "#9398a0" ),
        Estimation( "#f5f17f" );

        private String color;
        
        
        Status( String color ) {
            this.color = color;
        }
        

        public String getColor() {
            return color;
        }
    }
    
    private MemoryLog log;
    private SimpleReport logReport;
    

    public CalculationProtocol( MemoryLog log ) {
        this.log = log;
    }


	public MemoryLog getLog() {
		return log;
	}


	public SimpleReport getLogReport() {
		return logReport;
	}



	/**
	 * The constructor sets only the log, so the report stays null until this setter runs.
	 */
	public void setLogReport( SimpleReport logReport ) {
		this.logReport = logReport;
	}


}
