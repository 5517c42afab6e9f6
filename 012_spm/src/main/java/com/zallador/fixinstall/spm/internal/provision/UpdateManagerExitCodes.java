/*
 * Maps Update Manager numeric exit codes to constants that carry a message and a recoverable flag,
 * and reads the outcome of Update Manager calls from a result.json file. getExitCode loads that
 * file as a map from call name to result object. getExitCodeFromJsonFile then picks the exit code
 * of unread failed entries, logs their details, marks every entry as read and writes the file
 * back. So a second read of the same file reports OK unless new failures have been written in
 * between.
 */
package com.zallador.fixinstall.spm.internal.provision;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;

public enum UpdateManagerExitCodes {

    OK(0, "Success installation"),
    UNKNOWN(-1, "Update Manager encountered an error while installing selected fixes. Refer to Update Manager logs for additional details."),
    ERROR_NOT_STARTED(1, "Update Manager was not started"),
    ERROR_WRONG_INSTALL_SCRIPT(5, "Install script contains missing values"),
    ERROR_UNREGISTERED_PRODUCT(10, "Attempt to install fix for unregistered product"),
    ERROR_FAILED_TO_CREATE_IMAGE(15, "Failed to create image"),
    ERROR_MISSING_FIXES(20, "There are missing fixes"),
    ERROR_LOGIN_FAILED(25, "Login failed"),
    ERROR_MISSING_REQUIREMENT(30, "There are missing requirements"),
    ERROR_SUM_PROFILE(35, "Update Manager failed to update"),
    ERROR_SUM_ACTION_FAILED(40, "Some fix actions failed"),
    ERROR_COMBO_OPTIONS(45, "Install fix contains wrong options"),
    ERROR_INCORRECT_INPUT_VALUES(50, "Wrong input"),
    /**
     * This shares code 50 with ERROR_INCORRECT_INPUT_VALUES. getByErrorCode returns the first
     * match in declaration order, so 50 always resolves to ERROR_INCORRECT_INPUT_VALUES.
     */
    ERROR_SUM_ALREADY_RUNNING(50, "Another instance of Update Manager is already running"),
    OK_UPDATE_MANAGER_IS_RUNNING(170, "Update Manager is running"),
    /**
     * The only constant marked as recoverable; every other one uses the two-argument constructor,
     * which passes false.
     */
    ERROR_COMMUNICATING_SERVER(171, "Error in communicating with the server", true);

    private int code;
    private String message;
    private boolean isRecoverable;

    /**
     * One shared mapper both reads and rewrites result.json.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    private static final Logger logger = LoggerFactory.getLogger(UpdateManagerExitCodes.class);

    UpdateManagerExitCodes(int code, String msg, boolean isRecoverable) {
        this.code = code;
        this.message = msg;
        this.isRecoverable = isRecoverable;
    }

    UpdateManagerExitCodes(int code, String msg) {
        this(code, msg, false);
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return code;
    }

    public boolean isRecoverable() {
        return isRecoverable;
    }

    /**
     * Linear search in declaration order. A code with no constant, such as 99, yields UNKNOWN
     * instead of null.
     */
    public static UpdateManagerExitCodes getByErrorCode(int code) {
        return Arrays.stream(UpdateManagerExitCodes.values())
                .filter(entry -> entry.code == code)
                .findFirst()
                .orElse(UpdateManagerExitCodes.UNKNOWN);
    }

    /**
     * @param launcherBinDirectory is the directory holding the result.json file
     * @return the exit code read from result.json, {@link Optional empty} if that file doesn't exist
     */
    public static Optional<UpdateManagerExitCodes> getExitCode(File launcherBinDirectory) throws IOException {
        // result.json is looked for directly inside the given directory.
        File jsonFile = Paths.get(launcherBinDirectory.toURI()).resolve("result.json").toFile();

        // A missing file gives an empty Optional. A file that exists is parsed and then rewritten
        // by getExitCodeFromJsonFile.
        return Files.exists(jsonFile.toPath())
                ? getExitCodeFromJsonFile(mapper.readValue(jsonFile, new TypeReference<Map<String, JsonResultObject>>() {
        }), jsonFile) : Optional.empty();
    }

    /**
     * @param json     is a Map structure with key=call and value= result of the call
     * @param jsonFile is the result.json file to update
     * @return the exit code of an unread failed call, {@link #OK} otherwise
     */
    public static Optional<UpdateManagerExitCodes> getExitCodeFromJsonFile(Map<String, JsonResultObject> json, File jsonFile) {
        // Starting from OK means that a file with no unread failures reports OK.
        int resultExitCode = OK.getErrorCode();

        for (Map.Entry<String, JsonResultObject> jsonEntry : json.entrySet()) {
            JsonResultObject jsonResultObject = jsonEntry.getValue();
            // Only unread, non-OK entries count. If several qualify, the last one seen in map
            // iteration order sets the returned code.
            if (!jsonResultObject.getIsRead() && jsonResultObject.getExitCode() != OK.getErrorCode()) {
                resultExitCode = jsonResultObject.getExitCode();

                logger.error(constructDetailedMessage(jsonEntry, jsonResultObject));

                if (!jsonResultObject.getException().isEmpty()) {
                    logger.error(jsonEntry.getKey() + ":" + new String(Base64.getDecoder().decode(jsonResultObject.getException())));
                }
            }

            // Every entry is marked read, including OK entries and ones that were already read.
            jsonResultObject.setIsRead(true);
        }

        try {
            // A failed write is only logged. The returned code still reflects this read, but the
            // entries stay unread on disk and will be reported again.
            mapper.writeValue(jsonFile, json);
        } catch (IOException e) {
            logger.warn("Couldn't mark the result.json file as READ !", e);
        }

        // getByErrorCode never returns null, so the Optional is always present here.
        UpdateManagerExitCodes result = getByErrorCode(resultExitCode);

        return Optional.ofNullable(result);
    }

    /**
     * The detailed message is stored as Base64 and decoded with new String(byte[]), which uses the
     * platform default charset.
     */
    private static String constructDetailedMessage(Map.Entry<String, JsonResultObject> jsonEntry, JsonResultObject jsonResultObject) {
        StringBuilder sb = new StringBuilder();

        sb.append(jsonEntry.getKey())
                .append(" returns: ")
                .append(System.lineSeparator())
                .append("Exit code: ").append(jsonResultObject.getExitCode()).append(System.lineSeparator())
                .append("Detailed message: ").append(new String(Base64.getDecoder().decode(jsonResultObject.getDetailedMessage())))
                .append(System.lineSeparator());

        return sb.toString();
    }

    @Override
    public String toString() {
        // Produces text such as "[OK] Message 'Success installation' error code 0".
        return "[" + this.name() + "] " + "Message '" + message + "' error code " + this.code;
    }


}
