/*
 * Shows a modal yes/no question asking whether a named service may be shut down, and returns the
 * answer as an IFixDialog.Response. The dialog wraps a JOptionPane whose two custom buttons write
 * their own label as the pane value and then hide the dialog. showShutDownDialog blocks in
 * setVisible until that happens, then maps the stored label back to YES or NO. In silent mode, set
 * through setSilentInstall and setSilentResponse before showing, a window-opened listener clicks
 * the matching button itself.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.framework.IFixDialog;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class ShutDownDialog extends JDialog {

    private static final long serialVersionUID = -1178393477091411144L;
    
    /**
     * Keyed by the fixed strings YES and NO rather than the localized labels, so the silent-mode
     * lookup works in any language.
     */
    private Map<String, JButton> buttonsMap;
    
    private JOptionPane pane;
    
    private boolean isSilentInstall = false;
    
    private IFixDialog.Response isSilentResponse;
    
    /**
     * These defaults are replaced in init by localized strings, and the same strings are later
     * compared against the pane value.
     */
    private String strYes = "Yes";
    
    private String strNo = "No";

    public ShutDownDialog(Frame owner, String strServiceName) {
        super(owner, strServiceName);
        init(strServiceName);
    }
    
    public void setSilentInstall(boolean silentInstall) {
        this.isSilentInstall = silentInstall;
    }
    
    public void setSilentResponse(IFixDialog.Response response) {
        this.isSilentResponse = response;
    }

    private void init(String strServiceName) {
        // All dialog texts come from the running application's resource map for this class.
        UpdateManagerApplication application = Application.getInstance(UpdateManagerApplication.class);
        ResourceMap resourceMap = application.getContext().getResourceMap(ShutDownDialog.class);
        String strMessage = resourceMap.getString("shut_down_msg.text") + " " + strServiceName + " " + resourceMap.getString("shut_down_msg_suff.text");
        strYes = resourceMap.getString("yes.text");
        strNo = resourceMap.getString("no.text");
        pane =  new JOptionPane();
        pane.setMessageType(JOptionPane.QUESTION_MESSAGE);

        // Create buttons.
        buttonsMap = new HashMap<String, JButton>();
        JButton btnYes = createButton(pane, this ,strYes);
        buttonsMap.put("YES", btnYes);
        JButton btnNo = createButton(pane, this ,strNo);
        buttonsMap.put("NO", btnNo);
        // Passing button objects as options replaces the pane's default buttons, and their
        // listeners set the pane value themselves.
        pane.setOptions(new Object[]{btnYes, btnNo});

        pane.setMessage(strMessage);
        setFont(new Font("SansSerif", 0, 12));
        setContentPane(pane);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                setVisible(false);
            }
        });

        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent event) {
                if (event.getID() != WindowEvent.WINDOW_OPENED) {
                    return;
                }

                if (isSilentInstall()) {
                    // invokeLater runs the click after the window-opened event has finished. A
                    // null response clicks nothing and leaves the dialog waiting for the user.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            IFixDialog.Response response = getSilentModeResponse();
                            if (response != null && response == IFixDialog.Response.YES) {
                                buttonsMap.get("YES").doClick();
                            } else if (response != null && response == IFixDialog.Response.NO) {
                                buttonsMap.get("NO").doClick();
                            }
                        }
                    });
                }
            }
        });
    }
    
    /**
     * The button writes its own text into the pane value, then hides and disposes the dialog.
     * Hiding is what releases the blocking setVisible call in showShutDownDialog.
     */
    private JButton createButton(final JOptionPane pane, final JDialog dialog, String buttonText) {
        final JButton button = new JButton(buttonText);
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                pane.setValue(button.getText());
                dialog.setVisible(false);
                dialog.dispose();
            }
        };
        button.addActionListener(listener);
        return button;
    }
    
    protected boolean isSilentInstall() {
        return isSilentInstall;
    }
    
    /**
     * setModal before setVisible makes the call block until a button hides the dialog. The pane
     * value is then compared, ignoring case, with the localized yes and no labels, and a value
     * matching neither gives null.
     */
    public IFixDialog.Response showShutDownDialog() {
        setModal(true);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        String value = (String) pane.getValue();
        if (value.equalsIgnoreCase(strYes)) {
            return IFixDialog.Response.YES;
        } else if(value.equalsIgnoreCase(strNo)) {
            return IFixDialog.Response.NO;
        }
        return null;
     }
    
    private IFixDialog.Response getSilentModeResponse() {
        return isSilentResponse;
    }
}
