/*
 * A compact text box with a clear button: a borderless JTextField and an "x" JButton sit side by
 * side in a centered FlowLayout panel. The field shows a gray placeholder until it gains focus,
 * and the focused flag then gates both the clear button and the text-change callback, so
 * placeholder text never reaches the consumer. A custom panel UI attaches a mouse listener to the
 * panel and to each child, so the border can be painted as hovered while the pointer is over any
 * of them.
 */
package com.zallador.fixinstall.guiinstaller;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPanelUI;

public class TextBoxClear extends JPanel {
    
    private final String placeholder;
    private final JTextField field;
    
    
    
    /**
     * Receives the whole field text after each document change while focused; it starts as a no-op
     * so warn never needs a null check.
     */
    private Consumer<String> textChange = s -> {};
    /**
     * True only after focus arrived with the placeholder showing, and false again once focus
     * leaves an empty field; it marks the field's text as real input.
     */
    private boolean focused = false;
    public TextBoxClear(int size) {
	this(size, "");
    }

    public TextBoxClear(int size, final String placeholder) {
	super(new FlowLayout(FlowLayout.CENTER, 4, 2));
	this.placeholder = placeholder;
	field = new JTextField(size);
	field.setBorder(BorderFactory.createEmptyBorder());
	JButton label = new JButton("x");
	label.setFocusable(false);
	label.setModel(new FixedStateButtonModel());
	label.setBackground(field.getBackground());
	label.setSize(label.getWidth(),label.getWidth());
	// FlowLayout sizes children by their preferred size, so this is what shrinks the button: a
	// preferred height of 25 becomes (int) (25 * 0.8) = 20, while the width is kept.
	label.setPreferredSize(new Dimension(label.getPreferredSize().width, (int) (label.getPreferredSize().height * 0.8)));
	field.setMinimumSize(field.getPreferredSize());
	// The document listener is added later, so this initial placeholder text does not reach warn
	// or the callback.
	field.setText(this.placeholder);
	field.setForeground(Color.GRAY);
	field.addFocusListener(new FocusListener() {

		@Override
		public void focusGained(FocusEvent focusevent) {
		    // The field is cleared only when it holds exactly the placeholder, so typed text
		    // survives a refocus; focused is set before setText so warn forwards the resulting ""
		    // to the consumer.
		    if(field.getText().equals(placeholder)) {
			focused = true;
			field.setText("");
			field.setForeground(Color.BLACK);
		    }
		}

		@Override
		public void focusLost(FocusEvent e) {
		    if(field.getText().isEmpty()) {
			// Focused is cleared before the placeholder goes back in, so warn ignores that
			// insertion and the consumer never sees the placeholder as input.
			focused = false;
			field.setForeground(Color.GRAY);
			field.setText(placeholder);
		    }
		    
		}
	    });
	add(field);
	add(label);
	label.addActionListener(e -> {
		// Clicks are ignored while the placeholder is shown, so the button cannot wipe it.
		if(focused) {
		    field.setText("");
		}
	    });
	field.getDocument().addDocumentListener(new DocumentListener() {

		@Override
		public void changedUpdate(DocumentEvent documentevent) {
		    warn();
		}

		@Override
		public void removeUpdate(DocumentEvent documentevent) {
		    warn();
		}
		
		@Override
		public void insertUpdate(DocumentEvent documentevent) {
		    warn();
		}

		// Shared by all three document events: it colors the "x" white when the field is empty and
		// black otherwise, then passes the current text to the callback.
		public void warn() {
		    if(focused) {
			label.setForeground(field.getText().isEmpty() ? Color.WHITE : Color.BLACK);
			textChange.accept(field.getText());
		    }
			  
		}
	    });
	setUI(new TextBoxClearUI());
    }

    
    
    /**
     * Replaces the previous callback instead of adding one, so only the last consumer is notified.
     */
    public void onInput(Consumer<String> textChange) {
	this.textChange = textChange;
    }

    /** Button model that never reports pressed or rollover state. */
    private static class FixedStateButtonModel extends DefaultButtonModel {

	@Override
	public boolean isPressed() {
	    return false;
	}

	@Override
	public boolean isRollover() {
	    return false;
	}

	@Override
	public void setRollover(boolean b) {
	}
    };

    private static class TextBoxClearUI extends SynthPanelUI {

	protected Map<JComponent, DeliteMouseListener> mouseListeners = new HashMap<JComponent, DeliteMouseListener>();

	public static ComponentUI createUI(JComponent c) {
	    return new DeliteTextFieldUI();
	}

	public TextBoxClearUI() {
	}

	/**
	 * Children are enumerated once, at install time; the constructor calls setUI after adding the
	 * field and button, which is what gives both of them listeners.
	 */
	@Override
	protected void installListeners(JPanel pnl) {
	    super.installListeners(pnl);
	    DeliteMouseListener mouseListener = new DeliteMouseListener(pnl);
	    pnl.addMouseListener(mouseListener);
	    mouseListeners.put(pnl, mouseListener);
	    Component c;
	    for (Component sc : pnl.getComponents()) {
		c = sc;
		// The cast requires every child to be a JComponent, which the field and the button are.
		mouseListener = new DeliteMouseListener((JComponent) c);
		c.addMouseListener(mouseListener);
		mouseListeners.put((JComponent) c, mouseListener);
	    }
	}

	@Override
	protected void uninstallListeners(JPanel pnl) {
	    super.uninstallListeners(pnl);
	    mouseListeners.forEach((c, l) -> c.removeMouseListener(l));
	}

	@Override
	public void paintBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {

	    // Index 0 is the first child added, which is the text field.
	    Component c = context.getComponent().getComponent(0);

	    if (c instanceof JTextArea) {

		JTextArea area = (JTextArea) context
			.getComponent();

		if (!area.isEditable()) {
		    return;
		}
	    }

	    // The border is hovered if any tracked listener reports hover, so moving from the field to
	    // the button keeps the highlight.
	    DeliteCustomPainter.paintBorder(context, g, x, y, w, h,
		    mouseListeners.values().stream().anyMatch(r -> r.getIsHover()));
	}
	
    }
}
