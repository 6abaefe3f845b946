package viewmodel;

import runtime.ConstructorMarker;
import runtime.NullChecks;

public final class MutableCreationExtras extends CreationExtras {
   public MutableCreationExtras() {
      // Mask bit 1 selects the empty extras, so this instance starts with no entries.
      this(null, 1, null);
   }

   public MutableCreationExtras(CreationExtras initialExtras) {
      NullChecks.checkParameterNotNull(initialExtras, "initialExtras");
      // Entries are copied once. Later changes to initialExtras are not seen here.
      this.getMap().putAll(initialExtras.getMap());
   }

   // Falls back to the empty extras when bit 0 of the mask is set
   public MutableCreationExtras(CreationExtras initialExtras, int defaultsMask, ConstructorMarker marker) {
      this((defaultsMask & 1) != 0 ? CreationExtras.EmptyCreationExtras.INSTANCE : initialExtras);
   }

   @Override
   public Object get(Key key) {
      NullChecks.checkParameterNotNull(key, "key");
      return this.getMap().get(key);
   }

   public final void set(Key key, Object t) {
      NullChecks.checkParameterNotNull(key, "key");
      // A second set with an equal key replaces the earlier value.
      this.getMap().put(key, t);
   }
}
