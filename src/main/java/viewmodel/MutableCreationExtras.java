/*
 * Mutable extras that start as a copy of another extras' map and then accept set calls. The
 * no-argument form starts from the empty singleton.
 */
package viewmodel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableCreationExtras extends CreationExtras {
   public MutableCreationExtras() {
      // Mask 1 selects the empty extras, so the new instance starts with no entries.
      this(null, 1, null);
   }

   public MutableCreationExtras(CreationExtras initialExtras) {
      Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
      // Entries are copied once; later changes to initialExtras are not seen here, and the reverse
      // holds too.
      this.getMap().putAll(initialExtras.getMap());
   }

   // Falls back to the empty extras when bit 0 of the mask is set
   public MutableCreationExtras(CreationExtras initialExtras, int defaultsMask, DefaultConstructorMarker marker) {
      this((defaultsMask & 1) != 0 ? CreationExtras.EmptyCreationExtras.INSTANCE : initialExtras);
   }

   @Override
   public Object get(Key key) {
      Intrinsics.checkNotNullParameter(key, "key");
      // Returns null both for a missing key and for a key stored with a null value.
      return this.getMap().get(key);
   }

   public final void set(Key key, Object t) {
      Intrinsics.checkNotNullParameter(key, "key");
      // A null value is stored as given; an existing key is overwritten.
      this.getMap().put(key, t);
   }
}
