/*
 * Supplies the signature bytes a SignatureCheck needs by Base64-decoding the inherited tag field,
 * passing all four constructor arguments to the parent unchanged.
 */
package net.evvivo.lib.android.crypto;

import java.security.PublicKey;

import net.evvivo.lib.signing.SignatureCheck;

public final class Base64KeyHolder extends SignatureCheck {

	public Base64KeyHolder(
			PublicKey publicKey,
			String digId,
			String digest,
			String signature) {
		
		super(publicKey, digId, digest, signature);
	}

	@Override
	protected final byte[] loadSignature() {
		byte[] signature;
		try {
			signature = Base64.decode(this.tag);
		} catch (Base64DecoderException e) {
			e.printStackTrace();
			// Bad Base64 is logged and yields null rather than an exception.
			signature = null;
		}
		return signature;
	}
}
