/*
 * Runs the launcher module in its own JVM against a local HTTP server started from the stubs
 * folder, and checks the launcher's exit code and combined output. serve starts the server process
 * on a free port and polls until a TCP connect succeeds, then returns the codebase URL. launch
 * passes key=value arguments such as documentBase pointing at that codebase. The tests cover a
 * normal start with plugin jars, a codebase where nothing listens, and basic-auth credentials.
 */
package de.pelmeto.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

// runs the launcher as its own process against the stand-in server from stubs/
class LauncherTest
{
	static final String JAVA=Path.of(System.getProperty("java.home"),"bin","java").toString();

	static int freePort() throws IOException
	{
		// Port 0 lets the system pick an unused port; closing the socket on return frees it for
		// the caller to bind.
		try (ServerSocket socket=new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	// starts a stand-in server, the command's %d being its port, and returns its codebase once it listens
	static String serve(String command) throws Exception
	{
		int port=freePort();
		// The command is split on single spaces, so no argument may contain one; "stubs/serve %d
		// 1.0.0" becomes, for port 54321, "stubs/serve 54321 1.0.0".
		Process server=new ProcessBuilder(String.format(command,port).split(" ")).inheritIO().start();
		// No test stops the server, so it is destroyed when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Polling ends if the server process dies, which leads to the exception below; each
		// refused connect waits 200 ms.
		while (server.isAlive())
		{
			try (Socket socket=new Socket("127.0.0.1",port))
			{
				return "http://127.0.0.1:"+port+"/";
			}
			catch (IOException notYet)
			{
				Thread.sleep(200);
			}
		}
		throw new IllegalStateException("the stand-in server did not start: "+command);
	}

	private static String launch(int exitCode,String... args) throws Exception
	{
		List<String> command=new ArrayList<>(List.of(JAVA,"-p","target/classes","-m","de.pelmeto.launcher/de.pelmeto.launcher.Launcher"));
		command.addAll(List.of(args));
		// Merging stderr lets the assertions see exceptions alongside printed lines; reading all
		// output before waitFor keeps a full pipe from blocking the child.
		Process launcher=new ProcessBuilder(command).redirectErrorStream(true).start();
		String output=new String(launcher.getInputStream().readAllBytes());
		assertEquals(exitCode,launcher.waitFor(),output);
		return output;
	}

	@Test
	void launchesTheClientFromTheServedJarsWithTinyLaF() throws Exception
	{
		String codebase=serve("stubs/serve %d 1.0.0");
		String output=launch(0,"documentBase="+codebase);
		// The fetch failure for icons.jar is reported, yet the exit code is still 0.
		assertTrue(output.contains("unable to fetch "+codebase+"icons.jar"),output);
		assertTrue(output.contains("StandaloneLeoClient started: codebase "+codebase+" "),output);
		assertTrue(output.contains("look and feel de.muntjak.tinylookandfeel.TinyLookAndFeel"),output);
		assertTrue(output.contains("jars ["+codebase+"webclient.jar, "+codebase+"tinylaf.jar]"),output);

		// plugins: the served one is loaded, the absent one dropped, the empty entry skipped
		Files.copy(Path.of("target/codebase/webclient.jar"),Path.of("target/codebase/plugin.jar"),StandardCopyOption.REPLACE_EXISTING);
		output=launch(0,"documentBase="+codebase,"pluginJars=plugin.jar,,absent.jar");
		assertTrue(output.contains("unable to fetch "+codebase+"absent.jar"),output);
		// An empty plugin entry would otherwise be fetched as the bare codebase URL.
		assertFalse(output.contains("unable to fetch "+codebase+"\n"),output);
		assertTrue(output.contains("jars ["+codebase+"webclient.jar, "+codebase+"tinylaf.jar, "+codebase+"plugin.jar]"),output);
	}

	@Test
	void abortsWhenNothingListensAtTheCodebase() throws Exception
	{
		// Nothing listens on a just-freed port, so the connection is refused and the launcher
		// exits with 1 before fetching any resource jar.
		String output=launch(1,"documentBase=http://127.0.0.1:"+freePort()+"/");
		assertTrue(output.contains("java.net.ConnectException"),output);
		assertFalse(output.contains("leo_resources.jar"),output);
		assertFalse(output.contains("StandaloneLeoClient started"),output);
	}

	@Test
	void answersTheBasicAuthChallengeWithTheGivenCredentials() throws Exception
	{
		String codebase=serve("stubs/serve %d 1.0.0 alice secret");
		String output=launch(0,"documentBase="+codebase,"basic-auth-user=alice","basic-auth-pass=secret");
		assertTrue(output.contains("StandaloneLeoClient started"),output);

		// Without credentials the server answers 401 and the launcher exits with 1.
		output=launch(1,"documentBase="+codebase);
		assertTrue(output.contains("401"),output);
		assertFalse(output.contains("StandaloneLeoClient started"),output);
	}
}
