/*
 * Uploads a zipped configuration file to a REST endpoint as a browser-compatible multipart POST
 * and turns any unsuccessful reply into an unchecked exception. The constructor fixes the HTTP
 * client, the target URL and a flag that picks which form body is built. With the flag set, only
 * the file and its name are sent; otherwise a device id part is added between them. On failure the
 * code tries to read a JSON object from the reply and use its "message" value instead of the HTTP
 * reason phrase, then formats the error text through the shared resource bundle.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls share no state beyond the three instance fields, so a URL changed with setRestServerUrl
 * applies to every later push.
 */
public class CloudConfigManagementClient {
	// error response message key
	private static final String ERROR_RESPONSE_MESSAGE_KEY = "message"; 

	/**
	 * Used only to read error bodies as flat string-to-string JSON maps.
	 */
	private static final ObjectMapper _mapper = new ObjectMapper();

	static Logger _logger = LoggerFactory.getLogger(CloudConfigManagementClient.class);

	// Json Key Constants
	private static final String UPLOAD_FILE_KEY = "file";
	private static final String UPLOAD_NAME_KEY = "name";
	private static MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();


	private IHttpClient httpClient;
	private URL restServerUrl;
	private boolean bPredixCloudURL;
	
	public CloudConfigManagementClient(IHttpClient httpClient, URL restServerUrl, boolean bPredixCloudURL) {
		this.httpClient = httpClient;
		this.restServerUrl = restServerUrl;
		this.bPredixCloudURL = bPredixCloudURL;
	}

	/**
	 * @return the restServerUrl
	 */
	public URL getRestServerUrl() {
		return restServerUrl;
	}

	/**
	 * @param restServerUrl
	 *            the restServerUrl to set
	 */
	public void setRestServerUrl(URL restServerUrl) {
		this.restServerUrl = restServerUrl;
	}

	public IHttpClient getHttpClient() {
		return httpClient;
	}

	public void pushZipConfig(String deviceId, Path zipConfigs, String fileName)
			throws InterruptedException, URISyntaxException, IOException {

		// The flag chooses the overload: with bPredixCloudURL false the body has three parts
		// (file, deviceid, name), with it true only two (file, name).
		HttpEntity entity = bPredixCloudURL ? buildUploadPostRequest(zipConfigs, fileName) :
			buildUploadPostRequest(deviceId, zipConfigs, fileName);
		HttpResponseWrapper response = httpClient.post(restServerUrl.toURI(), entity);
		// Only 200, 202 and 204 count as success; any other status goes to the error branch.
		if (response.getStatusCode() == HttpStatus.SC_OK || response.getStatusCode() == HttpStatus.SC_ACCEPTED || response.getStatusCode() == HttpStatus.SC_NO_CONTENT) {
			// success. anything we should do?
		} else {
			String failureReason = response.getReasonPhrase();
			// Reading the body is best effort: if it is not a JSON object of string values, or has
			// no "message" key, the HTTP reason phrase stays as the failure text.
			try {
				TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
				};
				HashMap<String, String> errorMap = _mapper.readValue(response.getContent(), typeRef);
				if (errorMap.containsKey(ERROR_RESPONSE_MESSAGE_KEY)) {
					failureReason = errorMap.get(ERROR_RESPONSE_MESSAGE_KEY);
				}
			} catch (Exception e) {
				// response not json or JSON deserialization failed.
				// do nothing, this is just a best effort to get error message from
				// the http content
			}
			// The status code and the chosen reason fill the two arguments of the bundle message;
			// if the key is missing, the key itself is used as the pattern.
			String errMsg = _resources.getString("MachineCommandHandler.config.push.http.error", response.getStatusCode(), failureReason);
			throw new RuntimeException(errMsg);
		}
	}

	private HttpEntity buildUploadPostRequest(Path zipConfigs, String fileName) {
		
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		// The zip goes under form field "file" with fileName as its upload file name; Path.toFile
		// requires the path to belong to the default file system.
		builder.addBinaryBody(UPLOAD_FILE_KEY, zipConfigs.toFile(), ContentType.create("application/zip"), fileName);
		builder.addTextBody(UPLOAD_NAME_KEY, fileName);
		
		return builder.build();
	}
	
	private HttpEntity buildUploadPostRequest(String deviceId, Path zipConfigs, String fileName) {

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		builder.addBinaryBody(UPLOAD_FILE_KEY, zipConfigs.toFile(), ContentType.create("application/zip"), fileName);
		// Only this overload sends the device id, as a plain-text part.
		builder.addTextBody(DEVICE_ID_KEY, deviceId, ContentType.TEXT_PLAIN);
		builder.addTextBody(UPLOAD_NAME_KEY, fileName);

		return builder.build();
	}
	
	private static final String DEVICE_ID_KEY = "deviceid";
}
