/*
 * Provides the shared base for the installer's Swing page frames, with static state that every
 * page shares: the page stack, the current page index, the version and the last resized bounds.
 * Navigation pushes frames with insertFrame, and backButtonActionPerformed pops them and gives the
 * popped page the current window position. Dialog helpers first pull the frame back on screen and
 * then show a modal JOptionPane; in silent installs, isAllowedToShowDialog logs the message
 * instead, records exit code 50 and shuts down. SwingWorker factories run application work off the
 * event thread and feed progress text to a ProgressBarDialog.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.ConfigSession;
import com.zallador.fixinstall.app.FixProgressMonitor;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.SaveListFlag;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProgressListener;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.TreePath;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.swingworker.SwingWorker;

@SuppressWarnings("serial")
public abstract class UpdateManagerAbstractClass extends JFrame {

	/**
	 * Loaded once when the class initializes, so a wrong resource path here fails class loading
	 * for every page.
	 */
	protected static final Icon HOME_ICON = getIconImage("/com/zallador/fixinstall/guiinstaller/resources/icon_home.png"); //$NON-NLS-1$
	protected static final Icon HOME_ICON_BLACK = getIconImage("/com/zallador/fixinstall/guiinstaller/resources/icon_home_black.png"); //$NON-NLS-1$
	protected static final Icon SUCCESS_ICON = getIconImage("/com/zallador/fixinstall/guiinstaller/resources/icon-success-16.png"); //$NON-NLS-1$
	protected static final Icon ERROR_ICON = getIconImage("/com/zallador/fixinstall/guiinstaller/resources/icon-error.png"); //$NON-NLS-1$

	private static final String FIX_README_WARN_TEXT = Messages.UpdateManagerAbstractClass_16;
	
	private static final String FIX_CONTENT_WARN_TEXT = Messages.UpdateManagerAbstractClass_19;
	
	static final String PROCESSING_ACTIONS = Messages.UpdateManagerAbstractClass_0;
	static final String FIXES_ARE_DOWNLOADING = Messages.UpdateManagerAbstractClass_1;
	static final String ONE_OPERATION_REMAINING = Messages.UpdateManagerAbstractClass_2;
	
	/*
	 * Button texts
	 */
	private static final String NO2 = Messages.UpdateManagerAbstractClass_3;
	private static final String YES2 = Messages.UpdateManagerAbstractClass_4;
	private static final String CANCEL2 = Messages.UpdateManagerAbstractClass_5;
	
	/*
	 * Button map keys
	 */
	private static final String NO = Messages.UpdateManagerAbstractClass_6;
    private static final String YES = Messages.UpdateManagerAbstractClass_7;
    private static final String CANCEL = Messages.UpdateManagerAbstractClass_8;
    private static final String OK2 = Messages.UpdateManagerAbstractClass_9;
    
    private static final String THIS_HAPPEN_IN_LINES_DUMPED_BELOW = Messages.UpdateManagerAbstractClass_10;
    private static final String MARKING_EXIT_CODE = Messages.UpdateManagerAbstractClass_11;
    private static final String MESSAGE_IS_MISSING = Messages.UpdateManagerAbstractClass_12;

    private static final String DEPENDENCY_FIX_LIST = Messages.UpdateManagerAbstractClass_13;
    private static final String SAVE_LIST = Messages.UpdateManagerAbstractClass_14;
    private static final String OK = Messages.UpdateManagerAbstractClass_15;
    
	private static final long serialVersionUID = 1L;

	/* title of Update Manager */
	protected static final String SOFTWARE_AG_UPDATE_MANAGER =  Messages.UpdateManagerAbstractClass_16_wl;
	protected static final String UPDATE_MANAGER_TITLE = Messages.UpdateManagerAbstractClass_17_wl;
	
	protected IFixApplication application;
	protected IFixLogger logger;
	/**
	 * Back stack of visited pages shared by all frames; the last element is the page that the Back
	 * button returns to.
	 */
	private static List<UpdateManagerAbstractClass> pages = new ArrayList<UpdateManagerAbstractClass>();
	private static int currentPage = 0;

	/**
	 * Static text buffers shared across pages; none of the methods in this class read or write
	 * them.
	 */
	static StringBuilder selectedFixesText;
	static StringBuilder relatedFixesText;

	static String version;

	/**
	 * Stores the application and its logger, then wires the window, keyboard and resize listeners
	 * that every page needs; subclasses build their own content after this returns.
	 */
	public UpdateManagerAbstractClass(IFixApplication application) {
		this.application = application;
		this.logger = application.getLogger();
		/* closing is handled by the window listener */
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		/* window listener */
		WindowListener listener = new WindowAdapter() {
			// Hands the first opening of the window to the subclass through onWindowOpen.
			public void windowOpened(WindowEvent event) {
				if (event.getID() == WindowEvent.WINDOW_OPENED) {
					onWindowOpen();
				}
			}
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing with the window button asks for confirmation through
				// cancelButtonActionPerformed instead of disposing, which is why the default close
				// operation is DO_NOTHING_ON_CLOSE.
				cancelButtonActionPerformed();
			}
		};
		/* init hot key shortcuts */
		keyAdapterHot = new HotKeyAdapter();
		/* To support keyboard shortcuts. */
		this.addKeyListener(keyAdapterHot);
		/* add window listener */
		this.addWindowListener(listener);
		this.setResizable(false);
		this.setTitle(UPDATE_MANAGER_TITLE);
		
		// Tracks resizes so that the last bounds of any page are kept in the shared static
		// rectangle.
		this.addComponentListener(new ComponentListener() {
			
			@Override
			public void componentShown(ComponentEvent e) {
			}
			
			@Override
			public void componentResized(ComponentEvent e) {
				Component component  = e.getComponent();
				int y = component.getY();
				int x = component.getX();
				
				int iWidth =  component.getWidth();
				int iHeight =  component.getHeight();
				
				// Once any page fires a resize event, hasDefaultDimmension returns false for all
				// pages, because the rectangle is static.
				setNonDefaultDimmension(x, y, iWidth, iHeight);
			}
			
			@Override
			public void componentMoved(ComponentEvent e) {
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
				
			}
		});
		
	}

	/**
	 * Null until the first resize event; after that it holds the x, y, width and height from the
	 * most recent one.
	 */
	static Rectangle m_rectNonDefaultLocationSizeRectangle = null;

	/**
	 * Synchronized because resize events can replace the shared rectangle while another caller
	 * reads it.
	 */
	protected static synchronized void setNonDefaultDimmension(int x, int y, int iWidth, int iHeight) {
		m_rectNonDefaultLocationSizeRectangle = new Rectangle(x,y,iWidth,iHeight);
	}
	
	protected static  Rectangle  getNonDefaultDimmension() {
		return m_rectNonDefaultLocationSizeRectangle;
	}
	
	public static boolean hasDefaultDimmension() {
		return m_rectNonDefaultLocationSizeRectangle==null;
	}

	/**
	 * @return the currentPage
	 */
	public static int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Registers the hot key adapter on the given component.
	 * @param comp
	 */
	public void addDefaultKeyAdaptor(Component comp) {
		// Lets a page attach the Ctrl+Shift+Alt+F6 handler to child components that take keyboard
		// focus, since a key listener on the frame alone misses keys typed into focused children.
		comp.addKeyListener(keyAdapterHot);
	}
	
	public static void setCurrentPage(int currentPage) {
		UpdateManagerAbstractClass.currentPage = currentPage;
	}

	/**
	 * @return the pages
	 */
	public static List<UpdateManagerAbstractClass> getPages() {
		// Returns a read-only view, so callers must use insertFrame, getBackFrame, setPages or
		// restart to change the stack.
		return Collections.unmodifiableList(pages);
	}

	/**
	 * @param pages
	 *            the pages to set
	 */
	public static void setPages(List<UpdateManagerAbstractClass> pages) {
		UpdateManagerAbstractClass.pages = pages;
	}

	/**
	 * @return the version
	 */
	public static String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public static void setVersion(String version) {
		UpdateManagerAbstractClass.version = version;
	}

	public static void insertFrame(UpdateManagerAbstractClass frame) {
		// Pushes a page onto the back stack; the last page pushed is the first one returned by
		// getBackFrame.
		pages.add(frame);
	}
	
	/**
	 * Resets navigation to a fresh empty stack at page 0; frames that were already on the old
	 * stack are left as they are.
	 */
	public static synchronized void restart() {
		currentPage = 0;
		pages = new ArrayList<UpdateManagerAbstractClass>();
	}

	public static UpdateManagerAbstractClass getBackFrame() {
		// Pops the most recent page and throws IndexOutOfBoundsException on an empty stack, so
		// callers must check isEmpty first, as backButtonActionPerformed does.
		return pages.remove(pages.size() - 1);
	}

	public void cancelButtonActionPerformed() {
		// Shuts down only when the user confirms; answering No or closing the confirmation keeps
		// the installer running.
		if (displayOption(Messages.gui_20_wl)) {
			shutdownUIApp();
		}
	}

	public void displayDialog(String[] messages) {
		showDialog(messages, application);
	}

	/**
	 * shows message dialog or warning. In silent mode the message is logged
	 * instead, an error is marked and the application is shut down.
	 * 
	 * @param messages
	 *            String[], string array to pick up the string from
	 */
	public void showDialog(String[] messages, IFixApplication app) {

		// In silent mode this call has already shut the application down, so nothing after this
		// point may run.
		if (!isAllowedToShowDialog(messages, app))
			return;


		JPanel panel = GuiUtils.setupDialog("/com/zallador/fixinstall/guiinstaller/resources/icon-info.png", messages[0]); //$NON-NLS-1$

		adjustFrameToVisibleLocation();
		// The flag is cleared before the dialog is shown, so the Save list button appears only
		// once for each time the flag is set.
		if (SaveListFlag.SAVE_LIST_FLAG.getFlag()) {
			SaveListFlag.SAVE_LIST_FLAG.setFlag(false);
			Object[] options = { OK, SAVE_LIST };

			int valueSaveAsList = JOptionPane.showOptionDialog(getRootPane(), panel, UPDATE_MANAGER_TITLE,
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			// OK is the first option, index 0, which equals OK_OPTION. Any other result, Save list
			// (index 1) or closing the dialog (-1), opens the save flow below.
			if (valueSaveAsList == JOptionPane.OK_OPTION) {

				return;
			} else {

				fixInfoButtonActionPerformed();
			}
		} else {
			
		// Message dialog
		int valueOK = JOptionPane.showConfirmDialog(getRootPane(), panel, UPDATE_MANAGER_TITLE, JOptionPane.DEFAULT_OPTION,
		JOptionPane.INFORMATION_MESSAGE);
		if (valueOK == JOptionPane.OK_OPTION)
			return;
		}
			
	}

	/**
	 * Saves the fix list to a file chosen by the user and shows it.
	 */
	protected void fixInfoButtonActionPerformed() {
		// The chooser only offers the filter; the chosen path is used exactly as typed, so no
		// extension is added.
		JFileChooser chooser = new JFileChooser();
		FileFilter filter = new FileNameExtensionFilter(DEPENDENCY_FIX_LIST,  Messages.UpdateManagerAbstractClass_18);
		chooser.setFileFilter(filter);

		int choice = chooser.showSaveDialog(this);
		String filename = "";
		if (choice == JFileChooser.APPROVE_OPTION) {
			filename = chooser.getSelectedFile().getAbsolutePath();

			FileOutputStream fos = null;
			Writer fw = null;
			File fixInfoFile = new File(filename);
			try {
				fos = new FileOutputStream(fixInfoFile);
				// Writes the formatted fix tree as UTF-8, then builds the same text again for
				// display, so the viewer shows what the file holds.
				fw = new BufferedWriter(new OutputStreamWriter(fos, "UTF8")); //$NON-NLS-1$
				fw.write(application.getContext().getFixTree().toFormattedString());
				// Closing here flushes the buffered text to disk before the dialog opens; the
				// finally block then closes both streams again.
				fw.close();

				// The modal viewer dialog is titled with the saved path. If the write failed, the
				// IOException is logged and no dialog is shown.
				final DataDialog dialog = new DataDialog(this, true);
				dialog.setTitle(filename);
				dialog.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						dialog.dispose();
						// Returns focus to the frame that opened the viewer, so keyboard shortcuts
						// work again once it closes.
						dialog.getParent().requestFocus();
					}
				});
				dialog.setTxtData(application.getContext().getFixTree().toFormattedString());
				dialog.resetScrollBar();
				dialog.setLocationRelativeTo(this);
				dialog.setVisible(true);

			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			} finally {
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
				}

				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		}
	}

	public void displayScrollableDialog(String[] messages) {

		// Goes through the same silent-mode gate as showDialog, so silent installs never block on
		// this text area.
		if (!isAllowedToShowDialog(messages, application))
			return;

		adjustFrameToVisibleLocation();

		JTextArea textArea = new JTextArea();
		textArea.setText(messages[0]);
		textArea.setEditable(false);
		Font font = new Font("Verdana", Font.PLAIN, 11); //$NON-NLS-1$
		textArea.setFont(font);
		// A 15-row by 40-column area with line wrapping gives the scroll pane a fixed preferred
		// size, so long messages scroll instead of stretching the dialog.
		textArea.setRows(15);
		textArea.setColumns(40);
		textArea.setLineWrap(true);
		final JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setMinimumSize(new Dimension(400, 400));
		// scroll to the top once the dialog is shown

		SwingUtilities.invokeLater(() -> scrollPane.getVerticalScrollBar().setValue(0));

		JOptionPane.showConfirmDialog(getRootPane(), scrollPane, UPDATE_MANAGER_TITLE, JOptionPane.DEFAULT_OPTION,
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Static, so callers without a frame can use it. In silent mode it logs the first message, or
	 * a fallback text when that entry is null, records an error status with exit code 50, disposes
	 * all windows and returns false. Otherwise it returns true with no side effects.
	 */
	public static boolean isAllowedToShowDialog(String[] messages, IFixApplication app) {
		
		IFixLogger log = app.getLogger();
		if (app.isSilentInstall()) {
			
			String msg = messages[0] != null? messages[0] : MESSAGE_IS_MISSING;
			log.debug(msg);
			// The literal 50 is appended to the text, so the log line ends with the same code that
			// markDetailedError receives.
			log.debug(MARKING_EXIT_CODE+50);
			CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", msg), 50); //$NON-NLS-1$
			shutApplication();
			
			return false;
		}
	
		return true;
	}

	public static void logErrStackTrace(IFixLogger log) {
		// Logs a header and then every frame of the current thread's stack, each as its own error
		// entry; the first frames are Thread.getStackTrace and this method itself.
		log.err(UpdateManagerAbstractClass.class, THIS_HAPPEN_IN_LINES_DUMPED_BELOW);
		StackTraceElement[] arrStackTrace = Thread.currentThread().getStackTrace();  
		for (StackTraceElement ste: arrStackTrace) {
			log.err(UpdateManagerAbstractClass.class,ste.toString());
		}
	}

	/**
	 * shows message dialog or warning
	 * 
	 * @param messages
	 *            String
	 */
	void showDialog(String ... messages) {
		// Has no silent-mode check, unlike showDialog(String[], IFixApplication), so it always
		// shows a modal dialog.
		adjustFrameToVisibleLocation();
		JPanel panel = GuiUtils.setupDialog("/com/zallador/fixinstall/guiinstaller/resources/icon-info.png", messages[0]); //$NON-NLS-1$
		int value = JOptionPane.showConfirmDialog(getRootPane(), panel, UPDATE_MANAGER_TITLE, JOptionPane.DEFAULT_OPTION,
				JOptionPane.INFORMATION_MESSAGE);
		if (value == JOptionPane.OK_OPTION)
			return;
	}

	/**
	 * shows message dialog with options and wait for user input YES, NO
	 * 
	 * @param message
	 * @return boolean
	 */
	public boolean displayOption(String message) {
		adjustFrameToVisibleLocation();	
		JPanel panel = GuiUtils.setupDialog("/com/zallador/fixinstall/guiinstaller/resources/icon-info.png", message); //$NON-NLS-1$
		
		int value = JOptionPane.showConfirmDialog(getRootPane(), panel , UPDATE_MANAGER_TITLE, JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE);

		// With YES_NO_OPTION, Yes returns YES_OPTION, which has the same value 0 as OK_OPTION, so
		// this is true only for Yes; No (1) and closing (-1) give false.
		return value == JOptionPane.OK_OPTION;
	}

	/**
	 * shows HTML message dialog with options and wait for user input YES, NO
	 * 
	 * @param message
	 * @return boolean
	 */
	public boolean displayOptionHtml(String message) {
		adjustFrameToVisibleLocation();	
		JPanel panel = GuiUtils.setupDialogHtml("/com/zallador/fixinstall/guiinstaller/resources/icon-info.png", message); //$NON-NLS-1$
		
		int value = JOptionPane.showConfirmDialog(getRootPane(), panel , UPDATE_MANAGER_TITLE, JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE);

		// Same result mapping as displayOption(String), but the message is laid out through
		// GuiUtils.setupDialogHtml.
		return value == JOptionPane.OK_OPTION;
	}

	
	public boolean displayOption(String message, String... options) {
		adjustFrameToVisibleLocation();
		JPanel panel = GuiUtils.setupDialog("/com/zallador/fixinstall/guiinstaller/resources/icon-info.png", message); //$NON-NLS-1$
		
		// With custom options, showOptionDialog returns the index of the clicked button, so only
		// the first option (index 0 equals OK_OPTION) yields true, whatever its label.
		int value = JOptionPane.showOptionDialog(getRootPane(), panel, UPDATE_MANAGER_TITLE, JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, options, null);

		return value == JOptionPane.OK_OPTION;
	}

	public void shutdownUIApp() {
		UpdateManagerAbstractClass.shutApplication();
	}

	private static void shutApplication() {
		// Disposes every frame and then every window, which also covers the dialogs and unowned
		// windows that getFrames does not return, before the application shutdown runs.
		Frame[] frames = JFrame.getFrames();
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                frames[i].dispose();
            }
        }
        Window[] windows = Window.getWindows();
        if (windows != null) {
            for (int i = 0; i < windows.length; i++) {
                windows[i].dispose();
            }
        }
		UpdateManagerApplication.getApplication().shutdown();
	}

	public abstract void onWindowOpen();

	/**
	 * Builds a modal dialog whose buttons come from the dialog type, blocks until a button or the
	 * close box ends it, and maps the clicked button text back to a Response. It returns null when
	 * the window is closed without a button.
	 */
	protected IFixDialog.Response openAppDialog(final IFixDialog dialog) {

		JOptionPane pane = null;
		pane = new JOptionPane();
		final JDialog guiDialog = new JDialog(this, UPDATE_MANAGER_TITLE, true);
		// All four buttons are created every time, even when the type shows fewer, because the
		// silent-mode handler below may click any of them.
		final Map<String, JButton> buttonsMap = getButtonsMap(pane, guiDialog);

		Object message = null;
		if (dialog.getHtmlMessage() != null) {
			// An HTML message is shown in a read-only editor pane with working links; otherwise
			// the plain message object is given to the pane.
			message = getHtmlEditorPane(dialog.getHtmlMessage());
		} else {
			message = dialog.getMessage();
		}

		if (dialog.getType() == IFixDialog.Type.OK) {
			pane.setMessageType(JOptionPane.PLAIN_MESSAGE);
			pane.setOptions(new Object[] { buttonsMap.get(OK2) });
			pane.setMessage(message);
		} else if (dialog.getType() == IFixDialog.Type.OK_CANCEL) {
			pane.setMessageType(JOptionPane.PLAIN_MESSAGE);
			pane.setOptions(new Object[] { buttonsMap.get(OK2), buttonsMap.get(CANCEL) });
			pane.setMessage(message);
		} else if (dialog.getType() == IFixDialog.Type.YES_NO) {
			pane.setMessageType(JOptionPane.QUESTION_MESSAGE);
			pane.setOptions(new Object[] { buttonsMap.get(YES), buttonsMap.get(NO) });
			pane.setMessage(message);
		} else if (dialog.getType() == IFixDialog.Type.YES_NO_CANCEL) {
			pane.setMessageType(JOptionPane.QUESTION_MESSAGE);
			pane.setOptions(new Object[] { buttonsMap.get(YES), buttonsMap.get(NO), buttonsMap.get(CANCEL) });
			pane.setMessage(message);
		}
		guiDialog.setFont(new Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		guiDialog.setContentPane(pane);

		guiDialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				guiDialog.setVisible(false);
			}
		});

		// In silent mode the dialog answers itself. Once it opens, the preset response clicks the
		// matching button on the event thread, which sets the pane value and closes the dialog. A
		// null response clicks nothing and leaves the dialog waiting.
		guiDialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent event) {
				if (event.getID() == WindowEvent.WINDOW_OPENED && getFixApplication().isSilentInstall()) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							IFixDialog.Response silentResponse = dialog.getSilentModeResponse();
							if (silentResponse != null && silentResponse == IFixDialog.Response.OK) {
								buttonsMap.get(OK2).doClick();
							} else if (silentResponse != null && silentResponse == IFixDialog.Response.CANCEL) {
								buttonsMap.get(CANCEL).doClick();
							} else if (silentResponse != null && silentResponse == IFixDialog.Response.YES) {
								buttonsMap.get(YES).doClick();
							} else if (silentResponse != null && silentResponse == IFixDialog.Response.NO) {
								buttonsMap.get(NO).doClick();
							}
						}
					});

				}
			}
		});

		guiDialog.pack();
		adjustFrameToVisibleLocation();
	
		
		guiDialog.setLocationRelativeTo(getRootPane());
		// Blocks here until a button listener or the close handler hides the dialog, because it is
		// modal.
		guiDialog.setVisible(true);

		Object value = pane.getValue();
		// pane.getValue() holds the text of the clicked button, so it is compared with button
		// texts rather than map keys. Closing with the window button leaves a value that is not a
		// button text, which falls through to the final null return.
		if (OK.equals(value))
			return IFixDialog.Response.OK;
		else if (CANCEL2.equals(value))
			return IFixDialog.Response.CANCEL;
		else if (YES2.equals(value))
			return IFixDialog.Response.YES;
		else if (NO2.equals(value))
			return IFixDialog.Response.NO;

		return null;
	}

	/**
	 * Keys are the map constants and values are buttons labeled with the display texts;
	 * openAppDialog looks buttons up by key and compares results by text.
	 */
	private Map<String, JButton> getButtonsMap(JOptionPane pane, JDialog dialog) {
		Map<String, JButton> buttonsMap = new HashMap<String, JButton>();
		buttonsMap.put(OK2, createButton(pane, dialog, OK));
		buttonsMap.put(YES, createButton(pane, dialog, YES2));
		buttonsMap.put(NO, createButton(pane, dialog, NO2));
		buttonsMap.put(CANCEL, createButton(pane, dialog, CANCEL2));

		return buttonsMap;
	}

	private JButton createButton(final JOptionPane pane, final JDialog dialog, String buttonText) {
		final JButton button = new JButton(buttonText);
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Stores the label as the pane value, then hides and disposes the dialog, which
				// unblocks setVisible(true) in openAppDialog.
				pane.setValue(button.getText());
				dialog.setVisible(false);
				dialog.dispose();
			}
		};
		button.addActionListener(listener);
		return button;
	}

	public void backButtonActionPerformed(ActionEvent evt) {

		// Pops the previous page. Returning to an install-directory page starts a new application
		// session, so later choices begin from a clean state.
		UpdateManagerAbstractClass page = pages.isEmpty() ? null : getBackFrame();
		
		if (page instanceof AbstractInstallDirPanel) {
			application.newSession();
		}

		setVisible(false);
	
		
		// With an empty stack there is nothing to return to, so a fresh first page is built:
		// CreateImagePanel for the IMAGE provision action, otherwise InstallDirPanel, and
		// navigation state is reset.
		if (page == null) {
			page = (application.getContext().getProvisionAction().equals(ProvisionAction.IMAGE) ? new CreateImagePanel(
					application) : new InstallDirPanel(application));
			setCurrentPage(0);
			setPages(new ArrayList<>());
		}
		
		// Moves the target page to this frame's position before showing it, so the window appears
		// to stay in place.
		preserveLocation(page);
		page.setVisible(true);
		page.adjustFrameToVisibleLocation();

	}

	@Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        
        // Setting always-on-top briefly and then clearing it raises the frame above other
        // applications' windows without leaving it pinned on top.
        if (visible){
        	// bring the frame to the front and give it the focus
        	this.setAlwaysOnTop(true);
        	this.toFront();
        	this.requestFocus();        
            this.setAlwaysOnTop(false);
        }
    }
	
	public IFixApplication getFixApplication () {
		return application;
	}
	
	/**
	 * Prints focus changes to standard output; it only takes effect on a window it is added to,
	 * and this class adds it nowhere.
	 */
	public WindowFocusListener listener = new WindowFocusListener() {
        @Override
        public void windowGainedFocus(WindowEvent e) {
            if (e.getOppositeWindow() != null)
                System.out.println("Gained focus " + e.getWindow().getName());
            System.out.println("New state - " + e.getNewState());
            System.out.println("Old state - " + e.getOldState());
        }

        @Override
        public void windowLostFocus(WindowEvent e) {
            if (e.getOppositeWindow() != null)
                System.out.println("Lost focus to " + e.getOppositeWindow().getName());
            System.out.println("New state - " + e.getNewState());
            System.out.println("Old state - " + e.getOldState());
        }
    };
    public KeyboardFocusManager kbfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    private HotKeyAdapter keyAdapterHot;
	
	/**
	 * Returns an unstarted worker: the caller must call execute and read the result with get. The
	 * background step runs application.processFixTree and bridges its progress callbacks to
	 * SwingWorker progress and published text. The ProgressBarDialog is updated only on the event
	 * thread and disposed when the work ends.
	 */
	protected SwingWorker<AppResponse.ProcessedTree, String> processFixTree(final ProgressBarDialog guiMonitor) {
		final SwingWorker<AppResponse.ProcessedTree, String> worker = new SwingWorker<AppResponse.ProcessedTree, String>() {
			@Override
			protected AppResponse.ProcessedTree doInBackground() throws Exception {
				AppResponse.ProcessedTree response = application.processFixTree(new FixProgressMonitor (new IFixProgressListener() {
					public void worked(int completedWorks) {
						
						// Numeric progress is forwarded only when the dialog shows a determinate
						// bar; setProgress accepts only 0 to 100, so the work units must stay in
						// that range.
						if (!guiMonitor.isIndeterminate())
							setProgress(completedWorks);
					}

					public void setTaskName(String msg) {
						publish(msg);
					}

					public void done() {
					}

					public void beginTask(String msg, int totalWorks) {
						publish(msg);
					}

					public void subTask(String msg) {
						publish(msg);
					}

				}));
				return response;
			}

			// Runs on the event thread with the messages batched since the last call, so several
			// may arrive at once and each is applied in order.
			protected void process(List<String> msgs) {
				for (String msg : msgs) {
					if (msg != null) {
						guiMonitor.setString(msg);
						if (ONE_OPERATION_REMAINING.equals(msg)) {

							guiMonitor.incrementNumFixes();
							// Each ONE_OPERATION_REMAINING message counts one more fix. For
							// example, a dialog count of 3 and a total of 10 give "3 of 10"
							// followed by FIXES_ARE_DOWNLOADING.
							guiMonitor.setCounter(guiMonitor.getNumFixes() + " of " + FixProgressMonitor.getNumberOfFixes() + FIXES_ARE_DOWNLOADING);
						}

						// Once the image or installation phase starts, the counter is cleared and
						// switched off for the rest of the run.
						if (msg.contains("Update Manager in the image...") || msg.equals("Start installing the fixes...")) { //$NON-NLS-1$ //$NON-NLS-2$

							// hides the fix counts at this stage
							guiMonitor.setCounter("");
							guiMonitor.setStopShowingFixesCount(true);

						}

					} else {
						// A null message falls back to the generic processing text instead of
						// being shown as the string "null".
						guiMonitor.setString(PROCESSING_ACTIONS);
					}

				}

			}

			// Runs on the event thread after success, failure or cancellation; disposing the
			// monitor here means callers must not reuse it.
			protected void done() {
				guiMonitor.dispose();
				guiMonitor.getParent().requestFocus();
			}
		};

		return worker;
	}

	/**
	 * Same unstarted-worker pattern as processFixTree, but it validates a product panel and shows
	 * each published message as it is, with no fix counting.
	 */
	protected SwingWorker<AppResponse, String> validateProductPanel(final IProductPanel panel,
			final ProgressBarDialog guiMonitor) {
		SwingWorker<AppResponse, String> worker = new SwingWorker<AppResponse, String>() {
			@Override
			protected AppResponse doInBackground() throws Exception {
				AppResponse response = application.validateProductPanel(panel,new FixProgressMonitor(new IFixProgressListener() {
					public void worked(int completedWorks) {
						if (!guiMonitor.isIndeterminate())
							setProgress(completedWorks);
					}

					public void setTaskName(String msg) {
						publish(msg);
					}

					public void done() {
					}

					public void beginTask(String msg, int totalWorks) {
						publish(msg);
					}

					public void subTask(String msg) {
						publish(msg);
					}

				}));
				return response;
			}

			protected void process(List<String> msgs) {
				for (String msg : msgs) 
					guiMonitor.setString(msg);

			}

			protected void done() {
				guiMonitor.dispose();
				guiMonitor.getParent().requestFocus();
			}
		};
		return worker;
	}

	private JEditorPane getHtmlEditorPane(String htmlMessage) {
		// Honoring the display properties makes the HTML use the component's font, and turning off
		// opacity lets the dialog background show through.
		JEditorPane htmlPane = new JEditorPane("text/html", htmlMessage); //$NON-NLS-1$
		htmlPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		htmlPane.setText(htmlMessage);
		htmlPane.setEditable(false);
		htmlPane.setOpaque(false);
		htmlPane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent hle) {
				// Only clicks open a link; hover events are ignored. The link target becomes a URI
				// and is opened in the system browser on a background worker, so a slow browser
				// launch does not freeze the UI.
				if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
					try {
						URI uri = new URI(hle.getDescription());
						new LinkRunner(uri,UpdateManagerAbstractClass.this).execute();
					} catch (URISyntaxException use) {
						// A malformed link target is only logged, and nothing is shown to the
						// user.
						logger.error(use.getMessage(), use);
					}
				}
			}
		});
		return htmlPane;
	}
	
	/**
	 * Listens for Ctrl+Shift+Alt+F6 and then asks for a new repository in "server:repository"
	 * form, prefilled with the current values.
	 */
	private class HotKeyAdapter extends KeyAdapter {

		private final String enterNewServerLabel = Messages.UpdateManagerAbstractClass_34;

		@Override
		public void keyPressed(KeyEvent e) {
			AWTKeyStroke ak = AWTKeyStroke.getAWTKeyStrokeForEvent(e);
			if (ak.equals(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_F6,
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_MASK))) {
				final UpdateManagerApplication app = UpdateManagerApplication.getApplication();
				IFixApplication fixApp = app.getFixApp();
				String strRepoName = fixApp.getRepoName();
				String strRepoServer = fixApp.getRepoServer();
				String strRetRepoSrvRepoName = JOptionPane.showInputDialog(enterNewServerLabel,
						strRepoServer + ":" + strRepoName); //$NON-NLS-1$
				// Cancelling the input dialog returns null, which leaves the repository settings
				// unchanged.
				if (strRetRepoSrvRepoName == null) {
					return;
				}
				try {
					// Any failure while applying the new value is logged, and the previous
					// settings stay in effect.
					fixApp.processServerArgument(strRetRepoSrvRepoName);
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}
	}
	
	private static final class LinkRunner extends SwingWorker<Void, Void> {
		
		private static final String PROBLEM_OCCURRED = Messages.UpdateManagerAbstractClass_36;
		private static final String PROBLEM_STANDARD_BROWSER = Messages.UpdateManagerAbstractClass_37;

		private final URI uri;
		UpdateManagerAbstractClass updateManagerfrm;

		private LinkRunner(URI uri, UpdateManagerAbstractClass frm) {
			// A null URI is rejected at once, so the browse call in doInBackground always has a
			// target.
			if (uri == null) {
				throw new IllegalArgumentException();
			}
			this.updateManagerfrm = frm;
			this.uri = uri;
		}

		@Override
		protected Void doInBackground() throws Exception {
			Desktop desktop = Desktop.getDesktop();
			desktop.browse(uri);
			return null;
		}

		@Override
		protected void done() {
			// Calling get surfaces any exception thrown by Desktop.browse, wrapped in an
			// ExecutionException; without it, failures would pass silently.
			try {
				get();
			} catch (ExecutionException ee) {
				handleException(uri, ee);
			} catch (InterruptedException ie) {
				handleException(uri, ie);
			}
		}

		private void handleException(URI u, Exception e) {
			// Pulls the owning frame back on screen and shows a generic error dialog; the URI and
			// exception are not shown or logged.
			updateManagerfrm.adjustFrameToVisibleLocation();
			JOptionPane.showMessageDialog(updateManagerfrm.getRootPane(), PROBLEM_STANDARD_BROWSER,
					PROBLEM_OCCURRED, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	protected void preserveLocation(UpdateManagerAbstractClass lastFrame) {
		Point location = this.getLocation();
		lastFrame.setLocation(location);
		
	}
	
	/**
	 * Clamps the frame's top-left corner so the whole frame fits the primary screen size. For
	 * example, a frame 800 wide at x=1500 on a 1920-wide screen overflows (2300 > 1920) and moves
	 * to x=1120. The right and bottom checks run last and use the original position, so a frame
	 * larger than the screen ends up with a negative coordinate.
	 */
	protected void adjustFrameToVisibleLocation() {
		// keeps the frame inside the visible screen area
		Dimension  dimFrame = this.getSize();
		Point poiFrameLocationOnScreen = this.getLocation();					    

		Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
		Dimension dimScreenSize = defaultToolkit.getScreenSize();
		
		double dXFrame = poiFrameLocationOnScreen.getX();
		double dYFrame = poiFrameLocationOnScreen.getY();
		double dWidthFrame =  dimFrame.getWidth();
		double dHeightFrame = dimFrame.getHeight();
		
		double dScreenWidth = dimScreenSize.getWidth();
		double dScreenHeight = dimScreenSize.getHeight();
		
		double dNewXFrame = dXFrame;
		double dNewYFrame = dYFrame;
		
		if (dXFrame < 0.0)
			dNewXFrame = 0.0;
		
		if (dYFrame < 0.0 )
			dNewYFrame = 0.0;
		
		if (dXFrame + dWidthFrame > dScreenWidth)
			dNewXFrame = dScreenWidth - dWidthFrame;
		
		if (dYFrame + dHeightFrame > dScreenHeight)
			dNewYFrame = dScreenHeight - dHeightFrame;
		

		Point poiLocationOnScreenNEW = new Point();
		poiLocationOnScreenNEW.setLocation(dNewXFrame, dNewYFrame);
		this.setLocation(poiLocationOnScreenNEW);
	}

	/**
	 * Resolves every address for the local host name and returns true when any of them has a
	 * canonical or plain host name ending with the fixed suffix. It returns false when the name
	 * cannot be resolved or nothing matches.
	 */
	public boolean isSagInternalTesting() {
		String strSuffix = "internal.example";
		try {
			InetAddress localHost = InetAddress.getLocalHost(); 
			String hostName = localHost.getHostName();
			InetAddress[] allByName = InetAddress.getAllByName(hostName);
			for (int i = 0; i < allByName.length; i++) {
				if (allByName[i].getCanonicalHostName().endsWith(strSuffix) || allByName[i].getHostName().endsWith(strSuffix)) {
					return true;
				}
			}
		} catch (UnknownHostException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		
		return false;
	}

	/**
	 * Computes the extra info from the stack trace of the status exception.
	 * 
	 * @param status
	 * @return the stack trace lines, or an empty string if there is no exception
	 */
	public static String dumpStackTrace(IStatus status) {
		// Each stack frame is followed by CRLF. With no exception the builder is still empty, so
		// an empty string is returned.
		String strExtraInfo = "";
		Throwable exception = status.getException();
		StringBuilder sb = new StringBuilder();
		if (exception != null) {
			StackTraceElement[] arrStackTrace = exception.getStackTrace();
			for (StackTraceElement stel : arrStackTrace) {
				sb.append(stel.toString());
				sb.append("\r\n");
			}
		} else {
			strExtraInfo = sb.toString();
			return strExtraInfo;
		}

		strExtraInfo = sb.toString();
		return strExtraInfo;
	}

	protected int getMaxReadmeToView() {
		AppContext context = application.getContext();
		ConfigSession configSession = context.getConfigSession();
		// The limit comes from the current configuration session and is read again on every call,
		// so changes to the session take effect on the next validation.
		int iMaxReadmeToView = configSession.getMaxReadmeToView();
		return iMaxReadmeToView;
	}

	
	public void showErrorForNotSelectedFixContent(ResourceMap resourceMap) {
		displayDialog(new String[] { resourceMap.getString(FIX_CONTENT_WARN_TEXT) });
	}

	// display Readme warnings dedicated for the readme dialog
	public void showErrorForNotSelectedReadme(ResourceMap resourceMap) {
		displayDialog(new String[] { resourceMap.getString(FIX_README_WARN_TEXT) });
	}

	public void showReadmes(String strTitle, JTree tree, ResourceMap resourceMap) {
		// Resource key for the too-many-readmes message; its text is expected to hold a {0}
		// placeholder for the limit.
		String strFixMaxReadmeShowErrMess = "one_fix_readme_warn.text"; //$NON-NLS-1$
		showReadmes(strTitle, tree, strFixMaxReadmeShowErrMess,resourceMap);
	}

	public void showReadmes(String strTitle, JTree tree, String strFixMaxReadmeShowErrMess, ResourceMap resourceMap) {

		// Stops early when the selection is empty, over the limit or has no fix nodes;
		// validateTree has already shown the user the matching warning.
		if (!validateTree(tree,strFixMaxReadmeShowErrMess, resourceMap))
			return;
		
		ArrayList<AppResponse.Readme> lstReadmes = new ArrayList<AppResponse.Readme>();
		TreePath[] arrSelectionPathsColl = tree.getSelectionPaths();
		// Visits every node on each selected path, not just the selected leaf, so fix nodes that
		// are ancestors also get their readme collected.
		for (TreePath tp : arrSelectionPathsColl) {
			int iPathCount = tp.getPathCount();
			for (int i = 0; i < iPathCount; i++) {
				Object nod = tp.getPathComponent(i);
				if (nod instanceof IFixEntryNode) {

					IFixEntryNode entryNode = (IFixEntryNode) nod;
					AppResponse.Readme respReadme = null;
					/** readme from fix entry */
					respReadme = application.getReadme(entryNode);
					/** when the readme has no display name, take the names from the fix entry */
					String strReadmeDisplayName = respReadme.getDisplayName();
					// Readmes without a usable display name take their display name, name and
					// version from the fix entry node instead.
					if (strReadmeDisplayName == null || strReadmeDisplayName.trim().equals("")) {
						strReadmeDisplayName = entryNode.getDisplayName();
						respReadme.setDisplayName(strReadmeDisplayName);
						
						strReadmeDisplayName = entryNode.getFixName();
						respReadme.setName(strReadmeDisplayName);
						
						strReadmeDisplayName = entryNode.getFixVersion().toString();
						respReadme.setVer(strReadmeDisplayName);
					}
					lstReadmes.add(respReadme);
				}
			}
		}

		// Opens the viewer even when no fix nodes were found, but validateTree has already ruled
		// that case out.
		ViewReadmeFrame frmViewReadmeFrame = new ViewReadmeFrame(this, strTitle, lstReadmes);
		frmViewReadmeFrame.setVisible(true);

	}

	public boolean validateTree(JTree tree, ResourceMap resourceMap) {
		String strFixMaxReadmeShowErrMess = "one_fix_readme_warn.text"; //$NON-NLS-1$
		return validateTree(tree, strFixMaxReadmeShowErrMess, resourceMap);
	}
	
	/**
	 * Checks are ordered: no selection gives the not-selected warning; more fix nodes than the
	 * limit gives the bound limit message (a limit of 5 fills {0} with "5"); zero fix nodes gives
	 * the not-selected warning again.
	 */
	public boolean validateTree(JTree tree, String strFixMaxReadmeShowErrMess, ResourceMap resourceMap) {
		TreePath selectionPath = tree.getSelectionPath();
		if (selectionPath == null) {
			showErrorForNotSelectedReadme(resourceMap);
			return false;
		}
		
		int iSelFixesCount = getSelCountInTree(tree);			
		
		int iMaxReadmeToView = getMaxReadmeToView();
		
		// Compares the path-node count from getSelCountInTree, so selections that share a fix-node
		// ancestor can exceed the limit sooner than the number of selected rows suggests.
		if (iSelFixesCount > iMaxReadmeToView) {
			displayDialog(
					new String[] { NLS.bind((resourceMap.getString(strFixMaxReadmeShowErrMess)), String.valueOf(iMaxReadmeToView)) });
			return false;
		}
		
		if (iSelFixesCount <= 0) {
			showErrorForNotSelectedReadme(resourceMap);
			return false;
		}
		
		return true;
	}

	/**
	 * Counts IFixEntryNode instances across every node of every selected path. A fix node that is
	 * an ancestor of two selected rows counts twice; a null selection gives 0.
	 */
	public int getSelCountInTree(JTree tree) {
		
		TreePath[] arrSelectionPathsColl = tree.getSelectionPaths();
		if ( arrSelectionPathsColl == null)
			return 0;
			
		int iSelFixesCount = 0;
		for (TreePath tp : arrSelectionPathsColl) {
			int iPathCount = tp.getPathCount();
			for (int i = 0; i < iPathCount; i++) {
				Object node = tp.getPathComponent(i);
				if (node instanceof IFixEntryNode) { 
					iSelFixesCount++;
				}
			}
		}
		return iSelFixesCount;
	}
	
	/**
	 * Wraps a lambda as a key listener that reacts only to key presses; typed and released events
	 * are ignored.
	 */
	protected KeyListener createKeyEvent(Consumer<KeyEvent> action) {
		return new KeyListener() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				action.accept(e);
			}
			
			@Override
			public void keyTyped(KeyEvent e) {
				
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				
			}
		};
	}

	
	/**
	 * Loads an icon image from the class path.
	 * 
	 * @param path: images path 
	 * @return Image icon
	 */
	public static ImageIcon getIconImage(final String path) {
		// The path is absolute (leading slash), as Class.getResourceAsStream takes it. If the
		// resource is missing, the stream is null and reading it throws NullPointerException while
		// the static icons are set up.
		InputStream in =  UpdateManagerAbstractClass.class.getResourceAsStream(path);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[16 * 1024];
		try {			
			int streamBytesRead;
			// Copies the resource in 16 KB chunks until read returns -1 at end of stream, then
			// builds the icon from the gathered bytes.
			while ((streamBytesRead = in.read(buf, 0, buf.length)) > -1)
			{
				baos.write(buf, 0, streamBytesRead);
			}
		} catch (IOException e) {
			// ignored, the bytes read so far are used
		}
		return new ImageIcon(baos.toByteArray());
	}
	
	/**
	 * formats the message by replacing placeholders with values
	 */
	protected String formatResource(String msg, Object... args) {
		// Fills placeholders such as {0} and {1} from the arguments in order.
		return NLS.bind(msg, args);
	}
	
	/**
	 * copies the text to the system clipboard
	 * @param text String
	 */
	protected void copyToClipboard(String text) {
		// Null or empty text leaves the clipboard unchanged.
		if (text == null || text.isEmpty()) {
			return;
		}
		StringSelection stringSelection = new StringSelection(text);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// A null owner means this frame is not told when another program replaces the clipboard
		// contents.
		clipboard.setContents(stringSelection, null);
	}

	public String launchFileChooser(final String initText, final String titleKey, final String toolTipKey,
			final String approveKey, final int mode) {
		// The file chooser is parented to this frame's root pane, so it is modal over this page.
		return CoreUtil.launchFileChooserDialog(initText, titleKey, toolTipKey, approveKey, mode, this.getRootPane());
	}
	
	/*
	 * common method for setting current location to browse
	 */
	protected void browseButtonActionPerformed(JTextField browseTextField,final String browseMessage, final int fileChooserType) {
		String fieldText = browseTextField.getText();
		File fieldFile = new File(fieldText);
		// When the typed path does not exist, the chooser starts from its parent directory; for a
		// bare name or empty text, getParent returns null.
		if(!fieldFile.exists()) {
			fieldText = fieldFile.getParent();
		}
		
		String fileChooserText = launchFileChooser(fieldText, browseMessage, browseMessage, 
				Messages.UserInputPage_6, fileChooserType);
		// A null result means the chooser was cancelled, so the text field keeps its previous
		// value.
		if (fileChooserText!=null) {
			browseTextField.setText(fileChooserText);
		}
	}
}
