/*
 * Stand-in for the phone wrapper's resource loader, which no registry serves. Only the member the
 * game calls: l(name) opens a resource from the class path root, or gives null where there is none.
 */
package javax.microedition.enhance;

import java.io.InputStream;

public final class MIDPHelper {

	private MIDPHelper() {
	}

	public static InputStream l(String name) {
		return MIDPHelper.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
	}
}
