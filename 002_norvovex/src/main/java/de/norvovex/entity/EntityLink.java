/*
 * Interface for entity references that can turn themselves into a DocumentLink.
 */
package de.norvovex.entity;

import com.cyteto.v20.document.DocumentLink;

public interface EntityLink
{

	public DocumentLink createDocumentLink();

	
}
