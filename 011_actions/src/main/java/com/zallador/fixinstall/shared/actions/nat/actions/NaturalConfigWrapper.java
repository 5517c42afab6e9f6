/*
 * Loads a configuration class from a product-specific jar under the target installation folder
 * through its own URLClassLoader, creates one instance of it reflectively, and later invokes a
 * named method on it that takes a single String[] and returns a List. The constructor does all the
 * loading and sets initOK only when every step succeeded, so callers must check getInitOK() first.
 * The INPL file, product, product version and restore flag are set through setters before
 * callMethod, which reads them when it builds the argument array. callMethod leaves its outcome in
 * returnCode and logMessage for the caller to read afterwards, and copies the tool's own log file
 * into the framework logger.
 */
package com.zallador.fixinstall.shared.actions.nat.actions;

import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.regex.Pattern;

public class NaturalConfigWrapper
{
    /**
     * The Natural configuration class in the specified jar file (e.g. NATConfig.jar)
     */
    public static final String NATURAL_CONFIG_CLASS = "com.zallador.natural.natinsttools.SumInterface";

    /**
     * Return-code values compared against the integer parsed from the first element of the invoked
     * method's result list.
     */
    public static final int    RC_OK     = 0;
    public static final int    RC_NOT_OK = 1;
    private String             naturalConfigJar;
    private String             installdir = null;
    private String             strInpl = null;
    private String             strProd = null;
    private String             strProdVers = null;
    /**
     * Product key NAT, REO or AMN; it is set only after the configuration jar was found, so it
     * stays null whenever initialization stopped earlier, and it is passed as the last argument on
     * every call.
     */
    private String             jarName;
    /**
     * Instance of the loaded configuration class; it is non-null exactly when initOK is true, and
     * callMethod refuses to run without it.
     */
    private Object             natFixInstall             = null;
    /**
     * Loader whose only URL is the configuration jar; with the URLClassLoader(URL[]) constructor
     * its parent is the system class loader.
     */
    private URLClassLoader     classLoader               = null;
    /**
     * Null until callMethod has run; after that it holds RC_OK, RC_NOT_OK or whatever integer the
     * invoked method reported.
     */
    private Integer            returnCode               = null;
    private String             logMessage                = null;
    private IFixLogger         logger                    = null;
    private boolean            initOK                    = false;
    /**
     * Once setINPLrestore has set it, nothing clears it; it switches the mode argument of
     * executeINPL from INST to UNINST.
     */
    private boolean            useINPLrestore = false;


    /**
     * Leaves the wrapper uninitialized: no instance is loaded and getInitOK() returns false.
     */
    public NaturalConfigWrapper()
    {
        setJarName(null);
    }


    /**
     * Each failed check logs an error and returns early, leaving initOK false; a missing
     * installation folder on disk is the only failure that is logged without stopping.
     */
    public NaturalConfigWrapper(IFixActionContext context,  String strJar)
    {
        this();

        // Return if the mandatory parameter is empty
        if (context == null)
        {
            return;
        }

        // get the logger
        logger  = context.getLogger();

        // Get and check the target installation folder -----------------------
        File installDirFile = context.getTargetInstallDir();
        if (installDirFile == null)
        {
            logger.error("Installation folder is empty.");
            return;
        }
        setInstalldir(installDirFile.getAbsolutePath());

        // Checks the directory
        if (!installDirFile.exists())
        {
            logger.error("Installation folder doesn't exist: " + getInstalldir());
        }
        logger.info("The installation folder is: " + getInstalldir());
        // A null or whitespace-only jar falls back to NAT, so only non-blank values reach the
        // check against the three known keys.
        if (isEmptyString(strJar))
        {
            logger.info("Parameter 'jar' is missing. Default 'NAT' is used.");
            strJar = "NAT";
        }
        if (!"NAT".equals(strJar) && !"REO".equals(strJar) && !"AMN".equals(strJar))
        {
            logger.error("Parameter 'jar' found with an unknown value: " + strJar);
            return;
        }
        logger.info("Parameter 'jar' found with: " + strJar);

        // Location of the configuration jar depends on the product
        String subPath = "INSTALL" + File.separator + "jars" + File.separator + strJar + "Config.jar";
        String strConfigJar = null;
        if ("AMN".equals(strJar))
        {
            strConfigJar = getInstalldir() + File.separator + "AdabasManager" + File.separator + subPath;
        }
        else if ("REO".equals(strJar))
        {
            strConfigJar = getInstalldir() + File.separator + "naturalone" + File.separator + "natrun" + File.separator + subPath;
        }
        else
        {
            strConfigJar = getInstalldir() + File.separator + "Natural" + File.separator + subPath;
        }
        File checkFile = new File(strConfigJar);
        if (!checkFile.exists())
        {
            logger.error("Natural configuration jar file is missing: " + strConfigJar);
            return;
        }
        setNaturalConfigJar(strConfigJar);
        logger.info("The Natural configuration jar file is: " + strConfigJar);
        setJarName(strJar);

        // Building a valid URL for the file location ----------------------------------------------
        URL jarURL = null;
        try
        {
            // Exceptions are swallowed here and detected through the null check that follows, so
            // the logged error message is the only trace left.
            jarURL = new File(getNaturalConfigJar()).toURI().toURL();
        }
        catch (Exception e)
        {
        }
        if (jarURL == null)
        {
            logger.error("An error occured during converting " + strConfigJar + " to URL.");
            return;
        }
        classLoader = new URLClassLoader(new URL[] { jarURL });
        Class<?> loadClass = null;
        try
        {
            loadClass = classLoader.loadClass(NATURAL_CONFIG_CLASS);
        }
        catch (Exception e)
        {
        }
        if (loadClass == null)
        {
            logger.error("Class " + NATURAL_CONFIG_CLASS + " not found in " + strConfigJar);
            return;
        }
        Constructor<?> constructor = null;
        try
        {
            // Only a public no-argument constructor is accepted, because getConstructor() does not
            // return non-public ones.
            constructor = loadClass.getConstructor();
        }
        catch (Exception e)
        {
        }
        if (constructor == null)
        {
            logger.error("Constructor not found in " + strConfigJar);
            return;
        }

        // Getting an instance of the Natural Configuration class ----------------------------------
        try
        {
            natFixInstall = constructor.newInstance();
        }
        catch (Exception e)
        {
        }
        if (natFixInstall == null)
        {
            logger.error("An error occured during creating a new instance of the NaturalConfigWrapper.");
            return;
        }
        // Reached only after every earlier step succeeded.
        initOK = true;
        logger.info("A new instance of NaturalConfigWrapper created successfully.");
    }


    /**
     * Looks up methodName among the methods declared directly on the loaded class that take one
     * String[] parameter, builds the argument array, invokes the method and reads a result list of
     * at least three entries: return-code text, message and log file path. Early exits set
     * RC_NOT_OK and a message instead of throwing. A non-list result, a non-string entry,
     * non-numeric return-code text or an exception other than the three caught reflection types
     * escapes to the caller instead.
     */
    @SuppressWarnings("unchecked")
    public void callMethod(String methodName)
    {
        // Checking the parameters
        if (isEmptyString(methodName))
        {
            setReturnCode(RC_NOT_OK);
            setLogMessage("callMethod() called without a method.");
            return;
        }
        if (natFixInstall == null)
        {
            setReturnCode(RC_NOT_OK);
            setLogMessage("No instance of the Natural configuration class found.");
            return;
        }

        // Getting the class of the instance
        Class<? extends Object> natFixInstallClass = natFixInstall.getClass();
        if (natFixInstallClass == null)
        {
            setReturnCode(RC_NOT_OK);
            setLogMessage("An error occured during getClass() of the NaturalConfigWrapper.");
            return;
        }
        Method natFixInstallMethod = null;
        try
        {
            // getDeclaredMethod ignores inherited methods and overloads with other parameter
            // types; when the lookup fails, the declared methods are listed in the log to show
            // which ones are available.
            natFixInstallMethod = natFixInstallClass.getDeclaredMethod(methodName, new Class[] { String[].class });
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            // display all known methods ---------------------------------------------------------
            Method[] listOfMethods = natFixInstallClass.getDeclaredMethods();
            int countMethods = 0;
            logger.info("List of the known methods: ");
            for (Method oneMethod : listOfMethods)
            {
                countMethods++;
                logger.info("Method " + Integer.toString(countMethods) + " " + oneMethod.toString());
            }
            logger.info(msg);
            setReturnCode(RC_NOT_OK);
            setLogMessage(msg);
            return;
        }
        if (natFixInstallMethod == null)
        {
            // display all known methods ---------------------------------------------------------
            Method[] listOfMethods = natFixInstallClass.getDeclaredMethods();
            int countMethods = 0;
            logger.info("List of the known methods: ");
            for (Method oneMethod : listOfMethods)
            {
                countMethods++;
                logger.info("Method " + Integer.toString(countMethods) + " " + oneMethod.toString());
            }
            setReturnCode(RC_NOT_OK);
            setLogMessage("An error occured during getDeclaredMethod() of the NaturalConfigWrapper.");
            return;
        }

        // Executing the called method -------------------------------------------------------------
        String[] strParamArray = null;
        // executeINPL, matched case-insensitively, receives six positional arguments: install
        // folder, INPL file, product (NAT when blank), product version, INST or UNINST, and jar
        // name. Every other method receives only the install folder and the jar name.
        if ("executeINPL".equalsIgnoreCase(methodName))
        {
            strParamArray = new String[6];
            strParamArray[0] = getInstalldir();
            strParamArray[1] = strInpl;
            if (strProd != null && strProd.trim().length() != 0)
            {
                strParamArray[2] = strProd;
            }
            else
            {
                strParamArray[2] = "NAT";
            }
            strParamArray[3] = strProdVers;
            if (getINPLrestore() == true)
                strParamArray[4] = "UNINST";
            else
                strParamArray[4] = "INST";
            strParamArray[5] = getJarName();
        }
        else
        {
            strParamArray = new String[2];
            strParamArray[0] = getInstalldir();
            strParamArray[1] = getJarName();
        }
        List<?> rcList = null;
        String msg = null;
        try
        {
            logger.info("Ready to call the method ...");
            logger.debug(Integer.toString(strParamArray.length));
            logger.debug(strParamArray[0]);
            logger.debug(strParamArray[1]);
            // The array is wrapped in an Object[] so that invoke passes it as the single String[]
            // parameter instead of spreading its elements as separate arguments.
            rcList = (List<?>) natFixInstallMethod.invoke(natFixInstall, new Object[] { strParamArray });
            logger.info("... back from executing the method.");
        }
        catch (IllegalAccessException e)
        {
            if (e.getCause() != null)
            {
                msg = "IllegalAccessException with " + e.getCause().getMessage();
            }
            else
            {
                msg = e.getMessage();
            }
        }
        catch (IllegalArgumentException e)
        {
            if (e.getCause() != null)
            {
                msg = "IllegalArgumentException with " + e.getCause().getMessage();
            }
            else
            {
                msg = e.getMessage();
            }
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() != null)
            {
                msg = "InvocationTargetException with " + e.getCause().getMessage();
            }
            else
            {
                msg = e.getMessage();
            }
        }
        // Any caught reflection failure leaves rcList null and ends here, with msg holding the
        // cause text; for InvocationTargetException the cause is the exception thrown inside the
        // invoked method itself.
        if (rcList == null)
        {
            setReturnCode(RC_NOT_OK);
            setLogMessage("Error " + msg + " occured during executing method " + methodName);
            return;
        }
        // With fewer than three entries the list cannot supply a code, a message and a log path,
        // so the call counts as failed.
        if (rcList.size() < 3)
        {
            logger.error("rcList.size() is " + Integer.toString(rcList.size()));
            setReturnCode(RC_NOT_OK);
            setLogMessage("Error " + msg + " occured during executing method " + methodName);
            return;
        }
        logger.info("rc   : " + Integer.toString(rcList.size()));
        // A null first entry counts as a failure; otherwise its text is parsed, so "0" gives RC_OK
        // and "4" is kept as 4 and reported as an error below.
        if (rcList.get(0) == null)
        {
            setReturnCode(RC_NOT_OK);
        }
        else
        {
            setReturnCode((String) rcList.get(0));
        }
        logger.info("rc #1: " + (String) rcList.get(0));
        setLogMessage((String) rcList.get(1));
        logger.info("rc #2: " + (String) rcList.get(1));
        logger.info("rc #3: " + (String) rcList.get(2));

        // List the NAT log file ------------------------------------------------------------------
        readTextFileToTrace((String) rcList.get(2));

        // Any value other than 0 is logged as an error together with the number itself.
        if (getReturnCode().intValue() == RC_OK)
        {
            logger.info("callMethod() with " + methodName + " finished successfully.");
        }
        else
        {
            logger.error("callMethod() with " + methodName + " finished with returncode " + Integer.toString(getReturnCode().intValue()));
        }
    }


    /**
     * True only if the constructor loaded and instantiated the configuration class; calling
     * callMethod on an uninitialized wrapper only sets RC_NOT_OK.
     */
    public boolean getInitOK()
    {
        return initOK;
    }


    private String getInstalldir()
    {
        return installdir;
    }


    private void setInstalldir(String installdir)
    {
        this.installdir = installdir;
    }


    /**
     * Integer.valueOf throws NumberFormatException for text that is not a plain decimal integer,
     * and surrounding spaces count as not plain.
     */
    private void setReturnCode(String returnCode)
    {
        this.returnCode = Integer.valueOf(returnCode);
    }


    private void setReturnCode(int setRC)
    {
        this.returnCode = Integer.valueOf(setRC);
    }


    /**
     * Null before the first callMethod, so a caller that unboxes the result must call callMethod
     * first.
     */
    public Integer getReturnCode()
    {
        return this.returnCode;
    }


    public String getLogMessage()
    {
        return logMessage;
    }


    private void setLogMessage(String logMessage)
    {
        this.logMessage = logMessage;
    }


    private String getNaturalConfigJar()
    {
        return naturalConfigJar;
    }


    private void setNaturalConfigJar(String naturalConfigJar)
    {
        this.naturalConfigJar = naturalConfigJar;
    }


    /**
     * Whitespace-only text counts as empty.
     */
    private boolean isEmptyString(String checkString)
    {
        return(checkString == null || checkString.trim().length() == 0);
    }


    public void setINPL(String setStrInpl)
    {
        strInpl = setStrInpl;
    }


    public void setINPLrestore()
    {
        useINPLrestore = true;
    }


    public boolean getINPLrestore()
    {
        return useINPLrestore;
    }


    public void setProd(String setStrProd)
    {
        strProd =  setStrProd;
    }


    public void setProdVers(String setStrProdVers)
    {
        strProdVers =  setStrProdVers;
    }

    /**
     * Copies each trimmed line of the tool's log file into the logger. Lines shaped like "[prefix]
     * error: text" go to error, warning and info lines go to info, debug lines go to debug, and
     * any other line goes to info unchanged. A null path, a missing file or an empty file produces
     * no output at all.
     */
    private void readTextFileToTrace(String strTextFile)
    {
        // check given filename
        if (strTextFile == null)
            return;

        // check the file
        File fileText = new File(strTextFile);
        if(fileText.exists() == false)
        {
            return;
        }
        if (fileText.length() == 0)
        {
            return;
        }

        // reading the file
        logger.info("--------> Included log file: " + strTextFile );
        BufferedReader bReader = null;
        String line = null;
        try
        {
            bReader = new BufferedReader(new FileReader(fileText));
            while ((line = bReader.readLine()) != null)
            {
                line = line.trim();
                String strPatternDebugLine = "^\\[.*\\] debug: .*";
                String strDebugLine        =         "] debug: ";
                String strPatternInfoLine  = "^\\[.*\\] info: .*";
                String strInfoLine         =         "] info: ";
                String strPatternErrorLine = "^\\[.*\\] error: .*";
                String strErrorLine        =         "] error: ";
                String strPatternWarningLine = "^\\[.*\\] warning: .*";
                String strWarningLine        =         "] warning: ";
                // Error is tested first. The substring starts two characters past the first "]" of
                // the level marker, so "[x] error: disk full" is logged as "error: disk full".
                if (Pattern.matches(strPatternErrorLine,line))
                {
                    logger.error(line.substring(line.indexOf(strErrorLine) + 2));
                }
                else if (Pattern.matches(strPatternWarningLine,line))
                {
                    // Warning lines keep their "warning: " prefix but are logged at info level.
                    logger.info(line.substring(line.indexOf(strWarningLine) + 2));
                }
                else if (Pattern.matches(strPatternInfoLine,line))
                {
                    logger.info(line.substring(line.indexOf(strInfoLine) + 2));
                }
                else if (Pattern.matches(strPatternDebugLine,line))
                {
                    logger.debug(line.substring(line.indexOf(strDebugLine) + 2));
                }
                else
                {
                    logger.info(line);
                }
            }
            bReader.close();
        }
        catch (IOException e)
        {
            // On a read error the end marker is still logged, so the included block stays
            // delimited, and the method returns without rethrowing.
            logger.info("--------> End of   log file: " + strTextFile);
            return;
        }
        logger.info("--------> End of   log file: " + strTextFile);
    }

    /**
     * Null unless the constructor found the configuration jar.
     */
    public String getJarName() {
        return jarName;
    }

    public void setJarName(String jarName) {
        this.jarName = jarName;
    }
}
