/*
 * Condenses each raw message into the running state of its group. execute casts the context to
 * GroupProcessContext, finds the GroupContext for the message's group identity, and lets
 * processRawMessage create or update the MessageGroup held there. processRawMessage then builds a
 * RawMessageModel carrying the group's latest timestamp, level and accumulated ciIdList, and
 * execute adds it to the context. Exceptions inside the try are logged with a stack trace and the
 * message is dropped.
 */
package com.ixnodor.doem.artemis.server.action;

import com.ixnodor.doem.artemis.bucket.Action;
import com.ixnodor.doem.artemis.bucket.ActionMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.server.bucketcontext.GroupProcessContext;
import com.ixnodor.doem.artemis.server.bucketmodel.RawMessageGroupAndRuleModel;
import com.ixnodor.doem.artemis.server.bucketmodel.RawMessageModel;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.context.GroupContext;
import com.ixnodor.doem.artemis.server.po.MessageGroup;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public class GroupCondenseAction implements Action<ActionMessage<RawMessageGroupAndRuleModel>> {

    private static final Logger log = LoggerFactory.getLogger(GroupCondenseAction.class);

    @Override
    public void execute(ActionMessage<RawMessageGroupAndRuleModel> message, Context context) {
        log.warn("run in group condense action");
        // The cast and the context lookup sit outside the try, so a wrong context type or a null
        // model throws to the caller instead of being logged here.
        GroupProcessContext groupProcessContext = (GroupProcessContext)context;
        RawMessageGroupAndRuleModel rawMessageGroupAndRuleModel = message.getModel();
        GroupContext groupContext = groupProcessContext.getContext(rawMessageGroupAndRuleModel.getGroupIdentity());
        try {
            RawMessageModel rawMessageModel = processRawMessage(rawMessageGroupAndRuleModel,groupContext);
            //增加压缩后的数据
            groupProcessContext.addRawMessage(rawMessageModel);
        }catch(Exception e){
            log.error("#%&groupccondense_error#%&分组压缩过程中出现异常：{}",ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * 用来处理一条实时数据
     * @param rawMessageGroupAndRuleModel 需要处理的数据
     * @param groupContext 上下文
     * @return 压缩后的数据，输入为空时返回null
     */
    private RawMessageModel processRawMessage(RawMessageGroupAndRuleModel rawMessageGroupAndRuleModel, GroupContext groupContext) {

        if (rawMessageGroupAndRuleModel == null) {
            return null;
        }

        // A null group means this is the first message seen for the identity, and the group is
        // built from it.
        MessageGroup messageGroup = groupContext.getMessageGroup();

        if (messageGroup == null) {

            // Both id and groupIdentity take the message's group identity.
            messageGroup = new MessageGroup();
            messageGroup.setId(rawMessageGroupAndRuleModel.getGroupIdentity());
            messageGroup.setGroupIdentity(rawMessageGroupAndRuleModel.getGroupIdentity());
            messageGroup.setGroup(rawMessageGroupAndRuleModel.getGroup());
            messageGroup.setAppId(rawMessageGroupAndRuleModel.getAppId());
            messageGroup.setLevel(rawMessageGroupAndRuleModel.getLevel());
            messageGroup.setLastDataTimeStamp(rawMessageGroupAndRuleModel.getTimeStamp());
            // For a new group, created time and last data time are both the first message's
            // timestamp.
            messageGroup.setCreatedTime(rawMessageGroupAndRuleModel.getTimeStamp());
            messageGroup.setAccountId(rawMessageGroupAndRuleModel.getAccountId());
            messageGroup.setDescription((String) rawMessageGroupAndRuleModel.getRawEventdata().get(AlertMsgDataColumnEnum.description.name()));
            messageGroup.setCiIdList((Set) rawMessageGroupAndRuleModel.getRawEventdata().get("ciIdList"));
            //放入分组上下文
            groupContext.setMessageGroup(messageGroup);

        } else if (rawMessageGroupAndRuleModel.getTimeStamp() >= messageGroup.getLastDataTimeStamp()) {
            //更新时间容错 且更新状态
            messageGroup.setLastDataTimeStamp(rawMessageGroupAndRuleModel.getTimeStamp());
            // Reached only when the timestamp is not older than the last one, and equal also
            // counts. Example: with the last timestamp at 1000, a message at 999 leaves level and
            // description unchanged, but it is still forwarded with the group's values.
            messageGroup.setLevel(rawMessageGroupAndRuleModel.getLevel());
            messageGroup.setUpdatedTime(rawMessageGroupAndRuleModel.getTimeStamp());
            // 数据更新，同时要更新描述
            messageGroup.setDescription((String) rawMessageGroupAndRuleModel.getRawEventdata().get(AlertMsgDataColumnEnum.description.name()));
        }

        RawMessageModel rawMessageModel = new RawMessageModel();

        // Copies same-named properties from the incoming model; the group-level fields below are
        // then set separately.
        BeanUtils.copyProperties(rawMessageGroupAndRuleModel,rawMessageModel);
        // Uses the group's timestamp and level, not the message's own, so an out-of-order message
        // carries the newer group state.
        rawMessageModel.setGroupLastDataTimestamp(messageGroup.getLastDataTimeStamp());
        rawMessageModel.setGroupLevel(messageGroup.getLevel());
        // Each message works on a copy of the group's set, so later messages do not change the set
        // held by earlier models or raw data. The raw data must carry a ciIdList;
        // a null set throws and is logged by execute.
        Set<String> ciIdList = messageGroup.getCiIdList() == null ? null : new HashSet<>(messageGroup.getCiIdList());
        //如果groupcontext中设备列表为空，则创建一个新的
        if(ciIdList == null){
            ciIdList = new HashSet<>();
        }
        //把传入的设备id加入到设备列表中
        ciIdList.addAll((Set) rawMessageGroupAndRuleModel.getRawEventdata().get("ciIdList"));
        //把设置id列表更新到messageGroup中
        messageGroup.setCiIdList(ciIdList);
        //把设置id列表更新到rawMessageModel中
        rawMessageModel.setCiIdList(ciIdList);
        // The same set instance is now shared by the group and this model until the next message
        // replaces the group's set with a new copy.
        return rawMessageModel;
    }
}
