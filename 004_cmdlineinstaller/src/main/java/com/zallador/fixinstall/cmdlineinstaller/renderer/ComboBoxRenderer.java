/*
 * Presents a numbered option list on the console, reads one line from standard input or, for a
 * silent page, from the scripting reader, and turns a 1-based index into the option's text. render
 * drives each cycle: it shows any pending invalid-input notice, prints getRenderMessage, reads the
 * answer and applies the default, pushes the value to the bound IUserInput, then calls
 * processInput. processInput stores the value, runs validateInput and then hands off to the page's
 * validateRendererInput. setOptions must be called before rendering or validating, because the
 * option list starts null and is iterated directly.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class ComboBoxRenderer extends AbstractRenderer {

	List<String> optionsName = null;
	String label = null;
	/**
	 * Unboxed in validateInput; when true, non-numeric text that matches no option is still
	 * accepted.
	 */
	Boolean editable = false;
	
	public ComboBoxRenderer() {
		super(RenderType.INTERACTIVE);
	}
	public ComboBoxRenderer(final Boolean editable) {
		super(RenderType.INTERACTIVE);
		this.editable = editable;
	}
	
	/**
	 * Example: label "Pick", options [A, B] and default "A" give "1) A" and "2) B", then the list
	 * prompt followed by "[A]?"; a blank or whitespace-only default adds no bracket.
	 */
	public String getRenderMessage() {
		logger.debug("->getRenderMessage");
		StringBuilder buf = new StringBuilder();
		
		buf.append("\n\n").append(label).append("\n\n");		
		int i=0;
		for(String option : this.optionsName){
			i++;
			buf.append(i).append(") ").append(option).append('\n');							
		}		
		
		buf.append('\n');	
		buf.append(Messages.CmdLine_ListBox_Prompt);
		if (this.getDefaultValue() != null && !this.getDefaultValue().trim().equals("")) {
			buf.append('[').append(this.getDefaultValue()).append("]?");
		}
		
		logger.debug("<-getRenderMessage");
		return buf.toString();
	}

	public void setOptions(List<String> list) {
		optionsName = list;
	}
	
	public List<String> getOptions(){
		return this.optionsName;
	}
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Boolean isEditable(){
		return this.editable;
	}
	
	/**
	 * The index is post-incremented inside get, so the result is 1-based: for [a, b], "b" is read
	 * at get(1) after i has become 2, and 2 is returned, matching the numbers getRenderMessage
	 * shows. Returns -1 when nothing matches or name is null.
	 */
	public int getIndexByName(String name) {
		if (name == null) {
			return -1;
		}
	
		int i=0;
		for(String option : this.optionsName){			
			if (name.equals(this.optionsName.get(i++))) {
				return i;
			}				
		}
		return -1;
	}	

	/**
	 * A number inside 1..size is accepted; any other number is rejected even when editable, and
	 * non-numeric text passes when editable or when it matches an option.
	 */
	public RenderFlowControl validateInput(RenderFlowControl renderFlow) {
		logger.debug("->validateInput");
		String value = getInputValue();
		
		// When processInput calls this, an in-range index has already been replaced by its option
		// text, so this numeric branch mostly sees out-of-range numbers. On rejection the caller's
		// renderFlow is returned unchanged, which from processInput is RENDER_INVALID.
		if (CoreUtil.isNumeric(value)) {
			int selectedIndex = Integer.parseInt(value);
			if (selectedIndex > 0 && selectedIndex <= this.optionsName.size()) {
				logger.debug("<-validateInput");
				return RenderFlowControl.RENDER_NEXT;
			} else {
				setInvalidInput(true, null);				
			}
		}
		else {
			if(this.isEditable() || this.getIndexByName(value) != -1)
				return RenderFlowControl.RENDER_NEXT;
			else
				setInvalidInput(true, null);
		}		
	
		logger.debug("<-validateInput");
		return renderFlow;
	}
	
	public RenderFlowControl processInput(String input) {
		logger.debug("->processInput");
		
		// The && short-circuits, so isValueInRange, which calls Integer.parseInt, only runs on
		// input that CoreUtil.isNumeric accepts; anything else, including out-of-range numbers, is
		// stored as typed.
		if( !(CoreUtil.isNumeric(input) && this.isValueInRange(input))){
			this.inputValue = input;
		}
		else{
			List<String> options = this.getOptions();				
			if (Integer.parseInt(input) > 0 && Integer.parseInt(input) <= options.size()) {
				this.inputValue = options.get(Integer.parseInt(input)-1);
			}
		}
		
		RenderFlowControl renderFlow = RenderFlowControl.RENDER_INVALID;
		renderFlow = this.validateInput(renderFlow);
		// Page-level validation is skipped when this renderer has already rejected the value or
		// asked to exit.
		if (renderFlow == RenderFlowControl.RENDER_INVALID || renderFlow == RenderFlowControl.PAGE_INVALID || renderFlow == RenderFlowControl.EXIT){
			logger.debug("<-processInput");
			return renderFlow;
		}
		
		renderFlow = this.page.validateRendererInput(this, renderFlow);
		
		logger.debug("<-processInput");
		return renderFlow;
	}
	
	public String getInputValue() {
		return this.inputValue;
	}

	public RenderFlowControl render() {
		logger.debug("->render");
		if (this.skip)
			return RenderFlowControl.RENDER_NEXT;
		
		// After a rejected answer the notice is shown and one line is read and discarded, so the
		// user must press Enter before the list appears again.
		if (this.invalidInput)	{
			if (this.invalidReason != null) {
				System.out.print(Messages.CmdLine_Invalid_Input_Msg + this.invalidReason);
			} else {
				System.out.print(Messages.CmdLine_Invalid_Input_Msg);
			}
			System.out.println(Messages.CmdLine_Invalid_Input_Prompt);
			System.out.println();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				reader.readLine();
			}
			catch(Exception e) {
				logger.error(e.getMessage(), e);
			}			
		}
		
		String renderMsg = this.getRenderMessage();
		if (!this.hideInput)
			System.out.print(renderMsg);

		RenderFlowControl nextFlow;
		if (this.type == RenderType.INTERACTIVE) {
			String response = null;
			try {
				BufferedReader reader = null;
				// Silent pages take their answers from the scripting reader instead of the
				// console.
				if (!this.getPage().isSilent())
					reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				else
					reader = new BufferedReader(this.getScriptingReader());				
				
				ConsoleEraser eraser = null;
				// With hideInput the message was not printed directly; a ConsoleEraser is started
				// with it before the read and halted once the line arrives.
				if (this.hideInput) {
					eraser = new ConsoleEraser(renderMsg);
					eraser.start();
				}
				response = reader.readLine();
				if (this.hideInput) {
					eraser.halt();
				}
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// readLine returns null at end of stream; treating that as empty lets the default
			// apply.
			if (response == null) {
				response = "";
			}
			
			// Empty response is equal to default (if any)
			response = response.trim();
			// Example: with a default of " B ", an empty or blank answer becomes "B".
			if (response.equals("") && this.defaultValue != null) {
				response = this.defaultValue.trim();
			}

			// The bound input receives option text for an in-range index (answer "2" with [A, B]
			// sets "B") and the raw answer otherwise, before any validation has run.
			if(this.input != null){//Because of the possibility that user inputs index of the list instead of the value/text. 
				if((CoreUtil.isNumeric(response) && this.isValueInRange(response))){
					List<String> options = this.getOptions();				
					this.input.setValue(options.get(Integer.parseInt(response)-1));
				}
				else{
					this.input.setValue(response);
				}
			}
			nextFlow = processInput(response);
		}
		else {
			nextFlow = RenderFlowControl.RENDER_NEXT;
		}
		
		logger.debug("<-render");		
		return nextFlow;
	}	
	
	/**
	 * Integer.parseInt throws NumberFormatException on non-numeric text, so both callers check
	 * CoreUtil.isNumeric first.
	 */
	public boolean isValueInRange(String value){
		int val = Integer.parseInt(value);
		return (val > 0 && val <= this.getOptions().size());
	}
}
