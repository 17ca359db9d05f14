/*
 * Starts the splash screen and installs a default Authenticator that answers HTTP basic-auth
 * challenges with the basic-auth-user and basic-auth-pass arguments. It then builds jar URLs from
 * the documentBase codebase plus the optional comma-separated pluginJars and probes each with a
 * HEAD request. Missing jars are dropped and any other I/O error ends the process. The remaining
 * jars feed a new class loader that loads the standalone client reflectively and constructs it
 * with the codebase and arguments. Before calling its init method, the launcher hides the splash,
 * sets the look and feel and may show an update notice.
 */
package de.pelmeto.launcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class Launcher 
{
	/**
	 * Names are appended directly to the codebase, so the codebase is expected to end with '/';
	 * list order is the class loader's search order.
	 */
	private final static String[] remoteJars={
		"webclient.jar",
		"leo_resources.jar",
		"icons.jar",
		"rsyntaxtextarea.jar",
		"autocomplete.jar",
		"commons-fileupload.jar",
		"commons-net.jar",
		"cobra.jar",
		"tinylaf.jar",
		"jnlp.jar",
		"event_resources.jar",
		
		"spt_resources.jar",
		"online_resources.jar",
		"tkt_resources.jar"
	};

	/**
	 * Loaded from the downloaded jars; it needs a public (String, String[]) constructor and a
	 * public no-argument init method, both looked up reflectively below.
	 */
	private final static String standAloneClientClass="de.pelmeto.launcher.platformIntegration.StandaloneLeoClient";
	
	/**
	 * Returns the text after "key=" in the first argument that starts with it, or null; e.g.
	 * "pluginJars=a.jar,b.jar" gives "a.jar,b.jar".
	 */
	static String findConfigValue (String[] args,String key)
	{	
		for (String arg:args)
		{
			if (arg.startsWith(key+"="))
				return arg.replaceAll(key+"=","");
		}
		
		return null;
	}
	
	public static void main (String[] args) throws IOException, ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		LeoSplashScreen.show();

		// basic auth credentials are taken from the arguments
		Authenticator.setDefault(new Authenticator() {
		    @Override
		    protected PasswordAuthentication getPasswordAuthentication() {
		        // Arguments are read each time a server asks for credentials; returning null when
		        // either value is absent supplies no credentials.
		        String user = findConfigValue(args, "basic-auth-user");
		        String pass = findConfigValue(args, "basic-auth-pass");
		        if (user == null || pass == null)
		            return null;
		        return new PasswordAuthentication(user, pass.toCharArray());
		    }
		});

		// documentBase becomes the codebase for every jar URL and for the update check, while
		// pluginJars may be absent.
		Launcher.startLauncher(findConfigValue(args, "documentBase"),findConfigValue(args,"pluginJars"),args);
	}

	private static void startLauncher(String codebase, String plugins, String[] args) throws IOException, ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{ 

		System.setProperty("java.locale.providers","COMPAT,CLDR");

		System.out.println("codebase: "+codebase);
		
		List<URL> jarUrls=new ArrayList<URL>();
		for (String jar:remoteJars)
			jarUrls.add(new URL(codebase+jar));
		
		// add optional plugin jars
		if (plugins!=null)
		{
			System.out.println("plugins: "+String.join(",", plugins.split(",")));
			// Empty entries are skipped, e.g. "a.jar,,b.jar" splits into "a.jar", "" and "b.jar",
			// and only the two names are added.
			for (String jar:plugins.split(","))
			{
				if (jar.length()>0)
					jarUrls.add(new URL(codebase+jar));
			}
		}
		
		// check that all the resources are reachable; missing ones are dropped,
		// any other error aborts.
		System.out.println("resources:");
		// Keep-alive is off only while probing and is set back to true after the loop.
		System.setProperty("http.keepAlive","false");
		
		HttpURLConnection huc=null;
		// Unreachable URLs are collected and removed after the loop, because removing from jarUrls
		// while iterating over it would throw ConcurrentModificationException.
		List<URL> remove=new ArrayList<URL>();
		for (URL url:jarUrls)
		{
			try
			{
				System.out.printf("\t%s\n",url.getPath());
				huc=(HttpURLConnection)url.openConnection();
				huc.setRequestMethod("HEAD");
				// Opening the input stream sends the HEAD request; a 404 surfaces as
				// FileNotFoundException.
				huc.getInputStream().close();
			}
			catch (IOException ex)
			{
				System.out.printf("unable to fetch %s\n",url);

				// Only a missing resource is tolerated and dropped; every other I/O failure closes
				// the splash and exits with status 1.
				if(!(ex instanceof FileNotFoundException)) {
					// something serious, abort. It's probably important to see this
					// stack trace so we will print it.
					ex.printStackTrace();
					LeoSplashScreen.hide();
					System.exit(1);
				}

				remove.add(url);
				continue;
			}
			finally 
			{
				// Runs on success and on the continue path, disconnecting the connection opened in
				// this iteration.
				if(huc!=null)
				{
					huc.disconnect();
				}
			}
		}

		// Now we remove any resources from the list of urls that we couldn't fetch.

		jarUrls.removeAll(remove);
		
		// reset keepAlive to default setting
		System.setProperty("http.keepAlive","true");
		
		System.out.printf("\n");
	
		// With the platform loader as parent, classes on the launcher's own class path are not
		// reached through delegation, so the client and its libraries resolve from these jars.
		URLClassLoader loader=new URLClassLoader(jarUrls.toArray(new URL[0]),ClassLoader.getPlatformClassLoader());
		// Lets code that looks classes up through the thread context loader find classes in the
		// downloaded jars.
		Thread.currentThread().setContextClassLoader(loader);
		
		Class<?> clazz=loader.loadClass(standAloneClientClass);
		
		Object client=clazz.getConstructor(String.class, String[].class).newInstance(codebase,args);
		Method init=clazz.getMethod("init");
		
		System.out.println("starting...");
		
		// hide before invoking init
		LeoSplashScreen.hide();

		// parameters for the update notification
		String language=getParam("user.language",args);
		// Each value is null when its argument is absent; all are passed to notifyUser.
		String title=getParam("title",args);
		String font_label_size=getParam("font.label.size",args);
		String font_label_bold=getParam("font.label.bold",args);
		String font_label_name=getParam("font.label.name",args);

		// The look and feel comes from tinylaf.jar through the new loader; only
		// UnsupportedLookAndFeelException falls back to the cross-platform one.
		try {
			// trying to load tinylnf by default
			LookAndFeel lnf=(LookAndFeel)loader.loadClass("de.muntjak.tinylookandfeel.TinyLookAndFeel").getConstructor().newInstance();
			UIManager.setLookAndFeel(lnf);
		} catch (UnsupportedLookAndFeelException e) {
			// default to java if it doesn't load
			System.err.println("Error setting TinyLNF, trying java default CrossPlatformLookAndFeel");
			try {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			} catch(Exception ex) {
				System.err.println("Error setting CrossPlatformLookAndFeel");
				ex.printStackTrace();
			}
		}

		// Runs before init, and the modal dialog blocks until dismissed, so any notice appears
		// before the client starts.
		if (UpdateAvailability.check(codebase))
		{
			UpdateAvailability.notifyUser(codebase,language,title,font_label_size,font_label_bold,font_label_name);
		}

		init.invoke(client);
	}
	
	/**
	 * Matches key followed directly by '=' and returns the rest of the first match; e.g. key
	 * "title": "title=Client" gives "Client", while "titles=x" is skipped because the character
	 * after the key is 's'.
	 */
	public final static String getParam(final String key, final String[] args)
	{
		int size = key.length();
		
		String ret = null;
		
		for(String g : args)
		{
			if(g.startsWith(key) && g.charAt(size) == '=')
			{
				ret = g.substring(size + 1);
				break;
			}
		}
		
		return ret;
	}
}
