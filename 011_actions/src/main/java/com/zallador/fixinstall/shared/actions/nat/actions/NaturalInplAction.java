/*
 * Runs the executeINPL method of a product configuration class for the current fix, on install as
 * well as on uninstall. execute collects the jar, inpl and prod arguments, derives the product
 * version from the fix version, stops early when a <jar>.ExitCode system property is set, and
 * fills in defaults. It then hands everything to NaturalConfigWrapper, whose return code decides
 * between OK_STATUS and CANCEL_STATUS. The folder and file checks only write log lines and never
 * change the outcome.
 */
package com.zallador.fixinstall.shared.actions.nat.actions;

import com.zallador.fixinstall.framework.AbstractFixDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class NaturalInplAction implements IFixAction {

	public static final String ACTION_NAME    = "nat.inpl";
	public static final String ACTION_MESSAGE = "Executing " + ACTION_NAME + " Action:";
	/**
	 * Static and replaced at the start of each execute.
	 */
	private static IFixLogger     m_logger;

    @Override
    public String getName() {
        return ACTION_NAME;
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    @Override
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {

        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        m_logger = context.getLogger();
        m_logger.info("---------------------------------------------------");
        m_logger.info(ACTION_NAME + "() started.");
        m_logger.info("---------------------------------------------------");

        // --------------------------------------------------------------------
        // Check for the parameters
        String strJar = args.get("jar");
        m_logger.info("jar : " + strJar);
        String strInpl =  args.get("inpl");
        m_logger.info("inpl: " + strInpl);
        String strProd =  args.get("prod");
        m_logger.info("prod: " + strProd);

        // --------------------------------------------------------------------
        // Check for available data
        m_logger.info("getFixVersion():            " + context.getFixVersion());
        m_logger.info("getTargetProduct().getId(): " + context.getTargetProduct().getId());
        m_logger.info("getFixId():                 " + context.getFixId());
        String strFixVersion = context.getFixVersion();
        String[] strFixVersionArray = strFixVersion.split("\\.");
        String strProdVers = strFixVersionArray[0] + "." + strFixVersionArray[1] + "." + strFixVersionArray[2];
        if (context.isInstall()) {
            m_logger.info("Install mode ...");
        } else {
            m_logger.info("Uninstall mode ...");
        }

        // --------------------------------------------------------------------
        // Skip if a Natural exit code has been set as system property
        if (strJar == null) {
            m_logger.info("Parameter 'jar' not found");
        } else if ("NAT".equals(strJar) || "REO".equals(strJar)) {
            // Only NAT and REO look for a property such as NAT.ExitCode, and any non-blank value
            // ends the action with ERROR status before the wrapper is created. AMN, unknown values
            // and a missing jar all fall through: the wrapper later rejects unknown values and
            // uses NAT when jar is missing.
            String envVar = strJar + ".ExitCode";
            m_logger.info("Used env var: " + envVar);
            String strNaturalExitCode = System.getProperty(envVar);
            if (strNaturalExitCode != null && strNaturalExitCode.trim().length() > 0) {
                m_logger.info("Checking the Natural environment above returned an error.");
                response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.actions",
                                   ACTION_NAME + "() skipped, because " + envVar + " has been set."));
                return response;
            }
        } else {
            m_logger.info("Parameter 'jar' found with an unknown value: " + strJar);
        }

        // --------------------------------------------------------------------
        // Verify the lists and folders
        String installDir = context.getTargetInstallDir().getAbsolutePath();
        // These checks only log whether the install folder, the fix backup folder and the fix's
        // uninstall_instructions.txt exist; the action continues either way.
        File checkFile = new File(installDir);
        if (! checkFile.exists()) {
            m_logger.info("Installation folder " + installDir + " is missing.");
        } else {
            String fixBackupDir = installDir + File.separator + "install" + File.separator + "fix" + File.separator + "backup";
            checkFile = new File(fixBackupDir);
            if (! checkFile.exists()) {
                m_logger.info("Backup folder of the fix " + fixBackupDir + " is missing.");
            } else {
                String fixUninstTxt = fixBackupDir + File.separator + context.getFixId() + "_" + context.getFixVersion() + File.separator + "uninstall_instructions.txt";
                checkFile = new File(fixUninstTxt);
                if (! checkFile.exists()) {
                    m_logger.info("File " + fixUninstTxt + " is missing.");
                } else {
                    m_logger.info("File " + fixUninstTxt + " exists.");
                }
            }
        }

        // --------------------------------------------------------------------
        // Default values for missing parameters
        if (strInpl == null || strInpl.trim().length() == 0) {
            // try to get the .inpl file name by the fix
            strInpl = getINPLname(context);
            m_logger.info("Parameter 'inpl' missing or empty. Try to use default INPL file: " + strInpl);
        }
        // When jar was also absent, prod stays null and the wrapper sends NAT as the product
        // argument.
        if (strProd == null || strProd.trim().length() == 0) {
            strProd = strJar;
            m_logger.info("Parameter 'prod' missing or empty. Use the same value as 'jar': " + strProd);
        }

        // --------------------------------------------------------------------
        // Get an instance of the wrapper class and call the executeINPL() method
        NaturalConfigWrapper naturalConfigWrapper = new NaturalConfigWrapper(context, strJar);
        if (naturalConfigWrapper.getInitOK() == false) {
            m_logger.error("An error occured during initializing the NaturalConfigWrapper class.");
            response.setStatus(Status.CANCEL_STATUS);
            return response;
        }
        naturalConfigWrapper.setINPL(strInpl);
        naturalConfigWrapper.setProd(strProd);
        naturalConfigWrapper.setProdVers(strProdVers);

        // In uninstall mode the INPL is executed as UNINST
        if (context.isUnInstall())
        {
            naturalConfigWrapper.setINPLrestore();
        }

        // Starts at 1 (RC_NOT_OK), so an exception thrown by callMethod leads to CANCEL_STATUS.
        Integer returnCode = 1;
        try {
            naturalConfigWrapper.callMethod("executeINPL");
            returnCode = naturalConfigWrapper.getReturnCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The Integer is unboxed and compared by value against the int constant.
        if (returnCode != NaturalConfigWrapper.RC_OK) {
            m_logger.error(naturalConfigWrapper.getLogMessage());
            response.setStatus(Status.CANCEL_STATUS);
        } else {
            m_logger.info(naturalConfigWrapper.getLogMessage());
            response.setStatus(Status.OK_STATUS);
        }
        m_logger.info("---------------------------------------------------");
        m_logger.info(ACTION_NAME + "() finished.");
        m_logger.info("---------------------------------------------------");
        return response;
    }

    @Override
    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        return null;
    }

    private IFixDialog.Response showDialog(final String message, IFixDialog.Type dialogType, IFixDialog.Response expectedResponse) {
        AbstractFixDialog dialog = new AbstractFixDialog() {
            @Override
            public String getMessage() {
                return message;
            }
        };
        dialog.setType(dialogType);
        dialog.setSilentModeResponse(expectedResponse);
        return dialog.open();
    }

    private String getINPLname(IFixActionContext context)
    {
        // build the default INPL file name from the product id and the fix version
        String strVersion = context.getFixVersion();
        String[] strVersionArray = strVersion.trim().split("\\.");
        int iVers0 = Integer.valueOf(strVersionArray[0]);
        int iVers1 = Integer.valueOf(strVersionArray[1]);
        int iVers2 = Integer.valueOf(strVersionArray[2]);
        String[] strFixVersArray = strVersionArray[3].trim().split("\\-");
        int iVers3 = Integer.valueOf(strFixVersArray[0]);

        String strVers0 = String.format("%02d", iVers0);
        String strVers1 = String.format("%02d", iVers1);
        String strVers2 = String.format("%02d", iVers2);
        String strVers3 = String.format("%02d", iVers3);
        String strPropFile = context.getTargetProduct().getId();
        return strPropFile + strVers0 + strVers1 + strVers2 + "F" + strVers3 + ".SAG";
    }
}
