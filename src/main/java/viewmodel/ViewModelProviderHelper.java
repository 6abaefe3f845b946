package viewmodel;

import androidx.lifecycle.l0_2;
import androidx.lifecycle.n0_2;

import jvm.ClassMapping;
import reflect.TypeReference;
import runtime.NullChecks;

public abstract class ViewModelProviderHelper {

   public static final l0_2 create(n0_2.c_2 factory, TypeReference modelClass, CreationExtras extras) {
      NullChecks.checkParameterNotNull(factory, "factory");
      NullChecks.checkParameterNotNull(modelClass, "modelClass");
      NullChecks.checkParameterNotNull(extras, "extras");
      // An AbstractMethodError passes on to the next call. The last call receives no extras.
      try {
         return factory.b(modelClass, extras);
      } catch (AbstractMethodError e) {
         try {
            return factory.c(ClassMapping.javaClassOf(modelClass), extras);
         } catch (AbstractMethodError e2) {
            return factory.a(ClassMapping.javaClassOf(modelClass));
         }
      }
   }
}
