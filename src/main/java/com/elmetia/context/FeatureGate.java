/*
 * A gate of named boolean flags that counts as enabled only when no flag is false and, if a parent
 * is set, the whole parent chain is enabled too. Result reports the state and, when disabled, the
 * flag that blocked it.
 */
package com.elmetia.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FeatureGate {
	
	public Map<String, Boolean> flags;
	public FeatureGate parent;
	
	public FeatureGate(){
		flags = Collections.synchronizedMap(new HashMap<String, Boolean>());
	}

	public boolean isEnabled(){
		return evaluate().enabled;
	}
	
	// the parent gate is checked first; the first disabled flag decides the result
	public Result evaluate(){
		if(parent != null){
			Result res = parent.evaluate();
			if(!res.enabled) return res;
		}
		
		Set<String> keys = flags.keySet();
		for(String key: keys){
			boolean enabled = flags.get(key).booleanValue();
			if(!enabled){
				Result res = new Result();
				res.enabled = false;
				res.flagName = key;
				return res;
			}
		}
		
		// No blocking parent and no false flag, including an empty map, gives the default Result:
		// enabled true and flagName null.
		return new Result();
	}
	
	public void setFlag(String key, boolean flag){
		flags.put(key, flag);
	}
	
	public void setParent(FeatureGate parent){
		this.parent = parent;
	}
	
	public static class Result {
		public boolean enabled = true;
		public String flagName;
	}

}
