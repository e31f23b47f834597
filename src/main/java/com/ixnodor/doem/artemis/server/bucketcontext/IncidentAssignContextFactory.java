/*
 * Spring component that creates an IncidentAssignContext for each batch of bucket messages,
 * passing it the injected IAssignService that the context uses for its memoised assign-rule
 * lookups.
 */
package com.ixnodor.doem.artemis.server.bucketcontext;

import com.ixnodor.doem.artemis.assign.IAssignService;
import com.ixnodor.doem.artemis.bucket.BucketMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.bucket.ContextFactory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IncidentAssignContextFactory implements ContextFactory {

	@Autowired
	private IAssignService assignService;

	@Override
	public Context create(List<BucketMessage<? extends Object>> messages) {
		return new IncidentAssignContext(assignService, messages);
	}

}
