package random;

import runtime.NullChecks;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomBase {
   private final RandomHolder randomHolder =
      new RandomHolder();

   @Override
   public Random random() {
      Object value = this.randomHolder.get();
      // A null from the holder fails here, before the cast.
      NullChecks.checkValueNotNull(value, "get(...)");
      return (Random)value;
   }
}
