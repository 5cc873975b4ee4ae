/*
 * Reads the license key file, and reads or rewrites the license timestamp file. Each file holds
 * one line of semicolon-separated fields in UTF-8. Encrypted fields are Base64 text that is
 * decoded and then decrypted through the shared EncryptionManager, which must be obtainable before
 * a FileManager can be built. Both paths are static and relative to the working directory by
 * default; construction replaces them with the license.key.path and license.timestamp.path system
 * properties when those are set.
 */
package com.norsania.license;

import com.norsania.license.data.KeyFileInfo;
import com.norsania.license.data.Timestamp;
import com.norsania.mi.exception.ScannerEngineVersionExceptionWrapper;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;
import com.norsania.mi.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for saving and loading information to and from the internal or local
 * file
 *
 *
 */
public class FileManager {
	/** Logger in fileManager. */
	Logger logger = LoggerFactory.getLogger(LicenseManager.LOGGER_PACKAGE);
	/** File path for Timestamp. */
	static String TIMESTAMP_PATH = "license.ts";
	/** File path for KeyFileInfo. */
	static String KEY_PATH = "license.key";
	final String SPLITTER = ";";
	final String CHARSET = "UTF8";
	/** KeyFileInfo Path Property. */
	static final String KEY_PATH_PROPERTY = "license.key.path";
	/** Timestamp Path Property. */
	static final String TIMESTAMP_PATH_PROPERTY = "license.timestamp.path";
	/** FileManager Instance */
	static FileManager fileManager;
	/** Encoder for encryption. */
	EncryptionManager encryptionManager;

	/**
	 * FileManager Constructor
	 *
	 */
	FileManager() throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
		// The encryption manager is obtained first, so a missing or bad key aborts construction
		// with its exception before any path is changed.
		this.encryptionManager = EncryptionManager.getInstance();
		try {
			// Property values overwrite the static paths, so they affect every later read and
			// write. Unset or empty properties keep the current paths.
			String newKeyName = System.getProperty(KEY_PATH_PROPERTY);
			if (newKeyName != null && !"".equals(newKeyName)) {
				KEY_PATH = newKeyName;
			}
			String newTimestampPath = System.getProperty(TIMESTAMP_PATH_PROPERTY);
			if (!Util.isEmpty(newTimestampPath)) {
				TIMESTAMP_PATH = newTimestampPath;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Get FileManager Instance
	 *
	 * @return FileManager
	 */
	protected static FileManager getInstance() throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
		if (fileManager == null) {
			// If construction throws, nothing is cached and the next call retries.
			fileManager = new FileManager();
		}
		return fileManager;
	}

	/**
	 * Read and Get Key from External FIle.
	 *
	 * @return KeyFileInfo
	 */
	public KeyFileInfo getKeyInfo() {
		final int paramLength = 4;
		final Path keyPath = Paths.get(KEY_PATH);
		if (!Files.exists(keyPath) || !Files.isRegularFile(keyPath)) {
			logger.error("failed to get key info, not exists, path: " + keyPath.normalize().toAbsolutePath().toString());
			return null;
		}
		final File keyFile = keyPath.toFile();
		String line = null;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(keyFile), CHARSET));) {
			// Only the first line is read, and anything after it is ignored.
			line = br.readLine();
		} catch (final Exception e) {
			logger.error("failed to get key info, read fail");
			return null;
		}
		if ((line == null) || "".equals(line)) {
			logger.error("failed to get key info, empty file");
			return null;
		}
		// String.split drops trailing empty fields, so id;key;server; yields 3 parts and is
		// rejected, while id;key;server;date yields the 4 required.
		final String[] splits = line.split(SPLITTER);
		if (splits.length != paramLength) {
			logger.error("failed to get key info, invalid parameters");
			return null;
		}
		final String id = splits[0];
		final String key = splits[1];
		final String serverAddress = splits[2];// server address no cipher text
		final String base64IssueDate = splits[3];// encoding byte -> ciphertext
		// Only the issue date is stored encrypted: it is Base64-decoded, decrypted and read with
		// the default charset. The id, key and server address are used as written.
		final byte[] issueDateBytes = this.encryptionManager.decode(this.encryptionManager.decodeBase64(base64IssueDate));
		final String issueDate = new String(issueDateBytes);
		return new KeyFileInfo(id, key, serverAddress, issueDate);
	}

	/**
	 * Get Timestamp File Path.
	 *
	 * @return Path
	 */
	public Path getTimestampPath() {
		return Paths.get(TIMESTAMP_PATH);
	}

	/**
	 * Read and Get Timestamp from External FIle.
	 *
	 * @return Timestamp
	 */
	public Timestamp getTimestamp() {
		final int paramLength = 3;
		final Path timestampPath = Paths.get(TIMESTAMP_PATH);
		if (!Files.exists(timestampPath) || !Files.isRegularFile(timestampPath)) {
			return null;
		}

		final File timestampFile = timestampPath.toFile();
		String line = null;
		// A read failure leaves line null, which is handled below the same way as an empty file.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(timestampFile), CHARSET));) {
			line = br.readLine();
		} catch (final Exception e) {
		}
		if (Util.isEmpty(line)) {
			// An empty or malformed timestamp file is deleted, so the next run finds no file.
			// Deletion failures are ignored, and null is returned either way.
			try {
				timestampFile.delete();
			} catch (Exception e) {
			}
			return null;
		}
		final String[] splits = line.split(SPLITTER);
		if (splits.length != paramLength) {
			try {
				timestampFile.delete();
			} catch (Exception e) {
			}
			return null;
		}

		// The three fields are, in order, the MAC address, the issue date and the expiry. Each is
		// AES-encrypted and then Base64-encoded.
		final byte[] macAddrBytes = this.encryptionManager.decodeBase64(splits[0]);
		final String macAddr = new String(this.encryptionManager.decode(macAddrBytes));
		final byte[] aesEncIssueDate = this.encryptionManager.decodeBase64(splits[1]);
		final String issueDate = new String(this.encryptionManager.decode(aesEncIssueDate));
		final byte[] aesEncExpiry = this.encryptionManager.decodeBase64(splits[2]);
		final String expiry = new String(this.encryptionManager.decode(aesEncExpiry));
		return new Timestamp(macAddr, issueDate, expiry);
	}

	/**
	 * Update Timestamp String.
	 *
	 * @return boolean
	 */
	public boolean updateTimestamp(String message) {
		final Path timestampPath = Paths.get(TIMESTAMP_PATH);
		final File file = timestampPath.toFile();
		// FileOutputStream truncates the file, so the message replaces all earlier content.
		// getTimestamp reads it back only as one line of three Base64 fields joined by semicolons.
		// A missing parent directory raises IOException, which returns false.
		try (final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), CHARSET));) {
			writer.write(message);
			writer.flush();
		} catch (IOException e) {
			logger.error("failed to update timestamp");
			return false;
		}
		return true;
	}
}
