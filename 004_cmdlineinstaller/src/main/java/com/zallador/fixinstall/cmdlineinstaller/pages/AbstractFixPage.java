/*
 * Drives one page of the command-line installer as a chain of renderers. A subclass's buildPage
 * registers renderers through addRenderer, which links each one to the renderer added before it
 * and indexes it by name. render then walks that chain, following the RenderFlowControl each
 * renderer returns, until a page-level or exit value appears. After the walk, validate runs for a
 * forward move, and any invalid-input flag on the page is reported: as an error in a silent
 * install, or as a prompt otherwise. The class also splices pages into the doubly linked page
 * sequence and shows OK, OK/Cancel and Yes/No dialogs, feeding preset answers to them in silent
 * mode.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.cmdlineinstaller.Constants;
import com.zallador.fixinstall.cmdlineinstaller.renderer.DialogRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixDialog.Response;
import com.zallador.fixinstall.framework.IFixDialog.Type;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 *This is an abstract class represents a page 
 */
public abstract class AbstractFixPage implements IFixPage {
	
	/**
	 * Error text recorded when the page is marked invalid without a reason during a silent
	 * install.
	 */
	private static final String SOMETHING_WENT_WRONG = "Something went wrong."; //$NON-NLS-1$

	public static final String DATA_PROVRESPONSE = "data_provResponse"; //$NON-NLS-1$
	/**
	 * list of renderers for this page
	 */
	protected List<IRenderer> renderers = new ArrayList<IRenderer>();


	/**
	 * a map of renderers by their names. mapping of string name to IRenderer. 
	 */
	protected Map<String, IRenderer> rendererByName = new HashMap<String, IRenderer>();

	/**
	 * previous page in sequence 
	 */
	protected IFixPage previousPage = null;
	/**
	 * next page in sequence 
	 */
	protected IFixPage nextPage = null;
	/**
	 * if the page has invalid input
	 */
	protected boolean invalidInput;
	/**
	 * reason the page is invalid 
	 */
	protected String invalidReason;

	/**
	 * Must be set through setApplication before render or addRenderer run, since both use it or
	 * the logger taken from it.
	 */
	protected IFixApplication application  = null;

	protected IFixLogger logger = null;

	protected String nextRenderName;

	/**
	 * Decides whether dialogs take their answer from the dialog's silent mode response instead of
	 * from standard input.
	 */
	protected boolean silent = false;

	/**
	 * Refreshed from the application context at the start of each render, before buildPage, so
	 * subclasses can read it while building.
	 */
	protected ProvisionAction provisionAction;

	/**
	 * Static, so a single map is shared by every page instance rather than held per page.
	 */
	protected final static Map<String,Object> data = new HashMap<String,Object>();

	protected AbstractFixPage (boolean _silent) {
		this.silent = _silent;
	}

	@Override
	public void setSilent(boolean _silent)
	{
		this.silent = _silent;
	}

	@Override
	public RenderFlowControl render() {
		logger.debug("->render");
		boolean stop = false;          
		// Start from an empty chain so that renderers from an earlier visit to this page are not
		// linked or rendered again.
		renderers = new ArrayList<IRenderer>();          
		provisionAction = application.getContext().getProvisionAction();                   
		buildPage();               
		// A page that adds no renderers is passed over with PAGE_NEXT, skipping both validation
		// and invalid-input handling.
		if(!renderers.isEmpty()){
			IRenderer bootstrap = renderers.get(0);                   
			IRenderer current = bootstrap;                   
			RenderFlowControl nextFlow;                   
			// Each pass renders current and maps the returned value to the next renderer; a value
			// that is neither handled below nor a stop value leaves current unchanged, so the same
			// renderer is shown again.
			do{                       
				nextFlow = current.render();                       
				if(nextFlow == RenderFlowControl.RENDER_NEXT ){                           
					if(current.getNextRenderer() != null){                               
						current = current.getNextRenderer();                           
					}else{                               
						// Moving forward from the last renderer in the chain becomes a move to the
						// next page.
						nextFlow = RenderFlowControl.PAGE_NEXT;                           
					}                       
				}else if(nextFlow == RenderFlowControl.RENDER_BACK){                           
					// Relies on current having a previous renderer, since addRenderer leaves the
					// first renderer's previous link null.
					current = current.getPreviousRenderer();                       
				}else if(nextFlow == RenderFlowControl.RENDER_INVALID){
					// In silent mode the error is recorded and the page is left;
					// otherwise the current renderer is shown again.
					if(application.getContext().isSilentInstall()) {                              
						CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller","Invalid page"), -1);
						nextFlow = RenderFlowControl.PAGE_INVALID;
					} else {                           
						nextFlow = RenderFlowControl.RENDER_INVALID;
					}                       
				}else if(nextFlow == RenderFlowControl.RENDER_NAME){                           
					nextFlow = RenderFlowControl.RENDER_NAME;                           
					// Jumps to the renderer registered under nextRenderName, which must be set
					// through setNextRenderName before RENDER_NAME is returned and must match a
					// name passed to addRenderer.
					current = rendererByName.get(nextRenderName);                                           
				}
				// Only these five values end the walk; RENDER_NAME, RENDER_BACK and an interactive
				// RENDER_INVALID keep looping.
				stop = nextFlow == RenderFlowControl.PAGE_NEXT ||
						nextFlow == RenderFlowControl.PAGE_PREVIOUS ||
						nextFlow == RenderFlowControl.PAGE_INVALID ||
						nextFlow == RenderFlowControl.EXIT ||
						nextFlow == RenderFlowControl.PAGE_HOME;
			}while(!stop);
			// page input is validated only when moving to the next page
			if(nextFlow == RenderFlowControl.PAGE_NEXT) {
				nextFlow = validate(nextFlow);
			}
			// The flag is checked on every exit from the loop, not only after validate, so a flag
			// set through setInvalidInput while rendering is handled here too.
			if(invalidInput){                   
				if(application.getContext().isSilentInstall()){
					if(invalidReason == null)
						CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller",SOMETHING_WENT_WRONG), -1);
					else
						CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller",invalidReason), -1);
					// A silent install ends here with EXIT instead of returning the flow computed
					// above.
					return RenderFlowControl.EXIT;
				} else {
					// For example, a reason "Path not found" prints that text, a newline and then
					// the prompt; with no reason, only the prompt is printed.
					String msg = invalidReason != null ? invalidReason+'\n'+Messages.CmdLine_Invalid_Input_Prompt : Messages.CmdLine_Invalid_Input_Prompt;
					System.out.println(Constants.NEW_LINE+msg);
					BufferedReader reader = null;
					try{                           
						reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
						// Waits for one line so the message stays visible; the text read is
						// ignored.
						reader.readLine();
					}catch(Exception e){
						logger.error(e.getMessage(), e);
					}
					// Both flags are cleared so the next render of this page starts valid; the
					// flow computed above is still returned.
					invalidInput = false;
					invalidReason = null;
				}                   
			}
			logger.debug("<-render"); //$NON-NLS-1$           
			return nextFlow;               
		}else{                   
			logger.debug("<-render"); //$NON-NLS-1$                   
			return RenderFlowControl.PAGE_NEXT;               
		}    
	}
	/**
	 * adds the renders to the page to be rendered
	 * @param renderer renderer to be added
	 * @param name name of the renderer
	 */
	protected void addRenderer(IRenderer renderer ,String name) {
		logger.debug("->addRenderer"); //$NON-NLS-1$    
		// The first renderer gets no previous link; each later one is linked both ways to the
		// current tail, so the order of addRenderer calls is the render order.
		if(renderers.isEmpty()){                   
			renderer.setPreviousRenderer(null);                   
		}else{                   
			renderer.setPreviousRenderer(renderers.get(renderers.size() - 1));                  
			renderers.get(renderers.size() - 1).setNextRenderer(renderer);               
		} 
		renderer.setPage(this);//set the current page to note who is rendering       
		renderer.setName(name);               
		renderers.add(renderer);
		// A duplicate name replaces the map entry, but both renderers stay in the list.
		rendererByName.put(name, renderer);
		logger.debug("<-addRenderer"); //$NON-NLS-1$    
	}

	@Override
	public IFixPage getPreviousPage() {
		return previousPage;
	}

	@Override
	public void setPreviousPage(IFixPage previousPage) {
		this.previousPage = previousPage;
	}

	@Override
	public IFixPage getNextPage() {
		return nextPage;
	}

	@Override
	public void setNextPage(IFixPage nextPage) {
		this.nextPage = nextPage;
	}

	@Override
	public IRenderer getRenderer (String key) {
		return rendererByName.get(key);
	}

	@Override
	public boolean isInvalidInput() {
		return invalidInput;
	}

	@Override
	public void setInvalidInput(boolean _invalid, String _reason) {
		this.invalidInput = _invalid;
		this.invalidReason = _reason;
	}

	@Override 
	public String getInvalidInputReason() {
		return this.invalidReason;
	}

	@Override
	public void setApplication(IFixApplication _application) {
		this.application = _application;
		// The logger comes from the application here, so setApplication must run before any method
		// that logs.
		this.logger = application.getLogger();
	}

	@Override
	public IFixApplication getApplication() {
		return this.application;
	}

	@Override
	public String getNextRenderName() {
		return nextRenderName;
	}

	@Override
	public void setNextRenderName(String nextRenderName) {
		this.nextRenderName = nextRenderName;
	}   
	/**
	 * adds renderers to the page 
	 */
	protected abstract void buildPage();

	@Override
	public RenderFlowControl postPageRendering(RenderFlowControl nextFlow) {
		return nextFlow;
	}
	@Override
	public boolean isSilent() {
		return silent;
	}


	@Override
	public RenderFlowControl validate(RenderFlowControl nextFlow) {
		// The default returns the flow unchanged; render calls this only when leaving forward with
		// PAGE_NEXT.
		return nextFlow;
	}
	@Override
	public void insertPage(IFixPage pageToInsert) {
		logger.debug("->insertPage"); //$NON-NLS-1$    	
		// Splices pageToInsert between this page and its current next page; this page must already
		// have a next page, because origNextPage is dereferenced. For example, A→C becomes A→B→C
		// after A.insertPage(B).
		IFixPage origNextPage = getNextPage();
		setNextPage(pageToInsert);
		pageToInsert.setNextPage(origNextPage);
		origNextPage.setPreviousPage(pageToInsert);
		pageToInsert.setPreviousPage(this);
		// An inserted page inherits this page's application only when it has none, which also
		// gives it a logger.
		if(pageToInsert.getApplication() == null){
			pageToInsert.setApplication(getApplication());
		}   	
		logger.debug("<-insertPage"); //$NON-NLS-1$    	
	}
	@Override
	public void removePage(IFixPage toRemove) {
		logger.debug("->removePage"); //$NON-NLS-1$    	    	
		// Joins the two neighbours of toRemove to each other; toRemove keeps its own links, and
		// both neighbours must be non-null.
		IFixPage prevPage = toRemove.getPreviousPage();
		IFixPage nextPage = toRemove.getNextPage();
		prevPage.setNextPage(nextPage);
		nextPage.setPreviousPage(prevPage);
		logger.debug("<-removePage"); //$NON-NLS-1$    	
	}

	/**
	 * Open an Application Dialog
	 *     Dialog types: 
	 *         OK - Displays "OK" button and waits for user input for Ok button
	 *         OK_CANCEL - Displays an OK and Cancel choices on application dialog
	 *         YES_NO - Displays an YES and No choices on application dialog
	 * @param dialog IFixDialog to display
	 * @return Dialog response to the dialog
	 */
	public Response showAppDialog(IFixDialog dialog){
		return showAppDialog(dialog, null);
	}

	/**
	 * The label is printed before the message only for OK dialogs; the other dialog types ignore
	 * it.
	 */
	public Response showAppDialog(IFixDialog dialog, String label){
		logger.debug("->showAppDialog"); //$NON-NLS-1$    	
		BufferedReader reader = null;
		if(dialog.getType() == Type.OK){
			DialogRenderer renderer = new DialogRenderer(dialog.getMessage(), DialogRenderer.Type.OK);
			StringBuilder message = new StringBuilder();
			if(label != null) {
				message.append(label);
				message.append('\n');
			}
			message.append(renderer.getRenderMessage());
			System.out.print(message.toString());                   
			// In silent mode, a preset answer is read instead of waiting on standard input; any
			// line, and even a read failure, still yields OK.
			reader = getSilentDialogReader(dialog);
			try{
				if(reader == null) {
					reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				}
				reader.readLine();
			}catch(Exception e){
				logger.error(e.getMessage(), e);
			}
			logger.debug("<-showAppDialog"); //$NON-NLS-1$    	
			return Response.OK;
		}else if(dialog.getType() == Type.OK_CANCEL){
			DialogRenderer renderer = new DialogRenderer(dialog.getMessage(), DialogRenderer.Type.OK_CANCEL);
			System.out.print(renderer.getRenderMessage());                   
			reader = getSilentDialogReader(dialog);
			String response = null;
			try{
				if(reader == null) {
					reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				}           		
				response = reader.readLine();
				if(response != null){
					response = response.trim();
					// Only a single c or C after trimming cancels. For example, " C " cancels,
					// while "cancel", an empty line, end of input or a read error all give OK.
					if(response.length() == 1 && (response.charAt(0) == 'c' || response.charAt(0) == 'C')){
						logger.debug("<-showAppDialog"); //$NON-NLS-1$    	
						return Response.CANCEL;
					}
				}
			}catch(Exception e){
				logger.error(e.getMessage(), e);
			}
			logger.debug("<-showAppDialog"); //$NON-NLS-1$    	
			return Response.OK;
		}else if(dialog.getType() == Type.YES_NO){
			Response dialogRes = null;
			// Repeats until exactly Y or N is read; end of stream or a read failure is taken as
			// NO.
			while(true){
				// The renderer and the silent reader are recreated on each pass, so a preset Y or
				// N ends the loop on the first pass, while a silent dialog without a preset falls
				// back to standard input.
				DialogRenderer renderer = new DialogRenderer(dialog.getMessage(), DialogRenderer.Type.YES_NO);
				System.out.print(renderer.getRenderMessage()); 
				reader = getSilentDialogReader(dialog);
				String response = null;
				try{
					if(reader == null) {
						reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
					}
					response = reader.readLine();
					if(response != null){
						response = response.trim();
						if(response.length() == 1 && (response.charAt(0) == 'Y' || response.charAt(0) == 'y')){
							dialogRes = Response.YES; 
							break;
						}else if(response.length() == 1 && (response.charAt(0) == 'N' || response.charAt(0) == 'n')){
							dialogRes = Response.NO;
							break;
						}
					}else{
						dialogRes = Response.NO;
						break;
					}
				}catch(Exception e){
					logger.error(e.getMessage(), e);
					dialogRes = Response.NO;
					break;
				}
			}
			logger.debug("<-showAppDialog"); //$NON-NLS-1$    	 	
			return dialogRes;
		}else{
			// Any dialog type other than the three handled above is rejected with an exception.
			throw new RuntimeException(Messages.NOT_SUPPORTED);
		}    	
	}
	/**
	 * In silent mode, returns a reader that supplies the dialog's preset
	 * silent mode response as user input.
	 * @param dialog
	 * @return BufferedReader with the preset answer, or null if the page is not
	 * silent or no matching response is set
	 */
	private BufferedReader getSilentDialogReader(IFixDialog dialog) {
		if(!isSilent())
			return null;
		Response response = dialog.getSilentModeResponse(); 
		if(dialog.getType() == Type.OK ){
			if(response != null && response== Response.OK)
				return new BufferedReader(new CharArrayReader("OK".toCharArray())); //$NON-NLS-1$
		}else if(dialog.getType() == Type.OK_CANCEL ){
			if(response != null && response== Response.CANCEL)
				return new BufferedReader(new CharArrayReader("C".toCharArray())); //$NON-NLS-1$
			else if(response != null && response== Response.OK)
				return new BufferedReader(new CharArrayReader("OK".toCharArray())); //$NON-NLS-1$
		} else if(dialog.getType() == Type.YES_NO ){
			if(response != null && response== Response.YES)
				return new BufferedReader(new CharArrayReader("Y".toCharArray())); //$NON-NLS-1$
			else if(response != null && response== Response.NO)
				return new BufferedReader(new CharArrayReader("N".toCharArray())); //$NON-NLS-1$
		}
		// A preset response that does not fit the dialog type, such as YES on an OK dialog, also
		// ends here with null, so the caller reads standard input instead.
		return null;
	}
}
