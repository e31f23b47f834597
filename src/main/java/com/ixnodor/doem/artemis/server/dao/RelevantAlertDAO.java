/*
 * Declares one lookup returning RelevantAlert entries keyed by alert name, as its comment states.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.RelevantAlert;

import java.util.Map;

public interface RelevantAlertDAO {

	/**
	 * Map <alertname,RelevantAlert>
	 */
	public Map<String, RelevantAlert> getRelevantAlertMap() throws Exception;

}
