package cn.braverex.so;

/**
 * The event that Handler2.handle receives; it carries nothing yet.
 */
public class FeatureEvent {
}
