// Stand-in for the platform's DcBinder: names the classes that a document may hold.
package kd.bos.dataentity.serialization;

public abstract class DcBinder {
    public abstract Class<?>[] getTypes();
}
