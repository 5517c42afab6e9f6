/*
 * Asks a yes/no question using two configurable option letters and moves on only when the reply
 * matches one of them, ignoring case. The prompt shows the label, both letters and any non-blank
 * default reply.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

public class UseSSLRenderer extends AbstractRenderer
{

    private String label;
	private char yesOption ='Y';
	private char noOption = 'N';
	
    public UseSSLRenderer()
    {
        super(RenderType.INTERACTIVE);
    }
    
    /**
     * Sets the default reply to the yes letter; the no-argument constructor leaves the default as
     * set by AbstractRenderer.
     */
    public UseSSLRenderer(char yesOption, char noOption)
    {
        super(RenderType.INTERACTIVE);
		this.setYesOption(yesOption);
		this.setNoOption(noOption);
		this.defaultValue = String.valueOf(yesOption);
    }

    @Override
    public String getRenderMessage()
    {
        logger.debug("->getRenderMessage");
        StringBuilder buf = new StringBuilder();
        String options = " (" + getYesOption() + " or " + getNoOption() + " ):";
        buf.append('\n').append(getLabel()).append(options);
        // The default appears in brackets only when it is non-blank, e.g. "(Y or N ): [Y]?" after
        // the label.
        if (getDefaultValue() != null && !getDefaultValue().trim().equals(""))
        {
            buf.append(" [");
            buf.append(this.getDefaultValue());
            buf.append("]?");
        }
        
        logger.debug("<-getRenderMessage");
        return buf.toString();
    }

    @Override
    public RenderFlowControl validateInput(RenderFlowControl nextFlow)
    {
        logger.debug("->validateInput");
        String input = this.getInputValue();        
        // Input matching neither letter leaves nextFlow as the caller passed it.
        if (input.equalsIgnoreCase(String.valueOf(this.yesOption)) || input.equalsIgnoreCase(String.valueOf(this.noOption)))
        {        	
            nextFlow = RenderFlowControl.RENDER_NEXT;
        }
        logger.debug("<-validateInput");
        return nextFlow; 
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }
 
    public String getYesOption() {
    	return String.valueOf(this.yesOption);
    }
    
    public void setYesOption(char yesOption) {
    	this.yesOption = yesOption;
    }
    
    public String getNoOption() {
    	return String.valueOf(this.noOption);
    }
    
    public void setNoOption(char noOption) {
    	this.noOption = noOption;
    }
}
