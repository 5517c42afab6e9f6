/*
 * Static helpers that put a shared frame around a wizard page's container. initMainFrame loads the
 * banner and actions icons from classpath resources and sets up a popup menu behind the actions
 * button. It also sizes the caller's next, cancel and optional back buttons, then places the
 * banner row, the actions/home row and the bottom button bar at grid rows 0, 1 and 2 of the
 * container. The popup's one item opens a modal about dialog. displayAboutInfo builds that dialog
 * from text that prepareAboutInfo formats with NLS.bind, using the version, Java runtime details,
 * the current year and month, and the launcher version that getLauncherVersion reads from a
 * properties file. The container is cast to JPanel, and the GridBagConstraints used to place rows
 * only take effect under a GridBagLayout.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.eclipse.osgi.util.NLS;

public class MainFrameComponents {

	/**
	 * Dialog title and OK button text are resolved from Messages once, when the class initialises.
	 */
	private static final String ABOUT_TITLE = Messages.UserInputPage_3_wl;
	private static final String OK = Messages.UserInputPage_2;

	/*
	 * Builds the common frame layout: banner, actions menu, home button and the bottom button bar.
	 */
	public static void initMainFrame(final Container mainPanel, final UpdateManagerAbstractClass updateManagerAbstract, final JButton nextButton, final JButton cancelButton, final JButton homeButton, final JButton backButton) throws IOException {
        
    	JLabel	bannerLabel = new JLabel();
    	
    	// The cast means any Container that is not a JPanel fails here with ClassCastException.
    	JPanel panel = (JPanel)mainPanel;
    	panel.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));
    	
		// The banner image name comes from Messages and is resolved inside the resources package;
		// ImageIO.read throws IllegalArgumentException if the resource stream is null.
		bannerLabel.setIcon(new ImageIcon(ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.bannerLabel_wl))));
		
		final JPopupMenu popupMenu = new JPopupMenu();
		// The button is fixed at 35 by 35 pixels so the icon swap on hover does not resize it.
		final JButton hamburgerButton = new JButton(new ImageIcon(ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/icon_actions.png"))));
    	hamburgerButton.setMinimumSize(new Dimension(35, 35));
    	hamburgerButton.setPreferredSize(new Dimension(35, 35));
		
		// Pressing the button opens the popup, and entering or leaving it swaps between the black
		// and normal icons.
		hamburgerButton.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				final JButton button = (JButton) e.getComponent();
	            Point x = button.getLocation();
	            // Coordinates are in the pressed button's space: with the button at (0,0) in its
	            // parent and 35 high, the menu opens at (0,35), right under it.
	            popupMenu.show(e.getComponent(), x.x, x.y + button.getHeight());
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				// The icon is re-read from resources on every hover; on IOException the trace is
				// printed and the previous icon stays.
				try {
					hamburgerButton.setIcon(new ImageIcon(ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/icon_actions_black.png"))));
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				try {
					hamburgerButton.setIcon(new ImageIcon(ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/icon_actions.png"))));
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});
		
		popupMenu.setBorder(new BevelBorder(BevelBorder.RAISED));
		popupMenu.setBorderPainted(true);
		// The menu is filled once here, before it can ever be shown.
		addMenuItemsToPopup(popupMenu, updateManagerAbstract);
		
		nextButton.setName(Messages.NextButton);
		nextButton.setFont(new Font(Messages.FontStyle, Font.PLAIN, 12));
		// The y position is 665 + 12 = 677, and the width is the preferred width plus 5 pixels.
		nextButton.setBounds(510, 665 + 12, nextButton.getPreferredSize().width + 5, nextButton.getPreferredSize().height);
		
		cancelButton.setName(Messages.CancelButton);
		String cancelButtonText = cancelButton.getText();
		// Text set by the caller is kept; only null or empty text falls back to
		// Messages.CancelButton.
		cancelButton.setText(((cancelButtonText != null && !cancelButtonText.isEmpty()) ? cancelButtonText : Messages.CancelButton));
		cancelButton.setFont(new Font(Messages.FontName, Font.PLAIN, 12));
		// Cancel sits 7 pixels right of next and takes next's width. For example, next at x 510
		// with preferred width 80 puts cancel at 597, 85 wide.
		cancelButton.setBounds(nextButton.getX() + nextButton.getPreferredSize().width + 7, 665 + 12, nextButton.getPreferredSize().width + 5, cancelButton.getPreferredSize().height);
		
		// Pages that pass null for back get only next and cancel in the bar.
		if (backButton != null) {
			backButton.setName(Messages.BackButton);
			backButton.setText(Messages.BackButton);	
			backButton.setFont(new Font(Messages.FontName, Font.PLAIN, 12));
			// Back starts one next-button width left of next, so with next at 510 and width 80 it
			// lands at 430.
			backButton.setBounds(nextButton.getX() - nextButton.getPreferredSize().width, 665 + 12, backButton.getPreferredSize().width + 5, backButton.getPreferredSize().height);
		}

		final JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setPreferredSize(new Dimension(652, 5));
		// The separator sits 7 pixels above the next button, at y 670 for the bounds set above.
		separator.setBounds(10, nextButton.getY() - 7, separator.getPreferredSize().width, separator.getPreferredSize().height);
			
		JPanel pnlLogo = new JPanel(new GridBagLayout());
		pnlLogo.setBorder(new EmptyBorder(0,0,0,0));
		pnlLogo.add(bannerLabel, new GridBagConstraints(0,0,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
		
		JPanel hamburgerPanel = new JPanel(new GridBagLayout());
		hamburgerPanel.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
		// The actions and home buttons share grid cell (0,1). The NORTHWEST and SOUTHEAST anchors
		// push them to opposite corners of the strip.
		hamburgerPanel.add(hamburgerButton, new GridBagConstraints(0,1,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		
		// The -5 bottom inset lets the home button reach 5 pixels below the cell edge.
		hamburgerPanel.add(homeButton, new GridBagConstraints(0,1,1,1,1,0,GridBagConstraints.SOUTHEAST,GridBagConstraints.NONE,new Insets(0,0,-5,0),0,0));
		
		pnlLogo.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
		
		// Rows 0 and 1 have weighty 0, so they keep their preferred height and the bottom row gets
		// the spare space.
		mainPanel.add(pnlLogo, new GridBagConstraints(0,0,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
		mainPanel.add(hamburgerPanel, new GridBagConstraints(0,1,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

		// A right-aligned flow keeps the order back, next, cancel against the right edge.
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		if (backButton != null)
			pnlButtons.add(backButton);
		pnlButtons.add(nextButton);
		pnlButtons.add(cancelButton);

		JPanel pnlBottom = new JPanel(new GridBagLayout());
		pnlBottom.add(separator, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
		pnlBottom.add(pnlButtons, new GridBagConstraints(0,1,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

		// Row 2 has weighty 1 and a SOUTH anchor, so the separator and buttons stay at the bottom
		// of the frame.
		mainPanel.add(pnlBottom, new GridBagConstraints(0,2,1,1,1,1,GridBagConstraints.SOUTH,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,5),0,0));

		// The same 2-pixel border is set again after all children are added.
		panel.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));		
	}

	
	/**
	 * Builds, centres and shows a modal about dialog over the given frame; the call returns only
	 * after OK or the window close disposes it.
	 */
	private static void displayAboutInfo(final UpdateManagerAbstractClass updateManagerAbstract) throws IOException {
		String about = prepareAboutInfo();
		final JDialog aboutFrame = new JDialog(updateManagerAbstract);
		aboutFrame.setTitle(ABOUT_TITLE);
		aboutFrame.setModal(true);
    	
    	JLabel	bannerLabel = new JLabel();
		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		final JButton okButton = new JButton(OK);
		GuiUtils.setButtonSize(okButton);
		okButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
		// OK disposes the dialog, which also ends the modal wait in setVisible.
		okButton.addActionListener(l -> aboutFrame.dispose());

		bannerLabel.setIcon(new ImageIcon(ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.bannerLabel_wl))));
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		// The 20-pixel top and 40-pixel right margins keep wrapped text clear of the banner and
		// the dialog edge.
		textArea.setMargin(new Insets(20, 0 , 0 , 40));
		textArea.setText(about);
		textArea.setBackground(GuiUtils.DEFAULT_WHITE_COLOR);
		textArea.setEnabled(true);
		textArea.setVisible(true);
		// The same size is set as minimum, maximum and preferred, so pack and the grid layout give
		// the text area exactly 632 by 513.
		final Dimension dimTxtSize = new Dimension(632, 513);
		textArea.setSize(dimTxtSize);
		textArea.setMinimumSize(dimTxtSize);
		textArea.setMaximumSize(dimTxtSize);
		textArea.setPreferredSize(dimTxtSize);
		textArea.setFont(new Font(Messages.FontName, Font.PLAIN, 12));
		
		final JPanel pnlBanner = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pnlBanner.setBorder(new EmptyBorder(0,0,0,0));
		pnlBanner.add(bannerLabel);
		pnlBanner.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
		
		final Container contentPane = aboutFrame.getContentPane();
		contentPane.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		final JPanel pnlMain = new JPanel(new GridBagLayout());
		pnlMain.add(pnlBanner, new GridBagConstraints(0,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
		pnlMain.add(textArea, new GridBagConstraints(0,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,5),0,0));
		pnlMain.add(okButton, new GridBagConstraints(0,2,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,10,5),0,0));
		pnlMain.setSize(new Dimension(632, 685));

		contentPane.add(pnlMain);
		aboutFrame.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		aboutFrame.setIconImage(new ImageIcon(ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.InstallerIcon_wl))).getImage());
		aboutFrame.setEnabled(true);
		aboutFrame.setResizable(false);

		// pack must come before centring, because the position math needs the dialog's final width
		// and height.
		aboutFrame.pack();
		
		Point locationParent = updateManagerAbstract.getLocation();
		Dimension dimParentSize = (updateManagerAbstract).getSize();
		double dWidthParent = dimParentSize.getWidth();
		double dHeightParent = dimParentSize.getHeight();
		// The dialog is centred on the parent. For example, a parent at (100,50) sized 700 by 800
		// with a 632 by 700 dialog gives (100 + 34, 50 + 50) = (134, 100).
		aboutFrame.setLocation((int) (locationParent.getX() + ((dWidthParent - aboutFrame.getWidth()) / 2.0)), (int) (locationParent.getY() + ((dHeightParent - aboutFrame.getHeight()) / 2.0)));
		aboutFrame.setVisible(true);
	}

	/**
	 * Returns a leading space followed by Messages.AboutInfo, with placeholders {0} to {5} filled
	 * from the bindings array in index order.
	 */
	private static String prepareAboutInfo() {
		StringBuilder about = new StringBuilder();

		about.append(' ');
		
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar months are zero-based, so March is 2 + 1 = 3. The next line pads it to "03",
		// while 11 stays "11".
		int iMonth = c.get(Calendar.MONTH) + 1;
		String sMonth = iMonth < 10 ? "0" + Integer.toString(iMonth) : "" + Integer.toString(iMonth);
		
		Object[] bindings = new Object[6];
		bindings[0] = UpdateManagerAbstractClass.getVersion();
		// Runtime version, Java version and specification version are joined into one binding.
		bindings[1] = System.getProperty("java.runtime.version") + " " + System.getProperty("java.version") + " specification version: " + System.getProperty("java.specification.version");
		bindings[2] = System.getProperty("java.home");
		bindings[3] = year;
		bindings[4] = sMonth;
		bindings[5] = getLauncherVersion();

		about.append(NLS.bind(Messages.AboutInfo, bindings));

		return about.toString();
	}
	
	/**
	 * Reads the "launcher" property from bin/config.properties under Settings.getSumHomeDir() and
	 * keeps the text after its last underscore. For example, "x_1.2" gives "1.2", and a value with
	 * no underscore is kept whole because lastIndexOf returns -1. If the file cannot be read, the
	 * method returns an empty string.
	 */
	private static String getLauncherVersion() {
	    String sumConfigPropertiesFile =  Settings.getSumHomeDir() + "/bin/config.properties";
	    String launcherVersion = "";
	    try (InputStream inStream = new FileInputStream(new File(sumConfigPropertiesFile))) {
	    	Properties configProperties = new Properties();
	    	configProperties.load(inStream);
	    	launcherVersion = configProperties.getProperty("launcher");
	    	launcherVersion = launcherVersion.substring(launcherVersion.lastIndexOf('_') + 1);
	    } catch (IOException e) {
    	}  
	    return launcherVersion;
	}
	
	/**
	 * Adds a single "About" item. Its action opens the about dialog, and an IOException from
	 * building the dialog is only printed.
	 */
	private static void addMenuItemsToPopup(final JPopupMenu popup, final UpdateManagerAbstractClass updateManagerAbstract) {
		JMenuItem about = new JMenuItem(new AbstractAction("About") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					displayAboutInfo(updateManagerAbstract);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});

		about.setFont(GuiUtils.DEFAULT_FONT);
		try {
			about.setIcon(new ImageIcon(ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/icon_help.png"))));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The item is fixed at 80 by 30 pixels, matching the size used for the popup's one entry.
		about.setMinimumSize(new Dimension(80, 30));
		about.setPreferredSize(new Dimension(80, 30));
		addBorderToMenuItem(about);
		popup.add(about);	
	}

	
	/**
	 * Shows a line border in the shared colour while the pointer is over the item, and hides it on
	 * exit or press.
	 */
	private static void addBorderToMenuItem(final JMenuItem item) {
		item.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseEntered(MouseEvent e) {
				item.setBorderPainted(true);
				item.setBorder(new LineBorder(GuiUtils.DEFAULT_DELITE_COLOR));
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				item.setBorderPainted(false);
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				item.setBorderPainted(false);
			}
		});
	}
}
