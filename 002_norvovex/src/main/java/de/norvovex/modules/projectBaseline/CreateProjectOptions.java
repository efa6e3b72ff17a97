/*
 * Carries the choices collected by the dialog into CreateProjectTask.
 */
package de.norvovex.modules.projectBaseline;

import com.cyteto.v20.document.DocumentLink;

public class CreateProjectOptions {

	public DocumentLink planProject;
	public String changedProjectNumber;
	public boolean setExistingProjectToArchived;
}
