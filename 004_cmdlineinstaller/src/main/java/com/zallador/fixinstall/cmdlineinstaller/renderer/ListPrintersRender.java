/*
 * Lists printer options as numbered lines under the label, followed by the navigation and list
 * prompts and any default in brackets, reusing ListBoxRender's option storage and validation.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;

public class ListPrintersRender extends ListBoxRender {
	
	public ListPrintersRender() {
		super();
	}
	
	/**
	 * The label gets no trailing newline, so the first "1) " follows it directly; hideInput is
	 * forced to false each time the message is built.
	 */
	public String getRenderMessage() {
		StringBuilder buf = new StringBuilder();
		buf.append("\n\n").append(this.label);
		for (int i=0; i<this.optionsName.length; i++) {
			buf.append(i+1).append(") ").append(this.optionsName[i]).append('\n');					
		}		
		
		buf.append('\n');
		buf.append(Messages.CmdLine_Navigation_Back_Exit_Prompt).append('\n');
		buf.append(Messages.CmdLine_ListBox_Prompt);
		
		if (this.getDefaultValue() != null && !this.getDefaultValue().trim().equals("")) {
			buf.append('[').append(this.getDefaultValue()).append("]?");
		}
		setHideInput(false);
		return buf.toString();
	}
}
