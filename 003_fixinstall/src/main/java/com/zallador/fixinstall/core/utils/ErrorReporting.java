/*
 * Records the outcome of a run as a "Client" entry in a result.json file inside the given
 * directory. The constructor makes sure the file exists. makeIt takes the message and exception
 * from an IStatus, then prepareJSON reads the current file, parses it (backing up unparsable
 * content under a timestamped name), replaces the "Client" object and rewrites the whole file. The
 * message and stack trace are stored as Base64 of their UTF-8 bytes, next to the exit code from a
 * system property and a UTC time stamp.
 */
package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.core.runtime.IStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReporting
{
	private static IFixLogger logger = LoggerFactory.getLogger(ErrorReporting.class);
	private String detailedMessage;
	private Throwable exception;
	private File resultFilePath = null;

	public ErrorReporting(String sumBin)
	{
		// resultFilePath is fixed here, and every later read, write and backup uses this path.
		resultFilePath = getResultFile(sumBin);
	}

	//Getting the result.json file
	private File getResultFile(String sumBin)
	{
		File resultFile = new File(sumBin + File.separator + "result.json");

		try
		{
			// createNewFile returns false when the file already exists, which only changes the
			// logged message.
			String msg = (resultFile.createNewFile()) ? "Created " + resultFile.toString() : "Already exists "
					+ resultFile.toString();

			logger.debug(msg);
		}
		catch (IOException e)
		{
			// On failure the File is still returned, so later reads may find no file.
			logger.error("Failed to create result.json file " + resultFile + ", because: ", e);
		}
		return resultFile;
	}

	//Creating JSONObject and writing it to result.json
	private void prepareJSON()
	{
		JSONObject resultJson;
		// readFile returns an empty string for a missing file, which leads to a fresh object
		// below.
		String jsonString = readFile(resultFilePath.toString());

		if (jsonString.isEmpty())
		{
			resultJson = new JSONObject();
		}
		else
		{
			// Non-empty content that is not valid JSON is backed up, and a new JSON object is
			// started.
			try
			{
				resultJson = new JSONObject(jsonString);
			}
			catch (JSONException e)
			{
				backUpCorruptedFile();
				resultJson = new JSONObject();
			}
		}
		JSONObject obj = new JSONObject();
		obj.put("isRead", "false");
		obj.put("exitCode", getExitCode());
		obj.put("detailedMessage", encodeText(getDetailedMessage()));
		obj.put("exception", encodeException(getException()));
		obj.put("date", getDate());

		// Only the "Client" key is replaced; other top-level keys of a parsed existing file are
		// kept.
		resultJson.put("Client", obj);

		updateJSONFile(resultJson);
	}

	/**
	 * Creating JSONObject and updating result.json
	 * @param status the status whose message and exception are reported
	 */
	public void makeIt(IStatus status)
	{
		List<String> allErrors = logger.getAllErrors();
		if (status != null)
		{
			// The message falls back in order: the status message, else the first error recorded
			// by the logger, else an empty string; with a null status the previously set fields
			// are reused.
			setDetailedMessage(status.getMessage() != null ? status.getMessage() : (allErrors != null
					&& !allErrors.isEmpty() && allErrors.get(0) != null) ? allErrors.get(0) : "");
			setException(status.getException() != null ? status.getException() : null);
		}
		prepareJSON();
	}

	//Writing the object's settings to the result.json file
	private void updateJSONFile(JSONObject resultJson)
	{
		// A PrintWriter opened on a file name truncates it, so the new JSON replaces the old
		// content on one line; a write failure is only logged at debug level.
		try (PrintWriter out = new PrintWriter(resultFilePath.toString()))
		{
			out.println(resultJson);
		}
		catch (FileNotFoundException e)
		{
			logger.debug("Failed to write in result.json file");
		}
	}

	//Exceptions Payload
	//Encodes the given exception into Base64 code
	private String encodeException(Throwable t)
	{
		if (t != null)
		{
			StringWriter errors = new StringWriter();
			t.printStackTrace(new PrintWriter(errors));
			// The full stack trace text is encoded, so its line breaks and nested causes fit
			// inside one JSON string.
			return Base64.encodeBase64String(errors.toString().getBytes(StandardCharsets.UTF_8));
		}
		else
		{
			return "";
		}
	}

	//Encodes the given text into Base64 code
	private String encodeText(String textToEncode)
	{
		return (textToEncode != null) ? Base64.encodeBase64String(textToEncode.getBytes(StandardCharsets.UTF_8)) : "";
	}

	//Reading from result.json file
	//Creating a String by reading of the File Reader object
	private String readFile(String jsonFile)
	{
		String json = "";
		try (FileReader fileReader = new FileReader(jsonFile); BufferedReader br = new BufferedReader(fileReader))
		{
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			// Lines are joined without separators; line breaks in valid JSON can only be
			// whitespace between tokens, so parsing is unaffected.
			while (line != null)
			{
				sb.append(line);
				line = br.readLine();
			}
			json = sb.toString();
		}
		catch (FileNotFoundException fNfE)
		{
			// A file that cannot be opened goes to the backup routine, which acts only if the path
			// exists.
			backUpCorruptedFile();
			return "";
		}
		catch (Exception e)
		{
			// Other read errors are logged, and the initial empty string is returned.
			logger.error("Failed to read result.json file, because: ", e);
		}
		return json;
	}

	private String getExitCode()
	{
		// Reads the SUM.ExitCode property, defaulting to "0" when it is unset.
		return (System.getProperty("SUM.ExitCode") != null) ? System.getProperty("SUM.ExitCode") : "0";
	}

	private String getDate()
	{
		// Adding a time stamp
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// The trailing Z in the pattern is a literal, so the zone is set to UTC to make it
		// accurate.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date();

		return dateFormat.format(date);
	}

	//Backup the corrupted file
	//Adding timestamp to the file name
	private void backUpCorruptedFile()
	{
		if (resultFilePath.exists())
		{
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			// replaceFirst strips only a trailing .json, so result.json becomes
			// result_<millis>.json beside it; an empty file is then recreated at the original
			// path.
			boolean isFileRenamed = resultFilePath.renameTo(new File(
					resultFilePath.toString().replaceFirst("\\.json$", "") + "_" + ts.getTime() + ".json"));
			if (isFileRenamed)
			{
				try
				{
					String msg = "Creating " + resultFilePath.toString() + ": " + resultFilePath.createNewFile();
					logger.debug(msg);
				}
				catch (IOException e)
				{
					logger.error("Failed to add timestamp to result.json.");
				}
			}
		}
	}

	public String getDetailedMessage()
	{
		return detailedMessage;
	}

	public void setDetailedMessage(String detailedMessage)
	{
		this.detailedMessage = detailedMessage;
	}

	public Throwable getException()
	{
		return exception;
	}

	public void setException(Throwable exception)
	{
		this.exception = exception;
	}
}
