package com.brinolio.process;

import android.os.SystemClock;

import measure.DataBlock;
import audio.MeasurementProcess;
import pool.Pool;
import pool.PoolFactory;
import pool.Poolable;
import pool.Pools;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Wires {@link QueuedProcess} stages together into a processing chain, hands them a
 * shared pool of sample {@link Frame}s and starts / stops all their threads together.
 */
public abstract class Pipeline {

	/** Pooled buffer holding one frame of samples. */
	public static final class Frame implements Poolable, DataBlock {

		/**
		 * Length is read from BUFFER_SIZE when each frame is created. SignalTracker copies whole
		 * frames into a history array of this same size.
		 */
		public final short[] samples = new short[Pipeline.getBufferSize()];
		private long timestamp;
		private Frame next;

		public static int getBufferSize() {
			return Pipeline.getBufferSize();
		}

		@Override
		public void setNextPoolable(Object bufferId) {
			// The pool links free frames through this field. Anything other than a Frame throws
			// ClassCastException.
			setNext((Frame) bufferId);
		}

		@Override
		public Frame getNextPoolable() {
			return next;
		}

		public void setNext(Frame next) {
			this.next = next;
		}
		
		/**
         * Records the current {@link SystemClock#elapsedRealtime()} as the timestamp.
         */
        public void markTime() {
            // elapsedRealtime is monotonic and keeps counting in deep sleep, so timestamps stay
            // comparable across wall-clock changes.
            this.timestamp = SystemClock.elapsedRealtime();
        }
	}

	/** Number of samples in each frame. */
	private static int BUFFER_SIZE = 4096;

	private final ArrayList tasks = new ArrayList();
	private boolean running = false;
	private MeasurementProcess clock;
	/**
     * Number of frames acquired and released once when the pool is created.
     */
    private static final int POOL_SIZE = 10;
	
	/**
     * Returns the number of samples in each frame.
     */
	static int getBufferSize() {
		return BUFFER_SIZE;
	}

	/**
     * Registers {@code task} once; if the pipeline has been started, even if stopped since,
     * its thread is started right away, so that it still passes the stop marker on.
     */
    private void addTask(QueuedProcess task) {
		// A stage wired both as child and as parent (a→b, then b→c) is registered once, so it gets
		// only one thread.
		if (!tasks.contains(task)) {
			tasks.add(task);
			if (clock != null) {
				new Thread(task).start();
			}
		}
	}

    /**
     * Acquires {@value #POOL_SIZE} frames and releases them again so the pool starts filled.
     */
	private void initFrames() {
		final int poolSize = POOL_SIZE;
		Pool frames = this.frames;
		// All ten frames are held before any is released. Acquiring and releasing one at a time
		// could keep handing back the same frame.
		Poolable first = (Poolable) frames.acquire();
		Poolable[] wrap = new Poolable[poolSize - 1];
        for (int i = 0; i < wrap.length; i++) {
            wrap[i] = (Poolable) frames.acquire();
        }
		frames.release(first);
		for (int i = 0; i < wrap.length; i++) {
            frames.release(wrap[i]);
        }
	}
	
	/**
     * Creates a new frame pool and returns it.
     */
	private Pool getFrameSource() {
		createFrameSource();
		Pool frames = this.frames;
		return frames;
	}
	
	private Pool frames;

	/**
     * Creates the frame pool, holding at most 50 frames, and fills it
     * via {@link #initFrames()}.
     */
	private void createFrameSource() {
		final PoolFactory consTor = new PoolFactory() {
			@Override
			public void onReset(Poolable toReset) {
				this.reset((Frame) toReset);
			}
			@Override
			public void onRelease(Poolable toRelease) {
				this.release((Frame) toRelease);
			}
			public void reset(Frame toReset) {
			}
			public void release(Frame toRelease) {
			}
			@Override
			public Frame create() {
				return new Frame();
			}
		};
		final int poolSize = 50;
		frames = Pools.wrap(Pools.create(consTor, poolSize));
		initFrames();
	}

    /**
     * Wires {@code parent → child} by adding {@code child} to {@code parent}'s
     * child list.
     *
     * <p>Both stages are registered as tasks immediately; they do not start their
     * threads until {@link #start2(MeasurementProcess)} is called.
     *
     * @return {@code this} for fluent chaining
     */
	public Pipeline chain(QueuedProcess last, QueuedProcess task) {
		last.addChild(task);
		addTask(last);
		addTask(task);
		return this;
	}
	  
	public void stop() {
		// clock is assigned whenever running becomes true.
		if (running) {
			this.clock.stop();
			running = false;
		}
	}
 
    /**
     * Hands a new frame pool to all stages, keeps {@code clock} for {@link #stop()}
     * and starts all stage threads.
     *
     * @param clock  process that is stopped by {@link #stop()}
     */
	public void start2(MeasurementProcess clock) {
		if (!running) {
			running = true;
			// The pool is static on QueuedProcess, so all stages share it, and each start replaces
			// it.
			QueuedProcess.setBufferPool(getFrameSource());
			this.clock = clock;
			// Threads start only after the pool is set, so no stage runs without one.
			Iterator iter = tasks.iterator();
			while (iter.hasNext()) {
				QueuedProcess task = (QueuedProcess) iter.next();
				new Thread(task).start();
			}
		}
	}
	
}
