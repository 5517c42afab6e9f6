/*
 * Turns the result of a provisioning operation into a statistics model and posts it as JSON to the
 * configured statistics endpoint. The constructor fixes the PASS or FAIL status, setEmpowerUserId
 * can add the user ID, and uploadData then builds the model, sends it and logs the server's reply
 * when the status is not 200. The empower ID has to be set before uploadData to be included,
 * otherwise the field's initial value is sent.
 */
package com.zallador.fixinstall.spm.internal.statistics;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.IProvisionResult;
import com.zallador.fixinstall.spm.api.OperationStatus;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.internal.util.BaseUtil;
import com.zallador.fixinstall.spm.internal.util.InstallationUtil;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.common.DownloadConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;

public class ProvisioningStatistics {

	private OperationStatus<IProvisionResult> operationResult;
	private String operationStatus;
	private Map<String, String> operationOptions = new HashMap<>();
	private String empowerID = "";
	Logger logger = LoggerFactory.getLogger(getClass());

	public ProvisioningStatistics(OperationStatus<IProvisionResult> operationResult) {
		this.operationResult = operationResult;
		// Computed once here: isOK() true gives PASS, anything else FAIL.
		this.operationStatus = this.operationResult.isOK() ? "PASS" : "FAIL";
	}

	/**
	 * Walks the builder's stages in their forced order; every entry of the fix status map becomes
	 * one fix model, and the provision date is read from the clock when this method runs.
	 */
	IProvisionStatisticModel generateModel() {
		IProvisionResult resultData = operationResult.getData();
		final List<IProvisionStatisticFixModel> allFixes = resultData.getStatusForAllFixes().entrySet().stream()
				.map(mapToFixModel()).collect(Collectors.toList());
		final ProvisionStatisticFactory factory = ProvisionStatisticFactory.newFactory();
		return factory.builder(empowerID)
				.setProvisionType(this.operationResult.getType().toString())
				.setProvisionStatus(this.operationStatus).setSumVersion(this.operationResult.getSumVersion())
				.setSumApiVersion(InstallationUtil.getSUMApiVersion(this.getClass())).setProvisionDate(ZonedDateTime.now())
				.setFixes(allFixes).setErrors(Arrays.asList(this.operationResult.getDetailedMessage()))
				.setOptions(this.operationOptions)
				.setDownloadSize(this.operationResult.getDownloadSize())
				.setOperationTime(this.operationResult.getOperationDuration()).build();

	}

	/**
	 * Maps one fix-to-status entry: the fix's internal name becomes the ID, IStatus.isOK() the
	 * success flag and the status message the status text, while autoselect is always false.
	 */
	Function<Map.Entry<IFixUnit, IStatus>, ProvisionStatisticFixModel> mapToFixModel() {
		return status -> {
			final IFixUnit fixUnit = status.getKey();
			final IStatus fixStatus = status.getValue();
			return new ProvisionStatisticFixModel(fixUnit.getInternalName(), fixStatus.isOK(), fixStatus.getMessage(),
					false);
		};
	}

	public void uploadData() throws IOException {
		final IProvisionStatisticModel model = generateModel();
		final DownloadConnection dc = getDownloadConnection(new URL(Settings.getProvisioningStatisticsEndpoint()));
		dc.setDoOutput(true);
		dc.setSSLSettings();
		dc.setRequestProperty("Content-Type", "application/json; charset=utf8");
		// With autoclose true the serializer closes this stream after writing, which ends the
		// request body before the response code is read.
		OutputStream os = dc.getUrlConnection().getOutputStream();

		JSONReprenter reprenter = new JSONReprenter();
		reprenter.serialize(model, os, true);

		// Only a non-200 reply has its body read and logged at debug level; a 200 reply is not
		// read, and read failures propagate as IOException.
		final int respCode = dc.getResponseCode();
		if(respCode != HttpURLConnection.HTTP_OK) {
			try (final InputStream result = BaseUtil.getInputStream((HttpURLConnection) dc.getUrlConnection())) {
				// Decodes with the platform default charset; joining the lines drops the line
				// breaks.
				final BufferedReader reader = new BufferedReader(new InputStreamReader(result));
				String line = reader.readLine();
				final StringBuilder sb = new StringBuilder();
				while(line != null) {
					sb.append(line);
					line = reader.readLine();
				}
				logger.debug("Response from statistics {} ",sb.toString());
			}
		}

	}

	DownloadConnection getDownloadConnection(URL url) throws IOException {
		return new DownloadConnection(url).setSSLSettings();
	}

	/**
	 * Must be called before uploadData, because generateModel reads this field when the model is
	 * built.
	 */
	public void setEmpowerUserId(String empowerUserId) {
		this.empowerID = empowerUserId;
	}

}
