package com.zallador.fixinstall.shared.actions.mws;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.mws.utils.MWSUtil;
import com.zallador.fixinstall.products.mws.utils.MWSXMLUtil;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extracts the fix package (or a given archive) into the installation, backing up overwritten
 * files and collecting the uninstall instructions that restore them.
 */
public class MWSNormalExtract
{
  private static final String UNINSTALL_COMPONENT      = "uninstallComponent"; //$NON-NLS-1$
  private static final String INSTALL_COMPONENT        = "installComponent";   //$NON-NLS-1$
  private static final String ROLLBACK_FILE_SUFFIX     = "-rollback.xml";      //$NON-NLS-1$
  /**
   * Matches a name with no whitespace ending in .sh or .bat, with the extension compared
   * case-insensitively; "run.SH" matches, "my script.sh" does not.
   */
  public static final Pattern SHELL_SCRIPT_PATTERN = Pattern.compile("([^\\s]+(\\.(?i)(sh|bat))$)"); //$NON-NLS-1$

  private IFixLogger              logger;
  private IFixActionContext       context;

  private MWSExtractUtil.BackupPerformer backupPerformer;
  
  private IFixActionResponse response      = null;
  private String             installDir    = null;

  /**
   * Ctor.
   * 
   * @param context
   * @param logger
   * @throws Exception
   */
  public MWSNormalExtract(IFixActionContext context, IFixLogger logger) throws Exception
  {
    this.context = context;
    this.logger = logger;
    // The backup performer is initialized here, so every file overwritten during one extract goes
    // into the same backup archive.
    this.backupPerformer = new MWSExtractUtil.BackupPerformer(this.context);
    this.backupPerformer.initialize();
    this.installDir = this.context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
  }

  public IFixActionResponse extract(Map<String, String> args)
  {
    this.response = FixFrameworkUtil.createFixActionResponse();

    try
    {
      // parse arguments
      String include = args.get("include") == null ? "**/*" : args.get("include"); //$NON-NLS-1$ //$NON-NLS-2$
      String exclude = args.get("exclude"); //$NON-NLS-1$
      File sourceZip = resolveSourceArchive(args.get("source")); //$NON-NLS-1$
      File targetDir = resolveTargetDirectory(args.get("target")); //$NON-NLS-1$

      String[] includes = new String[]
      { include };
      String[] excludes = exclude != null ? new String[]
      { exclude } : null;

      // log
      MWSUtil.log(MWSNormalExtract.class, Messages.MWS_EXTRACT_MSG, new Object[]
      { include, context.getTargetInstallation().getBaseDirectory() }, logger);

      // create uninstall instructions
      Collection<IInstruction> uninstallInstructions = new ArrayList<IInstruction>();

      // process zip file
      FileInputStream is = new FileInputStream(sourceZip);
      ZipInputStream in = new ZipInputStream(new BufferedInputStream(is));

      try
      {
        // iterate through zip file entries
        ZipEntry zipEntry = null;
        // Entries are read in sequence from one stream, so each entry has to be written out before
        // the next getNextEntry call.
        while ((zipEntry = in.getNextEntry()) != null)
        {
          String name = zipEntry.getName();
          if (MWSExtractUtil.match(name, includes, excludes))
          {
            // Rejects entries whose canonical path leaves the target directory, for example
            // "../x", before anything is written.
            File extractedFile = resolveEntryFile(targetDir, zipEntry.getName());

            // XML files that land directly in the MWS updates folder are handled per instance
            // instead of being extracted only once.
            if (isXmlInUpdates(extractedFile))
            {
              // manage instance specific update in XML file
              extractFile(in, extractedFile);
              manageXmlUpdate(uninstallInstructions, extractedFile);
            }
            else
            // normal package contents
            {
              if (zipEntry.isDirectory())
              {
                createTargetDir(context, logger, name, extractedFile);
              }
              else
              {
                // Backup and uninstall instructions are only recorded on install. On uninstall the
                // files are just overwritten.
                if (context.isInstall())
                {
                  // For install mode
                  if (extractedFile.exists())
                  {
                    // If the file exists
                    // 1) Back-up the file to zip archive. The backup zip file will be copied to the
                    // uninstall package.
                    // 2) Create uninstall instruction to extract back-up zip file
                    this.backupPerformer.backup(extractedFile);
                    // The same backup archive path is added again for each existing file, so
                    // uninstall may get several identical extract instructions.
                    IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
                    instruction.addArg("source", this.backupPerformer.getBackupZipFile().getAbsolutePath());
                    uninstallInstructions.add(instruction);
                  }
                  else
                  {
                    // If the fix is adding a new file. Create uninstall instruction to delete
                    // the file
                    File dir = extractedFile.getParentFile();
                    if (!dir.exists())
                    {
                      // Parent directories are created only for new files. Without them the
                      // FileOutputStream in extractFile would throw FileNotFoundException.
                      dir.mkdirs();
                    }

                    IInstruction instruction = FixFrameworkUtil.createInstruction("delete");
                    // The raw entry name is stored, which is a path relative to the target
                    // directory, not an absolute path.
                    instruction.addArg("file", zipEntry.getName());
                    uninstallInstructions.add(instruction);
                  }
                }

                extractFile(in, extractedFile);
                // Keeps the timestamp recorded in the archive instead of the time of extraction.
                extractedFile.setLastModified(zipEntry.getTime());

                // Shell scripts are made executable
                if  ( isShellScript (extractedFile.getName())) {
                  extractedFile.setExecutable(true);
                }
              }
            }
          }
          // Runs for every entry, including those skipped by the include and exclude filters, so
          // the stream moves past them.
          in.closeEntry();
        }
      }
      finally
      {
        if (is != null)
          is.close();
        if (in != null)
          in.close();
      }

      // The instruction built here is never added to the uninstall list.
      if (this.backupPerformer.getBackupZipFile().exists()) {
        // Create an instruction to extract the back-up archive
        IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
        instruction.addArg("source", this.backupPerformer.getBackupZipFile().getAbsolutePath());
      }

      // Closed after the loop because every backup call in the loop, and in
      // makeUninstallInstructions, writes into this archive.
      this.backupPerformer.close();

      // set status, keeping an ERROR set for an instance in manageXmlUpdate
      if (response.getStatus() == null)
        response.setStatus(Status.OK_STATUS);

      // add uninstall instructions
      if (context.isInstall())
        response.setUnInstallInstruction(uninstallInstructions);
    }
    catch (Exception ex)
    {
      // return response with error status
      response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
    }

    return response;
  }

  /**
   * checks whether we should handle the file extracted as a MWS's component descriptor XML
   * 
   * @param extractedFile
   *          file extracted into the MWS's updates folder
   * @return whether to treat the file as component descriptor xml
   */
  private boolean isXmlInUpdates(File extractedFile)
  {
    // Only files whose direct parent is the updates folder count. XML in its subfolders is
    // extracted normally.
    return extractedFile.getName().endsWith(".xml") && //$NON-NLS-1$
        extractedFile.getParentFile().equals(MWSXMLUtil.getUpdatesFolder(installDir));
  }

  public static boolean isShellScript(String script)
  {
    Matcher matcher = SHELL_SCRIPT_PATTERN.matcher(script);
    return matcher.matches();
  }

  private File resolveSourceArchive(String source)
  {
    File sourceZip = null;
    if (source == null)
      sourceZip = context.getFixPackage();
    else
      sourceZip = new File(source);
    return sourceZip;
  }

  private File resolveTargetDirectory(String target) throws Exception
  {
    File targetDir = null;
    if (target == null)
      targetDir = context.getTargetInstallation().getBaseDirectory();
    else
      targetDir = new File(target);

    if (!targetDir.exists())
      throw new Exception("Target dir not exist " + targetDir.getAbsolutePath()); //$NON-NLS-1$

    return targetDir;
  }

  private File resolveEntryFile(File targetDir, String name) throws IOException
  {
    File entryFile = new File(targetDir, name);
    String base = targetDir.getCanonicalPath();
    // Adds the separator so that a sibling such as "/opt/base2" does not pass a prefix test
    // against "/opt/base".
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    String path = entryFile.getCanonicalPath();
    if (!path.equals(base) && !path.startsWith(prefix))
      throw new IOException("Archive entry is outside of target dir: " + name); //$NON-NLS-1$
    return entryFile;
  }

  private void createTargetDir(IFixActionContext context, IFixLogger logger, String name, File extractedFile)
  {
    if (!extractedFile.exists())
    {
      // The default server folder is created only when more than one instance exists. With zero or
      // one instance it is left out.
      if (name.equals("MWS/server/default/")) //$NON-NLS-1$
      {
        List<String> instances = MWSUtil.findInstances(context.getTargetInstallation().getBaseDirectory().getAbsolutePath(), logger);
        if (instances.size() > 1)
          extractedFile.mkdirs();
      }
      else
        extractedFile.mkdirs();
    }
  }

  private void extractFile(ZipInputStream in, File extractedFile) throws FileNotFoundException, IOException
  {
    // Truncates or creates the file and copies only the current zip entry's bytes from the shared
    // stream.
    FileOutputStream os = new FileOutputStream(extractedFile);
    try
    {
      CommonFileUtil.copyStream(in, os);
    }
    finally
    {
      os.close();
    }
  }

  /**
   * Manages component descriptor XML updates in MWS updates folder. For fix versions up to MWS 9.5
   * the extracted XML file is copied once to the fix staging folder and deployed to every MWS
   * instance; for newer versions it is copied to the updates folder of every MWS instance and the
   * extracted file is deleted afterwards. Uninstall instructions are assembled for each instance.
   * 
   * @param uninstallInstructions
   *          collection of uninstall instructions assembled during install actions execution
   * @param extractedFile
   *          the extracted component XML file that has to be managed (extract, move, delete)
   * @throws FileNotFoundException
   *             when failed to extracted file
   * @throws IOException
   *             when failed to extracted file
   * @throws Exception
   */
  private void manageXmlUpdate(Collection<IInstruction> uninstallInstructions, File extractedFile) throws FileNotFoundException, IOException, Exception
  {
    // iterate over all wM instances
    List<String> instances = MWSUtil.findInstances(installDir, logger);
    // True only for fix versions newer than 9.5. That version itself uses the staging path.
    boolean after95 = MwsVersion.MWS_95.isOlderThan(context.getFixVersion());
    
    if (!after95)
    {
      // copy once to the fix staging folder
      MWSXMLUtil.copyToFixStaging(installDir, extractedFile);
    }
      
    // A failure for one instance sets an ERROR status and moves on to the other instances. The
    // status is kept when extract finishes.
    for (String instanceName : instances)
    {
      try
      {
        // Up to 9.5 the file is copied to each instance's deploy folder. Later versions copy it to
        // each instance's updates folder.
        File instanceFile = after95 // newer than MWS 9.5: XML is copied to the instance updates folder
          ? MWSXMLUtil.copyToInstanceUpdates(installDir, instanceName, extractedFile) //
          : MWSXMLUtil.copyToInstanceDeploy(installDir, instanceName, extractedFile);  //

        // update uninstall instructions
        makeUninstallInstructions(uninstallInstructions, instanceFile, instanceName);
        
        // LOG
        MWSUtil.log(com.zallador.fixinstall.shared.actions.mws.MWSInstanceExtract.class, Messages.MWS_EXTRACT_MSG_INSTANCE, new Object[]
        { extractedFile, instanceName }, logger);
      }
      catch (Exception e)
      {
        // set the response status
        String msg = Messages.bind(Messages.MWS_EXTRACT_INSTANCE_ERROR, new Object[]
        { extractedFile.getName(), instanceName });
        logger.error(msg, e);
        response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", msg, e));
      }
    }
    
    // fix versions newer than MWS 9.5
    if (after95) 
    {
      // delete the original extracted file
      logger.debug("Delete "+extractedFile.toString()+": " + extractedFile.delete()); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  
  /**
   * Creates uninstall instructions after having extracted an XML description file. Writes a
   * rollback version of the description XML, backs it up for the uninstall package and assembles an
   * extract instruction for it. Also assembles instructions to delete the XML description files
   * on uninstall.
   * 
   * @param instructions
   *          collection of installation instructions built during install of the fix
   * @param componentXmlFile
   *          deployed XML file
   * @param instanceName
   *          related wM instance
   * @throws FileNotFoundException
   * @throws IOException
   * @throws Exception
   */
  private void makeUninstallInstructions(Collection<IInstruction> instructions, File componentXmlFile, String instanceName) throws FileNotFoundException, IOException,
      Exception
  {
    // skip rollback files
    if (componentXmlFile != null && !componentXmlFile.getName().endsWith(ROLLBACK_FILE_SUFFIX))
    {
      // load document
      Document installInstDoc = MWSXMLUtil.loadDocument(componentXmlFile);

      // transform executeCommand
      NodeList executeCommands = installInstDoc.getElementsByTagName("executecommand"); //$NON-NLS-1$
      // Rewrites the DOM in memory only. The deployed file on disk is left unchanged.
      if (executeCommands != null)
        transformInstallCommands(MWSUtil.createPath(new String[]
        { installDir, "MWS" }), executeCommands); //$NON-NLS-1$

      // write the rollback document to a temp file
      String destFileName = componentXmlFile.getName().substring(0, componentXmlFile.getName().lastIndexOf(".")) + ROLLBACK_FILE_SUFFIX; //$NON-NLS-1$
      File destFile = new File(componentXmlFile.getParentFile(), destFileName);
      MWSXMLUtil.writeDocument(destFile, installInstDoc);

      // backup
      this.backupPerformer.backup(destFile);

      // delete the temp rollback file
      logger.debug("Delete "+destFile.toString()+": " + destFile.delete()); //$NON-NLS-1$ //$NON-NLS-2$

      // make uninstall instruction extract destFile
      IInstruction extractRollbackXml = FixFrameworkUtil.createInstruction("mwsExtract"); //$NON-NLS-1$
      extractRollbackXml.addArg("source", this.backupPerformer.getBackupZipFile().getAbsolutePath()); //$NON-NLS-1$
      instructions.add(extractRollbackXml);

      // make uninstall instruction delete componentXmlFile
      File deployedFile = new File(MWSXMLUtil.getInstanceDeployFolder(installDir, instanceName), componentXmlFile.getName());
      IInstruction deleteXml = FixFrameworkUtil.createInstruction("delete"); //$NON-NLS-1$
      // Stored as a path relative to the install directory, produced by URI relativize.
      deleteXml.addArg("file", new File(installDir).toURI().relativize(componentXmlFile.toURI()).toString()); //$NON-NLS-1$
      instructions.add(deleteXml);
      IInstruction deleteXmlUpdates = FixFrameworkUtil.createInstruction("delete"); //$NON-NLS-1$
      deleteXmlUpdates.addArg("file", new File(installDir).toURI().relativize(deployedFile.toURI()).toString()); //$NON-NLS-1$
      instructions.add(deleteXmlUpdates);
    }
  }

  /**
   * Transforms install commands into rollback commands: installComponent becomes
   * uninstallComponent when the component does not exist, and uninstallComponent becomes
   * installComponent when the component exists.
   * 
   * @param installDirPath
   *          MWS installation directory replacing the "dist:" prefix
   * @param executeCommands
   *          list of execute commands in the document
   */
  private void transformInstallCommands(String installDirPath, NodeList executeCommands)
  {
    // Copies the nodes out of the NodeList first because getElementsByTagName returns a live list.
    List<Node> executeCmdNodeList = new ArrayList<Node>(executeCommands.getLength());
    
    // Copy nodes to list
    for(int ix = 0; ix < executeCommands.getLength(); ix++) { 
      Node recordNode = executeCommands.item(ix);
      executeCmdNodeList.add(recordNode);
    }

    // Swap install and uninstall commands depending on the component's existence
    for (Node executeCmdNode : executeCmdNodeList) {
      NamedNodeMap recNodeAttribs = executeCmdNode.getAttributes()  ;
      Node commandNameNode = recNodeAttribs.getNamedItem("commandName");
      Node componentLocationNode = recNodeAttribs.getNamedItem("componentLocation");
      if (commandNameNode != null && componentLocationNode != null)
      {
        String commandName = commandNameNode.getNodeValue();
        String componentLoc = componentLocationNode.getNodeValue();
        if (commandName != null && componentLoc != null)
        {
          // Every "dist:" in the location is replaced with the MWS install path to check whether
          // the component exists on disk.
          boolean componentExists = new File(componentLoc.replace("dist:", installDirPath)).exists();
          if (commandName.equals(INSTALL_COMPONENT) && !componentExists)
          {
            // component is not present: rollback uninstalls it
            commandNameNode.setNodeValue(UNINSTALL_COMPONENT);
          }
          else if (commandName.equals(UNINSTALL_COMPONENT) && componentExists)
          {
            // component is present: rollback re-installs it
            commandNameNode.setNodeValue(INSTALL_COMPONENT);
          }
        }
      }
    }

  }
}
