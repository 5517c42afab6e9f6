/*
 * Shows a message followed by a one-line hint chosen by the dialog type, as an interactive
 * renderer that adds no input handling of its own.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;

public class DialogRenderer extends AbstractRenderer {	
	
	public enum Type { OK, OK_CANCEL, YES_NO, YES_NO_CANCEL };
	public enum Response { OK, CANCEL, YES, NO };

	Type renderType;
	String message;
	
	public DialogRenderer(String message, Type type) {
		super(RenderType.INTERACTIVE);
		this.message = message;
		this.renderType = type;
	}
	
	/**
	 * OK, OK_CANCEL and YES_NO each append their hint; YES_NO_CANCEL, or a null type, falls
	 * through to the else branch and throws RuntimeException.
	 */
	public String getRenderMessage() {
		StringBuilder buffer = new StringBuilder(42);
		buffer.append(message).append('\n');
		if (this.renderType == Type.OK) {
			buffer.append(Messages.DialogRenderer_PRESS_ANY_KEY_TO_CONTINUE);
		}
		else if (this.renderType == Type.OK_CANCEL) {
			buffer.append(Messages.DialogRenderer_C_FOR_CANCEL);
		}
		else if (this.renderType == Type.YES_NO) {
			buffer.append(Messages.DialogRenderer_Y_OR_N_AS_RESPONSE);
		}
		else {
			throw new RuntimeException(Messages.DialogRenderer_NOT_IMEPLEMENTED_YES);
		}
		
		return buffer.toString();
	}
}
