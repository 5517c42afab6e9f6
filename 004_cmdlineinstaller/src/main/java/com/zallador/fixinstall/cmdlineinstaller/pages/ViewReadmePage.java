/*
 * Shows the readme of the one fix selected in a fix tree as a paged console view. buildPage loads
 * the readme text on first use and puts its first page into a label renderer. It then picks a
 * backward-only navigation bar or a more/back/exit bar, depending on whether that page already
 * reached the end. When the user enters M, validateRendererInput reads standard input itself and
 * prints further pages until B, X or H is typed, then leaves the page. The reader, the EOF flag
 * and the fix name and version are state shared by these steps, and setTree must run before
 * buildPage.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.ConfigSession;
import com.zallador.fixinstall.cmdlineinstaller.Constants;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.LabelRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.NavBarRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.FileUtil;
import com.zallador.fixinstall.framework.IFixTree;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class ViewReadmePage extends AbstractFixPage {

	private static final String RENDERER_LABLE = "rendered_vew_label";

	private static final String RENDERER_NAVBAR_BACK_EXIT = "rendered_navbar_back_exit";

	/**
	 * Printed after every page; buildPage replaces this starting text with the navigation bar's
	 * message.
	 */
	private String menu = "M) More Enter B) Back X) Exit";

	/**
	 * Whole readme, loaded once; null means not loaded yet, which is how getNextReadmeTextPage
	 * knows to load it and open the reader.
	 */
	private String readmeText = null;
	private int currentPage = 0;
	/**
	 * Set when the reader runs out of lines or loading fails; from then on getNextReadmeTextPage
	 * returns null without reading.
	 */
	private boolean textEOF = false;
	/**
	 * Line reader over readmeText, opened for the first page and closed at end of text or when the
	 * page is left.
	 */
	private BufferedReader in = null;
	
	private IFixTree fTree;
	private String fixDisplayName = null;
	private String fixVersion = null;
	
	/**
	 * Lines per page, replaced by the configured value in buildPage.
	 */
	private int readmeLinePerPage = 16;
	
	public ViewReadmePage(boolean silent) {
		super(silent);		
	}
	
	public boolean isTextEOF() {
		return textEOF;
	}

	@Override
	protected void buildPage() {
		
		AppContext context = application.getContext();
		ConfigSession configSession = context.getConfigSession();
		
		// Read before the first page is built below, so the configured size applies from page one.
		this.readmeLinePerPage = configSession.getReadmeLinePerPage();
		
		// Building this renderer consumes the first readme page, so textEOF is already current for
		// the navigation choice that follows.
		IRenderer render = buildDirOrZipTargetRenderer();
		addRenderer(render, RENDERER_LABLE);

		if ( this.textEOF ) {
			addRenderer(new NavBarRender("backward"), RENDERER_NAVBAR_BACK_EXIT);
		} else {
			addRenderer(new NavBarRender("more_back_exit"), RENDERER_NAVBAR_BACK_EXIT);
		}

		this.menu = NavBarRender.getMoreBackwardMessage(); 
	}
	

	@Override
	public RenderFlowControl validateRendererInput(IRenderer renderer,
			RenderFlowControl nextFlow) {
		
		String strInputValue = renderer.getInputValue();
		
		// M hands control to a loop that reads standard input directly instead of returning to the
		// renderer for each key.
		if ( "M".equalsIgnoreCase(strInputValue)) {
			
			showTextPage();

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				
				while (true) {
	
					// A null from readLine, when standard input is closed, ends the paging loop.
					String strReadLine = reader.readLine();
					if (strReadLine == null) {
						break;
					}
					strReadLine = strReadLine.trim();

					if( "B".equalsIgnoreCase( strReadLine )) {
						
						strInputValue = "B";
						break;
						
					} else if ("X".equalsIgnoreCase(strReadLine)) {
						strInputValue = "X";
						break;
					} else if ("H".equalsIgnoreCase(strReadLine)) {
						strInputValue = "H";
						break;						
					} else {
						// Any other line, a bare Enter included, prints the next page; after the
						// end each such line prints the end notice and menu again.
						showTextPage();
					}
				}
				
			} catch (IOException e) {
				logger.err(getClass(), Messages.ViewReadmePage_EXC_SHOWING_README, e);
			}
		}
		
		// Reached from the paging loop and from a direct answer; each of these three exits removes
		// this page from the previous page and closes the reader before returning its flow.
		if ( "B".equalsIgnoreCase( strInputValue ) ) {
			
			this.getPreviousPage().removePage(this);			
			this.close();
			
			return RenderFlowControl.PAGE_PREVIOUS;
		
		} else if( "H".equalsIgnoreCase( strInputValue ) ) {
			
			this.getPreviousPage().removePage(this);			
			this.close();
			
			return RenderFlowControl.PAGE_HOME;		
		
		} else if ( "X".equalsIgnoreCase( strInputValue ) ) {
			
			this.getPreviousPage().removePage(this);						
			this.close();
			
			return RenderFlowControl.EXIT;
		} else {
			// Any other answer, including M when standard input closed, passes the renderer's flow
			// through unchanged.
			return nextFlow;
		}
	}
	
	/**
	 * Prints the next page, or the end notice when there is none, then the menu without a newline
	 * so the answer is typed on the same line.
	 */
	public void showTextPage() {
		
		String strNextReadmePage = getNextReadmeTextPage();

		if (strNextReadmePage == null) {
			
			System.out.println(Constants.NEW_LINE);
			System.out.println(Messages.ViewReadmePage_README_END);
			System.out.println(Constants.NEW_LINE);
			System.out.print(menu);

		} else {
			System.out.println(Constants.NEW_LINE);
			System.out.println(strNextReadmePage);
			System.out.println(Constants.NEW_LINE);
			System.out.print(menu);
		}
	}
	
	/**
	 * Builds one page: a banner with fix name and version, up to readmeLinePerPage lines, then a
	 * closing rule. With 40 lines and 16 per page, calls give 16, 16 and 8 lines, the third
	 * setting textEOF; the fourth returns null. With exactly 32 lines the third call hits EOF at
	 * once and returns null.
	 */
	private String getNextReadmeTextPage() {
		
		if (this.textEOF) {
			return null;
		}

		StringBuilder sb = new StringBuilder(254);
		
		if (this.readmeText == null) {
			
			IStatus result = loadReadmeText();
			
			// A failed load prints the status message and marks EOF so later calls do not try to
			// load again.
			if (!result.isOK()) {
				
				System.out.println(result.getMessage());
				this.textEOF = true;
				
				return null;
			}
			
			// Created only for the first page; later calls reuse it, so reading resumes where the
			// last page stopped.
			this.in = new BufferedReader(new StringReader(this.readmeText));
		}
		
		sb.append("===============================================================================")
				.append(CoreUtil.getLineSeparator())
				.append(Messages.ViewReadmePage_SHOW_README + fixDisplayName + " " + fixVersion)
				.append(CoreUtil.getLineSeparator())
				.append("===============================================================================")
				.append(CoreUtil.getLineSeparator())
				;
		
		this.currentPage++;

        boolean booHasLines = false;
		for (int i = 0; i < this.readmeLinePerPage; i++) {
			try {
				
				String strReadLine = in.readLine();
				
				if ( strReadLine == null ) {
					
					this.textEOF = true;				
					close();
					break;
					
				} else {
					booHasLines = true;
					sb.append(strReadLine);
					sb.append(CoreUtil.getLineSeparator());
				}
				
			} catch (IOException e) {
				
				// A read error is logged and the loop goes on to the next line slot.
				logger.err(getClass(), Messages.ViewReadmePage_EXC_SHOWING_README + fixDisplayName + " " + fixVersion, e);
			}
		}
		
		// A banner with no lines is not a page; null lets callers show the end notice instead.
		if ( !booHasLines ) {
			return null;
		}
		
		sb.append("===============================================================================");		
		return sb.toString();		
	}
	
	/**
	 * Called at end of text and again when leaving the page, so it can run more than once.
	 */
	public void close() {
		
		try {
			
			if ( in != null ) {
				in.close();
			}
			
		} catch (Exception e) {
			logger.err(getClass(), "Exception closing the BufferedReader: ", e);
		}		
	}

	/**
	 * Loads the single selected fix's readme and records its display name and version for the
	 * banner. Zero or several selected fixes give an error status before any download. A missing
	 * file or a failed read also gives an error status; otherwise OK.
	 */
	private IStatus loadReadmeText() {

		AppContext context = application.getContext();

		IFixTree fixTree = fTree;

		Collection<IInstallableUnit> lstSelectedFixesIus = CoreUtil.getSelectedFixesIus(fixTree);
		if (lstSelectedFixesIus.size() != 1) {
			
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller",
					Messages.ViewReadmePage_SELECT_ONE_FIX_TO_SHOW_README);
		}
		
		CoreUtil.downloadReadmes(lstSelectedFixesIus, context);

		// The size check above means this loop runs once.
		for( Iterator iterator = lstSelectedFixesIus.iterator(); iterator.hasNext(); ) {
			IInstallableUnit iu = (IInstallableUnit) iterator.next();

			String strFixName = iu.getId();
			fixVersion = iu.getVersion().toString();
			fixDisplayName = CoreUtil.getFixDisplayName(iu);

			String empowerFixId = CoreUtil.getFixEmpowerIdName(iu);

			File fileReadmeFile = CoreUtil.getReadmeFile(fixDisplayName, strFixName, fixVersion, empowerFixId, context);

			if (!fileReadmeFile.exists()) {
				
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller",
						Messages.bind(Messages.ViewReadmePage_MISSING_README, fixDisplayName, fixVersion));
			}

			// A read failure here is logged and leaves readmeText null, which is returned as an
			// error status.
			loadReadmeText(fileReadmeFile);
			if (this.readmeText == null) {
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller",
						Messages.ViewReadmePage_EXC_LOAD_README + fileReadmeFile.getAbsolutePath());
			}

		}
		
		return new Status(IStatus.OK, "com.zallador.fixinstall.cmdlineinstaller", "OK");		
	}

	/**
	 * Reads the whole file as UTF-8, clearing readmeText first so a failed read leaves null for
	 * the caller to detect; both streams are closed in finally.
	 */
	private void loadReadmeText(File fileReadmeFile) {
		this.readmeText = null;

		FileInputStream fis = null;
		ByteArrayOutputStream baout = null;

		try {

			fis = new FileInputStream(fileReadmeFile);
			baout = new ByteArrayOutputStream();
			FileUtil.copyStream(fis, baout);
			this.readmeText = new String(baout.toByteArray(), StandardCharsets.UTF_8);

		} catch (IOException e) {
			
			logger.err(getClass(), Messages.ViewReadmePage_EXC_LOAD_README + fileReadmeFile.getAbsolutePath(), e);

		} finally {
			
			if (fis != null) {
				
				try {
					fis.close();
				} catch (IOException e) {
					logger.err(getClass(), Messages.ViewReadmePage_EXC_CLOSING_IS, e);
				}
			}
			
			if (baout != null) {
				try {
					
					baout.close();
				} catch (IOException e) {
					logger.err(getClass(), Messages.ViewReadmePage_EXC_CLOSING_IS, e);
				}
			}
		}
	}
	
	/**
	 * An empty label is used when there is no page, as after a load error whose message was
	 * already printed.
	 */
	private IRenderer buildDirOrZipTargetRenderer() {

		logger.debug("->buildDirOrZipTargetRenderer");

		LabelRender renderer = new LabelRender();
		String strTextOnePageLines = getNextReadmeTextPage();

		if (strTextOnePageLines == null) {
			strTextOnePageLines = "";
		}

		renderer.setLabelValue(strTextOnePageLines);

		logger.debug("<-buildDirOrZipTargetRenderer");

		return renderer;
	}
	
	/**
	 * Needed before buildPage, since loading the readme reads the selected fixes from this tree.
	 */
	public void setTree(IFixTree tree) {
		this.fTree = tree;		
	} 	
}
