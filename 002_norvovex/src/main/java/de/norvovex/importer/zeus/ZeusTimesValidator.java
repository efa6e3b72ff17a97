package de.norvovex.importer.zeus;

import de.norvovex.importer.Validator;

/**
 * Not created by ZeusTimesImporter, which uses its own anonymous Validator.
 */
public class ZeusTimesValidator extends Validator
{
	
   // TODO: evtl. Validierungsvorschriften anpassen
	
} // ZeusTimesValidator
