/*
 * Hands out ints from one static counter shared by the whole process; the first call returns 1.
 */
package base.localmodel.v2;

public class UIDGenerator {
    private static int currentID = 0;

    public static int generateID(){
        return ++currentID;
    }
}
