// Stand-in for aSmack's SASL exception, which no registry serves. On plain Smack 4.0 a failed SASL
// login throws javax.security.sasl.SaslException, an IOException, which the app's catch (IOException)
// takes; this class only lets the app's catch clause compile.
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

/**
 * Unlike the real class, no constructor here takes a message or a cause.
 */
public class SaslException extends IOException {
	private static final long serialVersionUID = 1L;
}
