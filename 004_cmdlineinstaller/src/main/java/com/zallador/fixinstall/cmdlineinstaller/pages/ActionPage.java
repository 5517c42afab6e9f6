/*
 * Offers the chosen installer action as a one-item list and validates it with the application;
 * when it is valid, a follow-up page is spliced in after this page for certain actions. buildPage
 * opens a new application session and registers a single list renderer, and validateRendererInput
 * hands that renderer's input to validateAction.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.ListBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.core.utils.CoreUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Action Page for the wizard 
 */
public class ActionPage extends AbstractFixPage{
	public static final String RENDER_LISTBOX_ACTION = "action_listbox"; //$NON-NLS-1$
	
	public ActionPage (boolean aSilent) {
		super(aSilent);
	}

	@Override
	protected void buildPage() {
		// A new session is started on every render, because render calls buildPage each time.
		application.newSession();
		addRenderer(buildActionOptionsRenderer(), RENDER_LISTBOX_ACTION);
	}

	@Override
	public RenderFlowControl validateRendererInput(IRenderer renderer,RenderFlowControl nextFlow) {
		logger.debug("->validateRendererInput"); //$NON-NLS-1$    
		nextFlow = validateAction(renderer,nextFlow);
		logger.debug("<-validateRendererInput nextFlow = " + nextFlow.name()); //$NON-NLS-1$     	   	
		return nextFlow;
	}
	private IRenderer buildActionOptionsRenderer() {
		logger.debug("->buildActionOptionsRenderer"); //$NON-NLS-1$    
		ListBoxRender renderer = new ListBoxRender();
		String label = getActionLabel();
		// The DELETE_BACKUP action name is shown with the label "Delete Backup"; any other action
		// shows its own value as the label.
		if(label.equals(AppAction.DELETE_BACKUP.getActionName())) {
			label = "Delete Backup"; //$NON-NLS-1$
		}
		renderer.setLabel(label);
			renderer.setOptions(getActionOptions());	
		
		String defaultValue = application.getUserInput("action").getValue(); //$NON-NLS-1$
		// When the current action value is not found among the options, index 1 is used as the
		// default.
		int defaultIndex = renderer.getIndexByName(defaultValue);
		if(defaultIndex == -1)
			defaultIndex = 1;
		
		renderer.setDefaultValue(String.valueOf(defaultIndex));
		renderer.setInput(getApplication().getUserInput("action")); //$NON-NLS-1$
		logger.debug("<-buildActionOptionsRenderer"); //$NON-NLS-1$
		return renderer;
	}
	
	private String getActionLabel(){
		logger.debug("->getActionLabel"); //$NON-NLS-1$
		StringBuilder buffer = new StringBuilder();
		buffer.append(application.getUserInput("action").getValue()); //$NON-NLS-1$
		logger.debug("<-getActionLabel"); //$NON-NLS-1$
		return buffer.toString();
	}

	private String[] getActionOptions() {
		logger.debug("->getActionOptions"); //$NON-NLS-1$
		List<String> optionsName = new ArrayList<String>();		
		// The only option is the action value itself, so the list never has more than one entry.
		optionsName.add(application.getUserInput("action").getValue()); //$NON-NLS-1$
		logger.debug("<-getActionOptions"); //$NON-NLS-1$
		return optionsName.toArray(new String[optionsName.size()]);
	}
	

	public RenderFlowControl validateAction(IRenderer renderer,RenderFlowControl nextFlow) {
		logger.debug("->validateAction"); //$NON-NLS-1$
		// Renderers with any other name pass through with nextFlow unchanged.
		if(renderer.getName().equals(RENDER_LISTBOX_ACTION)) {
			boolean isSilentInstall = application.getContext().isSilentInstall();
			IStatus status = application.validateAction().getStatus();
			if(!status.isOK()){
				// A failed status marks the renderer invalid with the status message and returns
				// RENDER_INVALID; only in a silent install is it also recorded as a detailed
				// error.
				renderer.setInvalidInput(true,status.getMessage());
				nextFlow = RenderFlowControl.RENDER_INVALID;
				if(isSilentInstall){
					CoreUtil.markDetailedError(status, -1);
				}
				
			}
			// Follow-up pages are inserted only after a successful validation.
			if (status.isOK()) {
				// insertPage places the new page right after this one, so it is the next page
				// shown; actions other than these three insert nothing.
				AppAction action = application.getContext().getAction();
				if (action == AppAction.UTILITY_PASSWORD_ENCRYPTION) {
					insertPage(new PasswordEncryptPage(isSilentInstall));
				}
				else if (action == AppAction.CREATE_INVENTORY) {
					insertPage(new CreateInventoryFilePage(isSilentInstall));
				}
				else if (action == AppAction.DELETE_BACKUP) {
					insertPage(new DeleteBackupPage(isSilentInstall));
				}
			}
		}
		logger.debug("<-validateAction"); //$NON-NLS-1$
		return nextFlow;
	}
}
