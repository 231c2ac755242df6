// Stand-in for aSmack's SmackAndroid, which no registry serves: the app runs on plain Smack 4.0
// (smack-core, smack-tcp), and init only loads Smack's configuration before the first connection.
package org.jivesoftware.smack;

import android.content.Context;

public final class SmackAndroid {

	private SmackAndroid() {
	}

	/**
	 * Context is ignored in this stub, unlike aSmack's, which uses it.
	 */
	public static void init(Context context) {
		SmackConfiguration.getVersion();
	}
}
