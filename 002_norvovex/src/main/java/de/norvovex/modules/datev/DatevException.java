/*
 * Exception for export errors whose constructors hand their arguments straight to BaseException.
 * The no-argument form passes nothing on, and one extra constructor accepts plain text.
 */
package de.norvovex.modules.datev;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

    public class DatevException extends BaseException {
        
        
        private static final long serialVersionUID = 1L;

        
        public DatevException() {
            
        }

        
        public DatevException( LocalizedString errorMessage ) {

            super( errorMessage );

        }

        
        public DatevException( Throwable resultOf ) {

            super( resultOf );

        }

        
        public DatevException( Throwable resultOf,
                LocalizedString errorMessage ) {

            super( resultOf, errorMessage );

        }
        
        
        /**
         * Lets callers pass a plain String, which is wrapped in a LocalizedString with null as its
         * first argument.
         */
        public DatevException( String errorMessage ) {
            
            super( new LocalizedString( null, errorMessage ) );
            
        }
        
        
    }
