/*
 * Asks for one of two letters, Y and N unless given, or three when built with the three-character
 * constructor, and accepts any of them regardless of case. The prompt lists the options and shows
 * the default in brackets; any other answer leaves the flow from processInput unchanged, so it is
 * rejected as invalid.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

public class CheckBoxRender extends AbstractRenderer {

	String label;

	char firstOption = 'Y';

	char secondOption = 'N';

	String strFirstOption = String.valueOf(firstOption);

	String strSecondOption = String.valueOf(secondOption);

	String inventoryOption = "C";

	boolean isImageOption = false;

	public CheckBoxRender() {
		super(RenderType.INTERACTIVE);
	}

	/**
	 * The first letter also becomes the default, so a bare Enter selects it, and the third letter
	 * is both offered and accepted.
	 */
	public CheckBoxRender(char chFirstOption, char chSecondOption, char thirdOption) {
		super(RenderType.INTERACTIVE);
		firstOption = chFirstOption;
		secondOption = chSecondOption;
		inventoryOption = String.valueOf(thirdOption);
		strFirstOption = String.valueOf(firstOption);
		this.defaultValue = strFirstOption;
		strSecondOption = String.valueOf(secondOption);
		isImageOption = true;
	}

	public String getFirstOption() {
		return strFirstOption;
	}

	public void setFirstOption(String strFirstOption) {
		this.strFirstOption = strFirstOption;
	}

	public String getSecondOption() {
		return strSecondOption;
	}

	public void setSecondOption(String strSecondOption) {
		this.strSecondOption = strSecondOption;
	}

	public String getThirdOption() {
		return inventoryOption;
	}

	/**
	 * The default form gives a newline, the label and " (Y or N):"; with Y, N and C it gives " (Y
	 * , N or C ):" then " [Y]?", since the first option is the default.
	 */
	public String getRenderMessage() {

		logger.debug("->getRenderMessage");

		StringBuilder buf = new StringBuilder();
		
		String options = isImageOption ? " (" + firstOption + " , "  + secondOption + " or " + inventoryOption + " ):" : " ("+ firstOption + " or " + secondOption + "):"; 		
		
		buf.append('\n').append(label).append(options);
		
		if (this.getDefaultValue() != null && !this.getDefaultValue().trim().equals("")) {
			buf.append(" [");
			buf.append(this.getDefaultValue());
			buf.append("]?");
		}
		
		logger.debug("<-getRenderMessage");
		
		return buf.toString();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public RenderFlowControl validateInput(RenderFlowControl nextFlow) {

		logger.debug("->validateInput");
		String input = getInputValue();
		// Comparisons ignore case, so y and Y both pass.
		if (input.equalsIgnoreCase(strFirstOption)
				|| input.equalsIgnoreCase(strSecondOption)) {
			nextFlow = RenderFlowControl.RENDER_NEXT;

		}
		if (this.isImageOption) {
			if (input.equalsIgnoreCase(String.valueOf(inventoryOption))) {
				nextFlow = RenderFlowControl.RENDER_NEXT;
			}
		}

		logger.debug("<-validateInput");
		return nextFlow;
	}

}
