package com.brinolio.process;

import com.brinolio.BrinolioException;

import audio.ProcessMessage;
import pool.ObjectPool;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Základní třída pro zpracovací krok postavený na frontě zpráv a vlákně.
 *
 * <p>Každý proces běží ve vlastním vlákně a čte zprávy ze své fronty ({@link ArrayBlockingQueue}).
 * Zprávy jsou buď audio buffery ({@link Pipeline.Frame}), nebo značka zastavení. Hlavní smyčka zpracovává zprávy
 * postupně, takže downstream dostává audio ve stejném pořadí.</p>
 *
 * <h3>Předávání bufferů</h3>
 * <p>Po zpracování bufferu má podtřída zavolat {@link #forwardToChildren}.
 * Pokud uzel nemá žádné děti, buffer se automaticky vrátí zpět do poolu.</p>
 *
 * <p>Buffery obíhají ve sdíleném recyklačním poolu.</p>
 */
public abstract class QueuedProcess implements Runnable {

    /**
     * Callback pro sledování životního cyklu procesu.
     */
    public interface ProcessCallback {
        /** Voláno po startu hlavní smyčky procesu, před zpracováním prvního bufferu. */
        void onStarted(QueuedProcess process);

        /** Voláno po dokončení procesu, tedy po zpracování značky zastavení. */
        void onFinished(QueuedProcess process);
    }

    /** Speciální marker zastavení. */
    private static final ProcessMessage stopMarker = new ProcessMessage() {};

    /** Globální pool recyklovaných bufferů sdílený všemi procesy. */
    private static ObjectPool bufferPool;

    /**
     * Nastavení globálního poolu bufferů, sdíleného všemi instancemi QueuedProcess.
     */
    static void setBufferPool(ObjectPool pool) {
        // Static and shared: it must be set before any process calls obtainBuffer or
        // releaseBuffer.
        bufferPool = pool;
    }

    /**
     * Vezme buffer z poolu a označí jeho čas.
     */
    protected final Pipeline.Frame obtainBuffer() {
        // The pool must hold Pipeline.Frame objects, or this cast throws.
        final Pipeline.Frame buffer = (Pipeline.Frame) bufferPool.acquire();
        buffer.markTime();
        return buffer;
    }

    /**
     * Předá buffer všem downstream procesům.
     *
     * Pokud uzel nemá žádné děti, vrátí buffer do poolu.
     */
    protected final void forwardToChildren(Pipeline.Frame buffer) {
        // The last child gets this Frame; every other child gets a copy of its own, since each
        // child releases or forwards what it is given.
        synchronized (children) {
            final int size;
            if (!children.isEmpty() && (size = children.size()) > 0) {
                for (int i = 0; i < size; i++) {
                    Pipeline.Frame frame = buffer;
                    if (i < size - 1) {
                        frame = obtainBuffer();
                        System.arraycopy(buffer.samples, 0, frame.samples, 0, buffer.samples.length);
                    }
                    // enqueue blocks while the child's queue is full, with the children lock held.
                    // A slow child therefore stalls this node, and addChild or stopChildren wait
                    // meanwhile.
                    forwardBuffer(children.get(i), frame);
                }
            }
        }
        // vrátí frame zpět do poolu, pokud nejsou žádné děti
        if (hasNoChildren()) {
            releaseBuffer(buffer);
        }
    }

    /** Vrátí buffer zpět do poolu. */
    protected final void releaseBuffer(Pipeline.Frame buffer) {
        bufferPool.release(buffer);
    }

    // ── Instance dat ──

    /** Seznam downstream procesů; přístup k němu je synchronizovaný. */
    private final ArrayList<QueuedProcess> children = new ArrayList<>();

    /** Fronta zpráv s kapacitou 10; vkládání blokuje, když je plná. */
    private final ArrayBlockingQueue messageQueue = new ArrayBlockingQueue(10);

    /** Příznak požadavku na zastavení procesu. */
    protected volatile boolean stopRequested = false;

    /** Optional lifecycle callback. */
    private ProcessCallback listener;

    /**
     * Hlavní smyčka procesu.
     *
     * Nejprve hlásí {@link ProcessCallback#onStarted(QueuedProcess)}, pak čte zprávy z fronty
     * a zpracovává je postupně. Když přijde stopMarker, zavolá {@link #onFinish}, zastaví
     * všechny děti a skončí; nakonec hlásí {@link ProcessCallback#onFinished(QueuedProcess)}.
     */
    protected void runMessages() {
        if (listener != null) {
            listener.onStarted(this);
        }
        boolean running = true;
        while (running) {
            try {
                // Blocks until a message arrives. Messages that are neither a Frame nor stopMarker
                // are dropped.
                ProcessMessage message = (ProcessMessage) messageQueue.take();
                if (message instanceof Pipeline.Frame) {
                    processBuffer((Pipeline.Frame) message);
                } else if (message == stopMarker) {
                    // onFinish runs before the children get their stop marker. Anything it
                    // forwards is therefore queued ahead of that marker in each child.
                    onFinish();
                    stopChildren();
                    running = false;
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop with an unchecked exception. In that case onFinish,
                // stopChildren and onFinished are not called.
                throw new BrinolioException(e);
            }
        }
        if (listener != null) {
            listener.onFinished(this);
        }
    }

    /**
     * Zpracování jednoho bufferu specifické pro podtřídu.
     *
     * Podtřída buffer po zpracování předá přes {@link #forwardToChildren(Pipeline.Frame)}
     * nebo ho vrátí přes {@link #releaseBuffer(Pipeline.Frame)}.
     */
    protected abstract void processBuffer(Pipeline.Frame buffer);

    /**
     * Voláno po zpracování stopMarkeru, před zastavením dětí.
     *
     * Podtřídy ji přepisují pro uvolnění prostředků. Výchozí implementace je prázdná.
     */
    protected void onFinish() {
    }

    /** Přidá downstream proces do seznamu. */
    final void addChild(QueuedProcess child) {
        synchronized (children) {
            children.add(child);
        }
    }

    /** Požádá všechny děti o zastavení. */
    protected void stopChildren() {
        synchronized (children) {
            for (QueuedProcess child : children) {
                child.requestStop();
            }
        }
    }

    /**
     * Doručí buffer downstream procesu zařazením do jeho fronty.
     */
    private void forwardBuffer(QueuedProcess child, Pipeline.Frame buffer) {
        child.enqueue(buffer);
    }

    /** Vrátí true pokud uzel nemá žádné děti. */
    private boolean hasNoChildren() {
        synchronized (children) {
            return children.isEmpty();
        }
    }

    /**
     * Požádá o zastavení procesu.
     *
     * Zařadí stopMarker do fronty, takže se nejprve zpracují dříve zařazené bloky.
     */
    public final void requestStop() {
        // Only the first call enqueues the marker; later calls do nothing.
        if (!stopRequested) {
            stopRequested = true;
            enqueue(stopMarker);
        }
    }

    /** Přidá zprávu do fronty (blokuje, když je plná). */
    public final void enqueue(ProcessMessage message) {
        try {
            // With capacity 10, the eleventh pending message makes the caller wait, which pushes
            // back on the producer.
            messageQueue.put(message);
        } catch (InterruptedException e) {
            throw new BrinolioException(e);
        }
    }


    /**
     * Registruje {@link ProcessCallback} pro sledování startu a konce procesu.
     * Může být {@code null}, pak se lifecycle události neposílají.
     */
    public void setListener(ProcessCallback listener) {
        this.listener = listener;
    }

    /** Thread entry; Runnable kontrakt — deleguje na {@link #runMessages()}. */
    @Override
    public final void run() {
        runMessages();
    }
}
