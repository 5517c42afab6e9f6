/*
 * Launches a script as a child process with the script's own directory as working directory, and
 * hands its output to a ProcessOutputConsumer for logging.
 */
package com.zallador.fixinstall.shared.actions.shared.util;

import com.zallador.fixinstall.actions.utils.ProcessOutputConsumer;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptExecutor {
    public ProcessOutputConsumer executeScript(File scriptPath, List<String> scriptParams, IFixLogger logger) {

        ProcessOutputConsumer consumer = null;
        try {
            List<String> parameters = new ArrayList<String>();
            // On non-Windows systems the script is run through sh, so it needs no execute
            // permission; on Windows the script path itself is the command.
            if (!SharedUtils.isWindows()) {
                parameters.add("sh");
            }
            parameters.add(scriptPath.getAbsolutePath());
            if (scriptParams != null) {
                parameters.addAll(scriptParams);
            }
            ProcessBuilder pb = new ProcessBuilder(parameters);

            pb.directory(scriptPath.getParentFile());
            Process process = pb.start();
            consumer = new ProcessOutputConsumer(process, true, logger);
            // Callers get null only when the process cannot be started (IOException); otherwise
            // they get the consumer once waitFor(5L) returns.
            consumer.waitFor(5L);
            return consumer;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
