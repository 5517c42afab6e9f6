/*
 * Shows the fix tree for the session chosen on the session menu as a REVERT tree box. Its heading
 * depends on whether that session is the current one and whether the tree has any fixes. buildPage
 * reads the "selectedSession" session parameter into a static field that validateRendererInput
 * later consults, so the page must be built before its input is checked.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.renderer.TreeBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.revert.Session;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.IUsPropertiesConstants;
import com.zallador.fixinstall.framework.IFixTree;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class RevertMachinePage2 extends AbstractFixPage implements IUsPropertiesConstants
{
	private static final String RENDER_FIX_TREE = Messages.TimeMachinePage_FIX_TREE;
	/**
	 * Static, so all instances share the session most recently read by
	 * buildSelectedSessionFixTree.
	 */
	private static Session selectedSession ;
	
	public RevertMachinePage2(boolean silent) 
	{
		super(silent);
	}
	
	public void buildPage()
	{
		logger.debug("->buildPage");
		addRenderer(buildSelectedSessionFixTree(), RENDER_FIX_TREE);
		logger.debug("<-buildPage");
	}
	
	public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow)
	{
		logger.debug("->validateRendererInput");
		if (renderer.getName().equals(RENDER_FIX_TREE))
		{
			logger.debug("->validateRendererInput" + RENDER_FIX_TREE);
			String userInput = renderer.getInputValue();
			// Answering N, in either case, is refused with RENDER_INVALID when the session is not
			// revertable; every other answer keeps nextFlow.
			if ("N".equalsIgnoreCase(userInput) && !selectedSession.isAvailable())
			{
				nextFlow = RenderFlowControl.RENDER_INVALID;
			}
		}
		return nextFlow;

	}
	
	private IRenderer buildSelectedSessionFixTree()
	{
		logger.debug("->buildSelectedSessionFixTree");
		AppResponse.Tree resp = application.getFixTree(new NullProgressMonitor());
		IFixTree fixTree = resp.getFixTree();
		// refreshIndex runs before the tree is cloned and before getIndexedNodes is counted for
		// the heading.
		fixTree.refreshIndex();
		TreeBoxRender renderer = new TreeBoxRender(CoreUtil.cloneTree(fixTree), ProvisionAction.REVERT);
		selectedSession = (Session) application.getSessionParam("selectedSession");
		renderer.setAvailableSession(selectedSession.isAvailable());
		String label;
		// The current session gets its own heading. Otherwise, one or zero indexed nodes selects
		// the without-fixes text and more nodes the not-current text, each filled with the session
		// object.
		if (selectedSession.isCurrent())
			label = Messages.Cmdline_TimeMachine_Current_Session;
		else if (fixTree.getIndexedNodes().size() <= 1)
		{
			label = NLS.bind(Messages.Cmdline_TimeMachine_Session_WithoutFixes, new Object[]{ selectedSession });
		}
		else
			label = NLS.bind(Messages.Cmdline_TimeMachine_NotCurrent_Session, new Object[]
			{ selectedSession });
		renderer.setLabel(label);
		logger.debug("<-buildSelectedSessionFixTree");
		return renderer;
	}
}
