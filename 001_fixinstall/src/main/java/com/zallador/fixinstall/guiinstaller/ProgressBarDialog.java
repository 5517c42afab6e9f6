/*
 * A modal Swing dialog that stacks a status label, a counter label and a progress bar, and keeps a
 * thread-safe count of fixes beside them. Callers drive it through thin setters that forward to
 * the bar or the labels. The two label setters wrap their text in HTML so that long text wraps.
 * setStopShowingFixesCount freezes the counter label, and setCounter checks that flag before each
 * update. The fix count in numFixes is never written to any label by this class, so callers must
 * format it into setCounter themselves.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Dimension;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.LayoutStyle;

public class ProgressBarDialog extends javax.swing.JDialog {
    private static final long serialVersionUID = 1L;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JLabel counter;
    /**
     * AtomicInteger so that incrementNumFixes can be called from worker threads without losing
     * counts; starts at 0 and is never reset here.
     */
    private AtomicInteger numFixes = new AtomicInteger(0);
    /**
     * Defaults to false, so the counter label updates until a caller turns this on; after that,
     * setCounter calls are silently dropped.
     */
    private boolean stopShowingFixesCount;
    private static final IFixLogger logger = LoggerFactory.getLogger(ProgressBarDialog.class);

    public ProgressBarDialog(java.awt.Frame parent, String label) {
        // The final argument makes the dialog modal, so setVisible(true) blocks the caller until
        // the dialog is hidden or disposed. The label serves as both the window title and the
        // first status text.
        super(parent, label, true);
        initComponents();
        statusLabel.setText(label);
        // A height of -1 sets no useful height floor; pack then sizes the window to its preferred
        // size but no narrower than 550 pixels.
        setMinimumSize(new Dimension(550, -1));
        pack();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        progressBar = new javax.swing.JProgressBar();
        progressBar.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
        statusLabel = new javax.swing.JLabel();
        counter = new javax.swing.JLabel();

        // Closing the window disposes it, which also releases a caller blocked in a modal
        // setVisible call.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N
        progressBar.setOpaque(true);
        try {
            // If ImageIO.read fails with an IOException, the failure is logged and the dialog is
            // shown without a custom icon.
            this.setIconImage(new ImageIcon(ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.InstallerIcon_wl))).getImage());
        } catch (IOException e) {
            logger.warn("Unable to load icon for progressBarDialog", e);
        }

        statusLabel.setName("statusLabel"); // NOI18N
        counter.setName("counter"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        this.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(statusLabel, GroupLayout.DEFAULT_SIZE, 384, Short.MAX_VALUE)
                                        .addComponent(counter, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                        .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 384, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // The status label prefers 56 px and may grow, the counter prefers 15 px, the bar is fixed
        // at 27 px, and a 23 px gap sits below it.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(statusLabel, GroupLayout.DEFAULT_SIZE, 56, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(counter, GroupLayout.PREFERRED_SIZE, 15, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                                .addGap(23, 23, 23))
        );

    }

    public void setIndeterminate(boolean b) {
        progressBar.setIndeterminate(b);
    }

    public void setString(String str) {
        // The HTML wrapper makes the JLabel wrap long text to its width; a null argument shows as
        // the text null.
        str = "<html>" + str + "</html>";
        statusLabel.setText(str);
    }

    public void setValue(int value) {
        progressBar.setValue(value);
    }

    public void setStringPainted(boolean b) {
        progressBar.setStringPainted(b);
    }

    public boolean isIndeterminate() {
        return progressBar.isIndeterminate();
    }

    public void setCounter(String str) {
        if (!stopShowingFixesCount) {
            str = "<html>" + str + "</html>";
            counter.setText(str);
        }
    }

    public int getNumFixes() {
        return numFixes.get();
    }

    public void incrementNumFixes() {
        numFixes.incrementAndGet();
    }

    public void setStopShowingFixesCount(boolean b) {
        stopShowingFixesCount = b;
    }
}
