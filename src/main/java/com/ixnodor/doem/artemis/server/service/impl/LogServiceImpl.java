/*
 * Provides the audit-log operation as an @Async Spring service method, so callers return at once
 * while it runs on another thread. The body only logs a start line, sleeps five seconds and logs
 * an end line; the arguments are not read.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.ixnodor.cwop.log.enums.OperateEnum;
import com.ixnodor.doem.artemis.server.service.LogService;
import com.ixnodor.doem.artemis.server.vo.HandleIncidentStatusVO;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
@Primary
public class LogServiceImpl extends IncidentDbServiceImpl implements LogService  {
	private static final Logger log = LoggerFactory.getLogger(LogServiceImpl.class);

	@Override
	@Async
	public void printAuditLog(String accountId, String userId, String userIp,
			OperateEnum operateEnum, String URI, String description,
			String exceptionMsg,
			HandleIncidentStatusVO handleIncidentStatusVO,
			List<String> successIdList,Map<String, Object> paramMap) {
		log.info("开始打印-----");
		try {
			// If interrupted, the sleep ends early and the thread's interrupt flag is restored
			// before the end line is logged.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		log.info("结束打印-----");
	}

}
