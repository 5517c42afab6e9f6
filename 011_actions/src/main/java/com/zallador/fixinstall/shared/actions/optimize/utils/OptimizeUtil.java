package com.zallador.fixinstall.shared.actions.optimize.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class OptimizeUtil {
    public static void shutdownAE(File webMHome) throws Exception {
        String osName = System.getProperty("os.name");
        String batFileName = null;
        // A case-sensitive match on "Win" in os.name chooses the .bat script; every other OS gets
        // the .sh script.
        if (osName.indexOf("Win") >= 0) { // windows
            batFileName = "shutdown.bat";
        } else {
            batFileName = "shutdown.sh";
        }
        // build command & arguments
        File file = new File(webMHome, "optimize/analysis/bin/" + batFileName);
        String[] cmdline = new String[1];
        cmdline[0] = file.getAbsolutePath();

        runProcess(cmdline);
    }

    private static void runProcess(String[] cmdline) throws Exception {
        Process process = null;
        BufferedReader in = null;
        try {
            // The script's own directory becomes the working directory, so relative paths inside
            // the script resolve there.
            File wkDir = new File(cmdline[0]);
            wkDir = wkDir.getParentFile();
            ProcessBuilder builder = new ProcessBuilder(cmdline);
            builder.directory(wkDir);
            builder.redirectErrorStream(true);
            process = builder.start();

            // drain the merged output and error stream until the process closes it
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            // Reading the merged stdout and stderr until EOF keeps the child from blocking on a
            // full pipe.
            while ((line = in.readLine()) != null) {
            }
        }
        finally {
            try {
                // If exec threw, in and process are still null; the resulting
                // NullPointerExceptions are swallowed here so the original exception propagates.
                in.close();
            } catch (Exception e) {

            }
            try {
                // Runs even after a normal EOF, so any child still alive once stderr closes is
                // killed.
                process.destroy();
            } catch (Exception e) {

            }
        }
    }
}
