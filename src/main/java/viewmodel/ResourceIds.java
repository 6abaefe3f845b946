/*
 * Holds a single compile-time int constant named resourceId.
 */
package viewmodel;

public abstract class ResourceIds {
   public static final int resourceId = 2131296964;
}
