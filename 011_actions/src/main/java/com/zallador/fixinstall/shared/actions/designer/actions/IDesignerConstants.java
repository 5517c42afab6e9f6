package com.zallador.fixinstall.shared.actions.designer.actions;

/**
 * Marker implemented by the Designer fix actions.
 */
public interface IDesignerConstants {
}
