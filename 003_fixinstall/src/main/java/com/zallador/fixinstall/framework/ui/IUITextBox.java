/*
 * Marks text-box controls; it adds no members beyond the shared control contract.
 */
package com.zallador.fixinstall.framework.ui;

public interface IUITextBox extends IUIControl
{
}
