/*
 * Bridges the game's native layer and the LeanCloud backend. Native code calls the static entry
 * points with JSON strings, and each one starts an asynchronous AVOS SDK request. Every outcome
 * goes back through makeNativeCallbackCall, which queues a JSON envelope onto the GL thread; the
 * envelope holds the method name, a success flag and a payload. The serialization helpers turn
 * AVGameUser and AVEquipment objects into flat JSON maps and merge incoming JSON back into them,
 * keeping one equipment entry per slot type. File saves upload a local file, attach it to the
 * current user under a caller-given key and then delete copies it supersedes; saveCurrentPlayer,
 * saveFile and deleteFile read the logged-in user, so a login must have succeeded first.
 */
package org.cocos2dx.cpp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.avos.avoscloud.AVACL;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SignUpCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AVCloudManager {
	
	/**
	 * Number of equipment slots; setJsonMapToGameUser gives slot index i the type i + 1, so types
	 * run from 1 to 8.
	 */
	public static final int AVMaxWearingEquipment = 8;
	
	public static final String kNickName = "nickName";
	public static final String kMonsterKillingCount = "monsterKillingCount";
	public static final String kMaxGameFloor = "maxGameFloor";
	public static final String kMaxGameFloor2 = "maxGameFloor2"; 
	public static final String kMaxGameFloor3 = "maxGameFloor3";
	public static final String kTotalGameFloor = "totalGameFloor";
	public static final String kWealth = "wealth";
	public static final String kAchievementPoint = "achievementPoint";
	public static final String kCharacterLevel = "characterLevel";
	/**
	 * Key under which incoming player JSON carries equipment; outgoing JSON from gameUserToJson
	 * uses kOldEquipments instead, while login fetches and getPlayers includes use this key.
	 */
	public static final String kEquipments = "newEquipments";
	
	/**
	 * Key used when writing equipment into player JSON, and also included alongside kEquipments
	 * when getPlayers queries by username.
	 */
	public static final String kOldEquipments = "equipments";
	
	/**
	 * Fetched together with kEquipments right after a successful login.
	 */
	public static final String kGameSave = "gameSave";
	public static final String kAttachedUserId = "attachedUserId";
	public static final String kUsername = "username";

	public static final String kObjectId = "objectId";
	
	public static final String kHaveId = "haveId";
	public static final String kType = "type";
	public static final String kValue2 = "value2";
	public static final String kValue4 = "value4";
	public static final String kValue3 = "value3";
	public static final String kValue1 = "value1";
	
	public static final String kKey2 = "key2";
	public static final String kKey4 = "key4";
	public static final String kKey3 = "key3";
	public static final String kKey1 = "key1";

	public static final String kStrengthenLevel = "strengthenLevel";
	public static final String kReformedCount = "reformedCount";
	public static final String kReformedAttrIndex = "reformedAttrIndex";
	public static final String kGoldened = "goldened";
	public static final String kRarity = "rarity";
	public static final String kGameId = "gameId";
	
	public static final String kModelMouth = "modelMouth";
	public static final String kModelEye = "modelEye";
	public static final String kModelHelm = "modelHelm";
	public static final String kHelmetVisible = "helmetVisible";
	
	
    /**
     * Flattens one equipment into a JSON object string. A null objectId or key becomes an empty
     * string so the reader always gets a string, and jsonToEquipment later treats an empty
     * objectId as a new, unsaved equipment.
     */
    public static String equipmentToJson(AVEquipment equipment)
	{
		HashMap<String, Object> jsonMap = new HashMap<String, Object>();
		
		jsonMap.put(kObjectId, equipment.getObjectId() != null ? equipment.getObjectId() : "");
		jsonMap.put(kType, equipment.getType());
		jsonMap.put(kGameId, equipment.getGameId());
		jsonMap.put(kHaveId, equipment.getHaveId());
		
		jsonMap.put(kRarity, equipment.getRarity());
		jsonMap.put(kReformedCount, equipment.getReformedCount());
		jsonMap.put(kStrengthenLevel, equipment.getStrengthenLevel());
		jsonMap.put(kGoldened, equipment.getGoldPoint());
		jsonMap.put(kReformedAttrIndex, equipment.getReformedIndex());
		
		jsonMap.put(kKey1, equipment.getKey1()!= null ? equipment.getKey1() : "");
		jsonMap.put(kValue1, equipment.getValue1());
		
		jsonMap.put(kKey2, equipment.getKey2()!= null ? equipment.getKey2() : "");
		jsonMap.put(kValue2, equipment.getValue2());
		
		jsonMap.put(kKey3, equipment.getKey3() != null ? equipment.getKey3() : "");
		jsonMap.put(kValue3, equipment.getValue3());
		
		jsonMap.put(kKey4, equipment.getKey4() != null ? equipment.getKey4() : "");
		jsonMap.put(kValue4, equipment.getValue4());
	
		String equipmentJson = JSON.toJSONString(jsonMap);
		
		return equipmentJson;
	}
    
    
    /**
     * Builds the player JSON handed to native code after login and by getPlayers. Null string
     * fields become empty strings, and each equipment is serialized separately, so the
     * kOldEquipments entry is a list of JSON strings rather than nested objects.
     */
    public static String gameUserToJson(AVGameUser gameUser)
	{
		HashMap<String, Object> jsonMap = new HashMap<String, Object>();
		
		jsonMap.put(kAttachedUserId, gameUser.getAttachedUserId() != null ? gameUser.getAttachedUserId() : "");
		jsonMap.put(kObjectId, gameUser.getObjectId() != null ? gameUser.getObjectId() : "");
		jsonMap.put(kUsername, gameUser.getUsername() != null ? gameUser.getUsername() : "");
		jsonMap.put(kNickName, gameUser.getNickName() != null ? gameUser.getNickName() : "");
		
		jsonMap.put(kCharacterLevel, gameUser.getCharacterLevel());
		jsonMap.put(kMaxGameFloor, gameUser.getMaxGameFloor());
		jsonMap.put(kMaxGameFloor2, gameUser.getMaxGameFloor2());
		jsonMap.put(kMaxGameFloor3, gameUser.getMaxGameFloor3());
		jsonMap.put(kTotalGameFloor, gameUser.getTotalGameFloor());
		jsonMap.put(kAchievementPoint, gameUser.getAchievementPoint());
		jsonMap.put(kWealth, gameUser.getWealth());
		jsonMap.put(kMonsterKillingCount, gameUser.getMonsterKillingCount());
		
		jsonMap.put(kModelEye, gameUser.getModelEye());
		jsonMap.put(kModelHelm, gameUser.getModelHelm());
		jsonMap.put(kModelMouth, gameUser.getModelMouth());
		jsonMap.put(kHelmetVisible, gameUser.getHelmetVisible());
		
		List<AVEquipment> equipments = gameUser.getEquipments();
		// With no equipment list the key is left out entirely rather than written as an empty
		// list.
		if (equipments != null)
		{
			List<String> jsonArray = new ArrayList<String>();
			for (AVEquipment e : equipments)
			{
				String eJson = equipmentToJson(e);
				jsonArray.add(eJson);
			}
			jsonMap.put(kOldEquipments, jsonArray);
		}
		
		String userJson = JSON.toJSONString(jsonMap);
		System.out.println("gameUser to json " + userJson);
		return userJson;
	}
    
    
    /**
     * Normalizes a parsed JSON value to int. A Double is truncated (3.9 gives 3), an Integer
     * passes through, and a String is parsed ("12" gives 12, while a non-numeric string throws
     * NumberFormatException). Any other type, including null, yields -1.
     */
    public static int allToInt(Object o)
    {
        int ret = -1;
        if (o instanceof Double)
        {
            ret = ((Double)o).intValue();
        }
        else if (o instanceof Integer)
        {
            ret = (Integer)o;
        }
        else if (o instanceof  String)
        {
            String s = (String) o;
            ret = Integer.parseInt(s);
        }
        
        return ret;
    }
	
	
	/**
	 * Returns the first element of equipmentArray whose type equals the given type, re-serialized
	 * as a JSON string. It returns an empty string when the array is null, empty or has no match,
	 * and callers test the length to choose between merging and resetting.
	 */
	public static String findJsonForEquipment(int type, JSONArray equipmentArray)
	{
		String ret = "";
		if (equipmentArray != null && equipmentArray.size() != 0)
		{
			int count = equipmentArray.size();
			for (int i = 0; i < count; ++i)
			{
				// Each element is written back to text and parsed again so it can be read as a
				// plain map whatever element class the array holds.
				String s = JSON.toJSONString(equipmentArray.get(i));
				Map<String, Object> jsonMap = (Map <String, Object>) JSON.parse(s);
				if (jsonMap.containsKey(kType))
				{
					// The cast requires the parser to have produced an Integer for the type field.
					int equipmentType = (Integer)jsonMap.get(kType);
					if (equipmentType == type)
					{
						ret = s;
						break;
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Clears an equipment's stats and affixes in place while keeping its type and objectId, so the
	 * slot stays bound to the same stored object. The reformed index goes to -1 while the other
	 * numbers go to 0.
	 */
	public static void resetEquipment(AVEquipment equipment)
	{
		equipment.setGameId(0);
		equipment.setHaveId(0);
		
		equipment.setRarity(0);
		equipment.setReformedCount(0);
		equipment.setStrengthenLevel(0);
		equipment.setGoldPoint(false);
		equipment.setReformedIndex(-1);
		
		equipment.setKey1("");
		equipment.setValue1(0);
		
		equipment.setKey2("");
		equipment.setValue2(0);
		
		equipment.setKey3("");
		equipment.setValue3(0);
		
		equipment.setKey4("");
		equipment.setValue4(0);
	}
	
	/**
	 * Parses the JSON text and merges it into an existing equipment through setJsonMapToEquipment.
	 */
	public static void setJsonToEquipment(AVEquipment equipment, String json)
	{
		System.out.println("set json to equipment" + json);
		Map<String, Object> jsonMap = (Map <String, Object>) JSON.parse(json);
		setJsonMapToEquipment(equipment, jsonMap);
	}
	
	/**
	 * Merges only the keys present in jsonMap and leaves other fields unchanged, so a partial JSON
	 * updates part of an equipment; objectId is never read here.
	 */
	public static void setJsonMapToEquipment(AVEquipment equipment, Map<String, Object> jsonMap)
	{
		if (jsonMap.containsKey(kType))
			equipment.setType((Integer)jsonMap.get(kType));
		if (jsonMap.containsKey(kGameId))
			equipment.setGameId((Integer)jsonMap.get(kGameId));
		if (jsonMap.containsKey(kHaveId))
			equipment.setHaveId((Integer)jsonMap.get(kHaveId));
		
		if (jsonMap.containsKey(kRarity))
			equipment.setRarity((Integer)jsonMap.get(kRarity));
		if (jsonMap.containsKey(kReformedCount))
			equipment.setReformedCount((Integer)jsonMap.get(kReformedCount));
		if (jsonMap.containsKey(kStrengthenLevel))
			equipment.setStrengthenLevel((Integer)jsonMap.get(kStrengthenLevel));
		if (jsonMap.containsKey(kGoldened))
			equipment.setGoldPoint((Boolean)jsonMap.get(kGoldened));
		if (jsonMap.containsKey(kReformedAttrIndex))
			equipment.setReformedIndex((Integer)jsonMap.get(kReformedAttrIndex));
		
		if (jsonMap.containsKey(kKey1))
			equipment.setKey1((String)jsonMap.get(kKey1));
		// The four values go through allToInt, so a Double, Integer or String all land as int. The
		// other numeric fields are cast straight to Integer and so must arrive as integers, and
		// goldened must arrive as a Boolean.
		if (jsonMap.containsKey(kValue1))
            equipment.setValue1(allToInt(jsonMap.get(kValue1)));
		
		if (jsonMap.containsKey(kKey2))
			equipment.setKey2((String)jsonMap.get(kKey2));
		if (jsonMap.containsKey(kValue2))
            equipment.setValue2(allToInt(jsonMap.get(kValue2)));
		
		if (jsonMap.containsKey(kKey3))
			equipment.setKey3((String)jsonMap.get(kKey3));
		if (jsonMap.containsKey(kValue3))
            equipment.setValue3(allToInt(jsonMap.get(kValue3)));
		
		if (jsonMap.containsKey(kKey4))
			equipment.setKey4((String)jsonMap.get(kKey4));
		if (jsonMap.containsKey(kValue4))
            equipment.setValue4(allToInt(jsonMap.get(kValue4)));
	}
	
	/**
	 * Builds an equipment from JSON. A non-empty objectId yields a reference to that existing
	 * server object via createWithoutData; otherwise a new unsaved equipment is made, and the
	 * fields are merged in either case. Returns null if creation throws AVException.
	 */
	public static AVEquipment jsonToEquipment(String json)
    {
        System.out.println("json to Equipment" + json);
		AVEquipment equipment = null;
		
		Map<String, Object> jsonMap = (Map <String, Object>) JSON.parse(json);
		String objectId = (String)jsonMap.get(kObjectId);
		
		try
        {
			if (objectId.length() > 0)
			{
				equipment = AVObject.createWithoutData(AVEquipment.class, objectId);
				System.out.println("create equipment with objectId" + objectId);
			}
			else
			{
				equipment = new AVEquipment();
				System.out.println("create new equipment");
			}
			
			setJsonMapToEquipment(equipment, jsonMap);
		}
        catch (AVException e)
        {
			e.printStackTrace();
		}   
		
		return equipment;
	}
	
	public static void setJsonToGameUser(AVGameUser gameUser, String json)
	{
		System.out.println("set json to gameUser" + json);
		Map<String, Object> jsonMap = (Map <String, Object>) JSON.parse(json);
		setJsonMapToGameUser(gameUser, jsonMap);
	}
	
	/**
	 * Merges the scalar player fields whose keys are present. It then rebuilds the equipment list
	 * so it holds one entry for each type from 1 to AVMaxWearingEquipment, filling each from the
	 * matching element of the kEquipments array.
	 */
	public static void setJsonMapToGameUser(AVGameUser gameUser, Map<String, Object> jsonMap)
	{
		if (jsonMap.containsKey(kAttachedUserId))
			gameUser.setAttachedUserId((String)jsonMap.get(kAttachedUserId));
		if (jsonMap.containsKey(kUsername))
			gameUser.setUsername((String)jsonMap.get(kUsername));
		if (jsonMap.containsKey(kNickName))
			gameUser.setNickName((String)jsonMap.get(kNickName));
		if (jsonMap.containsKey(kCharacterLevel))
			gameUser.setCharacterLevel((Integer)jsonMap.get(kCharacterLevel));
		if (jsonMap.containsKey(kMaxGameFloor))
			gameUser.setMaxGameFloor((Integer)jsonMap.get(kMaxGameFloor));
		if (jsonMap.containsKey(kMaxGameFloor2))
			gameUser.setMaxGameFloor2((Integer)jsonMap.get(kMaxGameFloor2));
		if (jsonMap.containsKey(kMaxGameFloor3))
			gameUser.setMaxGameFloor3((Integer)jsonMap.get(kMaxGameFloor3));
		if (jsonMap.containsKey(kTotalGameFloor))
			gameUser.setTotalGameFloor((Integer)jsonMap.get(kTotalGameFloor));
		if (jsonMap.containsKey(kAchievementPoint))
			gameUser.setAchievementPoint((Integer)jsonMap.get(kAchievementPoint));
		if (jsonMap.containsKey(kWealth))
			gameUser.setWealth((Integer)jsonMap.get(kWealth));
		if (jsonMap.containsKey(kMonsterKillingCount))
			gameUser.setMonsterKillingCount((Integer)jsonMap.get(kMonsterKillingCount));
		
		if (jsonMap.containsKey(kModelEye))
			gameUser.setModelEye((Integer)jsonMap.get(kModelEye));
		if (jsonMap.containsKey(kModelHelm))
			gameUser.setModelHelm((Integer)jsonMap.get(kModelHelm));
		if (jsonMap.containsKey(kModelMouth))
			gameUser.setModelMouth((Integer)jsonMap.get(kModelMouth));
		if (jsonMap.containsKey(kHelmetVisible))
			gameUser.setHelmetVisible((Boolean)jsonMap.get(kHelmetVisible));
		
		
		// Stays null when the key is absent; findJsonForEquipment then finds nothing and every
		// slot is reset or left fresh.
		JSONArray equipmentArray = null;
		if (jsonMap.containsKey(kEquipments))
		{
			equipmentArray = (JSONArray)jsonMap.get(kEquipments);
		}
		
		List<AVEquipment> equipments = gameUser.getEquipments();
		// For an existing list, entries are reused in place by index so their objectIds are kept,
		// and missing slots are appended. Entries past index 7 are left untouched.
		if (equipments != null && equipments.size() != 0)
		{
			int count = equipments.size();
			System.out.println("game user have equipment count " + count);
			for (int i = 0; i < AVMaxWearingEquipment; ++i)
			{
				AVEquipment equipment = null;
				if (i < count)
				{
					equipment = equipments.get(i);
				}
				else
				{
					equipment = new AVEquipment();
					equipments.add(equipment);
				}
				
				// Slot index i is tied to type i + 1. With count 5, indices 0 to 4 are reused and
				// 5 to 7 are new, and they receive types 1 to 8 in order, each overwriting
				// whatever type the reused entry had.
				int type = i + 1;
				String eJson = findJsonForEquipment(type, equipmentArray);
				System.out.println("2find json for equipment with type " + type + "," + eJson);
				if (eJson.length() > 0)
				{
					setJsonToEquipment(equipment, eJson);
				}
				else
				{
					// With no JSON for this type the slot is cleared but kept, so an unequipped
					// slot remains as an empty equipment rather than being removed.
					resetEquipment(equipment);
					equipment.setType(type);
				}
			}
			
			// The list is handed back to the user only when entries were appended; when count is
			// already 8 or more, only existing entries were changed.
			if (count < AVMaxWearingEquipment)
			{
				System.out.println("game user have new equipments");
				gameUser.setEquipments(equipments);
			}
		}
		else
		{
			// With no stored equipment yet, a fresh list of AVMaxWearingEquipment new equipments
			// is built, each typed before the JSON merge, and then set on the user.
			equipments = new ArrayList<AVEquipment>();
			for (int i = 0; i < AVMaxWearingEquipment; ++i)
			{
				int type = i + 1;
				AVEquipment equipment = new AVEquipment();
				equipment.setType(type);
				String eJson = findJsonForEquipment(type, equipmentArray);
				System.out.println("1find json for equipment with type" + type + "," + eJson);
				if (eJson.length() > 0)
				{
					setJsonToEquipment(equipment, eJson);
				}
				else
				{
					equipment.setType(type);
				}
				equipments.add(equipment);
			}
			
			gameUser.setEquipments(equipments);
		}
		
	}
	
	/**
	 * Applies the same objectId rule as jsonToEquipment to a player; returns null if creation
	 * throws AVException.
	 */
	public static AVGameUser jsonToGameUser(String json)
	{
		System.out.println("json to Game User" + json);
        AVGameUser gameUser = null;
		Map<String, Object> jsonMap = (Map <String, Object>) JSON.parse(json);
		String objectId = (String)jsonMap.get(kObjectId);
		
		try
        {
			if (objectId.length() > 0)
			{
                gameUser = AVObject.createWithoutData(AVGameUser.class, objectId);
			}
			else
			{
                gameUser = new AVGameUser();
			}

            setJsonMapToGameUser(gameUser, jsonMap);
		}
        catch (AVException e)
        {
			e.printStackTrace();
		}
		
		return gameUser;
	}
	
	/**
	 * Implemented in native code; receives the envelope string built by makeNativeCallbackCall.
	 */
	public static native void callbackResult(final String resultJson);
	
	/**
	 * Reports a result to native code. The Runnable is queued on the GL surface view's event
	 * queue, so callbackResult runs on the renderer thread rather than on the SDK callback thread.
	 * It receives {methodName, result, json}, where json is nested as a string value even when it
	 * holds a JSON document.
	 */
	public static void makeNativeCallbackCall(final String method, final boolean result, final String json) 
     {
		
          Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
         {
              @Override
              public void run() 
             {
            	  Map<String, Object> map = new HashMap<String, Object>();
            	  map.put("methodName", method);
            	  map.put("result", result);
            	  map.put("json", json);
                  
            	  String retJson = JSON.toJSONString(map);
            	  
            	  System.out.println("call native jni " + retJson);
            	  callbackResult(retJson);
              }
          });
      }
	
	public static native void callbackProgress(final int progress);
	/**
	 * Forwards an upload or download percentage to native code on the GL thread, the same way
	 * makeNativeCallbackCall forwards results.
	 */
	public static void makeNativeProgressCallbackCall(final int progress) 
    {
         Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
        {
        	 @Override
        	 public void run() 
            {
                 callbackProgress(progress);
             }
         });
     }
	
    /**
     * Shared completion for both login paths. On success it sets an ACL on the user, fetches the
     * kEquipments and kGameSave fields and then reports success with the player JSON. On failure
     * it reports false with an empty payload.
     */
    public static void didFinishLoggingIn(final AVGameUser user, AVException e, final String loginMethodName) {
        if (e == null) {
        	System.out.println("LeanCloud logIn succeeded with username " + user.getUsername());
    		
        	// The ACL is set on the local object: anyone may read the user, and only the current
        	// user may write it.
        	AVACL acl = new AVACL();
        	acl.setPublicReadAccess(true);
        	acl.setWriteAccess(AVUser.getCurrentUser(AVGameUser.class), true);
        	user.setACL(acl);
        	
        	final AVGameUser gameUser = user;
        	
    		// Only the equipment and game-save fields are fetched, named together in one
    		// comma-separated string.
    		gameUser.fetchInBackground(kEquipments + "," + kGameSave, new GetCallback<AVObject>() {
				
				@Override
				public void done(AVObject object, AVException error) {
					if (error == null)
					{
						System.out.println("LeanCloud fetch GameUser's GameSave and Equpments succeeded");	
					}
					else
					{
						System.out.println("LeanCloud fetch GameUser's GameSave and Equpments failed");
					}
					
					// Runs after the fetch whether or not it succeeded, so login is reported as
					// successful even when the fetch failed, using whatever fields the user
					// already had.
					String userJson  = gameUserToJson(gameUser);
					makeNativeCallbackCall(loginMethodName, true, userJson);
				}
			});
        }
        else {
			makeNativeCallbackCall(loginMethodName, false, "");
        	
            System.out.println("LeanCloud logIn failed");
            e.printStackTrace();
        }
    }

	/**
	 * Cached query results are cleared before logging out, so the next player's cache-fallback
	 * queries do not return this player's data.
	 */
	public static void logOut() {
		AVQuery.clearAllCachedResults();
		AVGameUser.logOut();
	}
	
	/**
	 * Reads username and password from the JSON and registers a new user. The callback sends a
	 * {"result": bool} payload and no player data.
	 */
	public static void signUp(String jsonStr) {
		
		System.out.println("AVCloudManager.java signUp");
		
        Map<String, Object> map = (Map<String, Object>) JSON.parse(jsonStr);
        String username = (String) map.get(kUsername);
        String password = (String) map.get("password");
		
		AVUser user = new AVUser();
	    user.setUsername(username);
	    user.setPassword(password);
	    
	    System.out.println("LeanCloud signUp with username" + username);
	    
	    user.signUpInBackground(new SignUpCallback() {

            @Override
            public void done(AVException e) {
                if (e == null) {
                	System.out.println("LeanCloud signUp succeeded");
                } else {
                	System.out.println("LeanCloud signUp failed");
                    e.printStackTrace();
                }
                
                HashMap<String, Object> jsonMap = new HashMap<String, Object>();
                jsonMap.put("result", e == null);
                String resultJson = JSON.toJSONString(jsonMap);
                makeNativeCallbackCall("signUp", e == null, resultJson);
            }
	    });
	}
	/**
	 * Logs in with the username and password from the JSON, asking the SDK for an AVGameUser, and
	 * leaves the rest to didFinishLoggingIn under the name "logIn".
	 */
	public static void logIn(String jsonStr) {
		System.out.println("AVCloudManager.java logIn");
		
        Map<String, Object> map = (Map<String, Object>) JSON.parse(jsonStr);
        String username = (String) map.get(kUsername);
        String password = (String) map.get("password");
        
        System.out.println("LeanCloud logIn with username " + username);
		
		AVUser.logInInBackground(username, password, new LogInCallback<AVGameUser>() {
            
            @Override
            public void done(AVGameUser user, AVException e) {
            	didFinishLoggingIn(user, e, "logIn");
            }

	    }, AVGameUser.class);
		
	}
	
	/**
	 * Finds the user whose attachedUserId matches, then logs in with that user's username as both
	 * username and password. No match reports failure directly; a query error goes to
	 * didFinishLoggingIn, which reports failure because e is non-null.
	 */
	public static void logInWithAttachedUserId(String attachedUserId) {
		
		AVQuery<AVGameUser> query = AVQuery.getQuery("_User");
		// Falls back to cached results when the network request fails, keeping them up to the
		// maxCacheAge set on the next line.
		query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.setMaxCacheAge(86400L);
		query.whereEqualTo("attachedUserId", attachedUserId);
		
		query.findInBackground(new FindCallback<AVGameUser>() {
            public void done(java.util.List<AVGameUser> avObjects, AVException e) {
            	if (e == null) {
            		// Only the first match is used when several users share the attachedUserId.
            		final AVGameUser user = avObjects.isEmpty() ? null : avObjects.get(0);
            		if (user != null)
            		{
            			String username = user.getUsername();
            			AVUser.logInInBackground(username, username, new LogInCallback<AVGameUser>() {
                            
                            @Override
                            public void done(AVGameUser user, AVException e) {
                            	didFinishLoggingIn(user, e, "logInWithAttachedUserId");
                            }

                    	}, AVGameUser.class);
            		}
            		else
            		{
            			makeNativeCallbackCall("logInWithAttachedUserId", false, "");
            		}
            	}
            	else
            	{
            		didFinishLoggingIn(null, e, "logInWithAttachedUserId");
            	}
            }
        });
	}
	
	public static void clearPlayerCaches() {
		System.out.println("AVCloudManager.java clearPlayerCaches");
		AVQuery.clearAllCachedResults();
	}
	
	/**
	 * Looks up players and returns them as a JSON array of player JSON strings. A usernames list
	 * takes priority over attachedUserId, and with neither the query runs without a filter.
	 */
	public static void getPlayers(String jsonStr) {
		System.out.println("AVCloudManager.java getPlayers json " + jsonStr);
		
		AVQuery<AVGameUser> query = AVQuery.getQuery("_User");
		
        Map<String, Object> map = (Map<String, Object>) JSON.parse(jsonStr);
        List<String> usernames = (List<String>) map.get(kUsername);
        String attachedUserId = (String) map.get(kAttachedUserId);
        
        System.out.println("1AVCloudManager.java getPlayers with attachedUserId" + attachedUserId);
        
        if (usernames != null && usernames.size() > 0)
        {
        	// The username lookup may fall back to cache, and it pulls in both equipment pointer
        	// fields in the same request so gameUserToJson can serialize full equipment.
        	query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        	query.setMaxCacheAge(86400L);
        	
        	query.include(kEquipments);
        	query.include(kOldEquipments);

    		query.whereContainedIn(kUsername, usernames);
        }
        else if (attachedUserId != null && attachedUserId.length() > 0)
        {
        	System.out.println("2AVCloudManager.java getPlayers with attachedUserId" + attachedUserId);
    		
        	// The attachedUserId lookup always goes to the network.
        	query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ONLY);
        	
        	query.whereEqualTo(kAttachedUserId, attachedUserId);
        }
        
        query.findInBackground(new FindCallback<AVGameUser>() {
            public void done(java.util.List<AVGameUser> avObjects, AVException e) {
            	if (e == null) {
            		
            		System.out.println("get user count " + avObjects.size());
            		
            		List<String> userJsonList = new ArrayList<String>();
            		for (AVGameUser player : avObjects)
            		{
            			System.out.println("get username " + player.getUsername());
            			
            			String userJson  = gameUserToJson(player);
            			userJsonList.add(userJson);
            		}
            		
            		// Each element is already a JSON string, so the payload is an array of strings
            		// whose elements need a second parse.
            		String usersJson = JSON.toJSONString(userJsonList);
            		makeNativeCallbackCall("getPlayers", true, usersJson);
                } else {
                	makeNativeCallbackCall("getPlayers", false, "");
                }
            }
        });
	}
	
	/**
	 * Merges the JSON into the current user and saves it. Equipment objects are saved first and
	 * the user only after they succeed; if the equipment save fails, the user is not saved.
	 * Nothing is reported to native code either way.
	 */
	public static void saveCurrentPlayer(String jsonStr) {
		
		System.out.println("AVCloudManager.java saveCurrentPlayer with json" + jsonStr);
		final AVGameUser gameUser = AVGameUser.getCurrentUser(AVGameUser.class);
		
		System.out.println("save game player with equipment count " + (gameUser.getEquipments() != null ? gameUser.getEquipments().size() : 0));
        
        setJsonToGameUser(gameUser, jsonStr);
        
        if (gameUser.getEquipments() != null)
        {
			AVObject.saveAllInBackground(gameUser.getEquipments(), new SaveCallback() {
				@Override
				public void done(AVException e) {
					if (e == null) {
						System.out.println("LeanClooud saveAllEqupments succeeded");
						
						gameUser.saveInBackground(new SaveCallback() {
			                @Override
			                public void done(AVException e) {
			                    if (e == null) {
			                        System.out.println("LeanCloud saveCurrentPlayer succeeded");
			                    } else {
			                        System.out.println("LeanCloud saveCurrentPlayer failed");
			                    }
			                }
			        	});
			        }
					else
					{
						System.out.println("LeanCloud saveAllEqupments failed");
					}
				}
			});
        }
        else
        {
        	gameUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        System.out.println("LeanCloud saveCurrentPlayer succeeded");
                    } else {
                        System.out.println("LeanCloud saveCurrentPlayer failed");
                    }
                }
        	});
        }
	}
	
	/**
	 * Uploads a local file and makes it the current user's file under saveKey. It uploads with
	 * progress, then attaches the file and saves the user, then deletes the file it replaced.
	 * Except on the CHANNEL_QIANBAO channel, it also deletes files under the same key held by
	 * other users sharing this attachedUserId.
	 */
	public static void saveFile(String jsonStr) {
		
        Map<String, Object> map = (Map<String, Object>) JSON.parse(jsonStr);
        final String saveKey = (String) map.get("saveKey");
        final String filePath = (String) map.get("filePath");
        final String attachedUserId = (String) map.get(kAttachedUserId);
		
		try {
			// The upload name is the text after the last slash: "/a/b/save.dat" gives "save.dat".
			// With no slash, lastIndexOf returns -1, so the whole path is used.
			String name = filePath.substring(filePath.lastIndexOf("/")+1, filePath.length());
			final AVFile file = AVFile.withAbsoluteLocalPath(name, filePath);
			file.saveInBackground(new SaveCallback() {
	            @Override
	            public void done(AVException e) {
	                if (e == null) {
	                	System.out.println("LeanCloud saveFile " + filePath + " succeeded");
	                	final AVGameUser currentGameUser = AVGameUser.getCurrentUser(AVGameUser.class);
	                	// Captured before put replaces it, so the superseded file can be deleted
	                	// once the new one is attached.
	                	final AVFile oldFile = currentGameUser.getAVFile(saveKey);
	            		
	        			currentGameUser.put(saveKey, file);
	        			
	        			currentGameUser.saveInBackground(new SaveCallback() {
							
	        				@Override
	        				public void done(AVException e) {
	        					if (e == null) {
	        						System.out.println("Attached file" + filePath + " to current player succeeded");
	        						
	        						// Success is reported as soon as the user save succeeds; the
	        						// deletions that follow do not affect the reported result.
	        						makeNativeCallbackCall("saveFile", true, "");
	        						
	        						if (oldFile != null) {
	        							System.out.println("start delete old LeanCloud file with saveKey " + saveKey);
	        							oldFile.deleteInBackground(new DeleteCallback() {
											@Override
											public void done(AVException e) {
												if (e == null)
												{
													System.out.println("delete old File succeeded");
												}
												else
												{
													System.out.println("delete old File failed");
												}
											}
				        				});
	        						}
	        						
	        						// On the CHANNEL_QIANBAO channel, other users' copies are left
	        						// in place.
	        						if (CaveConfig.CAVE_CHANNEL != CaveConfig.CaveChannel.CHANNEL_QIANBAO)
	        						{
	        							AVQuery<AVGameUser> query = AVQuery.getQuery("_User");
		        						
		        						query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ONLY);
		        						query.whereEqualTo(kAttachedUserId, attachedUserId);
		        						query.include(saveKey);
		        						
		        						query.findInBackground(new FindCallback<AVGameUser>()
		        						{
											@Override
											public void done(List<AVGameUser> avObjects, AVException e) {
												for (AVGameUser otherGameUser : avObjects)
												{
													// A user is skipped if either its username or its
													// objectId matches the current user, so only other
													// accounts lose their file.
													if (!otherGameUser.getUsername().equals(currentGameUser.getUsername())
														&& !otherGameUser.getObjectId().equals(currentGameUser.getObjectId()))
													{
														AVFile file = otherGameUser.getAVFile(saveKey);
														
														final String username = otherGameUser.getUsername();
														
														if (file != null)
														{
															file.deleteInBackground(new DeleteCallback() {
																@Override
																public void done(AVException e) {
																	if (e == null)
																	{
																		System.out.println("delete other user " + username + "'s old File succeeded");
																	}
																	else
																	{
																		System.out.println("delete other user " + username + "'s old File failed");
																	}
																}
							        						});
														}
													}
												}
											}
		        						});
	        						}
	        					}
	        					else
	        					{
	        						System.out.println("Attached file" + filePath + "to current player failed");
		        					
		        					makeNativeCallbackCall("saveFile", false, "");
		        					
		        					// The user save failed, so the just-uploaded file is deleted
		        					// rather than left unattached; the old file stays in place.
		        					System.out.println("start delete new LeanCloud file with saveKey " + saveKey);
        							file.deleteInBackground(new DeleteCallback() {
										@Override
										public void done(AVException e) {
											if (e == null)
											{
												System.out.println("delete new saved File succeeded");
											}
											else
											{
												System.out.println("delete new saved File failed");
											}
										}
			        				});
	        					}
	        				}
	        			});
	                } else {
	                	System.out.println("LeanCloud saveFile " + filePath + " failed");
	                	makeNativeCallbackCall("saveFile", false, "");
	                }
	            }
	        }, new ProgressCallback() {
	            @Override
	            public void done(Integer percentDone) {
	            	System.out.println("uploading: " + percentDone);
	            	makeNativeProgressCallbackCall(percentDone);
	            }
	        });
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Numeric outcome codes placed under "resultType" in getFile payloads; value() gives the
	 * number sent to native code.
	 */
	public enum GetFileResultType
	{
		OtherCause(0),
		Succeeded(1),
		Failed(2),
		ServerUnavailable(3),
		FileNotExist(4);

		private int value = 0;
		private GetFileResultType(int value) {
			this.value = value;
		}

		/**
		 * Maps a code back to its constant, or to null for an unknown code; this int overload sits
		 * beside the enum's built-in valueOf(String).
		 */
		private static GetFileResultType valueOf(int value) {
			GetFileResultType result;
			switch (value)
		    {
		        case 0:
		        	result = OtherCause;
		            break;
		        case 1:
		        	result = Succeeded;
		            break;
		        case 2:
		        	result = Failed;
		            break;
		        case 3:
		        	result = ServerUnavailable;
		            break;
		        case 4:
		        	result = FileNotExist;
		            break;
		        default:
		        	result = null;
		            break;
		    }
			
			return result;
		}

		public int value() {
			return this.value;
		}
	};
	
	/**
	 * Downloads the file stored on gameUser under saveKey and writes it to filePath, reporting
	 * progress and then a resultType. That is Succeeded on success, ServerUnavailable for SDK
	 * error code 100, OtherCause for other errors, or FileNotExist when the user has no file under
	 * that key.
	 */
	public static void getGameUserFile(AVGameUser gameUser, final String saveKey, final String filePath)
	{
		final AVFile file = gameUser.getAVFile(saveKey);
    	if (file != null) {
    		file.getDataInBackground(new GetDataCallback() {
	    	    public void done(byte[] data, AVException e) {
	    	        if (e == null) {
	    	        	try {
				            // Overwrites any existing file at filePath with the downloaded bytes;
				            // an I/O failure here is only printed, with no callback.
				            OutputStream out = new FileOutputStream(new File(filePath));
				            out.write(data);
				            out.close();
				            
				            System.out.println("LeanCloud get file " + filePath + " succeeded");
				            
				            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
				            jsonMap.put("resultType", GetFileResultType.Succeeded.value());
				            String resultJson = JSON.toJSONString(jsonMap);
				            makeNativeCallbackCall("getFile", true, resultJson);
				        } catch (Exception ee) {
				            ee.printStackTrace();
				        }
	    	        } else {
	    	        	GetFileResultType resultType = GetFileResultType.OtherCause;
	    	        	if (e.getCode() == 100)
	    				{
	    					resultType = GetFileResultType.ServerUnavailable;
	    				}
	    				else
	    				{
	    					resultType = GetFileResultType.OtherCause;
	    				}
	    	        	
	    	        	System.out.println("LeanCloud get file " + filePath + " failed");
			            
			            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
			            jsonMap.put("resultType", resultType.value());
			            // The error code is sent as a string alongside the SDK message.
			            jsonMap.put("errorCode", String.valueOf(e.getCode()));
			            jsonMap.put("errorMessage", e.getMessage());
			            String resultJson = JSON.toJSONString(jsonMap);
			            
	    	        	makeNativeCallbackCall("getFile", false, resultJson);
	    	        	
	    				System.out.println("LeanCloud get file failed with exeption:" + e.getCode() + ", " + e.getMessage());
	    	            e.printStackTrace();
	    	        }
	    	    }
	    	}, new ProgressCallback() {
	            @Override
	            public void done(Integer percentDone) {
	            	System.out.println("uploading: " + percentDone);
	            	makeNativeProgressCallbackCall(percentDone);
	            }
	        });
    	}
    	else
    	{
    		HashMap<String, Object> jsonMap = new HashMap<String, Object>();
    		jsonMap.put("resultType", GetFileResultType.FileNotExist.value());
        	
    		makeNativeCallbackCall("getFile", false, JSON.toJSONString(jsonMap));
    	}
	}
	
	/**
	 * Chooses whose file to download. An explicit username comes first, then the first user under
	 * attachedUserId who has a file for saveKey, and otherwise the logged-in user, re-queried from
	 * the network.
	 */
	public static void getFile(String jsonStr) {
		
		System.out.println("AVCloudManager.java getFile json" + jsonStr);
		
        Map<String, Object> map = (Map<String, Object>) JSON.parse(jsonStr);
        final String saveKey = (String) map.get("saveKey");
        final String filePath = (String) map.get("filePath");
        final String username = (String) map.get(kUsername);
        final String attachedUserId = (String) map.get(kAttachedUserId);
        
        if (username != null && username.length() > 0)
        {
        	AVQuery<AVGameUser> query = AVQuery.getQuery("_User");

    		query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ONLY);
    		
    		query.whereEqualTo(kUsername, username);
    		// include pulls the file object referenced under saveKey into the result, so
    		// getGameUserFile can read it from the returned user.
    		query.include(saveKey);
    		
			query.findInBackground(new FindCallback<AVGameUser>()
			{
				@Override
				public void done(List<AVGameUser> results, AVException e) {
					if (e == null)
					{
						// Only the first user with that username is used.
						AVGameUser otherGameUser = results.isEmpty() ? null : results.get(0);
						if (otherGameUser != null)
						{
							getGameUserFile(otherGameUser, saveKey, filePath);
						}
					}
					else
					{
						HashMap<String, Object> jsonMap = new HashMap<String, Object>();
			    		jsonMap.put("resultType", GetFileResultType.FileNotExist.value());
			        	
			    		makeNativeCallbackCall("getFile", false, JSON.toJSONString(jsonMap));
					}
				}
			});
        }
        else if (attachedUserId != null && attachedUserId.length() > 0)
        {
        	System.out.println("AVCloudManager.java getFile find game users with attachedUserId" + attachedUserId);
        	
        	AVQuery<AVGameUser> query = AVQuery.getQuery("_User");

    		query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ONLY);
    		
    		query.whereEqualTo(kAttachedUserId, attachedUserId);
    		query.include(saveKey);
    		
			query.findInBackground(new FindCallback<AVGameUser>()
			{
				@Override
				public void done(List<AVGameUser> results, AVException e) {
					
					if (e == null)
					{
						for (AVGameUser otherGameUser : results)
						{
							AVFile file = otherGameUser.getAVFile(saveKey);
							if (file != null)
							{
								getGameUserFile(otherGameUser, saveKey, filePath);
								// return stops the scan at the first user holding a file and skips
								// the FileNotExist report below. That report is reached when no
								// user has a file or the query failed.
								return;
							}
						}
					}
					
					HashMap<String, Object> jsonMap = new HashMap<String, Object>();
		    		jsonMap.put("resultType", GetFileResultType.FileNotExist.value());
		        	
		    		makeNativeCallbackCall("getFile", false, JSON.toJSONString(jsonMap));
				}
			});
        }
        else
        {
        	final AVGameUser currentGameUser = AVGameUser.getCurrentUser(AVGameUser.class);
        	if (currentGameUser != null)
        	{
        		AVQuery<AVGameUser> query = AVQuery.getQuery("_User");

        		query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ONLY);
        		
        		// The current user is fetched again by username with saveKey included, instead of
        		// being read from the local object, so the file under saveKey comes back with the
        		// user.
        		query.whereEqualTo(kUsername, currentGameUser.getUsername());
        		query.include(saveKey);
        		
    			query.findInBackground(new FindCallback<AVGameUser>()
    			{
					@Override
					public void done(List<AVGameUser> results, AVException e) {
						
						if (e == null)
						{
							AVGameUser otherGameUser = results.isEmpty() ? null : results.get(0);
							if (otherGameUser != null)
							{
								getGameUserFile(otherGameUser, saveKey, filePath);
							}
						}
						else
						{
							HashMap<String, Object> jsonMap = new HashMap<String, Object>();
				    		jsonMap.put("resultType", GetFileResultType.FileNotExist.value());
				        	
				    		makeNativeCallbackCall("getFile", false, JSON.toJSONString(jsonMap));
						}
					}
        		});
        	}
        }
	}
	
	/**
	 * Deletes the file the current user holds under saveKey and reports the outcome under
	 * "deleteFile"; when the user has no such file, nothing is sent.
	 */
	public static void deleteFile(String saveKey) {
		
		final String key = saveKey;
		AVGameUser gameUser = AVGameUser.getCurrentUser(AVGameUser.class);
		
    	final AVFile file = gameUser.getAVFile(saveKey);
    	if (file != null) {
        	file.deleteInBackground(new DeleteCallback() {
				@Override
				public void done(AVException e) {
					if (e == null)
					{
						System.out.println("LeanCloud delete file with key " + key + " succeeded");	
						makeNativeCallbackCall("deleteFile", true, "");
					}
					else
					{
						System.out.println("LeanCloud delete file with key " + key + " failed");	
						makeNativeCallbackCall("deleteFile", false, "");
					}
				}
			});
    	}
	}
}
