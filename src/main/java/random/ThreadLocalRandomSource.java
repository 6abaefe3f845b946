/*
 * Supplies a java.util.Random taken from a holder object, with a not-null check before it is
 * returned.
 */
package random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomBase {
   private final RandomHolder randomHolder =
      new RandomHolder();

   @Override
   public Random random() {
      Object value = this.randomHolder.get();
      // Throws if the holder yields null, so callers never receive a null Random.
      Intrinsics.checkNotNullExpressionValue(value, "get(...)");
      return (Random)value;
   }
}
