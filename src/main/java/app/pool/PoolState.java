/*
 * The flag is volatile, so a value set on one thread is seen by other threads without locking.
 */
package app.pool;

/**
 * Tells whether a {@link FactoryPools.Poolable} object currently sits in its pool.
 */
public class PoolState {

    private volatile boolean inPool;

    public void setInPool(boolean inPool) {
        this.inPool = inPool;
    }
}
