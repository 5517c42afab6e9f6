/*
 * Holds one user input for a product: its name, current value, validation state, error text and
 * the UI controls bound to it. Setting a new value resets validation, so callers validate again
 * after every change. Each control maps to at most one AWT component, kept in insertion order.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.framework.IProductInput;
import com.zallador.fixinstall.framework.ui.IUIControl;

import java.awt.Component;
import java.util.LinkedHashMap;

/*
 * Bean to carry the properties of the input the user
 * needs to provide
 */
public class ProductInput implements IProductInput
{
   String name;
   String value;
   /**
    * Cleared by setValue, so a value set after validation reads as unvalidated until
    * setValidated(true) is called again.
    */
   boolean validated;
   boolean password;
   String errorMessage;
   IUIControl uiControl;
   /**
    * Insertion-ordered map; putting the same control again replaces its component, and an unknown
    * control yields null.
    */
   LinkedHashMap<IUIControl, Component> componentHandle;

   public ProductInput(String name)
   {
      this.name = name;
      componentHandle = new LinkedHashMap<IUIControl, Component>();
   }

   public ProductInput(String name, boolean password)
   {
      this.name = name;
      this.password = password;
      componentHandle = new LinkedHashMap<IUIControl, Component>();
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getValue()
   {
      return value;
   }

   public void setValue(String value)
   {
      this.value = value;
      this.validated = false;
   }

   public void setValidated(boolean flag)
   {
      validated = flag;
   }

   public boolean isValidated()
   {
      return validated;
   }

   public boolean isPassword()
   {
      return password;
   }

   public IUIControl getUIControl()
   {
      return uiControl;
   }

   public void setUIControl(IUIControl uiControl)
   {
      this.uiControl = uiControl;
   }

   public void setComponentHandle(IUIControl control, Component comp)
   {
      componentHandle.put(control, comp);
   }

   public Component getComponentHandle(IUIControl control)
   {
      return componentHandle.get(control);
   }

   public String getErrorMessage()
   {
      return errorMessage;
   }

   public void setErrorMessage(String errorMessage)
   {
      this.errorMessage = errorMessage;
   }

   /**
    * Always false for this class.
    */
   public boolean isSingleton()
   {
      return false;
   }
}
