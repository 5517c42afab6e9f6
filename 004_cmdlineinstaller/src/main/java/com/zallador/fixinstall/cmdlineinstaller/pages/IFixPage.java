package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.framework.IFixApplication;

/**
 * The interface to be implemented by all pages in this wizard.
 */
public interface IFixPage {

	/**
	 * Renders the page.
	 * 
	 * @return A RenderFlowControl object to control the flow of the wizard.
	 */
	public RenderFlowControl render();

	/**
	 * Returns the page preceding this page in the wizard.
	 * 
	 * @return The previous page, null otherwise.
	 */
	public IFixPage getPreviousPage();

	/**
	 * Sets the page preceding this page in the wizard.
	 * 
	 * @param previous
	 *            The previous page.
	 */
	public void setPreviousPage(IFixPage previous);

	/**
	 * Gets the page after this page in the wizard.
	 * 
	 * @return The next page, null otherwise.
	 */
	public IFixPage getNextPage();

	/**
	 * Sets the page after this page in the wizard.
	 * 
	 * @param nextPage
	 *            The next page.
	 */
	public void setNextPage(IFixPage nextPage);

	/**
	 * Validates the user input at the given renderer.
	 * 
	 * @param renderer
	 *            The renderer to be validated.
	 * @param nextFlow
	 *            The next flow of control if the input is valid.
	 * @return The next flow of control if the input is invalid.
	 */
	public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow);

	/**
	 * Hook run after the page has been rendered. It receives the pending flow and returns the flow
	 * the wizard should follow.
	 */
	public RenderFlowControl postPageRendering(RenderFlowControl nextFlow);

	/**
	 * Returns the object whose class is IRenderer with a specific base name.
	 * 
	 * @param baseRendererName
	 *            The base name of the renderer.
	 */
	public IRenderer getRenderer(String baseRendererName);

	/**
	 * Determines if the user input is valid or not.
	 * 
	 * @return True if the input is invalid, false otherwise.
	 */
	public boolean isInvalidInput();

	/**
	 * Sets whether the user input on this page is valid or not.
	 * 
	 * @param b
	 *            True if invalid, false otherwise.
	 * @param errorMessage
	 *            The error message to be displayed for the invalid input.
	 */
	public void setInvalidInput(boolean b, String errorMessage);

	/**
	 * Returns the error message to be displayed for an invalid input page.
	 * 
	 * @return The error message.
	 */
	public String getInvalidInputReason();

	/**
	 * Sets the application.
	 * 
	 * @param application
	 *            The application object to be set.
	 */
	public void setApplication(IFixApplication application);

	/**
	 * Returns the application.
	 * 
	 * @return The application object.
	 */
	public IFixApplication getApplication();

	/**
	 * Sets the next rendering panel name.
	 * 
	 * @param nextRendererName
	 *            The next renderer name to be set.
	 */
	public void setNextRenderName(String nextRendererName);

	/**
	 * Returns the name of the next renderer to be displayed.
	 * 
	 * @return The next renderer name.
	 */
	public String getNextRenderName();

	/**
	 * Determines if the installer is being run in silent mode or not.
	 * 
	 * @return True if it is being run in silent mode, false otherwise.
	 */
	public boolean isSilent();

	/**
	 * Performs the logic necessary to navigate to the next page.
	 * 
	 * @param next
	 *            What the next control flow will be if this page is valid.
	 * @return What the next control flow is after processing this page.
	 */
	public RenderFlowControl validate(RenderFlowControl next);

	/**
	 * Sets whether the installer needs to be run in silent mode.
	 * 
	 * @param b
	 *            True if it is being run in silent mode, false otherwise.
	 */
	public void setSilent(boolean b);

	/**
	 * Inserts a new page after this page.
	 * 
	 * @param newPage
	 *            The new page.
	 */
	public void insertPage(IFixPage newPage);

	/**
	 * Removes the specified page.
	 * 
	 * @param toBeRemoved
	 *            The page to be removed.
	 */
	public void removePage(IFixPage toBeRemoved);

}
