/*
 * Callback contract: an implementation computes placeholder values into the given
 * TemplateReplacer.
 */
package de.norvovex.project.printing;

import com.cyteto.v20.util.TemplateReplacer;

public interface PlaceholderCalculation
	{
		void calculate(TemplateReplacer replacer);
	}
