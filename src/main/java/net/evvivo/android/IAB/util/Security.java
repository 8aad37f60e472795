package net.evvivo.android.IAB.util;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import net.evvivo.lib.android.crypto.Base64;
import net.evvivo.lib.android.crypto.Base64DecoderException;

/**
 * Security-related methods.
 */
public final class Security {

	/**
	 * Verifies that the data was signed with the given signature.
	 * @param base64PublicKey the base64-encoded public key to use for verifying.
	 * @param signedData the signed string (signed, not encrypted)
	 * @param signature the base64-encoded signature for the data
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Any empty argument fails verification instead of throwing.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
				TextUtils.isEmpty(signature)) {
			return false;
		}

		// A malformed key throws IllegalArgumentException here rather than returning false.
		PublicKey key = Security.generatePublicKey(base64PublicKey);
		return Security.verify(key, signedData, signature);
	}

	/**
	 * Generates a PublicKey instance from a string containing the Base64-encoded public key.
	 *
	 * @param encodedPublicKey Base64-encoded public key
	 * @throws IllegalArgumentException if encodedPublicKey is invalid
	 */
	private static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey);
			// The key must be a base64-encoded X.509 SubjectPublicKeyInfo for RSA.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// Without RSA support nothing can be verified, so this is raised unchecked.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		} catch (Base64DecoderException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Verifies that the signature matches the computed signature on the data.
	 * Returns true if the data is correctly signed.
	 *
	 * @param publicKey public key to verify with
	 * @param signedData signed data
	 * @param signature base64-encoded signature
	 * @return true if the data and signature match
	 */
	private static boolean verify(PublicKey publicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// getBytes uses the platform default charset, UTF-8 on Android. signedData must be
			// byte-identical to what was signed.
			sig.update(signedData.getBytes());
			if (sig.verify(Base64.decode(signature))) {
				return true;
			}
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeyException e) {
		} catch (SignatureException e) {
		} catch (Base64DecoderException e) {
		}
		// Every caught exception, including a badly encoded signature, ends here as false.
		return false;
	}
}
