package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * A ViewModelProvider.Factory with the create forms that take creation extras, which the app's
 * lifecycle 2.3.1 lacks. Each form falls back to the next simpler one, ending at create(Class).
 */
public interface ViewModelFactory extends ViewModelProvider.Factory {
    default <T extends ViewModel> T create(KClass<T> modelClass, CreationExtras extras) {
        return create(JvmClassMappingKt.getJavaClass(modelClass), extras);
    }

    default <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
        return create(modelClass);
    }
}
