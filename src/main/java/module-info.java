/**
 * Named module whose descriptor version UpdateAvailability reads; requires java.desktop for Swing
 * and AWT.
 */
module de.pelmeto.launcher{

	requires java.sql;
	requires java.management;
	requires java.desktop;
	requires jdk.xml.dom;
}
