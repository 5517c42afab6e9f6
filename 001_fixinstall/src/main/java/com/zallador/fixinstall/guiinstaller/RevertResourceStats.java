/*
 * Builds a vertical stack of labels that describes whichever fix-tree node the user points at.
 * build lays the labels out once. After that, onHover sends entry nodes to
 * showFixTreeNodeDescription, which rewrites label texts and switches label visibility, and sends
 * group nodes to cleanDescriptionFields. The labels are fields shared by all these methods, so the
 * panel returned by build shows whatever the last call wrote. Every caption comes from the
 * ResourceMap given to the constructor, which must hold each key read here.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixGroupNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.framework.IInstalledProduct;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.ResourceMap;

public class RevertResourceStats {
    
    /**
     * The labels live as long as the object, so build can place them once and later hover calls
     * only change their text and visibility.
     */
    private JLabel descriptionFixVer = new JLabel();
    private JLabel descriptionFixId = new JLabel();
    private JLabel descriptionEmpowerId = new JLabel();
    private JLabel descriptionProductCode = new JLabel();
    private JLabel descriptionEOMStatus = new JLabel();
    private JLabel descriptionFixDownSize = new JLabel();
    private JLabel descriptionFixAffected = new JLabel();
    private JLabel descriptionFixTargetProducts = new JLabel();
    private ResourceMap resourceMap;

    public RevertResourceStats(ResourceMap resourceMap, IFixTree tree) {
        this.resourceMap = resourceMap;
    }

    /**
     * Each call returns a new panel holding the same shared label instances, because a Swing
     * component has only one parent.
     */
    public Component build() {
        
        // Prepare info panel header
        JPanel pnlDescription = new JPanel();
        // Clears leftover text so the header starts empty until a node is hovered.
        cleanDescriptionFields();

        BoxLayout mgr = new BoxLayout(pnlDescription, BoxLayout.Y_AXIS);
        pnlDescription.setLayout(mgr);

        // One size of 230 by 14 pixels is shared by the sized labels, so each row gets the same
        // width and a one-line height.
        Dimension dimFixIdLabel = new Dimension(230, 14);

        // the order of adding the labels here defines the order in which
        // the header info fields are stacked from top to bottom
        descriptionFixVer.setPreferredSize(dimFixIdLabel);
        descriptionFixVer.setMinimumSize(dimFixIdLabel);
        descriptionFixVer.setSize(dimFixIdLabel);
        pnlDescription.add(descriptionFixVer);

        descriptionEmpowerId.setPreferredSize(dimFixIdLabel);
        descriptionEmpowerId.setMinimumSize(dimFixIdLabel);
        descriptionEmpowerId.setSize(dimFixIdLabel);
        pnlDescription.add(descriptionEmpowerId);

        descriptionProductCode.setPreferredSize(dimFixIdLabel);
        descriptionProductCode.setMinimumSize(dimFixIdLabel);
        descriptionProductCode.setSize(dimFixIdLabel);
        pnlDescription.add(descriptionProductCode);

        descriptionFixId.setPreferredSize(dimFixIdLabel);
        descriptionFixId.setMinimumSize(dimFixIdLabel);
        descriptionFixId.setSize(dimFixIdLabel);
        pnlDescription.add(descriptionFixId);

        // The download-size label gets no fixed size, so its preferred size follows its text and
        // it takes almost no height while empty.
        pnlDescription.add(descriptionFixDownSize);

        descriptionEOMStatus.setPreferredSize(dimFixIdLabel);
        descriptionEOMStatus.setMinimumSize(dimFixIdLabel);
        descriptionEOMStatus.setSize(dimFixIdLabel);
        pnlDescription.add(descriptionEOMStatus);

        return pnlDescription;
    }
    /**
     * Only entry nodes have a description. A group node clears the labels, and any other node type
     * leaves them as they were.
     */
    public void onHover(IFixNode fixNode) {
        if (fixNode instanceof FixEntryNode) {
            showFixTreeNodeDescription((FixEntryNode)fixNode);
        } else if (fixNode instanceof FixGroupNode) {
            // there's no description for groups
            cleanDescriptionFields();
        }
    }

    /**
     * Clears every label first and then writes each one from the entry's data. Rows for optional
     * data are hidden when the data is absent, so no bare caption is shown.
     */
    public void showFixTreeNodeDescription(FixEntryNode fixEntryNode) {

        String strFixIdLabelTest;
        int iDownBytes;
        StringBuilder sb;

        cleanDescriptionFields();

        // fix version
        descriptionFixVer.setText(resourceMap.getString("version.text") +" "+(fixEntryNode.getFixVersion().toString()));
        
        String strFixName = fixEntryNode.getFixName();
        
        // produces "FixID Acxyz"
        strFixIdLabelTest = resourceMap.getString("fixId.text");
        sb = new StringBuilder(strFixIdLabelTest);
        sb.append(' ').append(strFixName);
        descriptionFixId.setText(sb.toString());

        // produces "ID for Empower updates ID#"
        sb = new StringBuilder(resourceMap.getString("empowerId.text"));
        sb.append(' ');
        String strEmpowerID = fixEntryNode.getEmpowerID();
        // isEmpty is called directly, so the entry must return a non-null ID. An empty ID hides
        // the row.
        if (strEmpowerID.isEmpty())
        {
            descriptionEmpowerId.setVisible(false);
        }
        else
        {
            sb.append(strEmpowerID);
            descriptionEmpowerId.setText(sb.toString());
            descriptionEmpowerId.setVisible(true);  
        }

        // product codes
        sb = new StringBuilder(resourceMap.getString("product.code.text"));
        sb.append(' ');
        Collection<String> productCodes = fixEntryNode.getProductCodes();
        if (productCodes != null && !productCodes.isEmpty()) {
            for (String productCode : productCodes) {
                sb.append(productCode).append(",");
            }
            // Removes the comma appended after the last code, so codes A and B give the caption
            // followed by "A,B". The non-empty check above guarantees there is a comma to delete.
            sb.deleteCharAt(sb.length() - 1);
            descriptionProductCode.setText(sb.toString());
            descriptionProductCode.setVisible(true);
        } else {
            descriptionProductCode.setVisible(false);     
        }
        
        if (fixEntryNode.isEOM()) {
            descriptionEOMStatus.setText(resourceMap.getString("support.status.text"));
            descriptionEOMStatus.setVisible(true);
        } else {
            descriptionEOMStatus.setVisible(false);
        }

       sb = new StringBuilder();
       iDownBytes = fixEntryNode.getDownBytes();
       // A size of zero or less leaves the size label empty, as cleanDescriptionFields left it.
       if (iDownBytes > 0) {
           sb.append(resourceMap.getString("bytes.text"));
           sb.append(' ');
           // The int byte count widens to double here, because formatSize takes a double.
           formatSize(sb, iDownBytes);
           descriptionFixDownSize.setText(sb.toString());
       }

       String strAffectedProducts = fixEntryNode.getAffectedProducts();
       if (strAffectedProducts != null)
       {
           // Uses Swing's HTML rendering so that each comma-separated product appears on its own
           // line under the caption.
           StringBuilder sbAff = new StringBuilder("<html>"+resourceMap.getString("affected_products.text")+"<br/>");
           String[] arrAffected = strAffectedProducts.split(",");
           for (String strAffected:arrAffected)
           {
               sbAff.append(strAffected);
               sbAff.append("<br/>");
           }
           
           descriptionFixAffected.setText(sbAff.toString());
       }
       
       int iCount = 0;
       Collection<IInstalledProduct> lstTargetInstalledProducts = fixEntryNode.getTargetInstalledProducts();
       // A null collection ends the method here. Every label above has already been written by
       // this point.
       if (lstTargetInstalledProducts == null)
           return;
       
       sb = new StringBuilder("<html>"+ resourceMap.getString("target_products.text")+ "<br/>");
       for (IInstalledProduct prod : lstTargetInstalledProducts) {
           sb.append(prod.getDisplayName());
           sb.append(' ');
           sb.append(prod.getVersion());
           // The pre-increment makes iCount 11 on the eleventh product, so eleven products are
           // appended before the loop breaks, and the last one gets no line break.
           if (++iCount > 10)
               break;
           sb.append("<br/>");
       }
       sb.append("</html>");
       descriptionFixTargetProducts.setText(sb.toString());
    }

    /**
     * Resets the texts of the six labels that build places in the panel. Visibility set by earlier
     * hovers is left unchanged.
     */
    public void cleanDescriptionFields() {
        descriptionFixVer.setText("");
        descriptionFixDownSize.setText("");
        descriptionFixId.setText("");
        descriptionEmpowerId.setText("");
        descriptionProductCode.setText("");
        descriptionEOMStatus.setText("");
    }
   
   /**
    * Divides by 1024 per step up to GB and appends the value rounded to two decimals with its
    * unit. For example, 3,500,000 becomes 3417.97 after the first division, which is over 1024,
    * and 3.34 MB after the second. Values of 1024 or less are appended unrounded with B, as in
    * 512.0 B.
    */
   private void formatSize(StringBuilder sb, double dSize)
    {
        if (dSize > 1024)
        {
            dSize = dSize/1024;
            if (dSize > 1024)
            {
                // MB's
                dSize = dSize / 1024;
                if (dSize > 1024) {
                    // GB's
                    dSize = dSize / 1024;
                    dSize = roundSize(dSize);
                    sb.append(dSize);
                    sb.append(" GB");
                }
                else {
                    dSize = roundSize(dSize);
                sb.append(dSize);
                sb.append(" MB");
                }
            }
            else {
                dSize = roundSize(dSize);
                sb.append(dSize);
                sb.append(" KB");
            }
        }
        else {
            sb.append(dSize);
            sb.append(" B");
        }
    }

    /**
     * Rounds to two decimals by scaling up by 100, rounding to the nearest whole number and
     * scaling back. For example, 3.33786 becomes 333.786, then 334, then 3.34.
     */
    private double roundSize(double d)
    {
        d = d * 100;
        d = Math.round(d);
        d = d / 100;
        return d;
    }
}
