package de.pelmeto.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class LeoSplashScreenTest
{
	/**
	 * getRGB on a TYPE_INT_ARGB image gives opaque white as this value and never-painted pixels as
	 * 0.
	 */
	private static final int WHITE=0xffffffff;

	@Test
	void sweepsTheProgressBarAcrossTheSplash()
	{
		BufferedImage image=new BufferedImage(400,300,BufferedImage.TYPE_INT_ARGB);

		// tick 150: the 100 px bar starts at 150*2-100-50
		LeoSplashScreen.renderSplashFrame(image.createGraphics(),150);
		// The bar covers x 150 to 249, so 149 and 250 must stay 0.
		assertEquals(WHITE,image.getRGB(150,197));
		assertEquals(WHITE,image.getRGB(249,198));
		assertEquals(0,image.getRGB(149,197));
		assertEquals(0,image.getRGB(250,197));

		// tick 400: 650 wraps around to 200, and the earlier frame's bar is cleared
		LeoSplashScreen.renderSplashFrame(image.createGraphics(),400);
		assertEquals(WHITE,image.getRGB(200,197));
		assertEquals(0,image.getRGB(150,197));
	}
}
