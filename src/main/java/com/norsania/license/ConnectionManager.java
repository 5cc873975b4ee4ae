/*
 * Sends register, renew and expire requests for a license client to a license server as JSON over
 * HTTP POST, and turns each reply into a LicenseRequestResult that carries an AuthState. A shared
 * instance from getInstance sets up the ObjectMapper and the timeout RequestConfig once. Each
 * request call then builds a fresh HTTP client, fills an AuthRequest from the KeyFileInfo plus a
 * MAC address found by getClientMacAddress and getCurrentIp, and maps the status code and parsed
 * AuthResult to a state. An optional AuthCallback receives the parsed AuthResult only after a
 * successful exchange, once the client and response have been closed.
 */
package com.norsania.license;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.norsania.license.data.AuthRequest;
import com.norsania.license.data.AuthResult;
import com.norsania.license.data.KeyFileInfo;
import com.norsania.license.data.LicenseRequestResult;
import com.norsania.license.data.LicenseUsageRequestResult;
import com.norsania.license.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single class for all communications with License Server.<br>
 * <br>
 *
 */
public class ConnectionManager {

	/** Logger in License Manager Package. */
	Logger logger = LoggerFactory.getLogger(LicenseManager.LOGGER_PACKAGE);
	/** ConnectionMnager Instance. */
	static ConnectionManager connectionManager;

	/**
	 * Enumeration for Authentication state
	 *
	 */
	public enum AuthState {
		/**
		 * DISCONNECTED covers every transport, status, read or parse failure. AUTH_FAIL means the
		 * server answered with a result other than SUCCESS. INVALID_REQUEST is returned only for a
		 * mode outside REGISTER, RENEW and EXPIRE.
		 */
		DISCONNECTED, AUTH_FAIL, AUTH_SUCCESS, INVALID_REQUEST
	}

	/** Client Registration URL Path. */
	final String SUB_ADDRESS_REGISTER_CLIENT = "ocr/client/register";
	/** Client Renewal URL Path. */
	final String SUB_ADDRESS_RENEW_CLIENT = "ocr/client/renew";
	/** Client Expiry URL Path. */
	final String SUB_ADDRESS_EXPIRE_CLIENT = "ocr/client/expire";
	/** JSON string MimeType for http request. */
	final String MIMETYPE_JSON = "application/json";
	/** Timeout, in milliseconds, for connecting to License server. */
	final int CONN_TIMEOUT = 10000;
	/** RequestConfig to set http connection. */
	RequestConfig postConfig;
	/** Serializing/deserializing JSON Object Mapper. */
	ObjectMapper objectMapper;

	/**
	 * Enumeration for Http Request mode
	 *
	 */
	enum Mode {
		/**
		 * In request, each mode selects one of the three URL paths above and a word used in log
		 * messages.
		 */
		REGISTER, RENEW, EXPIRE
	}

	/**
	 * Constructor.
	 *
	 */
	ConnectionManager() {
		// Both set-up steps run once per instance, and the shared instance reuses the mapper and
		// timeouts for every request call.
		this.initObjectMapper();
		this.initHttpClient();
	}

	/**
	 * Get Instance of ConnectionManager
	 *
	 * @return ConnectionManager
	 *
	 */
	protected static ConnectionManager getInstance() {
		// Created lazily on the first call and then reused, so later calls skip the mapper and
		// timeout set-up.
		if (connectionManager == null) {
			connectionManager = new ConnectionManager();
		}
		return connectionManager;
	}

	/**
	 * Initialize Object Mapper. set naming strategy, write options.
	 *
	 */
	private void initObjectMapper() {
		if (objectMapper == null) {
			objectMapper = new ObjectMapper();
		}
		// Null or absent fields are left out of the request JSON, and camelCase property names map
		// to snake_case keys (authKey becomes auth_key). The same naming applies when the reply is
		// parsed into AuthResult.
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_ABSENT);
		objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
		objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
	}

	/**
	 * Initialize HttpClient.
	 *
	 */
	private void initHttpClient() {
		// The same 10000 ms limit applies to opening the connection, to waiting for a connection
		// from the client, and to each socket read, so each stage gives up after about 10 seconds.
		this.postConfig = RequestConfig.custom().setConnectTimeout(CONN_TIMEOUT)
				.setConnectionRequestTimeout(CONN_TIMEOUT).setSocketTimeout(CONN_TIMEOUT).build();
	}

	/**
	 * Handle Request to License Server.
	 *
	 * @param keyInfo
	 *            : Authentication Information for license server.
	 * @param mode
	 *            : Http request mode: Register, Renew, Expire.
	 * @return LicenseRequestResult : Result Object that wrapping authentication
	 *         result.
	 */
	protected LicenseRequestResult request(KeyFileInfo keyInfo, Mode mode, AuthCallback authCallback) {
		String subAddress = null;
		String ModeString = null;
		final LicenseRequestResult result = new LicenseRequestResult();
		AuthResult authResult = null;
		// A null mode matches none of the branches and falls into the final else, which returns
		// INVALID_REQUEST without any network access.
		if (mode == Mode.REGISTER) {
			subAddress = SUB_ADDRESS_REGISTER_CLIENT;
			ModeString = "register";
		} else if (mode == Mode.RENEW) {
			subAddress = SUB_ADDRESS_RENEW_CLIENT;
			ModeString = "renew";
		} else if (mode == Mode.EXPIRE) {
			subAddress = SUB_ADDRESS_EXPIRE_CLIENT;
			ModeString = "expire";
		} else {
			result.setAuthState(AuthState.INVALID_REQUEST);
			ModeString = "invalid";
			return result;
		}

		SSLConnectionSocketFactory scsf = null;
		try {
			// The SSL socket factory is fetched in its own try, so a failure here is reported as
			// DISCONNECTED before any client is built.
			scsf = SSLConnectionSocketFactory.getSocketFactory();
		} catch (final Exception e) {
			logger.error("failed to connect to license server, reason: ", e);
			result.setAuthState(AuthState.DISCONNECTED);
			return result;
		}
		// A new client is built for each call, and try-with-resources closes it even when writing,
		// sending or parsing throws.
		try (final CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(scsf).build();) {
			// Any exception from here on, including JSON writing, the POST itself or parsing the
			// reply, reaches the outer catch and yields DISCONNECTED.
			final String reqAddress = Util.combinePath(keyInfo.getLicenseServerAddress(), subAddress);
			final AuthRequest req = new AuthRequest();
			req.setId(keyInfo.getId());
			req.setAuthKey(keyInfo.getAuthKey());
			// The MAC address is null when no suitable interface is found, and NON_ABSENT
			// inclusion then drops the field from the JSON.
			req.setMacAddress(getClientMacAddress());
			final String reqInfo = objectMapper.writeValueAsString(req);
			final HttpPost post = new HttpPost(reqAddress);
			post.addHeader("Content-Type", String.format("%s; utf-8", MIMETYPE_JSON));
			post.addHeader("Accept", MIMETYPE_JSON);
			if (postConfig != null) {
				post.setConfig(postConfig);
			}
			final StringEntity entity = new StringEntity(reqInfo);
			post.setEntity(entity);
			try (final CloseableHttpResponse response = httpClient.execute(post);) {
				final int responseCode = response.getStatusLine().getStatusCode();
				final InputStream is = response.getEntity().getContent();
				String readMessage = null;
				// Lines are joined without separators, which leaves the JSON meaning unchanged. A
				// read failure is only logged; readMessage stays null, so the reply is treated as
				// DISCONNECTED below.
				try (final BufferedReader br = new BufferedReader(new InputStreamReader(is));) {
					final StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					readMessage = sb.toString();
				} catch (final Exception ea) {
					logger.error("failed to get response, reason: ", ea);
				}
				// Only a 200 with a non-empty body is parsed. For example, a 500, or a 200 with an
				// empty body, becomes DISCONNECTED rather than AUTH_FAIL.
				if (responseCode == HttpStatus.SC_OK && readMessage != null && !"".equalsIgnoreCase(readMessage)) {
					authResult = objectMapper.readValue(readMessage, AuthResult.class);
					// The server's result code is copied into the result in both branches, and
					// only SUCCESS maps to AUTH_SUCCESS.
					result.setResult(authResult.getResult());
					if (authResult.getResult() == LicenseUsageRequestResult.SUCCESS) {
						result.setAuthState(AuthState.AUTH_SUCCESS);
						logger.info("client " + ModeString + " success");
					} else {
						result.setAuthState(AuthState.AUTH_FAIL);
						logger.error("failed to " + ModeString + " client, result: " + authResult.getResult().name());
					}
				} else {
					result.setAuthState(AuthState.DISCONNECTED);
					logger.error(
							"failed to " + ModeString + " client, connection problem, response code: " + responseCode);
				}
				logger.info(String.format("authenticate license, response code: %d, result: %s", responseCode,
						result.getAuthState().name()));
			}
		} catch (final Exception e) {
			logger.error("failed to connect to license server, reason: ", e);
			result.setAuthState(AuthState.DISCONNECTED);
			return result;
		}
		// The callback runs outside the try blocks, so an exception it throws reaches the caller
		// instead of becoming DISCONNECTED. authResult is non-null here because AUTH_SUCCESS is
		// set only after parsing.
		if (authCallback != null && result.getAuthState() == AuthState.AUTH_SUCCESS) {
			authCallback.callback(authResult);
		}
		return result;
	}

	/**
	 * Get MAC Address to send in Http request.
	 *
	 * @return String : Formated MAC Address: [01:a2:b3:00:ff:1f]
	 *
	 */
	protected String getClientMacAddress() {
		String macAddress;
		try {
			// When no IPv4 address qualifies, ip is null and getByInetAddress throws
			// NullPointerException, which the catch turns into a null return.
			final InetAddress ip = getCurrentIp();
			final NetworkInterface ni = NetworkInterface.getByInetAddress(ip);
			if (ni == null) {
				return null;
			}
			// An interface with no hardware address returns null here, so reading its length
			// throws and the method returns null through the catch.
			final byte[] macBytes = ni.getHardwareAddress();
			final StringBuilder macAddressBuilder = new StringBuilder();
			for (int i = 0; i < macBytes.length; i++) {
				// %02x prints a byte as its unsigned value in two lowercase hex digits, so bytes
				// 0x01, 0xA2 and 0xFF give 01:a2:ff. A colon follows every byte except the last.
				macAddressBuilder.append(String.format("%02x", macBytes[i]));
				if (i < macBytes.length - 1) {
					macAddressBuilder.append(":");
				}
			}
			macAddress = macAddressBuilder.toString();
		} catch (final Exception e) {
			logger.error("failed to get MAC address, reason: ", e);
			return null;
		}
		return macAddress;
	}

	/**
	 * Get IP Address.
	 *
	 * @return InetAddress : IP Address.
	 *
	 */
	private InetAddress getCurrentIp() throws SocketException {
		// Interfaces and their addresses are scanned in the order the platform reports them. The
		// first address that is neither link-local nor loopback and is IPv4 is returned, and IPv6
		// addresses are skipped. A host with only a loopback address gets null.
		final Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
		while (networkInterfaces.hasMoreElements()) {
			final NetworkInterface ni = (NetworkInterface) networkInterfaces.nextElement();
			final Enumeration nias = ni.getInetAddresses();
			while (nias.hasMoreElements()) {
				final InetAddress ia = (InetAddress) nias.nextElement();
				if (!ia.isLinkLocalAddress()) {
					if (!ia.isLoopbackAddress()) {
						if (ia instanceof Inet4Address) {
							return ia;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Interface for AuthCallback.
	 */
	interface AuthCallback {
		/**
		 * Callback Method
		 * @param result: AuthResult to handle.
		 * @return none.
		 */
		public void callback(AuthResult result);
	}
}
