/*
 * Holds a limit of 10 and a count of 0; the constructor keeps neither argument, and isActive
 * always returns true.
 */
package cn.braverex.gridgis.display;

public class NewDisplayTransformation$eee {
    private int limit = 10;
    private int count = 0;

    NewDisplayTransformation$eee(NewDisplayTransformation o, int limit) {
        int currentLimit = this.limit;
    }

    boolean isActive() {
        return true;
    }
}
