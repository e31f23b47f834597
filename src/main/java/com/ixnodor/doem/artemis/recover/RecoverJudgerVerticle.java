/*
 * Runs the recovery side as a Vert.x verticle with two paths that share one cached thread pool. On
 * start it registers a consumer for "recover_event" messages. Each message is a JSON RecoverInfo
 * string; it is parsed on the pool, its rule is looked up, and RecoverHttpService.trigger is
 * called with the host from the raw event data. Start also launches four looping workers. Each
 * worker blocks on the static queue and hands each item to RecoverJudger.addPlan. Both paths log
 * exceptions and carry on.
 */
package com.ixnodor.doem.artemis.recover;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.bucketmodel.RawMessageGroupAndRuleModel;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.po.RecoverRule;
import com.ixnodor.doem.artemis.server.service.RecoverRuleService;

import io.vertx.core.AbstractVerticle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * RecoverJudgerVerticle
 *
 * <p>从队列中取出消息，交给 RecoverJudger 添加恢复计划。 It also consumes "recover_event" and triggers
 * the healing job on the self-healing platform (RecoverHttpService).
 */
@Component
public class RecoverJudgerVerticle extends AbstractVerticle {
  private static final Logger log = LoggerFactory.getLogger(RecoverJudgerVerticle.class);
  /**
   * Unbounded queue shared through a static field: put never blocks producers, and take parks the
   * workers until an item arrives.
   */
  public static final LinkedBlockingQueue<RawMessageGroupAndRuleModel>
      RAW_MESSAGE_GROUP_MODELS_QUEUE = new LinkedBlockingQueue<>();

  /**
   * Number of endless worker loops start() submits, each holding one pool thread.
   */
  private static final int threadCount = 4;

  /**
   * A cached pool makes a new thread whenever none is idle, so event tasks still run while the
   * four workers sit blocked in take.
   */
  private static ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

  private RecoverJudger recoverJudger;

  @Autowired private RecoverRuleService recoverRuleService;

  @Autowired private RecoverHttpService recoverHttpService;

  @Autowired
  public RecoverJudgerVerticle(RecoverJudger recoverJudger) {
    this.recoverJudger = recoverJudger;
  }

  @Override
  public void start() throws Exception {
    log.info("RecoverJudgerVerticle start");

    // A rule that fired (RecoverServiceImpl.sendMessage) runs its healing job on the alert's host,
    // off the event loop.
    vertx.eventBus().<String>consumer("recover_event", message -> cachedThreadPool.execute(() -> {
      try {
        RecoverInfo recoverInfo = JSON.parseObject(message.body(), RecoverInfo.class);
        RecoverRule recoverRule = recoverRuleService.get(recoverInfo.getAccountId(), recoverInfo.getRecoverRuleId());
        // The host is looked up by the enum constant's name; when it is absent, String.valueOf
        // passes the text "null" on to trigger.
        Object host = recoverInfo.getRawMessageGroupAndRuleModel().getRawEventdata().get(AlertMsgDataColumnEnum.host.name());
        recoverHttpService.trigger(recoverInfo.getAccountId(), "-1", "", recoverRule.getHealingId(),
            String.valueOf(host), recoverRule.getHealingVersion());
      } catch (Exception e) {
        // This covers parse, lookup and trigger failures alike; the event is dropped and no reply
        // is sent.
        log.error(ExceptionUtils.getStackTrace(e));
      }
    }));

    for (int i = 0; i < threadCount; i++) {
      cachedThreadPool.execute(
          () -> {
            while (true) {
              try {
                RawMessageGroupAndRuleModel rawMessageGroupAndRuleModel =
                    RAW_MESSAGE_GROUP_MODELS_QUEUE.take();
                log.info(
                    "RecoverJudgerVerticle get msg:{}",
                    JSON.toJSONString(rawMessageGroupAndRuleModel));
                recoverJudger.addPlan(rawMessageGroupAndRuleModel);
              } catch (Exception e) {
                // Catching inside the loop keeps this worker alive for the next queued item.
                log.error(ExceptionUtils.getStackTrace(e));
              }
            }
          });
    }
  }
}
