/*
 * Creates a view model through a factory, trying the KClass form with extras, then the Java class
 * form with extras, then the Java class alone.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;
import kotlin.jvm.internal.Intrinsics;

public abstract class ViewModelProviderHelper {

   public static final ViewModel create(ViewModelFactory factory, KClass modelClass, CreationExtras extras) {
      Intrinsics.checkNotNullParameter(factory, "factory");
      Intrinsics.checkNotNullParameter(modelClass, "modelClass");
      Intrinsics.checkNotNullParameter(extras, "extras");
      try {
         return factory.create(modelClass, extras);
      } catch (AbstractMethodError e) {
         try {
            return factory.create(JvmClassMappingKt.getJavaClass(modelClass), extras);
         } catch (AbstractMethodError e2) {
            // Last resort; the extras are not passed to this form.
            return factory.create(JvmClassMappingKt.getJavaClass(modelClass));
         }
      }
   }
}
