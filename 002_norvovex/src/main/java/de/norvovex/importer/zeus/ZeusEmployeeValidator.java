package de.norvovex.importer.zeus;

import de.norvovex.importer.Validator;

/**
 * Not created by ZeusEmployeeImporter, which uses the plain Validator.
 */
public class ZeusEmployeeValidator extends Validator
{
	
   // TODO: evtl. Validierungsvorschriften anpassen
	
} // ZeusEmployeeValidator
