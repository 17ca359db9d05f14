package de.pelmeto.launcher;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.SplashScreen;

/**
 * Animates a sweeping bar on the JVM splash screen until hide is called or the splash screen goes
 * away.
 */
public class LeoSplashScreen
{

	private static Font font = new Font("SansSerif",Font.PLAIN,12);
	private static boolean visible=true;
	
	private static SplashScreen splash=null;
	
	public static void show()
	{
		visible=true;
		
		splash = SplashScreen.getSplashScreen();
		
		// There is no splash screen unless the JVM was started with one, via -splash or the
		// manifest SplashScreen-Image.
		if (splash==null)
			return;

		final Graphics2D graphics=splash.createGraphics();

		if(graphics==null)
			return;

		Thread runner=new Thread(()->
		{
			
			int tick=0;
			while(visible)
			{
				renderSplashFrame(graphics,tick);
				
				// re-fetch the splash screen each render tick
				splash = SplashScreen.getSplashScreen();
				
				// if splashscreen is null (hidden) we have to return
				if(splash==null)
				{
					visible=false;
					return;
				}
				
				splash.update();
				
				// low cpu usage loop
				tick++;
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException ex)
				{
				}
			}
		});
		
		
		runner.start();
		
	}
	
	public static void hide()
	{
		splash = SplashScreen.getSplashScreen();
		
		visible=false;
		
		if (splash!=null)
			splash.close();

	}
	
	static void renderSplashFrame(Graphics2D g, int tick)
	{		
		// The Clear composite erases the strip from y 100 to 299 to transparent; setPaintMode
		// restores normal drawing.
		g.setComposite(AlphaComposite.Clear);
		g.setBackground(Color.GREEN);
		g.fillRect(0,100,400,200);
		g.setPaintMode();
		g.setColor(Color.WHITE);
		
		g.setFont(font);
		
		// progress bar
		// width of animation bar
		int bw=100;
		int speed=2;
		
		// offset is for "off screen" time before and after a sweep
		int offset=50;
		
		// Tick 0 gives -150 and tick 75 gives 0; once x is positive it wraps, e.g. tick 300 gives
		// 450 % 450 = 0, so it stays in 0..449.
		int x=tick*speed - bw - offset;
		
		// width of the area the bar sweeps across
		int exposed=400;
		
		// modulus to allow for a seamless loop
		if (x>0)
			x=x%(exposed+offset);
		
		g.fillRect(x, 197, bw, 2);
	}

}
