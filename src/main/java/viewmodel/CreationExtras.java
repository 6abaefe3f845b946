/*
 * Holds extra values for creating view models in a map keyed by Key. EmptyCreationExtras is a
 * singleton with no values, and subclasses define lookup.
 */
package viewmodel;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CreationExtras {
   /**
    * LinkedHashMap keeps entries in insertion order; getMap hands out this same map, so subclasses
    * and callers edit it in place.
    */
   private final Map map = new LinkedHashMap();

   public final Map getMap() {
      return this.map;
   }

   public abstract Object get(Key key);

   public static final class EmptyCreationExtras extends CreationExtras {
      public static final EmptyCreationExtras INSTANCE = new EmptyCreationExtras();

      private EmptyCreationExtras() {
      }

      @Override
      public Object get(Key key) {
         // Rejects a null key even though the result is always null.
         Intrinsics.checkNotNullParameter(key, "key");
         return null;
      }
   }

   public interface Key {
   }
}
