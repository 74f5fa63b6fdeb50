/*
 * Holds in-game notification messages and their display templates in static maps, persists both as
 * Base64-encoded JSON, and drives a shared CountdownTimer that picks the next message to show.
 * Parsing templates starts the timer. Once the template's delay has passed, every interval ticks a
 * message chosen by nextMessage is handed to GameInformManager. Messages in pendingQueue are
 * served first and removed, while ordinary messages stay stored and rotate by their counter, which
 * bumpCounter raises.
 */
package com.elmetia.context;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.elmetia.open.ElmeTia;
import com.elmetia.model.NotificationMessage;
import com.elmetia.stats.Analytics;
import com.elmetia.util.CountdownTimer;
import com.elmetia.util.Persistence;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationStore {

	/**
	 * Rotating messages keyed by id; nextMessage returns them without removing them.
	 */
	public static Map<String, NotificationMessage> messages = Collections.synchronizedMap(new HashMap<String, NotificationMessage>());
	/**
	 * One-shot messages; nextMessage removes each one as it returns it.
	 */
	public static Map<String, NotificationMessage> pendingQueue = Collections.synchronizedMap(new HashMap<String, NotificationMessage>());
	public static Map<String, NotificationTemplate> templates = Collections.synchronizedMap(new HashMap<String, NotificationTemplate>());
	public static CountdownTimer pollTimer;
	/**
	 * True once the initial delay is over; parseTemplates sets it when delay is 0 or less, and the
	 * timer sets it when the tick reaches delay.
	 */
	public static boolean loaded;
	/**
	 * Ticks before the first message and between later ones; parseTemplates overwrites both and
	 * raises interval to at least 10.
	 */
	public static int delay = 0;
	public static int interval = 30;
	public static boolean enabled = true;
	
	public static class NotificationTemplate
	{
		/**
		 * These defaults match the fallbacks parseTemplates passes to readInt.
		 */
		public int position = 0;
		public int lines = 1;
		public int displayTime = 3;
		public int delay;
		public int interval;
		public int animation;
		public String name;
	}
	
	/**
	 * Messages load before templates because loading templates starts polling, which may read a
	 * message at once when delay is 0.
	 */
	public static void initialize(Context context)
	{
		PagesManager.registerPages();
		loadMessages(context);
		loadTemplates(context);
	}
	
	public static void setEnabled(boolean enabled)
	{
		NotificationStore.enabled = enabled;
	}
	
	public static boolean isEnabled()
	{
		return NotificationStore.enabled;
	}
	
	/**
	 * The listener is attached only when the timer is first created; later calls return the
	 * existing timer and ignore their argument.
	 */
	public static synchronized CountdownTimer obtainPollTimer(CountdownTimer.Listener listener)
	{
		if(null==pollTimer)
		{
			pollTimer = new CountdownTimer(-1, 1);
			pollTimer.setListener(listener);
		}
		return pollTimer;
	}

	public static synchronized CountdownTimer getTimer()
	{
		return pollTimer;
	}
	
	public static void addMessage(String key, NotificationMessage msg)
	{
		// Messages are dropped while ElmeTia is showing. Replacing an existing key keeps the old
		// counter, so the message does not jump back to the front of the rotation.
		if(!ElmeTia.isShowing())
		{
			NotificationMessage cacheMessage = messages.get(key);
			if(null != cacheMessage)
			{
				msg.counter = cacheMessage.counter;    
			}
			messages.put(key, msg);
		}
	}
	
	public static NotificationMessage nextMessage()
	{
		/** 优先取出待发队列中的消息 */
		if(!pendingQueue.isEmpty())
		{
			// Takes whichever entry the map yields first and returns it at once, so the loop never
			// continues past the removal.
			for(String key: pendingQueue.keySet())
			{
				NotificationMessage msg = pendingQueue.get(key);
				pendingQueue.remove(key);
				return msg;
			}
		}

		/** 上次发送时间相对最早(counter最小)的消息 > 优先级相对高的 */
		if(!messages.isEmpty())
		{
			// Two passes: the first finds the smallest counter, the second picks, among messages
			// with that counter, the smallest priority value. Example: A(counter 2, priority 5),
			// B(1, 3), C(1, 1) gives C. A priority of Integer.MAX_VALUE can never win, so if every
			// tied message has it the method returns null.
			int counter = Integer.MAX_VALUE;
			int priority = Integer.MAX_VALUE;
			String key = "";
			Set<String> keys = messages.keySet();
			for(String k: keys)
			{
				NotificationMessage msg = messages.get(k);
				counter = msg.counter<counter?msg.counter:counter;
			}
			for(String k: keys)
			{
				NotificationMessage msg = messages.get(k);
				if(msg.counter==counter&&msg.priority<priority)
				{
					priority = msg.priority;
					key = k;
				}
			}
			if(!TextUtils.isEmpty(key))
			{
				return messages.get(key);
			}
		}
		return null;
	}
	
	/**
	 * kind picks the rule: empty, "url" or "deeplink" remove only the instance passed (by
	 * reference), "view" removes all view-type messages, and any other kind clears the whole map.
	 * The result is saved afterwards.
	 */
	public static void removeMessage(String kind, NotificationMessage message)
	{
		Iterator<java.util.Map.Entry<String, NotificationMessage>> it = messages.entrySet().iterator();
		while(it.hasNext())
		{
			NotificationMessage msg = it.next().getValue();
			if(TextUtils.isEmpty(kind))
			{
				if(msg==message)
				{
					it.remove();
				}
			}
			else if(kind.equals("view"))
			{
				// "view" removes every message whose action type is "view", whatever message was
				// passed.
				if(null!=msg&&null!=msg.action&&kind.equals(msg.action.type))
				{
					it.remove();
				}
			}
			else if(kind.equals("url")||kind.equals("deeplink"))
			{
				if(msg==message)
				{
					it.remove();
				}
			}
			else
			{
				it.remove();
			}
		}
		saveMessages(SdkCore.getCurrentContext());
	}
	
	/**
	 * Raising the counter puts a message behind those with lower counters in nextMessage.
	 */
	public static void bumpCounter(NotificationMessage message)
	{
		message.counter++;
	}

	public static void reportEvent(Context context, String event, String comment)
	{
		// The comment string is stored under the "type" key of the event data.
		HashMap<String, Object> data = new HashMap<String, Object>(1);
		data.put("type", comment);
		Analytics.trackEvent(context, event, data);
	}

	public static void startPolling()
	{
		CountdownTimer timer = NotificationStore.obtainPollTimer(new CountdownTimer.Listener()
		{
			@Override
			public void onStarted(CountdownTimer timer)
			{
				/** 没有延迟时立即尝试显示一条消息 */
				if(delay==0)
				{
					NotificationMessage notification = NotificationStore.nextMessage();
					if(null!=notification)
					{
						GameInformManager.getInstance().tryShowNotification(notification);
					}
				}
			}
			@Override
			public void onTick(CountdownTimer timer, int ms)
			{
				if(loaded)
				{
					// After loading, a message is offered whenever the tick value is a multiple of
					// interval, for example at 30, 60 and 90 with interval 30.
					if(Math.abs(ms)%interval==0)
					{
						NotificationMessage notification = NotificationStore.nextMessage();
						if(null!=notification)
						{
							GameInformManager.getInstance().tryShowNotification(notification);
						}
					}
				}
				else
				{
					// Before loading, nothing is shown until the tick reaches delay. Then one
					// message is shown and loaded flips, so later ticks follow the interval rule.
					if(Math.abs(ms)>=delay)
					{
						loaded = true;
						NotificationMessage notification = NotificationStore.nextMessage();
						if(null!=notification)
						{
							GameInformManager.getInstance().tryShowNotification(notification);
						}
						// The timer is started again only when the tick equals delay exactly, not
						// when it has already passed it.
						if(Math.abs(ms)==delay)
						{
							timer.start();							
						}
					}
				}
			}
			@Override
			public void onFinished(CountdownTimer timer)
			{	
			}
		});
		// Repeated calls do not restart a running timer.
		if(null!=timer&&!timer.isRunning())
		{
			timer.start();
		}
	}
	
    public static void parseTemplates(String jsStatement)
    {	    	
    	// Only the last key of the top-level object is kept as the template name, and its value
    	// must be an array of {"k": name, "v": int} objects.
    	String tag = null;
    	// Malformed JSON throws before anything changes and is swallowed by the catch below; a
    	// value that is not an array also changes nothing.
    	try
        {
        	JSONObject jsData = null;
	    	if(!TextUtils.isEmpty(jsStatement))
	    	{
	    		jsData = new JSONObject(jsStatement);
	    		if(null!=jsData)
	    		{
	    			Iterator<String> it = jsData.keys();
	    			while(it.hasNext())
	    			{
	    				tag = it.next();
	    			}
	    		}
	    	}
            if(!TextUtils.isEmpty(tag))
        	{	  
	        	NotificationTemplate structure = new NotificationTemplate();
	            Map<String, KeyValue> dict = Collections.synchronizedMap(new Hashtable<String, NotificationStore.KeyValue>());
            	JSONArray array = jsData.optJSONArray(tag);
            	if(null!=array)
            	{
            		int length = array.length();
            		for(int i = 0; i < length; i++)
            		{
            			JSONObject element = array.optJSONObject(i);
            			KeyValue kv = new KeyValue();
            			kv.parse(element);
            			// Entries with no key are dropped, and a repeated key keeps the last
            			// value.
            			if(!TextUtils.isEmpty(kv.key))
            			{
                			dict.put(kv.key, kv);
            			}
            		}
                    structure.position = readInt("position", 0, dict);
                    structure.lines = readInt("lines", 1, dict);
                    structure.displayTime = readInt("display_time", 3, dict);
                    structure.animation = readInt("anim", 0, dict);
                    structure.name = tag;
                    templates.put(tag, structure);
                    /** 获取到基本信息, 启动定时读取消息任务 */
                    delay = structure.delay = readInt("delay", 0, dict);
                    // structure.interval keeps the raw value while the static interval is clamped:
                    // interval 5 stores 5 in the template and 10 for polling.
                    interval = structure.interval = readInt("interval", 10, dict);
                    /** interval 至少为10 */
                    interval = interval < 10 ? 10 : interval;
                    // loaded never goes back to false here; it becomes true when delay is 0 or
                    // negative.
                    loaded = loaded?loaded:(delay<=0);
            		// The raw string is saved, so loadTemplates re-parses exactly this text and,
            		// through this call, saves it again.
            		saveTemplates(SdkCore.getCurrentContext(), jsStatement);
                    startPolling();
            	}
        	}
        }
        catch (Exception e)
        {
        }
    }
    
    static class KeyValue
    {
    	String key;
    	int    value;
    	/**
    	 * A null object leaves key null so the caller skips it, and a missing "v" reads as 0.
    	 */
    	void parse(JSONObject jsObject)
    	{
    		if(null!=jsObject)
    		{
    			key = jsObject.optString("k");
    			value = jsObject.optInt("v");
    		}
    	}
    }
    
    /**
     * Returns defaultVal only when the key is absent; a present key whose "v" was missing yields
     * 0, not the default.
     */
    public static int readInt(String key, int defaultVal, Map<String, KeyValue> dict)
    {
    	int readVal = defaultVal;
    	KeyValue kv = dict.get(key);
    	if(null!=kv)
    	{
    		readVal = kv.value;
    	}
    	return readVal;
    }
	
	public static NotificationTemplate getTemplate(String templateId)
	{
		return templates.get(templateId);
	}
	
	public static synchronized void loadTemplates(Context context)
	{
		// The stored value is Base64 (default flags) of the UTF-8 JSON written by saveTemplates.
		String base64 = Persistence.loadString(context, null, "kt_game_notification_template", null);
		if(!TextUtils.isEmpty(base64))
		{
			byte[] json = Base64.decode(base64, 0);
			try
			{
				String jsonString = new String(json, "utf-8");
				parseTemplates(jsonString);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static synchronized void saveTemplates(Context context, String templates)
	{
		if(!TextUtils.isEmpty(templates))
		{
			try
            {
				String base64 = Base64.encodeToString(templates.getBytes("utf-8"), 0);
				Persistence.saveString(context, "kt_game_notification_template", base64);
            }
            catch (Exception e)
            {
	            e.printStackTrace();
            }
		}
	}
	
	public static void loadMessages(Context context)
	{
		String base64 = Persistence.loadString(context, null, "kt_game_notification_message", null);
		if(!TextUtils.isEmpty(base64))
		{			
			byte[] json = Base64.decode(base64, 0);
			try
			{
				String jsonString = new String(json, "utf-8");
				JSONArray jsArray = new JSONArray(jsonString);
				// A failure on one entry stops the loop, and messages added before it stay in the
				// map. addMessage drops every entry while ElmeTia is showing.
				for(int i=0;i<jsArray.length();i++)
				{
					NotificationMessage message = NotificationMessage.fromJson((JSONObject)jsArray.get(i));
					if(null!=message)
					{
						/** 默认使用messageId作为Key.*/
						addMessage(message.messageId, message);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void saveMessages(Context context)
	{
		Set<String> keys = messages.keySet();
		JSONArray jsArray = new JSONArray();
		for(String key: keys)
		{
			jsArray.put(messages.get(key).toJson());
		}
		// An empty map is saved as an empty string, which loadMessages treats as nothing stored.
		if(jsArray.length()==0)
		{
			Persistence.saveString(context, "kt_game_notification_message", "");
		}
		else
		{
			if (!TextUtils.isEmpty(jsArray.toString()))
			{
				try
				{
					String result = Base64.encodeToString(jsArray.toString().getBytes("utf-8"), 0);
					Persistence.saveString(context, "kt_game_notification_message", result);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
