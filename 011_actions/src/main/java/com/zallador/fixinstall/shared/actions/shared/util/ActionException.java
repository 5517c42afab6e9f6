package com.zallador.fixinstall.shared.actions.shared.util;

/**
 * Checked failure of a shared fix action step.
 */
public class ActionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The only constructor takes a message, so every failure carries a text and never a cause.
     */
    public ActionException(String message) {
        super(message);
    }
}
