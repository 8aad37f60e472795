package net.evvivo.lib.android.crypto;

/**
 * Guards SecureRandom against the weak seeding of Android 4.1 to 4.3 (API 16 to 18).
 */
public final class PRNGFixes {

	/**
	 * Not instantiable; apply is static and does nothing.
	 */
	private PRNGFixes() {
	}

	/**
	 * Since API 19 the platform seeds SecureRandom from /dev/urandom itself, and the app's
	 * minSdkVersion is 21, so no device the app installs on needs a fix.
	 */
	public static void apply() {
	}
}
