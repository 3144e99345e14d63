/*
 * Opens a URL in the desktop browser; where AWT browsing is unsupported it runs xdg-open, and any
 * failure is only printed.
 */
package obvotor;

import java.awt.Desktop;
import java.net.URI;

public class BareBonesBrowserLaunch {
	public static void openURL(String url) {
		try {
			if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				new ProcessBuilder("xdg-open", url).start();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
