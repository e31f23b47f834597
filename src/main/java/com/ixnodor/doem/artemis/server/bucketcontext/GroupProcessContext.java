/*
 * Collects one batch of bucket messages for group processing. The constructor reads, in one bulk
 * cache call, the stored message group for each group identity carried by a
 * RawMessageGroupAndRuleModel in the batch. Processing code then asks getContext for a
 * GroupContext per identity, built from that pre-loaded group, and queues raw messages with
 * addRawMessage. commit must come last: it merges the commit records of every GroupContext into
 * the group-identity cache, and only after that write does it send each queued raw message to the
 * incident-process bucket as an incidentMergeAction.
 */
package com.ixnodor.doem.artemis.server.bucketcontext;

import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.bucket.BucketMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.server.bucket.MessageProcessBucketInit;
import com.ixnodor.doem.artemis.server.bucketmodel.RawMessageGroupAndRuleModel;
import com.ixnodor.doem.artemis.server.bucketmodel.RawMessageModel;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.context.GroupContext;
import com.ixnodor.doem.artemis.server.dao.impl.RestBaseDAOImpl;
import com.ixnodor.doem.artemis.server.integration.ElasticsearchService;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 接收Group and merge rule、RawMessage、MessageGroup
 */
public class GroupProcessContext extends Context {
	private static final Logger					log		= LoggerFactory
			.getLogger(GroupProcessContext.class);
	private EsSaveCacheService						esSaveCacheService;
	/**
	 * Keyed by group identity and kept sorted by the TreeMap. getContext fills it lazily and
	 * commit reads it.
	 */
	private Map<String, GroupContext>	contextMap = new TreeMap<>();
	/**
	 * Raw messages queued by addRawMessage. commit sends them in the order they were added.
	 */
	private List<RawMessageModel> rawMessages = new ArrayList<>();
	private BucketManager							bucketManager = BucketManager.getInstance();
	/**
	 * Maps group identity to its stored MessageGroup and is set once by load. It stays null when
	 * the constructor gets a null or empty list.
	 */
	private Map<String, MessageGroup>               messageGroups;
	@Autowired
	private RestBaseDAOImpl restBaseDAO;
	protected ElasticsearchService elasticsearchService = ElasticsearchService.getInstance();
	public GroupProcessContext(EsSaveCacheService esSaveCacheService, List<BucketMessage<?>> messages) {
		this.esSaveCacheService = esSaveCacheService;
		load(messages);
	}
	
	private void load(List<BucketMessage<?>> messages) {
		if(messages != null && messages.size() > 0) {
			// A set, so that each group identity is requested only once even when several messages
			// share it.
			Set<String> keys = new HashSet<>();
			for(BucketMessage<?> bm : messages) {
				// Messages of any other model type add no key.
				if(bm.getModel() instanceof RawMessageGroupAndRuleModel) {
					RawMessageGroupAndRuleModel rmm = (RawMessageGroupAndRuleModel)bm.getModel();
					String key = rmm.getGroupIdentity();
					keys.add(key);
				}
			}
			messageGroups = esSaveCacheService.getAll(EsSaveCacheEnum.GROUP_IDENTITY_CACHE, keys);
		}
	}
	
	public GroupContext getContext(String groupIdentity) {
		// Double-checked creation: the first read skips the lock once a context exists, and the
		// second read under the lock stops two threads from each creating a context for the same
		// identity.
		if (contextMap.get(groupIdentity) == null) {
			synchronized (this) {
				GroupContext groupContext = contextMap.get(groupIdentity);
				if (groupContext == null) {
					// When the pre-loaded map has no entry for this identity, null is passed to
					// the new GroupContext.
					MessageGroup messageGroup = messageGroups.get(groupIdentity);
					GroupContext context = new GroupContext(messageGroup);
					contextMap.put(groupIdentity, context);
				}
			}
		}
		return contextMap.get(groupIdentity);
	}
	
	public void addRawMessage(RawMessageModel rawMessageModel) {
		rawMessages.add(rawMessageModel);
	}
	
	@Override
	public void commit() {
		// Records from all group contexts are merged so the cache gets one putAll. On a key clash,
		// the context that comes later in identity order wins.
		Map<String, MessageGroup> commitRecords = new TreeMap<>();
		for(GroupContext groupContext : contextMap.values()) {
			Map<String,MessageGroup> m = groupContext.getCommitRecords();
			commitRecords.putAll(m);
		}
		
		//存储group
		 EsSaveCacheEnum.GROUP_IDENTITY_CACHE.getIgniteCache().putAll(commitRecords);
		//分发incidentMerge
		for(RawMessageModel rawMessage : rawMessages) {
			// This runs only after the group putAll above has returned.
			bucketManager.send(MessageProcessBucketInit.BUCKET_INCIDENT_PROCESS, "incidentMergeAction", rawMessage);
		}
	}

}
