/*
 * Spring component that creates a GroupProcessContext for each batch of bucket messages. It hands
 * the new context the injected EsSaveCacheService, which the context uses in its constructor to
 * bulk-load the stored message groups for the batch.
 */
package com.ixnodor.doem.artemis.server.bucketcontext;

import com.ixnodor.doem.artemis.bucket.BucketMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.bucket.ContextFactory;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupProcessContextFactory implements ContextFactory {
	private static final Logger	log	= LoggerFactory
											.getLogger(GroupProcessContextFactory.class);

	@Autowired
	EsSaveCacheService esSaveCacheService;
	
	@Override
	public Context create(List<BucketMessage<? extends Object>> messages) {
		return new GroupProcessContext(esSaveCacheService, messages);
	}

}
