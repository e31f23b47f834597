/*
 * Gives each batch a new, empty RawMessageProcessContext without looking at the batch, so nothing
 * collected carries over between tasks.
 */
package com.ixnodor.doem.artemis.bucket.example;

import com.ixnodor.doem.artemis.bucket.BucketMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.bucket.ContextFactory;

import java.util.List;

public class RawMessageProcessContextFactory implements ContextFactory {
    @Override
    public Context create(List<BucketMessage<?>> q) {
        return new RawMessageProcessContext();
    }
}
