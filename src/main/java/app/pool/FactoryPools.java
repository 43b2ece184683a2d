package app.pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds pools that make objects on demand through a Factory and run a Resetter on every object
 * handed back.
 */
public final class FactoryPools {

    /**
     * One instance serves every type T; the unchecked cast in noOpResetter holds because reset
     * never reads its argument.
     */
    private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
            // Do nothing.
        }
    };

    /**
     * A factory that can create instances of objects of type T.
     *
     * @param <T>
     *            The type of object that will be created.
     */
    public interface Factory<T> {
        T create();
    }

    /**
     * An optional interface that a class can implement to receive a cleanup
     * callback before being repooled.
     *
     * @param <T>
     *            The type of object that will reset.
     */
    public interface Resetter<T> {
        /**
         * Called when an instance is returned to the pool.
         */
        void reset(T object);
    }

    // Public API
    public static <T> androidx.core.util.Pools.Pool<List<T>> createDefaultListPool() {
        // Lists from this pool are cleared before being pooled, with a pool size of 20.
        return createListPool(DEFAULT_POOLSIZE);
    }

    private static int DEFAULT_POOLSIZE = 20;

    /**
     * Create a {@link androidx.core.util.Pools.Pool} that creates {@link List}
     * instances with a given pool size. Each {@link List} is
     * cleared with {@link List#clear()} before being pooled.
     *
     * @param poolsize maximum size that pool can be
     * @param <T>      The type of objects hosted by the list.
     * @return A new pool of lists that reset themselves before being pooled.
     */
    public static <T> androidx.core.util.Pools.Pool<List<T>> createListPool(int poolsize) {
        return buildPool(new androidx.core.util.Pools.SynchronizedPool<List<T>>(poolsize),
                new Factory<List<T>>() {
                    @Override
                    public List<T> create() {
                        return new ArrayList<>();
                    }
                },  new Resetter<List<T>>() {
                    @Override
                    public void reset(List<T> object) {
                        object.clear();
                    }
                });
    }


    /**
     * Create a {@link androidx.core.util.Pools.Pool} that uses the given
     * {@link Factory} to produce new objects, with a no-op
     * {@link Resetter} used to reset objects before being pooled.
     *
     * @param <T> The type of {@link Poolable} returned.
     * @param poolsize maximum pool size
     * @param factory The object to create new instances.
     * @return A new pool of objects that do not reset themselves before being
     *         pooled.
     */
    public static <T extends Poolable> androidx.core.util.Pools.Pool<T> createPool(int poolsize, Factory<T> factory) {
        // Poolable is required here so every object handed out or taken back has its PoolState
        // flag updated.
        return withNoOpResetter(new androidx.core.util.Pools.SynchronizedPool<T>(poolsize), factory);
    }


    // Internal API
    private static <T extends Poolable> androidx.core.util.Pools.Pool<T> withNoOpResetter(androidx.core.util.Pools.Pool<T> pool,
                                                                      Factory<T> factory) {
        return buildPool(pool, factory, FactoryPools.<T> noOpResetter());
    }

    private static <T> androidx.core.util.Pools.Pool<T> buildPool(androidx.core.util.Pools.Pool<T> pool, Factory<T> factory,
                                              Resetter<T> resetter) {
        return new FactoryPool<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> noOpResetter() {
        return (Resetter<T>) NO_OP_RESETTER;
    }

    /**
     * Wraps a backing pool; when the backing pool yields null, a fresh object comes from the
     * factory instead.
     */
    private static final class FactoryPool<T> implements androidx.core.util.Pools.Pool<T> {
        private final androidx.core.util.Pools.Pool<T> pool;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        FactoryPool(androidx.core.util.Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                // The check keeps the string concatenation off the normal path unless verbose
                // logging is enabled for this tag.
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Created new " + result.getClass());
                }
            }
            // Fresh and reused Poolable objects alike are marked as out of the pool before being
            // returned.
            if (result instanceof Poolable) {
                ((Poolable) result).getPoolState().setInPool(false);
            }

            return result;
        }

        @Override
        public boolean release(T instance) {
            // Order matters: the object is flagged as pooled and reset before the backing pool
            // takes it, so it never enters the pool holding old state.
            if (instance instanceof Poolable) {
                Poolable poolable = (Poolable) instance;
                poolable.getPoolState().setInPool(true);
            }
            resetter.reset(instance);
            return pool.release(instance);
        }
    }

    private static final String TAG = "FactoryPools";

    /**
     * Implemented by objects whose {@link PoolState} is updated when they are
     * taken from or returned to a pool.
     */
    public interface Poolable {

        /**
         * Abstract accessor for the PoolState
         */
        PoolState getPoolState();
    }
}
