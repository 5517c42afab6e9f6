/*
 * Displays a list of readme responses as tabs in an always-on-top, resizable frame, one tab per
 * readme. Everything is built in the constructor: init sizes the frame, getTabbedPane creates the
 * tabs, getPanel and getTxt wrap each text in a scroll pane, and initTextArea renders it as HTML
 * through HtmlPane. The selected tab is colored white and the others take the frame background.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.framework.IFixLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ViewReadmeFrame extends JFrame {

    private static final long serialVersionUID = 3433030773820902917L;

    /**
     * Iterated once in getTabbedPane, so it must be set and each entry must carry a readme.
     */
    ArrayList<AppResponse.Readme> readmesList;

    /**
     * Used to position the frame and, when it is an UpdateManagerAbstractClass, to supply the
     * logger for render errors.
     */
    JFrame frmParent;

    private JTabbedPane tabbedPane;

        public ViewReadmeFrame(JFrame frmParent, String title, ArrayList<AppResponse.Readme> lstReadmes) {
            this.frmParent = frmParent;
            setTitle(title);
            this.readmesList = lstReadmes;
            init();

        }

        private void init() {
            setAlwaysOnTop (true);
            setResizable(true);
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            setMaximumSize(screenSize);
            // Minimum and preferred size are both 763x550, so pack opens the frame at that size.
            Dimension minimumSize = new Dimension (763, 550);
            setMinimumSize(minimumSize);
            setPreferredSize(minimumSize);
            setLocationRelativeTo(this.frmParent);
            JPanel tabbedPane = getTabbedPane();
            this.getContentPane().add(tabbedPane);

            this.pack();
        }

        public JPanel getTabbedPane() {
            final JPanel pnlMain = new JPanel();
            pnlMain.setLayout(new GridLayout(1, 1));
            this.tabbedPane = new JTabbedPane();
            // Runs on every selection change, including the first addTab, which selects index 0;
            // all tabs are reset to the frame background before the selected one turns white.
            this.tabbedPane.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    int iTabCount = ViewReadmeFrame.this.tabbedPane.getTabCount();
                    for (int i = 0; i < iTabCount; i++) {
                        ViewReadmeFrame.this.tabbedPane.setBackgroundAt(i, getBackground());
                    }
                    ViewReadmeFrame.this.tabbedPane.setBackgroundAt(ViewReadmeFrame.this.tabbedPane.getSelectedIndex(), Color.WHITE);
                }
            });

            for (AppResponse.Readme respReadme : this.readmesList) {
                String strDisplayName = respReadme.getDisplayName();
                String strName = respReadme.getName();
                String strVer = respReadme.getVer();
                JComponent panel = getPanel(respReadme.getReadme().getText());
                // The tooltip joins display name, name and version with spaces, for example "Title
                // fix 1.0".
                this.tabbedPane.addTab(strDisplayName, null, panel, strDisplayName + " " + strName + " " + strVer);
            }
            pnlMain.add(this.tabbedPane);
            // Scroll layout keeps every tab on one row with arrow buttons instead of wrapping into
            // several rows.
            this.tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
            return pnlMain;
        }

        protected JComponent getPanel(String text) {
            JPanel panel = new JPanel(false);
            // getTxt has already given the panel a BorderLayout and placed the scroll pane at
            // CENTER.
            final JScrollPane txt = getTxt(panel, text);
            panel.add(txt);
            return panel;
        }

        public JScrollPane getTxt(JComponent pane, String text) {
            JComponent txtData = initTextArea(text);
            final JScrollPane scrollPane = new JScrollPane(txtData);

            scrollPane.setName("jScrollPane1");
            BorderLayout layout = new BorderLayout();

            pane.setLayout(layout);
            pane.add(scrollPane, BorderLayout.CENTER);
            // JTabbedPane shows a tab's component when that tab is selected, so every return to
            // the tab scrolls back to the top-left corner.
            pane.addComponentListener(new ComponentListener() {

                @Override
                public void componentShown(final ComponentEvent e) {
                    JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
                    JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
                    verticalScrollBar.setValue(verticalScrollBar.getMinimum());
                    horizontalScrollBar.setValue(horizontalScrollBar.getMinimum());
                }

                @Override
                public void componentResized(final ComponentEvent e) {
                }

                @Override
                public void componentMoved(final ComponentEvent e) {
                }

                @Override
                public void componentHidden(final ComponentEvent e) {
                }

            });
            return scrollPane;
        }

        public JComponent initTextArea(String text) {
            // The text is encoded as UTF-8 bytes because HtmlPane reads from a stream; UTF-8 is
            // one of the charsets every Java platform must provide.
            InputStream in = new ByteArrayInputStream(text.getBytes (Charset.availableCharsets ().get("UTF-8")));
            try {
                HtmlPane htmlPane = new HtmlPane(in);
                return htmlPane;
            } catch (IOException e) {
                // On a parse error the exception is logged and null is returned; the scroll pane
                // then has no view, so the tab appears empty.
                if (this.frmParent instanceof UpdateManagerAbstractClass) {
                    IFixLogger logger = ((UpdateManagerAbstractClass)this.frmParent).getFixApplication().getLogger();
                    logger.err(getClass(), e.getMessage(), e);
                } else {
                    e.printStackTrace();
                }
            }
            return null;
        }
}
