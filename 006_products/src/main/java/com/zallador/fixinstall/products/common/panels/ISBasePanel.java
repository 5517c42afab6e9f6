/*
 * Collects Integration Server connection details (host, port, user, password and an SSL flag) as
 * product inputs and checks them by pinging the server. The constructor builds the inputs once and
 * keys them by name. validatePanel reads them back through getProductInput and rejects blank
 * values or a bad port. It then passes host:port and the credentials to ISUtil.pingIS, and the
 * ping result decides whether the four connection inputs are marked validated. ISPanel supplies
 * the panel name, title and visibility.
 */
package com.zallador.fixinstall.products.common.panels;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IProductInput;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.framework.ISharedContext;
import com.zallador.fixinstall.framework.ui.IUIComboBox;
import com.zallador.fixinstall.framework.ui.IUIControl;
import com.zallador.fixinstall.products.resources.Messages;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Base class for IS panels
 * Contains common controls and methods
 *
 */
public abstract class ISBasePanel implements IProductPanel {

	/**
	 * Keyed by input name; the LinkedHashMap keeps insertion order, so getProductInputs returns
	 * host, port, username, password and SSL in that order.
	 */
	Map<String, IProductInput> inputs = null; 
	
	public ISBasePanel() {
		inputs = new LinkedHashMap<String, IProductInput>();
		
		IProductInput hostInput = FixFrameworkUtil.createProductInput("isHost");
        hostInput.setErrorMessage(Messages.ISBasePanel_ENTER_IS_HOST);
        
        IUIComboBox comboControl = (IUIComboBox) FixFrameworkUtil.createUIControl("isHost", IUIControl.Type.COMBOBOX);
        comboControl.setLabelGUI(Messages.ISBasePanel_IS_HOST);
        comboControl.setLabelCmdline(Messages.ISBasePanel_IS_HOST_LABEL);
        comboControl.setSizeHint(IUIControl.SizeHint.MEDIUM);
        // Preselects the first address ISUtil reports for this host, so that list needs at least
        // one entry; the combo stays editable so another host can be typed in.
        comboControl.setSelectedItem(ISUtil.getIPAddressesListOnHostStr().get(0).toString());
        comboControl.setEditable(true);
        comboControl.setListItems(ISUtil.getIPAddressesListOnHostStr());
        hostInput.setUIControl(comboControl);
        
        // Stored under getName(); validatePanel looks inputs up by the literal names such as
        // "isHost", so the names given here must match those lookups.
        inputs.put(hostInput.getName(), hostInput);

        
        IProductInput portInput = FixFrameworkUtil.createProductInput("isPort");
        portInput.setErrorMessage(Messages.ISBasePanel_ENTER_IS_PORT);
        IUIControl control = FixFrameworkUtil.createUIControl("isPort", IUIControl.Type.TEXTBOX);
        control.setLabelGUI(Messages.ISBasePanel_IS_PORT);
        control.setLabelCmdline(Messages.ISBasePanel_IS_PORT_LABEL);
        control.setSizeHint(IUIControl.SizeHint.SMALL);
        portInput.setUIControl(control);
        inputs.put(portInput.getName(), portInput);

        
        IProductInput userIdInput = FixFrameworkUtil.createProductInput("isUsername");
        userIdInput.setErrorMessage(Messages.ISBasePanel_ENTER_IS_USER);
        control = FixFrameworkUtil.createUIControl("isUsername", IUIControl.Type.TEXTBOX);
        control.setLabelGUI(Messages.ISBasePanel_IS_USER);
        control.setLabelCmdline(Messages.ISBasePanel_IS_USER_LABEL);
        control.setSizeHint(IUIControl.SizeHint.MEDIUM);
        userIdInput.setUIControl(control);
        inputs.put(userIdInput.getName(), userIdInput);      
        
        
        IProductInput pwdInput = FixFrameworkUtil.createProductInput("isPassword", true);
        pwdInput.setErrorMessage(Messages.ISBasePanel_ENTER_IS_PASS);
        control = FixFrameworkUtil.createUIControl("isPassword", IUIControl.Type.PASSWORDBOX);
        control.setLabelGUI(Messages.ISBasePanel_IS_PASS);
        control.setLabelCmdline(Messages.ISBasePanel_IS_PASS_LABEL);
        control.setSizeHint(IUIControl.SizeHint.MEDIUM);
        pwdInput.setUIControl(control);
        inputs.put(pwdInput.getName(), pwdInput);

        
        // The SSL checkbox has no error message and is never marked validated in validatePanel;
        // only whether its value is Y is read.
        IProductInput sslInput = FixFrameworkUtil.createProductInput("isSSL", false);
        control = FixFrameworkUtil.createUIControl("isSSL", IUIControl.Type.CHECKBOX);
        control.setLabelGUI(Messages.ISBasePanel_ENTER_SSL);
        control.setLabelCmdline(Messages.ISBasePanel_SSL_LABEL);
        control.setSizeHint(IUIControl.SizeHint.SMALL);
        sslInput.setUIControl(control);
        inputs.put(sslInput.getName(), sslInput);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<IProductInput> getProductInputs() {
		// A live view of the map's values rather than a copy, in constructor order.
		return inputs.values();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IProductInput getProductInput(String name) {
		return inputs.get(name);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IStatus validatePanel(Collection<IFixProduct> targetProducts, Collection<IFixProduct> affectedProducts,
			ISharedContext sharedContext,
			IProgressMonitor monitor,
            AppContext appContext) {
        
        // Stores the checkbox choice in ISUtil before the ping: only Y, in either case, turns SSL
        // on, and any other value turns it off. This runs before the try, so an exception here is
        // not caught by the handler below.
        if(getProductInput("isSSL").getValue().equalsIgnoreCase("Y"))
        {
            ISUtil.setSSL(true);
        }
        else
        {
            ISUtil.setSSL(false);
        }
		
        IStatus status = null;

		try {

			
			// look for the actual value of the controls

			IProductInput objHost     = getProductInput("isHost");
			String host = objHost.getValue();
			IProductInput objPort     = getProductInput("isPort");
			String port = objPort.getValue();
			IProductInput objUser     = getProductInput("isUsername");
			String user = objUser.getValue();
            IProductInput objPass     = getProductInput("isPassword");
			String password = objPass.getValue();

			
			// host should not be empty
			if (host == null || host.trim().equals("")) //$NON-NLS-1$
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.products", objHost.getErrorMessage()); //$NON-NLS-1$

			// port should not be empty
			if (port == null || port.trim().equals("")) //$NON-NLS-1$
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.products", objPort.getErrorMessage()); //$NON-NLS-1$

			// userid should not be empty
			if (user == null || user.trim().equals("")) //$NON-NLS-1$
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.products", objUser.getErrorMessage()); //$NON-NLS-1$

			// password should not be empty
			if (password == null || password.trim().equals("")) //$NON-NLS-1$
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.products", objPass.getErrorMessage()); //$NON-NLS-1$
		
			// Runs after the blank checks, so the port is non-empty here; padded or signed text
			// such as " 5555" or "+80" fails isDigit.
			if ( !isDigit(port)
				|| !isRangeValid(port) ) //$NON-NLS-1$
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.products", Messages.ISBasePanel_PORT_VALIDATION); //$NON-NLS-1$

			status = ISUtil.pingIS(host + ":" + port, user, password); //$NON-NLS-1$
			
			// a failed ping with code 145 is tolerated only when no target products are selected
			if(!status.isOK() && (!targetProducts.isEmpty() || status.getCode() != 145))
			{
				// On this path the ping's own status is returned unchanged, and all four
				// connection inputs are marked not validated.
				objHost.setValidated(false);	
				objPort.setValidated(false);
				objUser.setValidated(false);
				objPass.setValidated(false);
				
			}
			else
			{
				objHost.setValidated(true);	
				objPort.setValidated(true);
				objUser.setValidated(true);
				objPass.setValidated(true);

				// Reached on a clean ping and on a code-145 failure with no target products. For
				// example, if the ping fails with code 145 and targetProducts is empty, the caller
				// still gets OK_STATUS.
				status = Status.OK_STATUS;
			}
			
		
		} catch (Exception ex) {

			// Any exception thrown while reading the inputs or pinging is logged here and returned
			// as an error status that carries the exception as its cause.
			IFixLogger logger = sharedContext.getLogger();
			logger.error(Messages.ISBasePanel_IS_PING_FAILED); 
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.products", Messages.ISBasePanel_IS_PING_FAILED, ex); //$NON-NLS-1$
		}

		return status;
	}
	
	/**
	 * Returns true for an empty string and accepts any Unicode digit through Character.isDigit,
	 * not only 0-9.
	 */
	private boolean isDigit(String in)
	{
		char [] chars = in.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			if(!Character.isDigit(chars[i]))
				return false;
		}
		return true;
	}
	
	/**
	 * Valid ports are 1 to 65535, so "0" and "65536" fail and "65535" passes. A digit string too
	 * long for an int, such as "99999999999", makes parseInt throw, and that also fails.
	 */
	private boolean isRangeValid(String in)
	{
		if(isDigit(in))
		{
			int port;
			try
			{
				port = Integer.parseInt(in);
			}
			catch(NumberFormatException nfe)
			{
				return false;
			}
			
			if(port < 65536 && port > 0)
			{
				return true;
			}
			return false;
		}
		return false;
	}

}
