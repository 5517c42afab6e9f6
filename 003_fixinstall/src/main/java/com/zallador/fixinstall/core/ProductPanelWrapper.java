/*
 * Pairs a product panel with the products it targets and the ones it affects. Both sets start
 * empty and are filled through the live collections the getters return. Two wrappers are equal
 * only when they hold the very same panel instance.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IProductPanel;

import java.util.Collection;
import java.util.HashSet;

/*
 * Wraps a product panel together with its target products
 * and affected products
 */
public class ProductPanelWrapper
{
   IProductPanel panel;
   Collection<IFixProduct> targetProducts;
   Collection<IFixProduct> affectedProducts;

   public ProductPanelWrapper(IProductPanel panel)
   {
      this.panel = panel;
      targetProducts = new HashSet<IFixProduct>();
      affectedProducts = new HashSet<IFixProduct>();
   }

   public IProductPanel getPanel()
   {
      return panel;
   }

   public Collection<IFixProduct> getTargetProducts()
   {
      return targetProducts;
   }

   public Collection<IFixProduct> getAffectedProducts()
   {
      return affectedProducts;
   }

   public boolean equals(Object o)
   {
      if (o instanceof ProductPanelWrapper == false)
         return false;

      ProductPanelWrapper other = (ProductPanelWrapper)o;
      return panel == other.panel;
   }

   /**
    * A constant hash stays consistent with the identity-based equals. In hash sets every wrapper
    * falls into one bucket, and equals decides membership.
    */
   public int hashCode()
   {
      return 1;
   }
}
