/*
 * Decides whether the server offers a newer launcher version and informs the user. check reads the
 * running version from the descriptor of the boot-layer module named like the launcher and the
 * offered version from a servlet under the codebase. It returns true only when the offered version
 * is numerically greater; a missing version on either side gives false. notifyUser then shows a
 * modal German or English dialog containing the codebase as a link that opens in the desktop
 * browser.
 */
package de.pelmeto.launcher;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

// this class checks for new updates based on the version string contained in 
// the module information.

class UpdateAvailability
{
	// this needs to agree with the name of the launcher module
	private static final String LAUNCHER_MODULE_NAME ="de.pelmeto.launcher";
	private static final String UPDATE_NOTIFICATION_TITLE_DE ="Update verf\u00fcgbar";
	private static final String UPDATE_NOTIFICATION_MESSAGE_DE ="Neue Client-Version verf\u00fcgbar";
	private static final String UPDATE_NOTIFICATION_TITLE_EN ="Update available";
	private static final String UPDATE_NOTIFICATION_MESSAGE_EN ="New client version available";

	// compare strings like '1.9.0' to '1.10.0'
	
	private static int versionCompare(String str1, String str2) 
	{
	    // Both strings are split on dots and compared as integers pair by pair; the first
	    // differing pair decides, e.g. "1.10.0" vs "1.9.0": 1 equals 1, then 10 > 9 gives 1.
	    // Leftover segments count only when non-zero: "1.2.0" vs "1.2" gives 0, "1.2.1" vs "1.2"
	    // gives 1. A segment that is not an integer ends the scan.
	    try (Scanner s1 = new Scanner(str1)) {
	        try (Scanner s2 = new Scanner(str2)) {
	            s1.useDelimiter("\\.");
	            s2.useDelimiter("\\.");
	            while (s1.hasNextInt() && s2.hasNextInt()) {
	                int v1 = s1.nextInt();
	                int v2 = s2.nextInt();
	                if (v1 < v2) {
	                    return -1;
	                } else if (v1 > v2) {
	                    return 1;
	                }
	            }
	            while (s1.hasNextInt())
	                if (s1.nextInt() != 0) //str1 has an additional lower-level version v.
	                    return 1;
	            if (s2.hasNextInt() && s2.nextInt() != 0) //str2 has an additional lower-level version v.
	                return -1;
	            return 0;
	        }
	    }

	}

	/**
	 * Empty when no boot-layer module has the launcher's name, e.g. when run from the class path,
	 * or when the module descriptor carries no version.
	 */
	private static Optional<String> runningVersion()
	{
		Set<Module> modules=ModuleLayer.boot().modules();
		
		if (modules.stream().anyMatch((Module m)->{return m.getName().equals(LAUNCHER_MODULE_NAME);}))
		{
			Module launcher=modules.stream().filter((Module m)->{return m.getName().equals(LAUNCHER_MODULE_NAME);}).findFirst().get();
			return launcher.getDescriptor().rawVersion();
		}

		return Optional.empty();
	}
	
	private static Optional<String> availableVersion(String codebase)
	{
		URLConnection con = null;
		String text=null;

		try 
		{
			// The codebase is joined directly with the servlet path, so it needs a trailing '/'.
			con = new URL(codebase+"servlet/Launcher?versioninfo=1").openConnection();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(),StandardCharsets.UTF_8)))
		{
			// The whole response body, with lines joined by "\n", is taken as the version string;
			// a body of "1.4.0\n" yields "1.4.0".
			text=reader.lines().collect(Collectors.joining("\n"));
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		// Empty only when reading failed; an empty body still yields a present "".
		return Optional.ofNullable(text);
	}
	
	// returns true if an update is 'relevant' based on the version comparison.
	public static boolean check(String codebase)
	{		
		Optional<String> currentVersionString=runningVersion();
		Optional<String> newVersionString=availableVersion(codebase);
		
		if(!currentVersionString.isPresent() || !newVersionString.isPresent())
			return false;
		
		System.out.println("UpdateAvailability: current version:"+currentVersionString.get());
		System.out.println("UpdateAvailability: available version:"+newVersionString.get());

		// Only a strictly newer offered version returns true; an equal or older one returns false.
		return (versionCompare(newVersionString.get(),currentVersionString.get())==1);
	}
	
	public static void notifyUser(String codebase,String language,String title,String font_label_size,String font_label_bold,String font_label_name)
	{
		JLabel label = new JLabel();
		String message;
		String dialog_title;
		
		// a web client language could be passed to the launcher to localize the notification
		// currently this is done with the user.language config entry.
		
		if ("de".equalsIgnoreCase(language))
		{
			// "de" is matched ignoring case; any other value, including null, takes the English
			// texts.
			message=UPDATE_NOTIFICATION_MESSAGE_DE;
			dialog_title=title+": "+UPDATE_NOTIFICATION_TITLE_DE;
		}
		else
		{
			message=UPDATE_NOTIFICATION_MESSAGE_EN;
			dialog_title=title+": "+UPDATE_NOTIFICATION_TITLE_EN;
		}
		 
		// Font arguments become an inline CSS style, e.g. "Dialog", "true", "12" give
		// "font-family:Dialog;font-weight:bold;font-size:12pt;"; bold applies only for exactly
		// "true".
		StringBuffer style = new StringBuffer("font-family:" + font_label_name + ";");
		style.append("font-weight:" + ("true".equals(font_label_bold) ? "bold" : "normal") + ";");
		style.append("font-size:" + font_label_size + "pt;");
		
		// An HTML pane is used so the codebase appears as a clickable link.
		JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">" + message + "<br /><a href=\""+codebase+"\">"+codebase+"</a></body></html>");
		
		ep.addHyperlinkListener(e->
		{
			// Only a click (ACTIVATED) opens the browser, and only where the desktop supports
			// browsing; hover events are ignored and any exception is dropped.
			if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
			{
				try
				{
					if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
						Desktop.getDesktop().browse(new URI(codebase));
				}
				catch (Exception ex)
				{
				}
			}
		});

		ep.setEditable(false);
		// The background is taken from a fresh JLabel so the pane matches label styling.
		ep.setBackground(label.getBackground());
		
		JOptionPane.showMessageDialog(null,ep,dialog_title,JOptionPane.INFORMATION_MESSAGE);
	}
}
