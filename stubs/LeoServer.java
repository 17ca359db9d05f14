// Stand-in for the Leo server, which is the maker's and cannot be had. It serves the files of one folder
// (GET and HEAD; a name it doesn't have answers 404), answers servlet/Launcher?versioninfo=1 with the
// version it was started with, and, given a user and a password, asks every request for them by basic auth.
// Usage: java stubs/LeoServer.java PORT FOLDER VERSION [USER PASSWORD]

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class LeoServer
{
	public static void main(String[] args) throws IOException
	{
		Path folder=Path.of(args[1]);
		byte[] version=args[2].getBytes(StandardCharsets.UTF_8);

		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",Integer.parseInt(args[0])),0);
		HttpContext context=server.createContext("/",exchange->
		{
			String path=exchange.getRequestURI().getPath();
			Path file=folder.resolve(path.substring(1));
			if (path.equals("/servlet/Launcher") && "versioninfo=1".equals(exchange.getRequestURI().getQuery()))
				answer(exchange,200,version);
			else if (Files.isRegularFile(file))
				answer(exchange,200,Files.readAllBytes(file));
			else
				answer(exchange,404,new byte[0]);
		});

		if (args.length>4)
		{
			context.setAuthenticator(new BasicAuthenticator("Leo")
			{
				@Override
				public boolean checkCredentials(String user,String password)
				{
					return user.equals(args[3]) && password.equals(args[4]);
				}
			});
		}

		server.start();
		System.out.println("LeoServer: serving "+folder+" at http://127.0.0.1:"+args[0]+"/, version "+args[2]);
	}

	private static void answer(HttpExchange exchange,int status,byte[] body) throws IOException
	{
		boolean head=exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status,head || body.length==0 ? -1 : body.length);
		if (!head)
			exchange.getResponseBody().write(body);
		exchange.close();
	}
}
