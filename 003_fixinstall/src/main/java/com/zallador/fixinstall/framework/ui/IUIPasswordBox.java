/*
 * Marks password-box controls; it adds no members beyond the shared control contract.
 */
package com.zallador.fixinstall.framework.ui;

public interface IUIPasswordBox extends IUIControl
{
}
