/*
 * Shows the fix tree in a tree box and checks that the chosen fixes fit on disk before the flow
 * moves on. buildPage creates the box and hooks calcSizes to its value changes. calcSizes walks
 * the tree through calcRecource and calcSize, adding into the shared total and need fields, then
 * pushes formatted sizes and free space into the box's labels. validate resolves the tree and, for
 * install, image and cache actions, runs validateFreeDiskSpace on the same fields. render checks
 * that the install directory is not in use before drawing.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.ScriptingSession;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.cmdlineinstaller.CmdLineAppAction;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IValueChangedListener;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.renderer.TreeBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class FixTreePage1 extends AbstractFixPage
{
    /**
     * Ratio of needed space to download bytes for non-image actions; CREATE_IMAGE uses the next
     * constant instead.
     */
    private static final double NEEDED_DISK_SPACE_COEFICIENT = 4;

    private static final double NEEDED_IMAGE_DISK_SPACE_COEFICIENT = 2;

    public static final String RENDER_TREEBOX_FIXTREE = "fixtree_treebox";

    public static final String RENDER_NAVBAR_BIDIRECTION = "bidir_navbar";

    /**
     * total sums the download bytes of selected fixes, and need sums the same bytes times the
     * coefficient, plus the image file size in calcSizes; calcSizes and validateFreeDiskSpace
     * reset both before each recount.
     */
    private long total = 0;

    private double need = 0;

    private String strTotalSizeLabelTest;

    private String needSizeLabelTest;

    private String availSizeToInstall;

    /**
     * Stays null until buildTreeRenderer runs, and each show method skips its label update while
     * it is null.
     */
    private TreeBoxRender treeBoxRenderer;

    public FixTreePage1(boolean silent)
    {
        super(silent);
    }



    @Override
    protected void buildPage()
    {
        logger.debug("->buildPage");

        // Each dialog the context holds is shown before the tree box is added; a null collection
        // skips this step.
        Collection<IFixDialog> dialogs = application.getContext().getPostTreeDialogs();
        if(dialogs != null){
            for(IFixDialog dialog : dialogs){
                showAppDialog(dialog);
            }
        }

        addRenderer(buildTreeRenderer(), RENDER_TREEBOX_FIXTREE);
        logger.debug("<-buildPage");
    }

    @Override
    public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow){
        if (renderer.getName().equals(RENDER_TREEBOX_FIXTREE)) {

            String value = renderer.getInputValue();
            if (value != null) {
                // Answers V, S, P and F switch provisionAction to VIEW, which makes validate skip
                // tree resolution and the disk-space check.
                if ("V".equalsIgnoreCase(value) || "S".equalsIgnoreCase(value) || "P".equalsIgnoreCase(value)
                        || "F".equalsIgnoreCase(value)) {
                    provisionAction = ProvisionAction.VIEW;
                }
            }
        }
        return nextFlow;
    }

    @Override
    public RenderFlowControl validate(RenderFlowControl nextFlow){
        logger.debug("->validate");
        AppContext context =  application.getContext();
        AppAction action = context.getAction();
        if(provisionAction != ProvisionAction.VIEW){
            AppResponse.ResolvedTree response = application.resolveFixTree();
            String strMess = response.getStatus().getMessage();
            if (!response.getStatus().isOK()){
                if(context.isSilentInstall()){
                    // In silent mode the status code picks the outcome. Code 0 marks a detailed
                    // error with code -1 unless the status is a cancel, then exits. Code 1 prints
                    // the message and keeps the page invalid. Any other code leaves nextFlow as
                    // passed in.
                    if (response.getStatus().getCode() == 0) {
                        if (response.getStatus().getSeverity() != IStatus.CANCEL)
                            CoreUtil.markDetailedError(response.getStatus(), -1);
                        String msg;
                        msg = response.getStatus().getMessage() != null ? response.getStatus().getMessage()
                                : "Something went wrong";
                        logger.debug(msg);
                        nextFlow = RenderFlowControl.EXIT;
                    } else if (response.getStatus().getCode() == 1) {
                        setInvalidInput(true,strMess);
                        System.out.println(strMess);
                        nextFlow = RenderFlowControl.PAGE_INVALID;
                    }
                }else{
                    setInvalidInput(true, strMess);
                    nextFlow = RenderFlowControl.PAGE_INVALID;
                }
            }else {
                // Only these four actions are checked for free space; on failure the method
                // returns before the next page is handed the application.
                if ((action == AppAction.INSTALL_ONLINE || action == AppAction.INSTALL_IMAGE
                        || action == AppAction.CREATE_IMAGE || action == AppAction.CACHE_INSTALL)){
                        if(!validateFreeDiskSpace(response.getFixTree())){
                            nextFlow = RenderFlowControl.PAGE_INVALID;
                            logger.debug("<-validate");
                            return nextFlow;
                        }
                 }
                getNextPage().setApplication(application);
            }
        }
        logger.debug("<-validate");
        return nextFlow;
    }

    /**
     * need is reset to zero here and recomputed from the selected fixes of the given tree before
     * the comparisons.
     */
    private boolean validateFreeDiskSpace(IFixTree fixTree){
        total = 0;
        need = 0;
        needSizeLabelTest = "";
        strTotalSizeLabelTest = "";
        // With a null tree, need and the dependency sum both stay zero.
        if(fixTree != null){
            calcRecource(fixTree);
        }
        // If install - check size of selected fixes.
        AppContext context = application.getContext();

        AppAction action = context.getAction();
        if (action == AppAction.INSTALL_ONLINE || action == AppAction.INSTALL_IMAGE
                || action == AppAction.CREATE_IMAGE || action == AppAction.CACHE_INSTALL){
            long lNeededSpaceForDepFixes = calcDepFixesSpace(fixTree);
            long freeSpace = getFreeSpace();
            long round = Math.round(need);
            // The first test compares need alone, rounded to whole bytes. Example: 1000 selected
            // download bytes on install give need 4000, which fails against 3000 bytes free, and
            // the message names both sizes.
            if(round > freeSpace){
                StringBuilder sb = new StringBuilder();
                calcFreeDiskSpace(sb);
                String strAvailSizeToInstall = sb.toString();
                sb = new StringBuilder();
                formatNeededSize(sb);
                String strNeedSizeToInstall = sb.toString();

                String strErrMess = Messages.bind(Messages.FREE_SPACE_REQUIQRED, strNeedSizeToInstall,
                        strAvailSizeToInstall);

                System.out.println(strErrMess);
                logger.err(getClass(),strErrMess);

                // Silent runs also record exit code 60 with the message; both modes return false,
                // so validate keeps the page invalid.
                if(application.getContext().isSilentInstall()){
                    logger.debug(Messages.SET_EXIT_CODE + 60);
                    CoreUtil.markDetailedError(
                            new Status(IStatus.ERROR, "com.zallador.fixinstall.core", strErrMess),
                            60);

                    return false;
                }else{
                    return false;
                }
            }else{
                // The second test adds the download bytes of the root's direct fix entries,
                // selected or not. Example: need 4000 plus 1500 dependency bytes makes 5500, which
                // fails against 5000 free, and the message gains the DEP_FIXES text.
                long lNeedAndDepSize = round + lNeededSpaceForDepFixes;
                if(lNeedAndDepSize > freeSpace){
                    StringBuilder sb = new StringBuilder();
                    calcFreeDiskSpace(sb);
                    String strAvailSizeToInstall = sb.toString();
                    sb = new StringBuilder();
                    formatNeededSize(sb);
                    String strNeedSizeToInstall = sb.toString();

                    String strErrMess = Messages.bind(Messages.FREE_SPACE_REQUIQRED, strNeedSizeToInstall,
                            strAvailSizeToInstall) + Messages.DEP_FIXES;

                    logger.err(getClass(),strErrMess);
                    System.out.println(strErrMess);

                    if(application.getContext().isSilentInstall()){
                        logger.debug(Messages.SET_EXIT_CODE + 60);
                        CoreUtil.markDetailedError(
                                new Status(IStatus.ERROR, "com.zallador.fixinstall.core", strErrMess),
                                60);

                        return false;
                    }else{
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Counts only direct children of the root that are fix entries, without reading their select
     * mode or descending further.
     */
    public long calcDepFixesSpace(IFixTree fixTree) {
        long lNeededSpaceForDepFixes = 0;
        if(fixTree == null){
            return 0;
        }
        IFixNode rootNode = fixTree.getRootNode();
        Set<IFixNode> children = rootNode.getChildren();
        for (IFixNode fixNode : children){
            if(fixNode instanceof IFixEntryNode){
                int downBytes =  ((FixEntryNode) fixNode).getDownBytes();
                lNeededSpaceForDepFixes += downBytes;
            }
        }

        return lNeededSpaceForDepFixes;
    }

    /**
     * Called on every change in the tree box. The labels are cleared and pushed first, so stale
     * sizes vanish even when the action skips the recount or the recount throws. Free space is
     * refreshed for every action.
     */
    void calcSizes(){
        // Sum up the sizes of the selected fixes and show them in the tree renderer.
        total = 0;
        need = 0;
        needSizeLabelTest = "";
        strTotalSizeLabelTest = "";
        showNeededSize();
        showTotalSize();
        AppContext context = application.getContext();
        AppAction action = context.getAction();
        // The recount covers three install or image actions and VIEW_AVAILABLE_FIXES; for other
        // actions the size labels stay empty.
        if (action == AppAction.INSTALL_ONLINE || action == AppAction.INSTALL_IMAGE
                || action == AppAction.CREATE_IMAGE || action == AppAction.VIEW_AVAILABLE_FIXES){
            try{
                IFixTree justResolveFixTree = context.getFixTree();
                if(justResolveFixTree != null){
                    calcRecource(justResolveFixTree);
                }

                if (action == AppAction.CREATE_IMAGE) {
                    // Add launcher image size.
                    File imageFile = context.getImageFile();
                    // A 10 MB image file adds 10 MB to need without a launcher image, or 30 MB
                    // when the context holds one.
                    if (imageFile.exists()) {
                        if(context.getLauncherImage() == null)
                            need += imageFile.length();
                        else
                            need += 3 * imageFile.length();
                    }
                }

                formatTotalSize();
                formatNeededSize();
            }catch(Exception e){
                logger.error(Messages.FixTreePage1_EXC_CALCSIZE, e);
            }
        }
        calcFreeDiskSpace();
    }

    /**
     * Builds the available-space text from the resource label plus the formatted free bytes, then
     * pushes it to the box.
     */
    public void calcFreeDiskSpace(){
        String strAvailSizeLabelText = com.zallador.fixinstall.cmdlineinstaller.resources.Messages.AvailSizeLabelText;
        StringBuilder sb = new StringBuilder(strAvailSizeLabelText);
        calcFreeDiskSpace(sb);
        availSizeToInstall = sb.toString();
        showAvailableSize();
    }

    /**
     * Appends a space and then the formatted free bytes, so the caller supplies the leading label
     * or none.
     */
    private void calcFreeDiskSpace(StringBuilder sb){
        sb.append(' ');

        long freeSpace = getFreeSpace();

        formatSize(sb, freeSpace);
    }

    public void showAvailableSize(){
        if(treeBoxRenderer != null){
            treeBoxRenderer.setAvailLabelText(availSizeToInstall);
        }
    }



    public void calcRecource(IFixTree tree){

        IFixNode rootNode = tree.getRootNode();
        calcRecource(rootNode);
    }

    /**
     * Recurses into every node with children, so only leaves are counted; a leaf counts only when
     * it is a FixEntryNode whose select mode is SELECTED.
     */
    public void calcRecource(IFixNode rootNode){

        Set<IFixNode> children = rootNode.getChildren();
        for (IFixNode fixNode : children){
            if(!fixNode.getChildren().isEmpty()){
                calcRecource(fixNode);
            }else if(fixNode instanceof FixEntryNode){
                SelectMode selectMode = fixNode.getSelectMode();
                boolean booSelected = selectMode == SelectMode.SELECTED;
                if(fixNode instanceof FixEntryNode && booSelected){
                    calcSize(fixNode, booSelected);
                }
            }
        }
    }

    /**
     * For install, view, uninstall and cache actions, measures the install directory if it exists,
     * else the directory from Settings.getSumHomeDir; CREATE_IMAGE measures the latter.
     */
    public long getFreeSpace(){
        long freeSpace = 0;
        File file = null;
        AppContext context = application.getContext();
        AppAction action = context.getAction();
        if(action == AppAction.INSTALL_ONLINE || action == AppAction.INSTALL_IMAGE ||
                action == AppAction.VIEW_INSTALLED ||  action == AppAction.UNINSTALL ||
                action == AppAction.VIEW_AVAILABLE_FIXES || action == AppAction.CACHE_INSTALL){
            File installDirectory = context.getInstallDirectory();
            if (installDirectory != null && installDirectory.exists()) {
                file = installDirectory;
            } else {
                file = new File(Settings.getSumHomeDir());
            }
        }
        if ( action == AppAction.CREATE_IMAGE ){
            file = new File(Settings.getSumHomeDir());
        }
        freeSpace = DistManUtils.diskSpaceFree(file);

        return freeSpace;
    }

    /**
     * Example: an entry with 1000 download bytes under INSTALL_ONLINE adds 1000 to total and 4000
     * to need; under CREATE_IMAGE it adds 2000 to need.
     */
    public void calcSize(IFixNode fixNode, boolean booSelected){
        int downBytes =  ((FixEntryNode) fixNode).getDownBytes();
        AppAction action = application.getContext().getAction();

        double dCoeficient = NEEDED_DISK_SPACE_COEFICIENT;
        if(action == AppAction.CREATE_IMAGE){
            dCoeficient = NEEDED_IMAGE_DISK_SPACE_COEFICIENT;
        }
        if(booSelected){
            total += downBytes;
            need += downBytes * dCoeficient;
        }else{
            // If record is un-selected.
            total -= downBytes;
            need -= downBytes * dCoeficient;
        }
    }

    /**
     * total goes through the same formatter as need, so both labels share units and rounding.
     */
    private void formatTotalSize(){

        strTotalSizeLabelTest = com.zallador.fixinstall.cmdlineinstaller.resources.Messages.TotalSizeText;
        StringBuilder sb = new StringBuilder(strTotalSizeLabelTest);
        sb.append(' ');

        double dTotal = total;

        formatSize(sb,dTotal);

        strTotalSizeLabelTest = sb.toString();

        showTotalSize();
    }

    /**
     * Divides by 1024 at most three times while the value exceeds 1024, rounding to two decimals
     * only at the end. Example: 3,000,000 gives 2929.6875, which is still over 1024, then
     * 2.861..., shown as 2.86 MB. A value of 1024 or less is printed unrounded as a double, such
     * as 500.0 B.
     */
    private void formatSize(StringBuilder sb, double dSize) {
        if (dSize > 1024){
            dSize /= 1024;
            if (dSize > 1024){
                dSize /= 1024;
                if (dSize > 1024){
                    dSize /= 1024;
                    dSize = roundSize(dSize);
                    sb.append(dSize);
                    sb.append(" GB");
                } else{
                    dSize = roundSize(dSize);
                    sb.append(dSize);
                    sb.append(" MB");
                }
            } else {
                dSize = roundSize(dSize);
                sb.append(dSize);
                sb.append(" KB");
            }
        } else {
            sb.append(dSize);
            sb.append(" B");
        }
    }

    /**
     * Rounds half up to two decimals: 2.8610 becomes 286.10, then 286, then 2.86.
     */
    private double roundSize(double dTotal){
        dTotal *= 100;
        dTotal = Math.round(dTotal);
        dTotal /= 100;
        return dTotal;
    }

    public void showTotalSize(){
        if(treeBoxRenderer != null){
            treeBoxRenderer.setTotalSizeLabelText(strTotalSizeLabelTest);
        }
    }

    /**
     * Rebuilds the needed-size label from need; validateFreeDiskSpace also uses the private
     * overload on its own to build its error text.
     */
    public void formatNeededSize(){
        needSizeLabelTest = com.zallador.fixinstall.cmdlineinstaller.resources.Messages.NeedSizeText;
        StringBuilder sb = new StringBuilder(needSizeLabelTest);
        formatNeededSize(sb);
        needSizeLabelTest = sb.toString();
        showNeededSize();
    }

    private void formatNeededSize(StringBuilder sb) {
        sb.append(' ');
        double dNeed = need;
        formatSize(sb,dNeed);
    }

    public void showNeededSize(){
        if(treeBoxRenderer != null){
            treeBoxRenderer.setNeededSizeLabelText(needSizeLabelTest);
        }
    }

    /**
     * The box starts on the context's current tree with N as the default answer, and every value
     * change runs calcSizes, so the size labels follow the selection.
     */
    private IRenderer buildTreeRenderer() {
        logger.debug("->buildTreeRenderer");
        treeBoxRenderer=null;
        treeBoxRenderer = new TreeBoxRender(application.getContext().getFixTree(), provisionAction);

        treeBoxRenderer.setDefaultValue("N");
        treeBoxRenderer.setLabel(getLabelMessage());
        logger.debug("<-buildTreeRenderer");

        treeBoxRenderer.addValueChangedListener(new IValueChangedListener() {
            @Override
            public void valueChanged() {
                calcSizes();
            }
        });
        return treeBoxRenderer;
    }

    private String getLabelMessage() {
        logger.debug("->getLabelMessage");
        StringBuilder buffer = new StringBuilder();
        AppContext context = application.getContext();
        AppAction action = context.getAction();

        // The action's name must match a CmdLineAppAction constant for its label to be found.
        buffer.append(CmdLineAppAction.valueOf(action.toString()).getAvailableLabel());

        File installDirectory = context.getInstallDirectory();
        if(installDirectory != null){
            buffer.append('\n');
            buffer.append(Messages.FixTreePage1_INSTALL_DIR);
            buffer.append(installDirectory.getAbsolutePath());
        }
        logger.debug("<-getLabelMessage");
        return buffer.toString();
    }

    @Override
    public RenderFlowControl render() {
        logger.debug("->render");

        IFixApplication app = getApplication();
        logger.debug("->render silent = " + this.silent);
        ScriptingSession scriptingSession = app.getScriptingSession();
        if(scriptingSession != null){
            // Only the value true, in any letter case, turns silent mode off.
            String strEndScriptVal = scriptingSession.retrieveParameter("END_RESTART_UPDATE_SCRIPT");

            if("true".equalsIgnoreCase(strEndScriptVal)){
                // The update script has ended, so continue interactively.
                app.getContext().setSilentAction(false);

                getPreviousPage().setSilent(false);
            }
        }

        AppContext contxt = application.getContext();
        File installDirectory = contxt.getInstallDirectory();
        // Without an install directory, or when the context uses an inventory file, the lock check
        // is skipped and the page renders directly.
        if (installDirectory == null || application.getContext().isInventoryFile()) {
            logger.debug("<-render");
            return super.render();
        }
        //Free resources.
        CoreUtil.releaseInstallDirLock();

        String strInstallDir = installDirectory.getAbsolutePath();
        // If the directory is in use, the page exits without rendering. Silent runs record exit
        // code 110, other runs print the message, and restart is turned off.
        if (CoreUtil.isInstallDirAlreadyInUse(logger, strInstallDir)) {
            //Early exit
            String strMess = NLS.bind(Messages.InstallDirInUse, new Object[] { strInstallDir });
            logger.error(strMess);

            if(contxt.isSilentInstall()){
                logger.debug(Messages.SET_EXIT_CODE + 110);
                CoreUtil.markDetailedError(
                        new Status(IStatus.ERROR, "com.zallador.fixinstall.core", strMess),
                        110);
            }

            if(!contxt.isSilentInstall()){
                System.out.println(strMess);
            }

            application.setRestart(false);
            return RenderFlowControl.EXIT;
        }
        // Matched on the raw action string rather than on getAction.
        if (AppAction.VIEW_INSTALLED.getActionName().equals(contxt.getActionRaw())
                || AppAction.VIEW_AVAILABLE_FIXES.getActionName().equals(contxt.getActionRaw())) {

            // View fixes is performed without user interaction.
            setSilent(true);

            contxt.setSilentAction(true);
        }

        logger.debug("<-render");
        return super.render();
    }
}
