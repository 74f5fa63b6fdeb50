/*
 * Exercises AVCloudManager the way the native side calls it: each call takes a JSON string and
 * answers later with a recorded GameNative callbackResult whose argument holds methodName, result
 * and a json string. result() polls that shared record and removes the matching entry, so calls of
 * the same method are answered in order and each answer has to be consumed before waiting for the
 * next. Each test launches the game and clears the record, then signs up a user of its own before
 * making its save calls.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Screen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cocos2dx.lib.GameNative;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud save, called as the native game calls AVCloudManager, answered through callbackResult. */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {

    private Activity game;

    @Before
    public void start() throws Exception {
        game = Screen.launch();
        GameNative.calls.clear();
    }

    /** Waits for the next native callbackResult of the method and returns its {methodName,result,json}. */
    static JSONObject result(String method) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about 5 s, then fails and lists the calls recorded so
        // far.
        for (int i = 0; i < 500; i++) {
            for (String call : GameNative.calls) {
                if (call.startsWith("callbackResult(")) {
                    // Strips the "callbackResult(" prefix and the closing parenthesis, leaving the
                    // JSON argument; for example callbackResult({"methodName":"logIn",...}) gives
                    // that object.
                    JSONObject r = JSON.parseObject(call.substring("callbackResult(".length(), call.length() - 1));
                    if (method.equals(r.getString("methodName"))) {
                        // Removing inside the loop works because the method returns right after,
                        // and it makes the next wait for the same method find a later answer.
                        GameNative.calls.remove(call);
                        return r;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no callbackResult of " + method + " in " + GameNative.calls);
    }

    static void signUp(String name, String password) throws InterruptedException {
        // Name and password go into the JSON unescaped, so they must not contain quotes or
        // backslashes.
        AVCloudManager.signUp("{\"username\":\"" + name + "\",\"password\":\"" + password + "\"}");
    }

    @Test
    public void signUpLogsInAndKnowsTakenNamesAndWrongPasswords() throws Exception {
        signUp("ann", "secret");
        JSONObject r = result("signUp");
        assertTrue(r.getBoolean("result"));
        // The outer result is the callback's own flag; the json field is a separate JSON string
        // with a result of its own.
        assertTrue(JSON.parseObject(r.getString("json")).getBoolean("result"));

        signUp("ann", "other");
        // A second sign-up with a name that is already taken fails, even with another password.
        assertFalse(result("signUp").getBoolean("result"));

        // Both log-ins below start from a logged-out state, so their outcome rests on the
        // credentials alone.
        AVCloudManager.logOut();
        AVCloudManager.logIn("{\"username\":\"ann\",\"password\":\"wrong\"}");
        assertFalse(result("logIn").getBoolean("result"));

        AVCloudManager.logIn("{\"username\":\"ann\",\"password\":\"secret\"}");
        r = result("logIn");
        assertTrue(r.getBoolean("result"));
        assertEquals("ann", JSON.parseObject(r.getString("json")).getString("username"));
    }

    @Test
    public void savedPlayerComesBackByName() throws Exception {
        signUp("bob", "pw");
        result("signUp");
        AVCloudManager.saveCurrentPlayer("{\"nickName\":\"Bobby\",\"characterLevel\":12,\"maxGameFloor\":30,\"helmetVisible\":true,"
                + "\"newEquipments\":[{\"type\":2,\"gameId\":205,\"rarity\":3,\"goldened\":true,\"key1\":\"atk\",\"value1\":40}]}");

        JSONObject bob = null;
        // The saved player may not be readable at once, so getPlayers is repeated, up to 50 times,
        // until level 12 comes back. Each round also asks for a name with no player, which must be
        // left out, so the list always holds exactly one entry.
        for (int i = 0; i < 50 && (bob == null || bob.getIntValue("characterLevel") != 12); i++) {
            AVCloudManager.getPlayers("{\"username\":[\"bob\",\"nobody\"]}");
            JSONObject r = result("getPlayers");
            assertTrue(r.getBoolean("result"));
            JSONArray players = JSON.parseArray(r.getString("json"));
            assertEquals(1, players.size());
            bob = JSON.parseObject(players.getString(0));
        }
        assertEquals("Bobby", bob.getString("nickName"));
        assertEquals(30, bob.getIntValue("maxGameFloor"));
        assertTrue(bob.getBooleanValue("helmetVisible"));
        JSONArray worn = bob.getJSONArray("equipments");
        // The equipment list always has AVMaxWearingEquipment slots, and the single item saved
        // with type 2 is expected at index 1.
        assertEquals(AVCloudManager.AVMaxWearingEquipment, worn.size());
        JSONObject helm = JSON.parseObject(worn.getString(1));
        assertEquals(2, helm.getIntValue("type"));
        assertEquals(205, helm.getIntValue("gameId"));
        assertEquals(40, helm.getIntValue("value1"));
        assertTrue(helm.getBooleanValue("goldened"));
        // The stored item comes back with a non-empty objectId, which was not in the saved JSON.
        assertFalse(helm.getString("objectId").isEmpty());
    }

    @Test
    public void savedFileComesBackUntilDeleted() throws Exception {
        signUp("cat", "pw");
        result("signUp");
        File save = new File(game.getFilesDir(), "save1.dat");
        Files.write(save.toPath(), "floor 7".getBytes(StandardCharsets.UTF_8));
        AVCloudManager.saveFile("{\"saveKey\":\"gameSave\",\"filePath\":\"" + save + "\",\"attachedUserId\":\"dev-cat\"}");
        assertTrue(result("saveFile").getBoolean("result"));
        // By the time the result arrives, a progress report of 100 has been recorded.
        assertTrue(GameNative.calls.contains("callbackProgress(100)"));

        String getter = "{\"saveKey\":\"gameSave\",\"filePath\":\"" + save + "\"}";
        // The local file is deleted before each getFile, so the content read back must have been
        // downloaded; the second run shows that a download leaves the cloud copy in place.
        for (int run = 0; run < 2; run++) {
            save.delete();
            AVCloudManager.getFile(getter);
            JSONObject r = result("getFile");
            assertTrue(r.getBoolean("result"));
            // A successful download reports resultType 1.
            assertEquals(1, JSON.parseObject(r.getString("json")).getIntValue("resultType"));
            assertEquals("floor 7", new String(Files.readAllBytes(save.toPath()), StandardCharsets.UTF_8));
        }

        AVCloudManager.deleteFile("gameSave");
        assertTrue(result("deleteFile").getBoolean("result"));
        AVCloudManager.getFile(getter);
        // After deleteFile the same request fails.
        assertFalse(result("getFile").getBoolean("result"));
    }

    @Test
    public void playerWithoutTheFileGetsFileNotExist() throws Exception {
        signUp("dan", "pw");
        result("signUp");
        // This request names dan, who saved nothing, so it fails with resultType FileNotExist
        // instead of timing out.
        AVCloudManager.getFile("{\"saveKey\":\"gameSave\",\"filePath\":\"" + new File(game.getFilesDir(), "x") + "\",\"username\":\"dan\"}");
        JSONObject r = result("getFile");
        assertFalse(r.getBoolean("result"));
        assertEquals(AVCloudManager.GetFileResultType.FileNotExist.value(), JSON.parseObject(r.getString("json")).getIntValue("resultType"));
    }

    @Test
    public void failedLogInWithAttachedIdIsReportedUnderItsOwnName() throws Exception {
        signUp("eve", "not-the-name");
        result("signUp");
        AVCloudManager.saveCurrentPlayer("{\"attachedUserId\":\"dev-eve\"}");
        AVCloudManager.logOut();
        // Waits, for up to 50 rounds, until a player attached to dev-eve can be found, so the
        // log-in below runs against a stored attachment.
        for (int i = 0; i < 50; i++) {
            AVCloudManager.getPlayers("{\"attachedUserId\":\"dev-eve\"}");
            if (JSON.parseArray(result("getPlayers").getString("json")).size() == 1) break;
        }
        AVCloudManager.logInWithAttachedUserId("dev-eve");
        // The failure is reported under the method name logInWithAttachedUserId, which is what
        // result() matches.
        assertFalse(result("logInWithAttachedUserId").getBoolean("result"));
        // an id that no player is attached to (a new device's) is answered too
        AVCloudManager.logInWithAttachedUserId("dev-new");
        // An id with no player still gets a callback; without one, result() would fail after about
        // 5 s.
        assertFalse(result("logInWithAttachedUserId").getBoolean("result"));
    }
}
