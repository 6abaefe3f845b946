/*
 * Robolectric tests for helpers of the app: a Play services Task bridged to a Kotlin continuation,
 * per-thread random sources, view-model creation extras and factories, a drawable that depends on
 * its state, and Material theme overlay wrapping. Each test builds its own inputs and checks
 * results only through public calls. Native graphics mode makes drawing real, so the drawable test
 * can read actual pixels back from a bitmap.
 */
package library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.shape.ShapeAppearanceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CancellationException;

import app.theme.ThemeOverlays;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.JvmClassMappingKt;
import random.Random2;
import random.ThreadLocalRandomSource;
import shape.ShapeDrawable;
import tasks.TaskAwaiter;
import viewmodel.CreationExtras;
import viewmodel.MutableCreationExtras;
import viewmodel.ViewModelFactory;
import viewmodel.ViewModelProviderHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {

    /**
     * Empty model: it is the class the factories are asked to create and the instance they return.
     */
    public static class WatchModel extends ViewModel {
    }

    @Test
    public void taskAwaiterAnswersEachTaskState() {
        List<Object> resumed = new ArrayList<>();
        // Records each resumeWith result, so the suspended case can be checked after its task
        // completes.
        Continuation<Object> completion = new Continuation<Object>() {
            @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            @Override public void resumeWith(Object result) { resumed.add(result); }
        };
        // A task that has already succeeded gives its result at once; the final check shows this
        // call resumed nothing.
        assertEquals("done", TaskAwaiter.await(Tasks.forResult("done"), completion));
        IOException failure = new IOException("no signal");
        // A failed task rethrows the task's own exception object, not a wrapper around it.
        try {
            TaskAwaiter.await(Tasks.forException(failure), completion);
            fail();
        } catch (Exception e) {
            assertSame(failure, e);
        }
        try {
            TaskAwaiter.await(Tasks.forCanceled(), completion);
            fail();
        } catch (CancellationException expected) {
        }
        // An unfinished task makes await return COROUTINE_SUSPENDED; completing it later resumes
        // the continuation with the plain value, so resumed holds only "later", which also proves
        // that the three earlier calls never resumed it.
        TaskCompletionSource<String> pending = new TaskCompletionSource<>();
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), TaskAwaiter.await(pending.getTask(), completion));
        pending.setResult("later");
        assertEquals(Arrays.asList("later"), resumed);
    }

    @Test
    public void randomSourcesGiveBitsFromAPerThreadRandom() throws Exception {
        // Each of 100 draws of 8 bits must lie in 0..255, that is, below 2^8.
        for (int i = 0; i < 100; i++) {
            int bits = Random2.Default.nextBits(8);
            assertTrue(bits >= 0 && bits < 256);
        }
        // The same source gives the same Random twice on one thread but a different one on another
        // thread; the one-slot array carries that thread's Random out of the lambda.
        ThreadLocalRandomSource source = new ThreadLocalRandomSource();
        assertSame(source.random(), source.random());
        Random[] other = new Random[1];
        Thread thread = new Thread(() -> other[0] = source.random());
        thread.start();
        // join orders the other thread's write before the comparison, so other[0] is already set
        // when it is read.
        thread.join();
        assertNotSame(source.random(), other[0]);
    }

    @Test
    public void creationExtrasAndTheFactoryFallbackChain() {
        CreationExtras.Key key = new CreationExtras.Key() { };
        MutableCreationExtras extras = new MutableCreationExtras();
        extras.set(key, "first");
        // The copy constructor takes a snapshot: setting "second" on the original afterwards
        // leaves the copy at "first".
        MutableCreationExtras snapshot = new MutableCreationExtras(extras);
        extras.set(key, "second");
        assertEquals("first", snapshot.get(key));
        assertNull(CreationExtras.EmptyCreationExtras.INSTANCE.get(key));

        // Overrides only create(Class); the helper, though given extras, still reaches it and
        // returns its model.
        ViewModelFactory plain = new ViewModelFactory() {
            @Override public <T extends ViewModel> T create(Class<T> modelClass) { return (T) new WatchModel(); }
        };
        // getKotlinClass turns the Java class into the KClass that the helper takes.
        assertTrue(ViewModelProviderHelper.create(plain, JvmClassMappingKt.getKotlinClass(WatchModel.class), extras) instanceof WatchModel);
        List<Object> seen = new ArrayList<>();
        // Overrides both forms, and the one-argument form throws, so the test fails if the helper
        // skips the extras form; the recorded value shows the snapshot's extras arrive unchanged.
        ViewModelFactory withExtras = new ViewModelFactory() {
            @Override public <T extends ViewModel> T create(Class<T> modelClass) { throw new AssertionError(); }
            @Override public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras given) {
                seen.add(given.get(key));
                return (T) new WatchModel();
            }
        };
        ViewModelProviderHelper.create(withExtras, JvmClassMappingKt.getKotlinClass(WatchModel.class), snapshot);
        assertEquals(Arrays.asList("first"), seen);
    }

    @Test
    public void shapeDrawableDrawsOnlyWhilePressedOrFocused() {
        // A default shape with a red tint, drawn into an 8 by 8 bitmap whose centre pixel (4,4) is
        // read after each state.
        ShapeDrawable drawable = new ShapeDrawable(ShapeAppearanceModel.builder().build());
        drawable.setTint(Color.RED);
        drawable.setBounds(0, 0, 8, 8);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Enabled alone draws nothing: the pixel stays 0, which is fully transparent.
        drawable.setState(new int[] {android.R.attr.state_enabled});
        drawable.draw(new Canvas(bitmap));
        assertEquals(0, bitmap.getPixel(4, 4));
        // Adding focused changes how the drawable looks, so setState returns true and the next
        // draw into the same bitmap turns the centre red.
        assertTrue(drawable.setState(new int[] {android.R.attr.state_enabled, android.R.attr.state_focused}));
        drawable.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(4, 4));
    }

    @Test
    public void themeOverlayWrapsTheContextOnce() {
        // The base is a themed context using the app theme; the attribute set names a dark
        // Material overlay through materialThemeOverlay.
        Context base = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.brinolio.R.style.AppTheme);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(com.google.android.material.R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark")
                .build();
        Context wrapped = ThemeOverlays.wrapContext(base, attrs, 0, 0);
        // The overlay is applied by returning an androidx ContextThemeWrapper that carries the
        // overlay's style resource.
        assertEquals(com.brinolio.R.style.ThemeOverlay_MaterialComponents_Dark, ((ContextThemeWrapper) wrapped).getThemeResId());
        // Wrapping an already wrapped context with the same overlay returns it unchanged, and with
        // no overlay attribute the base context comes back as it is.
        assertSame(wrapped, ThemeOverlays.wrapContext(wrapped, attrs, 0, 0));
        assertSame(base, ThemeOverlays.wrapContext(base, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
