/*
 * Callback type whose single handle method receives a FeatureEvent.
 */
package cn.braverex.so;

interface Handler2 {
	public void handle(FeatureEvent event);
}
