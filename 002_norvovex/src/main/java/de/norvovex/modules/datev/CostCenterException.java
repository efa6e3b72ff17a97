/*
 * Exception for cost-center errors whose constructors hand their arguments straight to
 * BaseException. It adds one convenience constructor that takes a plain String.
 */
package de.norvovex.modules.datev;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

    public class CostCenterException extends BaseException {
        
        
        private static final long serialVersionUID = 1L;

        
        public CostCenterException() {
            
        }

        
        public CostCenterException( LocalizedString errorMessage ) {

            super( errorMessage );

        }

        
        public CostCenterException( Throwable resultOf ) {

            super( resultOf );

        }

        
        public CostCenterException( Throwable resultOf,
                LocalizedString errorMessage ) {

            super( resultOf, errorMessage );

        }
        
        
        /**
         * Wraps the raw text in a LocalizedString with null as its first argument, so callers can
         * pass plain text instead of building a LocalizedString.
         */
        public CostCenterException( String errorMessage ) {
            
            super( new LocalizedString( null, errorMessage ) );
            
        }
        
        
    }
