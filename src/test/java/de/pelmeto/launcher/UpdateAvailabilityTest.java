/*
 * Tests UpdateAvailability against a local HTTP server started through LauncherTest.serve with a
 * chosen version, and tests the update notification's title, text and font in German and English.
 * notifyUser starts a Swing timer before showing the notification; on each tick the timer looks
 * for a showing JDialog, records its title and message pane in a future, and disposes the dialog
 * so the call can return.
 */
package de.pelmeto.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.Test;

class UpdateAvailabilityTest
{
	private static boolean check(String serverVersion) throws Exception
	{
		// Runs LeoServer.java as a source file, serving the stubs folder and answering the version
		// query with serverVersion.
		return UpdateAvailability.check(LauncherTest.serve(LauncherTest.JAVA+" stubs/LeoServer.java %d stubs "+serverVersion));
	}

	@Test
	void reportsAnUpdateOnlyWhenTheServersVersionIsNewerThanTheModules() throws Exception
	{
		// the module's own version is the build's, 1.0.0
		assertTrue(check("1.0.10"));
		assertFalse(check("1.0.0"));
		assertFalse(check("0.9.0"));
		assertTrue(check("1.0.0.0.1"));
		assertFalse(check("1.0.0.0"));
		// An unreachable server yields false rather than an exception.
		assertFalse(UpdateAvailability.check("http://127.0.0.1:"+LauncherTest.freePort()+"/"));
	}

	// shows the notification, closes the dialog as its user would, and returns its title, text and font
	private static String notifyUser(String language,String font_label_size,String font_label_bold,String font_label_name) throws Exception
	{
		CompletableFuture<Map.Entry<String,JEditorPane>> shown=new CompletableFuture<>();
		Timer closer=new Timer(100,e->
		{
			for (Window window:Window.getWindows())
			{
				if (window instanceof JDialog dialog && dialog.isShowing())
				{
					// The option pane is expected as the content pane's first component, with a
					// JEditorPane as its message.
					shown.complete(Map.entry(dialog.getTitle(),(JEditorPane)((JOptionPane)dialog.getContentPane().getComponent(0)).getMessage()));
					dialog.dispose();
				}
			}
		});
		closer.start();
		UpdateAvailability.notifyUser("http://127.0.0.1:8080/",language,"Leo",font_label_size,font_label_bold,font_label_name);
		closer.stop();

		// Blocks until the timer has completed the future.
		Map.Entry<String,JEditorPane> dialog=shown.get();
		HTMLDocument document=(HTMLDocument)dialog.getValue().getDocument();
		// The attributes of the text run at offset 1 give the font the document renders with; trim
		// drops the whitespace around the HTML body text.
		return dialog.getKey()+"\n"+document.getText(0,document.getLength()).trim()
			+"\n"+document.getFont(document.getCharacterElement(1).getAttributes());
	}

	@Test
	void notifiesInGermanOrEnglishInTheLabelFont() throws Exception
	{
		assertEquals("Leo: Update verf\u00fcgbar\nNeue Client-Version verf\u00fcgbar http://127.0.0.1:8080/\n"
			+"java.awt.Font[family=Dialog,name=Dialog,style=bold,size=12]",notifyUser("de","12","true","Dialog"));
		assertEquals("Leo: Update available\nNew client version available http://127.0.0.1:8080/\n"
			+"java.awt.Font[family=Serif,name=Serif,style=plain,size=14]",notifyUser("en","14","false","Serif"));
	}
}
