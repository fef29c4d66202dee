/*
 * Holds a file stream that starts null, and the constructor never sets it; close2 closes the
 * stream, clears the field and prints the stack trace of any exception.
 */
package cn.braverex.gridgis.display;

import java.io.FileInputStream;

public class NewDisplayTransformation$fdsa {
    private FileInputStream stream = null;

    NewDisplayTransformation$fdsa(NewDisplayTransformation transformation, String name, int i) {
    }

    void close2() {
        try {
            this.stream.close();
            this.stream = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
