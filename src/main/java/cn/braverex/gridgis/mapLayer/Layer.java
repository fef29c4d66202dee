/*
 * Base layer that stores the name, scale limits and the valid and visible flags from the
 * constructor. Its accessors are final, so subclasses cannot change how these are read or set.
 * Nothing ties maximumScale to minimumScale or checks either one.
 */
package cn.braverex.gridgis.mapLayer;

public abstract class Layer implements ILayer {
	/**
	 * The scale and name fields are protected, so subclasses can write them directly without the
	 * setters. Valid and visible are private and can change only through their setters.
	 */
	protected float maximumScale;
	protected float minimumScale;
	protected String name;
	private boolean valid;
	private boolean visible;

	public Layer(String name,float maximumScale, float minimumScale, boolean valid,
			boolean visible) {
		this.name=name;
		this.maximumScale = maximumScale;
		this.minimumScale = minimumScale;
		this.valid = valid;
		this.visible = visible;
	}

	public final float getMaximumScale() {
		return maximumScale;
	}

	public final float getMinimumScale() {
		return minimumScale;
	}

	public final String getName() {
		return name;
	}

	public final boolean getValid() {
		return valid;
	}

	public final boolean getVisible() {
		return visible;
	}

	public final void setMaximumScale(float maximumScale) {
		this.maximumScale = maximumScale;
	}

	public final void setMinimumScale(float minimumScale) {
		this.minimumScale = minimumScale;
	}

	public final void setName(String name) {
		this.name=name;
	}

	public final void setValid(boolean valid) {
		this.valid=valid;
	}

	public final void setVisible(boolean visible) {
		this.visible=visible;
	}
}
