// Stand-in for the Leo web client, which is the maker's and cannot be had. The launcher creates it from the
// jars it fetched and calls init(), which prints what the client was started with and returns.
package de.pelmeto.launcher.platformIntegration;

import java.net.URLClassLoader;
import java.util.Arrays;

import javax.swing.UIManager;

public class StandaloneLeoClient
{
	private final String codebase;
	private final String[] args;

	public StandaloneLeoClient(String codebase,String[] args)
	{
		this.codebase=codebase;
		this.args=args;
	}

	public void init()
	{
		System.out.println("StandaloneLeoClient started: codebase "+codebase
			+" arguments "+Arrays.toString(args)
			+" look and feel "+UIManager.getLookAndFeel().getClass().getName()
			+" jars "+Arrays.toString(((URLClassLoader)getClass().getClassLoader()).getURLs()));
	}
}
