/*
 * Wraps one AES/CBC/PKCS5 cipher that encrypts and decrypts license fields, with helpers for the
 * Base64 text those fields are stored in. getInstance builds the shared instance from a Base64 key
 * returned by CardScanner.getKey. FileManager pairs decodeBase64 with decode to read stored
 * values.
 */
package com.norsania.license;

import com.norsania.mi.engine.CardScanner;
import com.norsania.mi.exception.ScannerEngineVersionExceptionWrapper;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;
import com.norsania.mi.util.Util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for AES encryption and decryption of license information
 *
 *
 */
public class EncryptionManager {
	/** Logger in encryptionManager. */
	Logger logger = LoggerFactory.getLogger("com.norsania.mi.engine");
	/** String name of AES. */
	final String AES_NAME = "AES";
	final String AES_ALGORITHM = "AES/CBC/PKCS5PADDING";
	/** EncryptionManager Instance */
	static EncryptionManager encryptionManager;
	/** AES initial vector. */
	IvParameterSpec ivSpec;
	/** AES key. */
	SecretKeySpec secretKeySpec;
	/** AES Cipher */
	Cipher cipher;

	/**
	 * EncryptionManager Constructor
	 *
	 */
	EncryptionManager(byte[] bytes) {
		byte[] iv = {
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00
		};
		this.ivSpec = new IvParameterSpec(iv);

		// If the cipher or key spec cannot be created, the error is only logged and the fields
		// stay null, so later encode and decode calls fail and return null. SecretKeySpec accepts
		// any non-empty array, so a key that is not 16, 24 or 32 bytes long fails only when the
		// cipher is initialised.
		try {
			this.cipher = Cipher.getInstance(AES_ALGORITHM);
			this.secretKeySpec = new SecretKeySpec(bytes, AES_NAME);
		} catch (Exception e) {
			logger.error("failed to init encryption manager");
		}
	}

	/**
	 * Get EncryptionManager Instance
	 *
	 * @return EncryptionManager
	 */
	protected static EncryptionManager getInstance() throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
		// The key is read and checked only on the first call. A key that is empty, or that decodes
		// to no bytes, throws ScannerInitExceptionWrapper and caches no instance, so a later call
		// tries again.
		if (encryptionManager == null) {
			String key = CardScanner.getKey();
			if (Util.isEmpty(key)) {
				throw new ScannerInitExceptionWrapper("failed to get basic license information.");
			}
			byte[] keyBytes = Base64.decodeBase64(key.getBytes());
			if (keyBytes == null || keyBytes.length == 0) {
				throw new ScannerInitExceptionWrapper("failed to create basic license information.");
			}
			encryptionManager = new EncryptionManager(keyBytes);
		}
		return encryptionManager;
	}

	protected byte[] decode(byte[] bytes) {
		try {
			// Initialising before each doFinal lets the one cipher switch between decrypting and
			// encrypting. Any failure, such as bad padding from a wrong key, is logged and yields
			// null.
			this.cipher.init(Cipher.DECRYPT_MODE, this.secretKeySpec, this.ivSpec);
			return cipher.doFinal(bytes);
		} catch (Exception e) {
			logger.error("failed to decode, reason: ", e);
			return null;
		}
	}

	protected byte[] encode(String text) {
		try {
			this.cipher.init(Cipher.ENCRYPT_MODE, this.secretKeySpec, this.ivSpec);
			// The text becomes bytes through the platform default charset.
			return cipher.doFinal(text.getBytes());
		} catch (Exception e) {
			logger.error("failed to encode, reason: ", e);
			return null;
		}
	}

	protected String encodeToBase64(byte[] bytes) {
		// Produces URL-safe Base64 without padding. The commons-codec decoder used in decodeBase64
		// accepts both that form and the standard alphabet.
		return Base64.encodeBase64URLSafeString(bytes);
	}

	protected byte[] decodeBase64(String code) {
		return Base64.decodeBase64(code.getBytes());
	}
}
