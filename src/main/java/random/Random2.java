/*
 * Defines an abstract random source built on one primitive, nextBits. Default is a serializable
 * singleton that forwards each call to a platform-provided implementation fetched once at class
 * initialization. Default is created before defaultImpl is assigned, but it only reads defaultImpl
 * when called, so the initialization order does no harm.
 */
package random;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

public abstract class Random2 {
   public static final DefaultRandom Default = new DefaultRandom((DefaultConstructorMarker)null);
   private static final Random2 defaultImpl = platform.PlatformSupport.implementation.defaultRandom();

   public abstract int nextBits(int bitCount);

   public static final Random2 getDefault() {
      return Random2.defaultImpl;
   }

   public static final class DefaultRandom extends Random2 implements Serializable {
      private DefaultRandom() {
      }

      @Override
      public int nextBits(int bitCount) {
         // Resolves the platform implementation on each call rather than holding its own state.
         return Random2.getDefault().nextBits(bitCount);
      }

      // Used to create the Default instance
      public DefaultRandom(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
