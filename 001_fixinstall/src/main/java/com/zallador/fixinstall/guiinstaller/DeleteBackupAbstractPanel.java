package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * This class is used for the delete backup operation.
 */
public abstract class DeleteBackupAbstractPanel  extends AbstractInstallDirPanel {
    
    
    /**
     * The pattern gives minute precision; the same instance serves both the renderer and the line
     * builder. SimpleDateFormat is not thread-safe, so format only on the event thread.
     */
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm"); //NON-NLS    
    
    /**
     * Constructor for DeleteBackupAbstractPanel.
     * @param application A reference to the object modeling the overall installation operation.
     */
    protected DeleteBackupAbstractPanel(IFixApplication application) {
        super(application);
    }
    /**
     * This method is used for creating panel with the list of fixes, which have backups, 
     *  to be deleted.
     * @param imMapOfFixesForDeleteBackup List with all the fixes for delete backup operation.
     * @return Panel with all the fixes and the dates on which they were installed.
     */
    protected JScrollPane infoAboutFixesFrame(Map<IInstallableUnit,Long> imMapOfFixesForDeleteBackup){
        // The list is built from the map's entry set, so rows follow the map's iteration order and
        // each fix shows up once.
        JList<?> list = createFixBackupList(imMapOfFixesForDeleteBackup);        
        JScrollPane scroll = new JScrollPane(list);
        scroll.setViewportView(list);
        Dimension dim = new Dimension(500, 180);
        scroll.setPreferredSize(dim);
        scroll.setMinimumSize(dim);
        scroll.setSize(dim);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.getVerticalScrollBar().setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
        // The view is disabled so the list only displays the fixes and cannot be used to pick or
        // change them.
        scroll.getViewport().getView().setEnabled(false);
        return scroll;
    }
    /**
     * Helper method for panel with fixes.
     * @param fixBackups Map with all the fixes for delete backup operation.
     * @return Panel with all the fixes and the dates on which they were installed.
     */
    protected JList<Entry<IInstallableUnit,Long>> createFixBackupList(Map<IInstallableUnit,Long> fixBackups){
        // The array is created raw and assigned to the generic type, so the unchecked warning is
        // suppressed on purpose.
        @SuppressWarnings({"unchecked", "rawtypes"})
        // Generic arrays cannot be created directly, that's why the raw array constructor is used.
        Entry<IInstallableUnit,Long>[] arr = fixBackups.entrySet().stream().toArray(Entry[]::new);
        JList<Entry<IInstallableUnit,Long>> list = new JList<>(arr);
        list.setCellRenderer(new FixBackupRenderer());
        return list;
    }
    /**
     * Builds a line with the padded fix display name followed by its backup date.
     */
    private String extracted(int maxFixMaxLength, Entry<IInstallableUnit,Long> entry) {
        // The display name is padded to maxFixMaxLength so that dates line up when lines are shown
        // in a monospaced font.
        String name = CoreUtil.setOffsetOfDate(maxFixMaxLength, entry.getKey().getProperty("com.zallador.wm.fix.displayName"));
        // The map value is read as epoch milliseconds.
        Date date = new Date(entry.getValue());
        String dateStr = dateFormat.format(date);
        return name + dateStr;
    }
    /**
     * This class is used for the rendering of panel for the fixes and dates of installations.
     * Always with the fix name we have extra spaces - this is the offset.
     * Always with the dates of fix installations we have have extra spaces - this is the second offset.
     * The FixBackupRenderer class is creating container with two labels into it. 
     * The first label contains the offset and the fix displayName. The second label contains the fix installation date and the offset.
     * We are calculating the biggest fix name, based on the text length. 
     * After that the biggest distance is setting as preferred width of label with fix name.
     * In this way all the first lables are with the same size and the fix installation date and time are exactly under each other.
     * The Second offset is giving us some additional distance between fix installation date/time and the second label border, just for visual improvement. 
     */
    protected class FixBackupRenderer implements ListCellRenderer<Entry<IInstallableUnit,Long>>{
        private static final String OFFSET = "    ";
        /**
         * -1 marks the width as not yet measured. Once measured it stays cached for the renderer's
         * lifetime, so rows added later with longer names do not widen the column.
         */
        private int fixNameBoxLength = -1; 
        /**
         * This method is used for rendering container with two labels into it for fix name and installation date.         
         * @param list List with all the fixes for delete backup operation.
         * @param backup Single entity. Pair of fix name and installation date.
         * @param position Current position in the list of fixes.
         * @param sel If current fix is selected or not.
         * @param hasFocus If current fix has focus or not.
         * @return 'Complex' component, as container with two labels, that holds fix name and corresponding installation date.
         */
        @Override
        public Component getListCellRendererComponent(JList<? extends Entry<IInstallableUnit,Long>> list, Entry<IInstallableUnit,Long> backup, int position, boolean sel, boolean hasFocus) {
            JLabel fixName = new JLabel();
            fixName.setText(OFFSET + backup.getKey().getProperty("com.zallador.wm.fix.displayName"));                    
            // The width is measured only once, on the first call, using this label's font. Every
            // row is assumed to render with the same font.
            if(fixNameBoxLength == -1) {
                calculateOffset(list, fixName.getFontMetrics(fixName.getFont()));
            }
            // Every name label gets the same width, so the date labels start at the same x
            // position and line up under each other.
            fixName.setPreferredSize(new Dimension(fixNameBoxLength,fixName.getPreferredSize().height));
            JLabel date = new JLabel();
            String dateStr = dateFormat.format(new Date(backup.getValue()));
            date.setText(dateStr + OFFSET);            
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout(5, 0));
            // BEFORE_LINE_BEGINS and AFTER_LINE_ENDS follow the component orientation, so in a
            // right-to-left layout the name and date swap sides.
            panel.add(fixName, BorderLayout.BEFORE_LINE_BEGINS);
            panel.add(date, BorderLayout.AFTER_LINE_ENDS);
            // Only rows before the last one get a bottom separator line, so the last row has none.
            if (position < list.getModel().getSize() - 1)
            {
                panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
            }
            return panel;
        }
        /**
         * Helper method to calculate the offset bar between fix name and installation date.
         * @param list List with all the fixes for delete backup operation.
         * @param metrics Font metrics needed to calculate the offset.
         */
        private void calculateOffset(JList<? extends Entry<IInstallableUnit,Long>> list, FontMetrics metrics) {
            // The longest name is chosen by character count, not by pixel width. With a
            // proportional font, a shorter name made of wide glyphs may be cut off.
            Optional<String> oMaxFixMaxLength = IntStream.range(0, list.getModel().getSize())
                    .mapToObj(list.getModel()::getElementAt)
                    .map(Entry::getKey)
                    .map(unit->unit.getProperty("com.zallador.wm.fix.displayName"))
                    .max(Comparator.comparing(String::length));
            // For an empty list the width falls back to OFFSET alone. For example, a four-space
            // OFFSET gives the width of four spaces.
            String maxName = oMaxFixMaxLength.isPresent() ? oMaxFixMaxLength.get() : "";
            // OFFSET is added because the label text itself begins with OFFSET.
            fixNameBoxLength = metrics.stringWidth(maxName + OFFSET); 
        }
    }
    /**
     * This method is used for updating Info Panel Text for the delete backups for fixes.
     * @return text pane with Info panel text. This is just a simple string/msg, described as constant in Messages class.
     */
    protected Component createDeleteBackupInfoLabel() {
        JTextPane pane=new JTextPane();
        // The content type is set before the text, so the message is parsed as HTML.
        pane.setContentType("text/html");//NON-NLS        
        pane.setEditable(false);
        pane.setFocusable(false);
        pane.setText(Messages.DeleteFixBackupDialogMsg);
        pane.setFont(new Font(Messages.FontName, Font.PLAIN,12));
        return pane;
    }
}
