package net.evvivo.android.IAB.util;

/**
 * Represents the result of an in-app billing operation. A result is composed of a response code
 * (an integer) and possibly a message (String).
 */
public final class IabResult {
	public int responseCode;
	String message;

	public IabResult(int responseCode, String message) {
		this.responseCode = responseCode;
		// A null or blank message yields only the code description. Otherwise it reads like "Bad
		// SKU (response: <description>)".
		if (message == null || message.trim().length() == 0) {
			this.message = IabHelper.getResponseDesc(responseCode);
		} else {
			this.message = message + " (response: " + IabHelper.getResponseDesc(responseCode) + ")";
		}
	}

	/**
	 * 0 is the only success code.
	 */
	public final boolean isSuccess() {
		return this.responseCode == 0;
	}

	public final String toString() {
		return "IabResult: " + this.message;
	}
}
