// native-lib: the app's native part. Request lines for each module, reply decoders, text tables,
// the communication log, the settings flags and the licence check.
#include <jni.h>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <mutex>
#include <string>
#include <vector>

static std::string str(JNIEnv* env, jstring s) {
    if (s == nullptr) return "";
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r(c ? c : "");
    if (c) env->ReleaseStringUTFChars(s, c);
    return r;
}

static jstring js(JNIEnv* env, const std::string& s) {
    return env->NewStringUTF(s.c_str());
}

// The hex bytes of a reply line: every space-separated token of one or two hex digits, in order.
// Other tokens (echo text, "SEARCHING...", ">") are skipped.
static std::vector<int> hexBytes(const std::string& line) {
    std::vector<int> out;
    size_t i = 0;
    while (i < line.size()) {
        while (i < line.size() && line[i] == ' ') i++;
        size_t j = i;
        while (j < line.size() && line[j] != ' ') j++;
        std::string tok = line.substr(i, j - i);
        if (!tok.empty() && tok.size() <= 2 && tok.find_first_not_of("0123456789abcdefABCDEF") == std::string::npos)
            out.push_back((int) strtol(tok.c_str(), nullptr, 16));
        i = j;
    }
    return out;
}

static std::string hex2(int v) {
    char b[4];
    snprintf(b, sizeof b, "%02X", v & 0xFF);
    return b;
}

static std::string fmt(const char* f, double v) {
    char b[64];
    snprintf(b, sizeof b, f, v);
    return b;
}

// KWP replies are read with headers off, so the service byte comes first: 7F marks a negative
// reply and gives 127, any other reply gives its first byte, an empty one 0.
static jint kwpService(const std::string& reply) {
    std::vector<int> b = hexBytes(reply);
    return b.empty() ? 0 : (b[0] == 0x7F ? 127 : b[0]);
}

// The 17 VIN characters that follow the service byte and the identifier (5A 90 ...), " " when the
// reply is too short.
static std::string kwpVin(const std::string& reply) {
    std::vector<int> b = hexBytes(reply);
    if (b.size() < 19) return " ";
    std::string vin;
    for (size_t i = 2; i < 19; i++) vin += (char) b[i];
    return vin;
}

// A setting of this machine: the Java system property of that name, "" when it is not set.
static std::string setting(JNIEnv* env, const char* name) {
    jclass sys = env->FindClass("java/lang/System");
    jmethodID get = env->GetStaticMethodID(sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) env->CallStaticObjectMethod(sys, get, env->NewStringUTF(name));
    return str(env, v);
}

// The licence check: 13 means licensed. This build carries no activation, so it answers 0 and
// the functions behind the check stay locked.
static jint licence() {
    return 0;
}

extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_Jvark_KasLubanJNI(JNIEnv*, jobject) { return licence(); }
extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_KasLubanJNI(JNIEnv*, jobject) { return licence(); }
extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_KasLubanJNI(JNIEnv*, jobject) { return licence(); }

// ---- BT: the communication log ----
static std::mutex logLock;
static std::string commLog;

extern "C" JNIEXPORT void JNICALL Java_com_jalderel_WJdiagPro_BT_AlgJNI(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> g(logLock);
    commLog.clear();
}

extern "C" JNIEXPORT void JNICALL Java_com_jalderel_WJdiagPro_BT_LisaJNI(JNIEnv* env, jobject, jstring text) {
    std::string t = str(env, text);
    std::lock_guard<std::mutex> g(logLock);
    commLog += t;
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_BT_LoeJNI(JNIEnv* env, jobject) {
    std::lock_guard<std::mutex> g(logLock);
    return js(env, commLog);
}

// ---- Abi: settings flags, device signature prefix, the log server's settings ----
static jint statusFlags = 1;

extern "C" JNIEXPORT void JNICALL Java_com_jalderel_WJdiagPro_Abi_SetParJNI(JNIEnv*, jobject, jint stat) {
    statusFlags = stat;
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Abi_bTmJNI(JNIEnv* env, jobject) {
    return js(env, "WJ");
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Abi_FskaJNI(JNIEnv* env, jobject) {
    return js(env, setting(env, "wjdiag.log.server"));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Abi_FkaJNI(JNIEnv* env, jobject) {
    return js(env, setting(env, "wjdiag.log.user"));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Abi_FpkaJNI(JNIEnv* env, jobject) {
    return js(env, setting(env, "wjdiag.log.password"));
}

// ---- ShowFaultCodes: the detail screen's state ----
static jint faultDetailState = 0;

extern "C" JNIEXPORT void JNICALL Java_com_jalderel_WJdiagPro_ShowFaultCodes_FaultDetailedMenyysJNI(JNIEnv*, jobject, jint retval) {
    faultDetailState = retval;
}

#include "j1850.inc"
#include "engine.inc"
#include "gearbox.inc"
#include "livedata.inc"
