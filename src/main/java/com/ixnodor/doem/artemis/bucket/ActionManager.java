/*
 * Process-wide registry mapping action names to Action handlers, reached through one lazily
 * created instance.
 */
package com.ixnodor.doem.artemis.bucket;

import java.util.HashMap;
import java.util.Map;

public class ActionManager {
	
	private static ActionManager instance;
	
	private ActionManager() {
		
	}

	/**
	 * Registering an existing name replaces its handler, and getAction returns null for a name
	 * that was never registered.
	 */
	private Map<String, Action> actionMap = new HashMap<>();
	
	public synchronized static ActionManager getInstance() {
		if(instance == null) {
			instance = new ActionManager();
		}
		return instance;
	}
	
	public void registAction(String actionName, Action action) {
		actionMap.put(actionName, action);
	}

	public Action getAction(String actionName) {
		return actionMap.get(actionName);
	}
}
