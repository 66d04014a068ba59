package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.device.sync.SynchronizationResult;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Something that a {@link SynchronizationManager} synchronizes: it runs one synchronization
 * described by the given parameters and offers the lock that keeps its synchronizations (and the
 * operations that must not interleave with them) apart.
 *
 * @param <T> type of the parameters of one synchronization
 */
public interface Synchronizable<T> {

    /**
     * Runs one synchronization and tells how it ended. The manager calls it holding
     * {@link #getSynchronizationLock()}.
     */
    SynchronizationResult executeSynchronization(T parameters);

    /**
     * Lock held during each synchronization.
     */
    ReentrantLock getSynchronizationLock();
}
