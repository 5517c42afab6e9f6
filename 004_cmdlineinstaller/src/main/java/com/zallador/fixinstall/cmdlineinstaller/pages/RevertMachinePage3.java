/*
 * Shows the resolved fix tree for the chosen revert session, taken from resolveFixTree rather than
 * the unresolved tree used on the previous page, under an instruction heading bound to that
 * session. It relies on the "selectedSession" session parameter set by the session menu, and
 * passes every renderer flow through unchanged.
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
import com.zallador.fixinstall.framework.IFixTree;

import org.eclipse.osgi.util.NLS;

public class RevertMachinePage3 extends AbstractFixPage
{

	private static final String RENDER_FIX_TREE = Messages.TimeMachinePage_FIX_TREE;

	public RevertMachinePage3(boolean silent)
	{
		super(silent);
	}

	@Override
	public void buildPage()
	{
		logger.debug("->buildPage");
		addRenderer(buildSelectedSessionFixTree(), RENDER_FIX_TREE);
		logger.debug("<-buildPage");
	}

	public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow)
	{
		return nextFlow;
	}

	private IRenderer buildSelectedSessionFixTree()
	{
		logger.debug("->buildSelectedSessionFixTree");
		AppResponse.ResolvedTree resp = application.resolveFixTree();
		IFixTree fixTreeExtended = resp.getFixTree();
		fixTreeExtended.refreshIndex();
		TreeBoxRender renderer = new TreeBoxRender(CoreUtil.cloneTree(fixTreeExtended), ProvisionAction.REVERT);
		Session session = (Session) application.getSessionParam("selectedSession");
		// The tree box is told whether the session can be reverted, the same flag the previous
		// page's tree box receives.
		renderer.setAvailableSession(session.isAvailable());
		renderer.setLabel(NLS.bind(Messages.Cmdline_TimeMachine_Instuction_Label, new Object[]{ session }));
		logger.debug("<-buildSelectedSessionFixTree");
		return renderer;
	}
}
