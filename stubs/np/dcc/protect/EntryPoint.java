/*
 * Stand-in for the code protector's runtime, which loads the native code of the class whose
 * number stub gets. Here the project's methods are Java, so there is nothing to load.
 */
package np.dcc.protect;

public class EntryPoint {
    public static void stub(int classNumber) {
    }
}
