/*
 * Builds the final window shown after the fix backup is deleted. It shows a success or failure
 * message, with a matching icon, chosen from the IStatus passed in. initComponents releases the
 * install directory lock, places an icon and message panel beside the shared frame parts, and
 * shows the frame. The two-argument constructor then fills in the labels, which only
 * initComponents creates.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.application.Activator;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.eclipse.core.runtime.IStatus;

public class FinishDeleteBackupPage extends AbstractInstallDirPanel implements FrameProperties {


	private static final long serialVersionUID = 1208636101654903278L;

	private IStatus status;
	
	/**
	 * These fields have no initializers. A field initializer runs after super() returns, so it
	 * would reset a label that initComponents had already created inside the superclass
	 * constructor.
	 */
	JLabel messageLabel;
	JLabel iconLabel;

    /**
     * Creates new form FinishDeleteBackupPage
     * @param application
     */
    public FinishDeleteBackupPage(IFixApplication application) {
        super(application);
    }
    
    /**
     * Creates the page and shows the result of the backup deletion.
     * @param application
     * @param status
     */
    public FinishDeleteBackupPage(IFixApplication application, IStatus status) {
    	super(application);
    	this.status = status;
    	// Both labels must already exist here, and a null status throws. An OK status gets the
    	// success text and icon; any other status gets the failure pair.
    	messageLabel.setText(status.isOK() ? Messages.DeleteFixBackupSuccessMessage : Messages.DeleteFixBackupFailMessage);
		iconLabel.setIcon(status.isOK() ? SUCCESS_ICON : ERROR_ICON);
    }

    @Override
	protected void initComponents() throws Exception {
        setResizable(true);

        //if the finish page is displayed, release the lock.
		CoreUtil.releaseInstallDirLock();

        setBounds(0, 0, 692, FRAME_HEIGHT);

        JButton homeButton = createHomeButton();
        
        messageLabel = new JLabel();
        iconLabel = new JLabel();

        JButton nextButton = createNextButton();
		// Places the cancel button 7 pixels right of the next button's preferred right edge; for
		// example, x 500 and width 80 give 587.
		JButton cancelButton = createCancelButton(nextButton.getX() + nextButton.getPreferredSize().width + 7, false);

		Container mainPanel = getContentPane();
		mainPanel.setLayout(new GridBagLayout());
		((JPanel) mainPanel).setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));

		GridBagLayout mgrGridBagLayout = new GridBagLayout();
		mainPanel.setLayout(mgrGridBagLayout);
		
        MainFrameComponents.initMainFrame(mainPanel, this, nextButton, cancelButton, homeButton, null);
		// Exit is left as the only way out; the next action below does nothing.
		nextButton.setVisible(false);
	
		cancelButton.setText("Exit");
		
		
		JPanel pnlComponents = new JPanel(new GridBagLayout());
		pnlComponents.setBorder(new EmptyBorder(0, 0, 0, 0));
		
		// The icon goes in column 0 and the message in column 1 of the same row, both 15 pixels
		// below the top.
		pnlComponents.add(iconLabel, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 5), 0, 0));
		pnlComponents.add(messageLabel, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 5), 0, 0));
		
		
		mainPanel.add(pnlComponents, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 0, 0, 0), 0, 0));
		
		 // ImageIO.read throws if the resource cannot be read, and initComponents passes that
		 // exception on.
		 this.setIconImage(new ImageIcon(ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.InstallerIcon_wl))).getImage());

		 Dimension minimumSize = new Dimension(MAIN_FRAME_WIDTH, FRAME_HEIGHT);
		 mainPanel.setMinimumSize(minimumSize);
		 mainPanel.setPreferredSize(minimumSize);
		    		
		 setMinimumSize(minimumSize);
		 setPreferredSize(minimumSize);
		 
		 
	        CoreUtil.logVitals(logger,Activator.class);
	        
	        // Reapplies a stored non-default location and size; otherwise the bounds set earlier
	        // stay.
	        if(!hasDefaultDimmension()) {
	        	Rectangle rectNonDefaultDimmension = getNonDefaultDimmension();
	        	this.setLocation(rectNonDefaultDimmension.getLocation());
	        	this.setSize(rectNonDefaultDimmension.getSize());
	        }
	        	
	        this.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
	        this.setVisible(true);
	 }
	
		/**
		 * This method is empty because the next button is hidden on this page.
		 */
		@Override
		protected void nextButtonActionPerformed() {
			
		}
}
