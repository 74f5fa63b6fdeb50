/*
 * Stand-in for the game's native library (the cocos2d-x game's C++ side, not part of this
 * project). Every native method that the Java code calls back is here: it reports the call with
 * its arguments to org.cocos2dx.lib.GameNative, which prints "native: name(args)". Methods that
 * return a value answer a plain default.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(JNIEnv *env, const char *line) {
    jclass c = (*env)->FindClass(env, "org/cocos2dx/lib/GameNative");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "called", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, c, m, (*env)->NewStringUTF(env, line));
}

static void say_str(JNIEnv *env, const char *head, jstring s, const char *tail) {
    const char *u = s ? (*env)->GetStringUTFChars(env, s, 0) : "null";
    size_t n = strlen(head) + strlen(u) + strlen(tail) + 1;
    char *b = malloc(n);
    snprintf(b, n, "%s%s%s", head, u, tail);
    if (s) (*env)->ReleaseStringUTFChars(env, s, u);
    say(env, b);
    free(b);
}

#define FN(cls, name) JNIEXPORT void JNICALL Java_##cls##_##name
#define V0(cls, name) FN(cls, name)(JNIEnv *e, jclass c) { say(e, #name "()"); }
#define V1(cls, name) FN(cls, name)(JNIEnv *e, jclass c, jint a) { char b[128]; snprintf(b, sizeof b, #name "(%d)", a); say(e, b); }
#define V2(cls, name) FN(cls, name)(JNIEnv *e, jclass c, jint a, jint d) { char b[128]; snprintf(b, sizeof b, #name "(%d, %d)", a, d); say(e, b); }

V0(com_zenrezo_game_account_AndroidAccount, qikSwitchAcount)
V0(com_zenrezo_game_account_AndroidAccount, yueyouSwitchAcount)
V1(com_zenrezo_game_account_AndroidAccount, tencentSwitchAcount)
V2(com_zenrezo_game_account_AndroidAccount, authCallback)
V1(com_zenrezo_game_account_AndroidAccount, switchAccountCallback)
V1(com_zenrezo_game_account_AndroidAccount, loginCallback)
V0(com_zenrezo_game_account_AndroidAccount, showNgasdkUI)
V0(com_zenrezo_game_account_AndroidAccount, returnToMainscene)
V0(com_zenrezo_game_account_AndroidAccount, returnToGamescene)
JNIEXPORT jint JNICALL Java_com_zenrezo_game_account_AndroidAccount_getCurrentTencentChannel(JNIEnv *e, jclass c) { say(e, "getCurrentTencentChannel()"); return 0; }
JNIEXPORT jint JNICALL Java_com_zenrezo_game_account_AndroidAccount_getCurrentHeroLevel(JNIEnv *e, jclass c) { say(e, "getCurrentHeroLevel()"); return 1; }

V0(com_zenrezo_game_account_UCSDKUtil, showNgasdkUI)
V0(com_zenrezo_game_account_UCSDKUtil, destoryVideo)
V2(com_zenrezo_game_account_TencentMsdk, requestXinyueCallback)

V0(com_zenrezo_game_util_CommonUtil, exitGame)
V0(com_zenrezo_game_util_CommonUtil, showExitGameView)
V0(com_zenrezo_game_util_CommonUtil, clickBack)
JNIEXPORT jstring JNICALL Java_com_zenrezo_game_util_CommonUtil_getAccountId(JNIEnv *e, jclass c) { say(e, "getAccountId()"); return (*e)->NewStringUTF(e, ""); }

V1(com_zenrezo_game_util_ShareUtil, sharedSuccess)
V0(com_zenrezo_game_util_ShareUtil, sharedFailed)

FN(com_zenrezo_game_util_MyIapUtil, buyIAPSuccess)(JNIEnv *e, jclass c, jint type, jint restore, jstring receipt) {
    char b[64]; snprintf(b, sizeof b, "buyIAPSuccess(%d, %d, ", type, restore); say_str(e, b, receipt, ")");
}
V2(com_zenrezo_game_util_MyIapUtil, buyIAPCallBack)

FN(org_cocos2dx_cpp_AVCloudManager, callbackResult)(JNIEnv *e, jclass c, jstring json) { say_str(e, "callbackResult(", json, ")"); }
V1(org_cocos2dx_cpp_AVCloudManager, callbackProgress)

FN(com_zenrezo_game_util_RewardVideoUtil, callbackResult)(JNIEnv *e, jclass c, jstring json) { say_str(e, "rewardVideo callbackResult(", json, ")"); }
