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

extern "C" JNIEXPORT void JNICALL Java_com_jalderel_WJdiagPro_ShowFaultCodes_FaultDetailedMenyysJNI(JNIEnv*, jobject, jint state) {
    faultDetailState = state;
}

// ---- J1850 (Jvark, BT, SaadaToast, MootorDiiselTests' ABS pinion factor) ----
// Requests carry the whole J1850 message with its header inline: 24 <module> <mode> <3 bytes>.
// The module answers 26 <module> <mode + 40> <the two argument bytes echoed> <data ...> <CRC>.
// Commands that Jvark sends with sequenceMode and retryOnFail set are ELM327 AT lines that answer OK.

// Modules: the name SalvAkenJNI knows, the J1850 address, the fault family and the fault slots.
// Families: 0 chassis, 1 restraints, 2 body, 3 audio.
struct J1850Module { const char* name; int address; int family; int faultSlots; };
static const J1850Module j1850Modules[] = {
    {"ABS", 0x28, 0, 6}, {"Airbag", 0x58, 1, 4}, {"AdjustablePedalModule", 0xA6, 2, 4},
    {"AutomaticTempControl", 0x98, 2, 4}, {"BodyComputer", 0x40, 2, 6}, {"CDChanger", 0x82, 3, 4},
    {"DriverDoor", 0xA0, 2, 4}, {"ElectroMechCluster", 0x60, 2, 4}, {"HandsFreeModule", 0x90, 3, 4},
    {"NavigationSystem", 0x84, 3, 4}, {"OverheadConsole", 0x62, 2, 4}, {"ParkAssistModule", 0xB2, 2, 4},
    {"PassengerDoor", 0xA1, 2, 4}, {"Radio", 0x80, 3, 4}, {"RainSensorModule", 0xA8, 2, 4},
    {"SatelliteAudioReceiver", 0x86, 3, 4}, {"SKIM", 0xC0, 2, 4}, {"ShifterLever", 0x1A, 2, 4},
    {"VTSS", 0xC1, 2, 4},
};
static int j1850Module = 0;      // index into j1850Modules, set by SalvAkenJNI
static int j1850ReplyCode = 0;   // mode + 0x40 of the J1850 request last built

// Each command number: an AT line ("ATRA" gets the module address), or a J1850 mode and two
// argument bytes (for mode 22 the data id).
struct J1850Command { int command; const char* at; int mode; int arg1; int arg2; };
static const J1850Command j1850Commands[] = {
    // adapter setup, then identity: part number in three pieces, software, body style, model year
    {1, "ATZ", 0, 0, 0}, {2, "ATSP2", 0, 0, 0}, {3, "ATH1", 0, 0, 0}, {4, "ATS1", 0, 0, 0},
    {5, "ATAL", 0, 0, 0}, {6, "ATRA", 0, 0, 0},
    {10, nullptr, 0x22, 0x01, 0x00}, {11, nullptr, 0x22, 0x01, 0x01}, {12, nullptr, 0x22, 0x01, 0x02},
    {13, nullptr, 0x22, 0x01, 0x03}, {14, nullptr, 0x22, 0x01, 0x04}, {15, nullptr, 0x22, 0x01, 0x05},
    // module chains: ABS, pedals, airbag, body computer, CD changer, cluster region, hands-free
    {50, nullptr, 0x22, 0x02, 0x00}, {51, nullptr, 0x22, 0x02, 0x01}, {60, nullptr, 0x22, 0x02, 0x10},
    {70, nullptr, 0x22, 0x02, 0x20}, {80, nullptr, 0x22, 0x02, 0x30}, {81, nullptr, 0x22, 0x02, 0x31},
    {82, nullptr, 0x22, 0x02, 0x32}, {90, nullptr, 0x22, 0x02, 0x40}, {100, nullptr, 0x22, 0x02, 0x50},
    {110, nullptr, 0x22, 0x02, 0x60}, {111, nullptr, 0x22, 0x02, 0x61},
    // overhead console, park assist, radio, satellite receiver
    {120, nullptr, 0x22, 0x02, 0x70}, {121, nullptr, 0x22, 0x02, 0x71}, {122, nullptr, 0x22, 0x02, 0x72},
    {123, nullptr, 0x22, 0x02, 0x73}, {124, nullptr, 0x22, 0x02, 0x74}, {125, nullptr, 0x22, 0x02, 0x75},
    {130, nullptr, 0x22, 0x02, 0x80}, {140, nullptr, 0x22, 0x02, 0x90}, {141, nullptr, 0x22, 0x02, 0x91},
    {142, nullptr, 0x22, 0x02, 0x92}, {150, nullptr, 0x22, 0x02, 0xA0}, {151, nullptr, 0x22, 0x02, 0xA1},
    {152, nullptr, 0x22, 0x02, 0xA2}, {153, nullptr, 0x22, 0x02, 0xA3}, {154, nullptr, 0x22, 0x02, 0xA4},
    // climate control: a long fixed timeout around the read of its module type
    {170, "ATST FF", 0, 0, 0}, {171, "ATAT0", 0, 0, 0}, {172, nullptr, 0x22, 0x02, 0xB1},
    {173, "ATST 32", 0, 0, 0}, {174, "ATAT1", 0, 0, 0},
    // cluster: identification (variant first), software, part number pieces, model
    {180, nullptr, 0x1A, 0x00, 0x00}, {181, nullptr, 0x22, 0x02, 0xC1}, {182, nullptr, 0x22, 0x02, 0xC2},
    {183, nullptr, 0x22, 0x02, 0xC3}, {184, nullptr, 0x22, 0x02, 0xC4}, {185, nullptr, 0x22, 0x02, 0xC5},
    {186, nullptr, 0x22, 0x02, 0xC6}, {187, nullptr, 0x22, 0x02, 0xC7}, {188, nullptr, 0x22, 0x02, 0xC8},
    // fault read setup: stored fault count and ABS status reads between adapter settings
    {300, "ATH1", 0, 0, 0}, {301, "ATSP2", 0, 0, 0}, {302, nullptr, 0x22, 0x01, 0x20},
    {303, "ATAL", 0, 0, 0}, {304, "ATRA", 0, 0, 0},
    {500, "ATH1", 0, 0, 0}, {501, nullptr, 0x22, 0x01, 0x20}, {502, "ATSP2", 0, 0, 0},
    {503, nullptr, 0x22, 0x01, 0x21}, {504, "ATAL", 0, 0, 0}, {505, nullptr, 0x22, 0x01, 0x22},
    {506, "ATRA", 0, 0, 0},
    // ABS pinion factor read: diagnostic session, read, return to normal
    {402, "ATRA", 0, 0, 0}, {403, nullptr, 0x10, 0x92, 0x00}, {404, "ATST FF", 0, 0, 0},
    {405, nullptr, 0x22, 0x01, 0x40}, {406, "ATST 32", 0, 0, 0}, {407, nullptr, 0x20, 0x00, 0x00},
    {408, "ATAR", 0, 0, 0},
    // ABS pinion factor write (415 carries the value), store, return to normal
    {412, "ATRA", 0, 0, 0}, {413, nullptr, 0x10, 0x92, 0x00}, {414, "ATST FF", 0, 0, 0},
    {415, nullptr, 0x3B, 0x01, 0x40}, {416, nullptr, 0x31, 0x40, 0x00}, {417, "ATST 32", 0, 0, 0},
    {418, nullptr, 0x20, 0x00, 0x00}, {419, "ATAR", 0, 0, 0},
    // live data (PID from vehicleCode), body computer country write, door transmitter programming
    {40, nullptr, 0x22, 0x00, 0x00}, {1000, nullptr, 0x3B, 0x02, 0x31}, {1001, nullptr, 0x31, 0x21, 0x00},
};

// Text tables: a code byte and its text.
struct J1850Text { int code; const char* text; };
static const J1850Text j1850BodyStyles[] = {
    {0x01, "Sport utility 4-door"}, {0x02, "Sedan 4-door"}, {0x03, "Coupe 2-door"}, {0x04, "Minivan"},
    {0x05, "Pickup"},
};
static const J1850Text j1850Drives[] = {{0x01, "2WD"}, {0x02, "4WD part time"}, {0x03, "4WD full time"}};
static const J1850Text j1850SalesCodes[] = {
    {0x01, "RAZ"}, {0x02, "RBB"}, {0x03, "RBK"}, {0x04, "RBQ"}, {0x05, "RAH"}, {0x06, "RSC"},
};
static const J1850Text j1850Regions[] = {
    {0x01, "USA"}, {0x02, "Canada"}, {0x03, "Mexico"}, {0x04, "Europe"}, {0x05, "UK"}, {0x06, "Japan"},
    {0x07, "Australia"}, {0x08, "Gulf Coast"}, {0x09, "Rest of World"},
};
static const J1850Text j1850Languages[] = {
    {0x01, "English"}, {0x02, "French"}, {0x03, "German"}, {0x04, "Italian"}, {0x05, "Spanish"}, {0x06, "Dutch"},
};
static const J1850Text j1850HfmSystems[] = {
    {0x01, "Bluetooth hands-free"}, {0x02, "Bluetooth hands-free, voice recognition"},
    {0x03, "Bluetooth hands-free, voice recognition, navigation link"},
};
static const J1850Text j1850Airbags[] = {
    {0x01, "Driver, passenger"}, {0x02, "Driver, passenger, seat belt tensioners"},
    {0x03, "Driver, passenger, side curtains, seat belt tensioners"},
};
static const J1850Text j1850BcmTypes[] = {{0x01, "Base"}, {0x02, "Mid-line"}, {0x03, "High-line"}};
// The model year character of the VIN.
static const J1850Text j1850VinYears[] = {
    {'W', "1998"}, {'X', "1999"}, {'Y', "2000"}, {'1', "2001"}, {'2', "2002"}, {'3', "2003"}, {'4', "2004"},
    {'5', "2005"},
};
static const J1850Text j1850ParkAssist[] = {{0x01, "Rear, 4 sensors"}, {0x02, "Front and rear, 8 sensors"}};
static const J1850Text j1850Subscriptions[] = {{0x00, "Not activated"}, {0x01, "Active"}, {0x02, "Suspended"}};
static const J1850Text j1850AtcModules[] = {
    {0x01, "Manual temperature control"}, {0x02, "Automatic temperature control, single zone"},
    {0x03, "Automatic temperature control, dual zone"},
};
// Dialog 2's list in its order; the tag is the country byte the body computer stores.
static const J1850Text j1850Countries[] = {
    {0x01, "Germany"}, {0x02, "Mexico"}, {0x03, "Rest of World"}, {0x04, "United States"}, {0x05, "Gulf Coast"},
    {0x06, "Europe"}, {0x07, "Japan"}, {0x08, "Malaysia"}, {0x09, "Indonesia"}, {0x0A, "Australia"},
    {0x0B, "UK"}, {0x0C, "Venezuela"}, {0x0D, "Canada"},
};
static const int j1850CountryCount = sizeof j1850Countries / sizeof j1850Countries[0];
static int j1850CountryPosition = -1;   // as last decoded by LTBodyCountryJNI
static const int j1850CountryDefault = 2;

// Fault texts per family (-1: any module), the code as its two SAE bytes.
struct J1850Fault { int family; int code; const char* text; };
static const J1850Fault j1850Faults[] = {
    {-1, 0xC100, "Lost communication with engine control module"},
    {-1, 0xC121, "Lost communication with ABS control module"},
    {-1, 0xC140, "Lost communication with body control module"},
    {-1, 0xC155, "Lost communication with instrument cluster"},
    {0, 0x4035, "Left front wheel speed sensor circuit"}, {0, 0x4040, "Right front wheel speed sensor circuit"},
    {0, 0x4045, "Left rear wheel speed sensor circuit"}, {0, 0x4050, "Right rear wheel speed sensor circuit"},
    {1, 0x8001, "Driver frontal stage 1 deployment control"}, {1, 0x8002, "Driver frontal stage 2 deployment control"},
    {1, 0x8010, "Passenger frontal stage 1 deployment control"},
    {2, 0x9A23, "Door ajar switch circuit"},
};

#define J1850_COUNT(a) ((int) (sizeof a / sizeof a[0]))

static std::string j1850Lookup(const J1850Text* table, int n, int code) {
    for (int i = 0; i < n; i++)
        if (table[i].code == code) return table[i].text;
    return "Unknown";
}

// The data bytes of a 26 reply: those after the reply code and the two echoed argument bytes,
// without the CRC. Empty when the reply is not a 26 line or too short.
static std::vector<int> j1850Data(const std::string& reply) {
    std::vector<int> b = hexBytes(reply);
    if (b.size() < 7 || b[0] != 0x26) return std::vector<int>();
    return std::vector<int>(b.begin() + 5, b.end() - 1);
}

// "<label><text of the first data byte>", or " " when the reply has no data.
static std::string j1850Table(JNIEnv* env, jstring data, const char* label, const J1850Text* table, int n) {
    std::vector<int> d = j1850Data(str(env, data));
    if (d.empty()) return " ";
    return label + j1850Lookup(table, n, d[0]);
}

#define J1850_TABLE(data, label, table) js(env, j1850Table(env, data, label, table, J1850_COUNT(table)))

// The data bytes from position 'from' on as BCD digits (two digits a byte), " " when none.
static std::string j1850Bcd(const std::string& reply, size_t from, size_t count) {
    std::vector<int> d = j1850Data(reply);
    std::string out;
    for (size_t i = from; i < d.size() && i < from + count; i++) out += hex2(d[i]);
    return out.empty() ? " " : out;
}

// The printable data bytes from position 'from' on as characters, " " when none.
static std::string j1850Ascii(const std::string& reply, size_t from, size_t count) {
    std::vector<int> d = j1850Data(reply);
    std::string out;
    for (size_t i = from; i < d.size() && i < from + count; i++)
        if (d[i] >= 0x20 && d[i] <= 0x7E) out += (char) d[i];
    return out.empty() ? " " : out;
}

// Two data bytes as a version "05.12", " " when short.
static std::string j1850Version(const std::string& reply) {
    std::vector<int> d = j1850Data(reply);
    if (d.size() < 2) return " ";
    char b[16];
    snprintf(b, sizeof b, "%02d.%02d", d[0], d[1]);
    return b;
}

// ---- BT ----
extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_BT_J1850crc(JNIEnv* env, jobject, jintArray values, jint n) {
    if (values == nullptr || n < 1 || n >= env->GetArrayLength(values)) return 0;
    std::vector<jint> v(n + 1);
    env->GetIntArrayRegion(values, 0, n + 1, v.data());
    int crc = 0xFF;
    for (int i = 0; i < n; i++) {
        crc ^= v[i] & 0xFF;
        for (int bit = 0; bit < 8; bit++) crc = (crc & 0x80) ? ((crc << 1) ^ 0x1D) & 0xFF : (crc << 1) & 0xFF;
    }
    return ((crc ^ 0xFF) == (v[n] & 0xFF)) ? 1 : 0;
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_BT_KontrollkoodJNI(JNIEnv* env, jobject) {
    return js(env, hex2(j1850ReplyCode));
}

// ---- Jvark: module choice and request lines ----
extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_Jvark_SalvAkenJNI(JNIEnv* env, jobject, jstring module) {
    std::string name = str(env, module);
    for (int i = 0; i < J1850_COUNT(j1850Modules); i++) {
        if (name == j1850Modules[i].name) {
            j1850Module = i;
            return j1850Modules[i].address;
        }
    }
    return 0;
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_DDFaultReadJNI(JNIEnv* env, jobject, jint command, jstring vehicle, jint index) {
    const J1850Module& module = j1850Modules[j1850Module];
    const J1850Command* c = nullptr;
    for (int i = 0; i < J1850_COUNT(j1850Commands); i++)
        if (j1850Commands[i].command == command) c = &j1850Commands[i];
    if (command == 200) {
        // fault slot 'index' of the module, "" after the last slot
        if (index < 0 || index >= module.faultSlots) return js(env, "");
    } else if (c == nullptr) {
        return js(env, "");
    } else if (c->at != nullptr) {
        std::string at = c->at;
        if (at == "ATRA") at += " " + hex2(module.address);
        return js(env, at);
    }
    std::vector<int> args;
    int mode = 0x22;
    if (command == 200) {
        args = {0x03, index, 0x00};
    } else {
        mode = c->mode;
        args = {c->arg1, c->arg2, 0x00};
        std::vector<int> code = hexBytes(str(env, vehicle));
        if (command == 40) {
            // the signal's PID "XX XX"
            for (size_t i = 0; i < 2 && i < code.size(); i++) args[i] = code[i];
        } else if (command == 415) {
            // the pinion factor from AbsPfSaveJNI, two bytes
            args.pop_back();
            for (size_t i = 0; i < 2; i++) args.push_back(i < code.size() ? code[i] : 0);
        } else if (command == 1000) {
            // the country tag, lowercase hex without padding
            args[2] = (int) strtol(str(env, vehicle).c_str(), nullptr, 16) & 0xFF;
        } else if (command == 1001) {
            // the transmitter number 1..4
            args[1] = atoi(str(env, vehicle).c_str()) & 0xFF;
        }
    }
    j1850ReplyCode = mode + 0x40;
    std::string line = "24 " + hex2(module.address) + " " + hex2(mode);
    for (int a : args) line += " " + hex2(a);
    return js(env, line);
}

// One fault slot reply: "<code> <description>;", "" for an empty slot.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_DDFaultReadVigaJNI(JNIEnv* env, jobject, jstring response, jint) {
    std::vector<int> d = j1850Data(str(env, response));
    if (d.size() < 2 || (d[0] == 0 && d[1] == 0)) return js(env, "");
    int code = (d[0] << 8) | d[1];
    std::string text = "Unknown";
    for (const J1850Fault& f : j1850Faults)
        if (f.code == code && (f.family < 0 || f.family == j1850Modules[j1850Module].family)) text = f.text;
    char b[8];
    snprintf(b, sizeof b, "%c%d%X%02X", "PCBU"[d[0] >> 6], (d[0] >> 4) & 3, d[0] & 0xF, d[1]);
    return js(env, std::string(b) + " " + text + ";");
}

// ---- Jvark: identity decoders ----
// A part number "56044567AB" comes in three pieces: two of BCD digits (Part1, Part2) and the
// letters (Part3), or one byte a reply (PartSingle, PartSingleAscii).
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_Part1JNI(JNIEnv* env, jobject, jstring data) {
    return js(env, j1850Bcd(str(env, data), 0, 3));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_Part2JNI(JNIEnv* env, jobject, jstring data) {
    return js(env, j1850Bcd(str(env, data), 0, 3));
}

// The part number's letter suffix, "AB".
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_Part3JNI(JNIEnv* env, jobject, jstring data) {
    return js(env, j1850Ascii(str(env, data), 0, 3));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_PartSingleJNI(JNIEnv* env, jobject, jstring data) {
    return js(env, j1850Bcd(str(env, data), 0, 1));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_PartSingleAsciiJNI(JNIEnv* env, jobject, jstring data) {
    return js(env, j1850Ascii(str(env, data), 0, 1));
}

// The overhead console answers a word whose low byte is the letter.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_PartSingleAscii1JNI(JNIEnv* env, jobject, jstring data) {
    return js(env, j1850Ascii(str(env, data), 1, 1));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_SoftVerJNI(JNIEnv* env, jobject, jstring data) {
    return js(env, j1850Version(str(env, data)));
}

// Clusters above variant 31: two bytes "05.12".
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_EMCSoftVer1JNI(JNIEnv* env, jobject, jstring data) {
    return js(env, j1850Version(str(env, data)));
}

// Older clusters: one byte, a digit in each half, "2.3".
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_EMCSoftVer2JNI(JNIEnv* env, jobject, jstring data) {
    std::vector<int> d = j1850Data(str(env, data));
    if (d.empty()) return js(env, " ");
    return js(env, std::to_string(d[0] >> 4) + "." + std::to_string(d[0] & 0xF));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_BodyStyleJNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "Body: ", j1850BodyStyles);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_BodyStyleABS1JNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "Body: ", j1850BodyStyles);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_BodyStyleABS2JNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "Drive: ", j1850Drives);
}

// Two BCD bytes, "Year: 2002".
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_ModelYearJNI(JNIEnv* env, jobject, jstring data) {
    std::string year = j1850Bcd(str(env, data), 0, 2);
    return js(env, year.size() == 4 ? "Year: " + year : " ");
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LTRadioSalesCodeJNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "Sales code: ", j1850SalesCodes);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_EmcRegionJNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "Region: ", j1850Regions);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LTOverheadRJNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "Region: ", j1850Regions);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LtHfmCountryJNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "Country: ", j1850Regions);
}

// The hands-free module's code: the language of its voice prompts.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LtHfmCodeJNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "Language: ", j1850Languages);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LtHfmSystemJNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "System: ", j1850HfmSystems);
}

// Bit 0 of the console's configuration byte: exactly "TPM Equipped" when set (state 124 compares it).
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LTOverheadTPMJNI(JNIEnv* env, jobject, jstring data) {
    std::vector<int> d = j1850Data(str(env, data));
    if (d.empty()) return js(env, " ");
    return js(env, (d[0] & 1) ? "TPM Equipped" : "No TPM");
}

// Sensor count and placard pressure.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LTOverheadTPM1JNI(JNIEnv* env, jobject, jstring data) {
    std::vector<int> d = j1850Data(str(env, data));
    if (d.size() < 2) return js(env, " ");
    return js(env, "TPM sensors: " + std::to_string(d[0]) + ", placard " + std::to_string(d[1]) + " psi");
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LTAirbagJNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "Airbags: ", j1850Airbags);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LTBodyBCMJNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "BCM: ", j1850BcmTypes);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LTBodyYearJNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "Year: ", j1850VinYears);
}

// The stored country tag; its list position is kept for BodyCountrycodeJNI.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LTBodyCountryJNI(JNIEnv* env, jobject, jstring data) {
    std::vector<int> d = j1850Data(str(env, data));
    if (d.empty()) return js(env, " ");
    for (int i = 0; i < j1850CountryCount; i++)
        if (j1850Countries[i].code == d[0]) j1850CountryPosition = i;
    return js(env, "Country: " + j1850Lookup(j1850Countries, j1850CountryCount, d[0]));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LtPAMJNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "Park assist: ", j1850ParkAssist);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LtSARJNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "Subscription: ", j1850Subscriptions);
}

// The receiver's serial number, its digits split over two replies.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_LtSAR1JNI(JNIEnv* env, jobject, jstring first, jstring second) {
    std::string a = j1850Bcd(str(env, first), 0, 3);
    std::string b = j1850Bcd(str(env, second), 0, 3);
    if (a == " " || b == " ") return js(env, " ");
    return js(env, "ESN: " + a + b);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_Jvark_ModuleATCJNI(JNIEnv* env, jobject, jstring data) {
    return J1850_TABLE(data, "", j1850AtcModules);
}

// ---- SaadaToast: body computer country ----
extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_SaadaToast_BodyCountrycodeJNI(JNIEnv*, jobject) {
    return j1850CountryPosition >= 0 ? j1850CountryPosition : j1850CountryDefault;
}

// The tag for a list position; no position chosen keeps the stored country.
extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_SaadaToast_BodyCountrycodeTagJNI(JNIEnv*, jobject, jint position) {
    if (position < 0 || position >= j1850CountryCount)
        position = j1850CountryPosition >= 0 ? j1850CountryPosition : j1850CountryDefault;
    return j1850Countries[position].code;
}

// No chain reads the VIN from the body computer.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_SaadaToast_BodyCountrycodeStrJNI(JNIEnv* env, jobject) {
    return js(env, " ");
}

// ---- MootorDiiselTests: ABS pinion factor ----
extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_AbsPFJNI(JNIEnv* env, jobject, jstring reply) {
    std::vector<int> d = j1850Data(str(env, reply));
    return d.size() < 2 ? 0 : (d[0] << 8) | d[1];
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_AbsPfSaveJNI(JNIEnv* env, jobject, jint factor) {
    return js(env, hex2(factor >> 8) + " " + hex2(factor));
}

// ---- MootorDiisel and MootorDiiselTests: the diesel engine over KWP2000 (ISO 14230) ----
// The engine ECU is reached with the header 81 15 F1 (format 81, ECU 15, tester F1), which the
// setup commands 3, 20 and 30 set. Replies are read with headers off, so each starts with its
// positive service byte (request service + 40) or 7F for a negative reply.
//
// The test modes unlock the ECU with securityAccess: 27 01 asks for a two-byte seed
// (67 01 S1 S2), 27 02 K1 K2 sends the key. Step 18 builds the key itself from the raw seed
// reply that step 17 keeps as pid; steps 55, 72, 77 and 92 send the key PihustidEdasiJNI made.

// Request lines that depend on nothing but the command number.
struct EngineCommand {
    int number;
    const char* line;
};

static const EngineCommand engineCommands[] = {
    // Identification: setup, session, unlock, then the identification reads
    {1, "ATZ"},
    {2, "ATSP5"},                 // ISO 14230-4, fast init
    {3, "ATSH 81 15 F1"},
    {4, "ATWM 81 15 F1 3E"},      // keep-alive: testerPresent
    {5, "81"},                    // startCommunication
    {6, "3E"},                    // testerPresent
    {16, "10 92"},                // startDiagnosticSession, extended
    {17, "27 01"},                // requestSeed
    {10, "1A 90"},                // readEcuIdentification: VIN
    {11, "1A 86"},                // readEcuIdentification: ECU identification record
    {12, "21 B0"},                // readDataByLocalIdentifier: odometer record
    {13, "1A 87"},                // readEcuIdentification: spare part number
    // Fault codes: all stored codes by status (mode 1 sends 7 alone)
    {20, "ATSH 81 15 F1"},
    {7, "18 02 FF 00"},
    // Freeze frame: header, then 17 with the code (31)
    {30, "ATSH 81 15 F1"},
    // Fuel correction
    {50, "10 92"},
    {51, "21 40"},                // fuel correction record: engine rpm first
    {52, "31 42"},                // startRoutineByLocalIdentifier: fuel correction
    {53, "33 42"},                // requestRoutineResults
    {54, "27 01"},
    // Cylinder live data and its close
    {56, "21 41"},
    {57, "20"},                   // stopDiagnosticSession
    {58, "10 81"},                // default session
    // Injector classes: read (70-73), write (75-78), close (80, 81)
    {70, "10 92"},
    {71, "27 01"},
    {73, "21 50"},
    {76, "27 01"},
    {78, "21 50"},
    {80, "20"},
    {81, "10 81"},
    // Maximum values: coolant temperature, engine rpm, vehicle speed
    {90, "10 92"},
    {91, "27 01"},
    {93, "21 60"},
    {94, "21 61"},
    {95, "21 62"},
    // Actuator tests start with startCommunication (reply C1 EF 8F)
    {100, "81"},
};

// The actuator tests 101 to 109: inputOutputControlByLocalIdentifier with shortTermAdjustment
// (07) and a two-byte control state (a relay 00 01, a solenoid or the fan its duty in percent).
struct EngineActuator {
    int number;
    int localIdentifier;
    const char* state;
};

static const EngineActuator engineActuators[] = {
    {101, 0x71, "00 32"},         // EGR solenoid
    {102, 0x72, "00 01"},         // cabin/viscous heater relay
    {103, 0x73, "00 01"},         // glow plug relay 1
    {104, 0x74, "00 01"},         // glow plug relay 2
    {105, 0x75, "00 01"},         // A/C control relay
    {106, 0x76, "00 32"},         // swirl solenoid
    {107, 0x77, "00 32"},         // boost pressure control
    {108, 0x78, "00 32"},         // hydraulic radiator fan, low speed
    {109, 0x78, "00 64"},         // hydraulic radiator fan, full speed
};

// The local identifier of the last actuator started, handed back to the ECU by command 110.
static int engineLastActuator = 0x71;

// The key for a seed: the seed rotated left by five bits, XOR 5AA5.
static int engineKey(int seed) {
    return (((seed << 5) | (seed >> 11)) & 0xFFFF) ^ 0x5AA5;
}

// "K1 K2" for a seed reply 67 01 S1 S2, "" for any other reply.
static std::string engineKeyBytes(const std::string& seedReply) {
    std::vector<int> b = hexBytes(seedReply);
    if (b.size() < 4 || b[0] != 0x67) return "";
    int key = engineKey(b[2] * 256 + b[3]);
    return hex2(key >> 8) + " " + hex2(key);
}

static std::string engineTrim(const std::string& s) {
    size_t a = s.find_first_not_of(' ');
    if (a == std::string::npos) return "";
    return s.substr(a, s.find_last_not_of(' ') - a + 1);
}

static std::string engineRequest(int number, const std::string& pid) {
    for (const EngineCommand& c : engineCommands)
        if (c.number == number) return c.line;
    for (const EngineActuator& a : engineActuators)
        if (a.number == number) {
            engineLastActuator = a.localIdentifier;
            return "30 " + hex2(a.localIdentifier) + " 07 " + a.state;
        }
    switch (number) {
        case 18: return engineTrim("27 02 " + engineKeyBytes(pid));
        case 31: return engineTrim("17 " + engineTrim(pid));        // readStatusOfDTC: "01 23 " gives 17 01 23
        case 40: return pid;                                          // live data: the request itself
        case 55:
        case 72:
        case 77:
        case 92: return engineTrim("27 02 " + pid);                  // sendKey
        case 75: return engineTrim("30 50 08 " + pid);               // injector classes, longTermAdjustment
        case 110: return "30 " + hex2(engineLastActuator) + " 00";   // returnControlToECU
    }
    return "";
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_MootorFaultReadDiiselJNI(JNIEnv* env, jobject, jint step, jstring pid) {
    return js(env, engineRequest(step, str(env, pid)));
}

// ---- Decoders ----

// Two bytes from position i as one number, -1 when the reply is too short.
static int engineWord(const std::vector<int>& b, size_t i) {
    return b.size() < i + 2 ? -1 : b[i] * 256 + b[i + 1];
}

// Two bytes from position i as a signed number times 0.01, "" when the reply is too short.
static std::string engineHundredths(const std::vector<int>& b, size_t i, const char* unit) {
    int w = engineWord(b, i);
    if (w < 0) return "";
    return fmt("%.2f", (w >= 0x8000 ? w - 0x10000 : w) * 0.01) + unit;
}

static std::string engineNumber(int n, const char* unit) {
    return n < 0 ? "" : std::to_string(n) + unit;
}

struct EngineFaultText {
    const char* code;
    const char* text;
};

static const EngineFaultText engineFaultTexts[] = {
    {"P0087", "Fuel rail pressure too low"},
    {"P0088", "Fuel rail pressure too high"},
    {"P0100", "Mass air flow sensor circuit"},
    {"P0105", "Boost pressure sensor circuit"},
    {"P0115", "Engine coolant temperature sensor circuit"},
    {"P0120", "Accelerator pedal position sensor circuit"},
    {"P0190", "Fuel rail pressure sensor circuit"},
    {"P0201", "Injector circuit - cylinder 1"},
    {"P0202", "Injector circuit - cylinder 2"},
    {"P0203", "Injector circuit - cylinder 3"},
    {"P0204", "Injector circuit - cylinder 4"},
    {"P0205", "Injector circuit - cylinder 5"},
    {"P0335", "Crankshaft position sensor circuit"},
    {"P0340", "Camshaft position sensor circuit"},
    {"P0380", "Glow plug circuit"},
    {"P0400", "EGR flow malfunction"},
    {"P0401", "EGR flow insufficient"},
    {"P0500", "Vehicle speed sensor"},
    {"P0560", "System voltage"},
};

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_MootorFaultDiiselJNI(JNIEnv* env, jobject, jstring code) {
    std::string c = str(env, code);
    for (const EngineFaultText& f : engineFaultTexts)
        if (c == f.code) return js(env, f.text);
    return js(env, "Unknown");
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_VindekooderJNI(JNIEnv* env, jobject, jstring reply) {
    return js(env, kwpVin(str(env, reply)));
}

// The ECU identification record (5A 86): hardware year and week, software year and week (BCD),
// then the supplier's name in ASCII, padded with spaces.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_MarkJNI(JNIEnv* env, jobject, jstring reply) {
    std::vector<int> b = hexBytes(str(env, reply));
    std::string make;
    for (size_t i = 6; i < b.size() && b[i] != 0; i++) make += (char) b[i];
    make = engineTrim(make);
    return js(env, make.empty() ? " " : make);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_AastaJNI(JNIEnv* env, jobject, jstring reply) {
    std::vector<int> b = hexBytes(str(env, reply));
    return js(env, b.size() < 5 ? " " : "20" + hex2(b[4]));
}

// The odometer record (61 B0): the distance in km in its first three bytes.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_KmJNI(JNIEnv* env, jobject, jstring reply) {
    std::vector<int> b = hexBytes(str(env, reply));
    return js(env, b.size() < 5 ? " " : std::to_string(b[2] * 65536 + b[3] * 256 + b[4]));
}

// The spare part number (5A 87): ten ASCII characters, eight digits and two letters.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_EcmJNI(JNIEnv* env, jobject, jstring reply) {
    std::vector<int> b = hexBytes(str(env, reply));
    if (b.size() < 12) return js(env, " ");
    std::string part;
    for (size_t i = 2; i < 12; i++) part += (char) b[i];
    return js(env, part);
}

// Freeze frame (reply to 17 HH LL): 57 01, the code (2 bytes), its status, then the conditions
// when it was set: frequency counter, engine rpm (2), injected quantity (2, 0.01 mg/stroke),
// coolant temperature (+40), battery voltage (0.1 V). The status holds the storage state in
// bits 5-6 and the fault symptom in bits 0-3.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_FaultSubJNI(JNIEnv* env, jobject, jstring code, jstring reply) {
    static const char* states[] = {"No fault", "Stored, not present", "Maturing", "Present"};
    std::string full = str(env, code);
    std::vector<int> b = hexBytes(str(env, reply));
    if (b.size() < 5 || full != "P" + hex2(b[2]) + hex2(b[3])) return js(env, full);
    return js(env, full + " " + states[(b[4] >> 5) & 3]);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_FaultLisaDefectJNI(JNIEnv* env, jobject, jstring reply) {
    std::vector<int> b = hexBytes(str(env, reply));
    if (b.size() < 5) return js(env, "");
    switch (b[4] & 0x0F) {
        case 0: return js(env, "No symptom");
        case 1: return js(env, "Above maximum threshold");
        case 2: return js(env, "Below minimum threshold");
        case 4: return js(env, "No signal");
        case 8: return js(env, "Invalid signal");
    }
    return js(env, "Unknown");
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_FaultLisaFreqJNI(JNIEnv* env, jobject, jstring reply) {
    std::vector<int> b = hexBytes(str(env, reply));
    return js(env, b.size() < 6 ? "" : std::to_string(b[5]));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_FaultLisaRpmJNI(JNIEnv* env, jobject, jstring reply) {
    return js(env, engineNumber(engineWord(hexBytes(str(env, reply)), 6), " rpm"));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_FaultLisaQtyJNI(JNIEnv* env, jobject, jstring reply) {
    return js(env, engineHundredths(hexBytes(str(env, reply)), 8, " mg/stroke"));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_FaultLisaEctJNI(JNIEnv* env, jobject, jstring reply) {
    std::vector<int> b = hexBytes(str(env, reply));
    return js(env, b.size() < 11 ? "" : std::to_string(b[10] - 40) + " \xC2\xB0" "C");
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_FaultLisaBatteryJNI(JNIEnv* env, jobject, jstring reply) {
    std::vector<int> b = hexBytes(str(env, reply));
    return js(env, b.size() < 12 ? "" : fmt("%.1f V", b[11] * 0.1));
}

// The key for the seed in reply, "K1 K2", the pid of the sendKey command that follows.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_PihustidEdasiJNI(JNIEnv* env, jobject, jstring reply) {
    return js(env, engineKeyBytes(str(env, reply)));
}

extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_Kas7FJNI(JNIEnv* env, jobject, jstring reply) {
    return kwpService(str(env, reply));
}

// The fuel correction record (61 40): engine rpm in its first two bytes, 0 when too short.
extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_MootorDiisel_KasRpmJNI(JNIEnv* env, jobject, jstring reply) {
    int rpm = engineWord(hexBytes(str(env, reply)), 2);
    return rpm < 0 ? 0 : rpm;
}

// ---- MootorDiiselTests ----

// Cylinder live data (61 41): average rpm, the rpm of cylinders 1 to 5, then the fuel
// correction of cylinders 1 to 5 (signed, 0.01 mg/stroke); two bytes each.
static std::string engineCylinderRpm(JNIEnv* env, jstring reply, int cylinder) {
    return engineNumber(engineWord(hexBytes(str(env, reply)), 2 + 2 * cylinder), "");
}

static std::string engineCylinderFuel(JNIEnv* env, jstring reply, int cylinder) {
    return engineHundredths(hexBytes(str(env, reply)), 12 + 2 * cylinder, " mg");
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_AverageRpmJNI(JNIEnv* env, jobject, jstring r) { return js(env, engineCylinderRpm(env, r, 0)); }
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_Cyl1RpmJNI(JNIEnv* env, jobject, jstring r) { return js(env, engineCylinderRpm(env, r, 1)); }
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_Cyl2RpmJNI(JNIEnv* env, jobject, jstring r) { return js(env, engineCylinderRpm(env, r, 2)); }
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_Cyl3RpmJNI(JNIEnv* env, jobject, jstring r) { return js(env, engineCylinderRpm(env, r, 3)); }
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_Cyl4RpmJNI(JNIEnv* env, jobject, jstring r) { return js(env, engineCylinderRpm(env, r, 4)); }
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_Cyl5RpmJNI(JNIEnv* env, jobject, jstring r) { return js(env, engineCylinderRpm(env, r, 5)); }
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_Cyl1FJNI(JNIEnv* env, jobject, jstring r) { return js(env, engineCylinderFuel(env, r, 1)); }
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_Cyl2FJNI(JNIEnv* env, jobject, jstring r) { return js(env, engineCylinderFuel(env, r, 2)); }
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_Cyl3FJNI(JNIEnv* env, jobject, jstring r) { return js(env, engineCylinderFuel(env, r, 3)); }
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_Cyl4FJNI(JNIEnv* env, jobject, jstring r) { return js(env, engineCylinderFuel(env, r, 4)); }
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_Cyl5FJNI(JNIEnv* env, jobject, jstring r) { return js(env, engineCylinderFuel(env, r, 5)); }

// Injector classes (61 50 c1 .. c5): one byte an injector, 0 to 2; -1 when the reply is too short.
static jint engineInjector(JNIEnv* env, jstring reply, size_t injector) {
    std::vector<int> b = hexBytes(str(env, reply));
    return b.size() < 2 + injector ? -1 : b[1 + injector];
}

extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_IL1JNI(JNIEnv* env, jobject, jstring r) { return engineInjector(env, r, 1); }
extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_IL2JNI(JNIEnv* env, jobject, jstring r) { return engineInjector(env, r, 2); }
extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_IL3JNI(JNIEnv* env, jobject, jstring r) { return engineInjector(env, r, 3); }
extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_IL4JNI(JNIEnv* env, jobject, jstring r) { return engineInjector(env, r, 4); }
extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_IL5JNI(JNIEnv* env, jobject, jstring r) { return engineInjector(env, r, 5); }

// The five classes as the data of the injector write (command 75): "c1 c2 c3 c4 c5".
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_ILsaadaJNI(JNIEnv* env, jobject, jint injector1, jint injector2, jint injector3, jint injector4, jint injector5) {
    return js(env, hex2(injector1) + " " + hex2(injector2) + " " + hex2(injector3) + " " + hex2(injector4) + " " + hex2(injector5));
}

// Maximum values (61 60, 61 61, 61 62), two bytes each: coolant temperature in 0.1 K, engine
// rpm, vehicle speed in km/h.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_MaximumValuesTempJNI(JNIEnv* env, jobject, jstring reply) {
    int w = engineWord(hexBytes(str(env, reply)), 2);
    return js(env, w < 0 ? "" : fmt("%.1f \xC2\xB0" "C", w * 0.1 - 273.1));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_MaximumValuesRpmJNI(JNIEnv* env, jobject, jstring reply) {
    return js(env, engineNumber(engineWord(hexBytes(str(env, reply)), 2), ""));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_MootorDiiselTests_MaximumValuesSpeedJNI(JNIEnv* env, jobject, jstring reply) {
    return js(env, engineNumber(engineWord(hexBytes(str(env, reply)), 2), " km/h"));
}

// ---- KaiguKastDiisel: the automatic transmission (KWP2000 over ISO 14230, header 81 20 F1) ----
// Part of native-lib.cpp. Replies are read with headers off, so each starts with its service byte.

// The transmission's own header, set by setup commands 3, 20 and 30.
static const char* gearboxHeader = "ATSH 81 20 F1";

// Byte i of a reply, -1 when the reply is too short.
static int gearboxByte(const std::string& reply, size_t i) {
    std::vector<int> b = hexBytes(reply);
    return i < b.size() ? b[i] : -1;
}

// Byte i of a reply as a decimal number, " " when the reply is too short.
static std::string gearboxNumber(const std::string& reply, size_t i) {
    int v = gearboxByte(reply, i);
    return v < 0 ? " " : std::to_string(v);
}

// The 16-bit value in bytes i and i+1 of a reply in rpm, " " when the reply is too short.
static std::string gearboxRpm(const std::string& reply, size_t i) {
    int hi = gearboxByte(reply, i), lo = gearboxByte(reply, i + 1);
    return hi < 0 || lo < 0 ? " " : fmt("%.0f rpm", hi * 256 + lo);
}

// Byte i of a reply as an entry of names, "Unknown" past the end, " " when the reply is too short.
static std::string gearboxName(const std::string& reply, size_t i, const std::vector<std::string>& names) {
    int v = gearboxByte(reply, i);
    if (v < 0) return " ";
    return (size_t) v < names.size() ? names[v] : "Unknown";
}

// The units digit of a BCD year byte: the caller puts "200" in front of it.
static std::string gearboxYear(const std::string& reply, size_t i) {
    int v = gearboxByte(reply, i);
    return v < 0 ? " " : std::to_string(v & 0x0F);
}

// The request line of each command number. The reply awaited at step N answers command N.
// Mode 2: 1-6 setup, 10 VIN, 11 identification. Mode 3: 20 setup, 7 fault list (mode 1 sends 7
// alone). Mode 4: 30 setup, 31 status and environment data of the fault code in type ("07 40 ").
// Mode 5: 40 is the live-data request line in type. Modes 13 and 14: 100 start communication,
// 101-103 routines (reset adaptives, store adaptives, solenoid test), 104 stops the solenoid
// test, 105/106 park lockout solenoid on/off, 107 hands it back, 111 default session, 112 VIN.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_GearBoxFaultReadDiiselJNI(JNIEnv* env, jobject, jint step, jstring type) {
    std::string line;
    switch (step) {
        case 1: line = "ATZ"; break;
        case 2: line = "ATSP5"; break;
        case 3: case 20: case 30: line = gearboxHeader; break;
        case 4: line = "ATWM 81 20 F1 3E"; break;
        case 5: case 100: line = "81"; break;
        case 6: case 111: line = "10 81"; break;
        case 7: line = "18 02 FF 00"; break;
        case 10: case 112: line = "1A 90"; break;
        case 11: line = "1A 87"; break;
        case 31:
            line = "17";
            for (int b : hexBytes(str(env, type))) line += " " + hex2(b);
            break;
        case 40: line = str(env, type); break;
        case 101: line = "31 31"; break;
        case 102: line = "31 32"; break;
        case 103: line = "31 33"; break;
        case 104: line = "32 33"; break;
        case 105: line = "30 10 07 01"; break;
        case 106: line = "30 10 07 00"; break;
        case 107: line = "30 10 00"; break;
    }
    return js(env, line);
}

// Fault texts of the automatic transmission.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_GearBoxFaultDiiselJNI(JNIEnv* env, jobject, jstring faultCode) {
    static const char* const faults[][2] = {
        {"P0700", "Transmission Control System Malfunction"},
        {"P0705", "Transmission Range Sensor Circuit Malfunction"},
        {"P0710", "Transmission Fluid Temperature Sensor Circuit Malfunction"},
        {"P0715", "Input/Turbine Speed Sensor Circuit Malfunction"},
        {"P0720", "Output Speed Sensor Circuit Malfunction"},
        {"P0730", "Incorrect Gear Ratio"},
        {"P0740", "Torque Converter Clutch Circuit Malfunction"},
        {"P0743", "Torque Converter Clutch Circuit Electrical"},
        {"P0748", "Pressure Control Solenoid Electrical"},
        {"P0750", "Shift Solenoid A Malfunction"},
        {"P0755", "Shift Solenoid B Malfunction"},
        {"P0760", "Shift Solenoid C Malfunction"},
    };
    std::string code = str(env, faultCode);
    for (const auto& f : faults)
        if (code == f[0]) return js(env, f[1]);
    return js(env, "Unknown");
}

// 127 for a negative reply (7F), else the reply's service byte.
extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_Kas7FJNI(JNIEnv* env, jobject, jstring antwoord) {
    return kwpService(str(env, antwoord));
}

// The VIN of a 5A 90 reply.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_VindekooderJNI(JNIEnv* env, jobject, jstring antwoord) {
    return js(env, kwpVin(str(env, antwoord)));
}

// Identification (5A 87): bytes 2-11 the part number in ASCII, shown as "52108 327AC", then the
// BCD hardware year and week, the software year and week.
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_PartJNI(JNIEnv* env, jobject, jstring antwoord) {
    std::vector<int> b = hexBytes(str(env, antwoord));
    if (b.size() < 12) return js(env, " ");
    std::string part;
    for (size_t i = 2; i < 12; i++) {
        if (i == 7) part += ' ';
        if (b[i] > 32 && b[i] < 127) part += (char) b[i];
    }
    return js(env, part);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_HwJNI(JNIEnv* env, jobject, jstring antwoord) {
    return js(env, gearboxYear(str(env, antwoord), 12));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_SwJNI(JNIEnv* env, jobject, jstring antwoord) {
    return js(env, gearboxYear(str(env, antwoord), 14));
}

// Status and environment data of one fault (57 01 DTC DTC status ...): byte 5 error counter,
// 6 warm cycles, 7 drive cycles, 8 shift lever position, 9 park interlock solenoid, 10 actual
// gear, 11 target gear, 12 calculated gear, 13-14 engine rpm, 15-16 turbine rpm, 17 battery
// (0.1 V).
extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_ErrorCountJNI(JNIEnv* env, jobject, jstring kastCode) {
    return js(env, gearboxNumber(str(env, kastCode), 5));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_WcJNI(JNIEnv* env, jobject, jstring kastCode) {
    return js(env, gearboxNumber(str(env, kastCode), 6));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_DcJNI(JNIEnv* env, jobject, jstring kastCode) {
    return js(env, gearboxNumber(str(env, kastCode), 7));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_FaultLisaSLPJNI(JNIEnv* env, jobject, jstring kastCode) {
    return js(env, gearboxName(str(env, kastCode), 8, {"P", "R", "N", "D", "4", "3", "2", "1"}));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_FaultLisaPISJNI(JNIEnv* env, jobject, jstring kastCode) {
    return js(env, gearboxName(str(env, kastCode), 9, {"Off", "On"}));
}

static const std::vector<std::string> gearboxGears = {"N", "1", "2", "3", "4", "5", "R1", "R2"};

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_FaultLisaAGJNI(JNIEnv* env, jobject, jstring kastCode) {
    return js(env, gearboxName(str(env, kastCode), 10, gearboxGears));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_FaultLisaTGJNI(JNIEnv* env, jobject, jstring kastCode) {
    return js(env, gearboxName(str(env, kastCode), 11, gearboxGears));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_FaultLisaCGJNI(JNIEnv* env, jobject, jstring kastCode) {
    return js(env, gearboxName(str(env, kastCode), 12, gearboxGears));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_FaultLisaRpmJNI(JNIEnv* env, jobject, jstring kastCode) {
    return js(env, gearboxRpm(str(env, kastCode), 13));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_FaultLisaRpmTurbJNI(JNIEnv* env, jobject, jstring kastCode) {
    return js(env, gearboxRpm(str(env, kastCode), 15));
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_KaiguKastDiisel_FaultLisaBatteryJNI(JNIEnv* env, jobject, jstring kastCode) {
    int v = gearboxByte(str(env, kastCode), 17);
    return js(env, v < 0 ? " " : fmt("%.1f V", v / 10.0));
}

// ---- LiveData: the signal table of each module and the value parser ----
// One row a signal. The group key is the request the worker polls: for the J1850 modules a
// two-byte PID "XX XX" (reply 26 <addr> 62 XX XX d1 d2 ... CRC, data from byte 5, the CRC last);
// for Engine/EngineII and Transmission/TransmissionII the whole KWP request line (reply
// 61 XX d1 d2 ..., headers off, data from byte 2). Signals sharing a key come from one reply.
// Byte position is the index in hexBytes(reply); the value is raw * factor + offset, shown with
// the decimals of its code (0 to 3). Code 4 is a text signal: On when the bit of the mask held
// in factor is set in the byte, else Off.
struct LiveDataSignal {
    const char* module;
    const char* name;
    const char* groupKey;
    int position;
    int count;
    double factor;
    double offset;
    const char* unit;
    int decimals;
};

static const LiveDataSignal liveDataSignals[] = {
    {"ABS", "Left front wheel speed", "01 10", 5, 2, 0.1, 0, "km/h", 1},
    {"ABS", "Right front wheel speed", "01 11", 5, 2, 0.1, 0, "km/h", 1},
    {"ABS", "Left rear wheel speed", "01 12", 5, 2, 0.1, 0, "km/h", 1},
    {"ABS", "Right rear wheel speed", "01 13", 5, 2, 0.1, 0, "km/h", 1},
    {"ABSII", "Brake switch", "01 20", 5, 1, 0x01, 0, "", 4},
    {"ABSII", "Pump motor", "01 20", 5, 1, 0x02, 0, "", 4},
    {"ABSII", "Battery voltage", "01 21", 5, 1, 0.1, 0, "V", 1},
    {"ABSII", "Vehicle speed", "01 22", 5, 1, 1, 0, "km/h", 0},
    {"AdjustablePedalModule", "Pedal position", "02 10", 5, 2, 0.1, 0, "mm", 1},
    {"AdjustablePedalModule", "Position sensor voltage", "02 11", 5, 1, 0.02, 0, "V", 2},
    {"AdjustablePedalModule", "Forward switch", "02 12", 5, 1, 0x01, 0, "", 4},
    {"AdjustablePedalModule", "Rearward switch", "02 12", 5, 1, 0x02, 0, "", 4},
    {"AdjustablePedalModuleII", "Memory position 1", "02 20", 5, 2, 0.1, 0, "mm", 1},
    {"AdjustablePedalModuleII", "Memory position 2", "02 21", 5, 2, 0.1, 0, "mm", 1},
    {"AdjustablePedalModuleII", "Battery voltage", "02 22", 5, 1, 0.1, 0, "V", 1},
    {"BodyComputer", "Battery voltage", "03 10", 5, 1, 0.1, 0, "V", 1},
    {"BodyComputer", "Driver door ajar", "03 11", 5, 1, 0x01, 0, "", 4},
    {"BodyComputer", "Passenger door ajar", "03 11", 5, 1, 0x02, 0, "", 4},
    {"BodyComputer", "Liftgate ajar", "03 11", 5, 1, 0x04, 0, "", 4},
    {"BodyComputer", "Ambient temperature", "03 12", 5, 1, 1, -40, "\xC2\xB0" "C", 0},
    {"BodyComputerII", "Fuel level", "03 20", 5, 1, 0.4, 0, "%", 0},
    {"BodyComputerII", "Panel dimming level", "03 21", 5, 1, 0.4, 0, "%", 0},
    {"BodyComputerII", "Headlamp switch", "03 22", 5, 1, 0x01, 0, "", 4},
    {"BodyComputerII", "Ignition run", "03 22", 5, 1, 0x02, 0, "", 4},
    {"DriverDoor", "Window up switch", "04 10", 5, 1, 0x01, 0, "", 4},
    {"DriverDoor", "Window down switch", "04 10", 5, 1, 0x02, 0, "", 4},
    {"DriverDoor", "Lock switch", "04 10", 5, 1, 0x04, 0, "", 4},
    {"DriverDoor", "Battery voltage", "04 11", 5, 1, 0.1, 0, "V", 1},
    {"DriverDoorII", "Mirror horizontal position", "04 20", 5, 1, 0.02, 0, "V", 2},
    {"DriverDoorII", "Mirror vertical position", "04 20", 6, 1, 0.02, 0, "V", 2},
    {"DriverDoorII", "Window motor", "04 21", 5, 1, 0x01, 0, "", 4},
    {"PassengerDoor", "Window up switch", "05 10", 5, 1, 0x01, 0, "", 4},
    {"PassengerDoor", "Window down switch", "05 10", 5, 1, 0x02, 0, "", 4},
    {"PassengerDoor", "Lock switch", "05 10", 5, 1, 0x04, 0, "", 4},
    {"PassengerDoor", "Battery voltage", "05 11", 5, 1, 0.1, 0, "V", 1},
    {"PassengerDoorII", "Mirror horizontal position", "05 20", 5, 1, 0.02, 0, "V", 2},
    {"PassengerDoorII", "Mirror vertical position", "05 20", 6, 1, 0.02, 0, "V", 2},
    {"PassengerDoorII", "Window motor", "05 21", 5, 1, 0x01, 0, "", 4},
    {"HandsFreeModule", "Battery voltage", "06 10", 5, 1, 0.1, 0, "V", 1},
    {"HandsFreeModule", "Phone connected", "06 11", 5, 1, 0x01, 0, "", 4},
    {"HandsFreeModule", "Voice button", "06 11", 5, 1, 0x02, 0, "", 4},
    {"OverheadConsole", "Ambient temperature", "07 10", 5, 1, 1, -40, "\xC2\xB0" "C", 0},
    {"OverheadConsole", "Compass heading", "07 11", 5, 2, 1, 0, "deg", 0},
    {"OverheadConsole", "Battery voltage", "07 12", 5, 1, 0.1, 0, "V", 1},
    {"OverheadConsoleII", "Average fuel economy", "07 20", 5, 2, 0.1, 0, "l/100km", 1},
    {"OverheadConsoleII", "Distance to empty", "07 21", 5, 2, 1, 0, "km", 0},
    {"OverheadConsoleII", "Trip distance", "07 22", 5, 2, 0.1, 0, "km", 1},
    {"ParkAssistModule", "Left outer distance", "08 10", 5, 1, 1, 0, "cm", 0},
    {"ParkAssistModule", "Left inner distance", "08 10", 6, 1, 1, 0, "cm", 0},
    {"ParkAssistModule", "Right inner distance", "08 10", 7, 1, 1, 0, "cm", 0},
    {"ParkAssistModule", "Right outer distance", "08 11", 5, 1, 1, 0, "cm", 0},
    {"ParkAssistModuleII", "Reverse gear", "08 20", 5, 1, 0x01, 0, "", 4},
    {"ParkAssistModuleII", "Disable switch", "08 20", 5, 1, 0x02, 0, "", 4},
    {"ParkAssistModuleII", "Battery voltage", "08 21", 5, 1, 0.1, 0, "V", 1},
    {"ShifterLeverII", "Brake switch", "09 20", 5, 1, 0x01, 0, "", 4},
    {"ShifterLeverII", "Shift lock solenoid", "09 20", 5, 1, 0x02, 0, "", 4},
    {"ShifterLeverII", "Battery voltage", "09 21", 5, 1, 0.1, 0, "V", 1},
    {"SKIMII", "Valid key", "0A 20", 5, 1, 0x01, 0, "", 4},
    {"SKIMII", "Keys programmed", "0A 21", 5, 1, 1, 0, "", 0},
    {"SKIMII", "Battery voltage", "0A 22", 5, 1, 0.1, 0, "V", 1},
    {"VTSS", "Armed", "0B 10", 5, 1, 0x01, 0, "", 4},
    {"VTSS", "Hood ajar", "0B 10", 5, 1, 0x02, 0, "", 4},
    {"VTSS", "Intrusion", "0B 10", 5, 1, 0x04, 0, "", 4},
    {"VTSS", "Battery voltage", "0B 11", 5, 1, 0.1, 0, "V", 1},
    {"Engine", "Engine rpm", "21 12", 2, 2, 1, 0, "rpm", 0},
    {"Engine", "Coolant temperature", "21 12", 4, 1, 1, -40, "\xC2\xB0" "C", 0},
    {"Engine", "Boost pressure", "21 20", 2, 2, 1, 0, "mbar", 0},
    {"Engine", "Battery voltage", "21 20", 4, 1, 0.1, 0, "V", 1},
    {"EngineII", "Rail pressure", "21 22", 2, 2, 0.1, 0, "bar", 1},
    {"EngineII", "Injected quantity", "21 22", 4, 2, 0.01, 0, "mg/stroke", 2},
    {"EngineII", "Pressure regulator current", "21 22", 6, 2, 0.001, 0, "A", 3},
    {"EngineII", "Fuel pump relay", "21 22", 8, 1, 0x01, 0, "", 4},
    {"EngineII", "Fuel temperature", "21 22", 9, 1, 1, -40, "\xC2\xB0" "C", 0},
    {"EngineII", "Vehicle speed", "21 24", 2, 1, 1, 0, "km/h", 0},
    {"EngineII", "Air mass", "21 24", 3, 2, 0.1, 0, "mg/stroke", 1},
    {"Transmission", "Transmission temperature", "21 30", 2, 1, 1, -40, "\xC2\xB0" "C", 0},
    {"Transmission", "Turbine speed", "21 30", 3, 2, 1, 0, "rpm", 0},
    {"Transmission", "Output speed", "21 30", 5, 2, 1, 0, "rpm", 0},
    {"Transmission", "Selected gear", "21 31", 2, 1, 1, 0, "", 0},
    {"TransmissionII", "Line pressure", "21 32", 2, 2, 1, 0, "mbar", 0},
    {"TransmissionII", "Solenoid supply voltage", "21 32", 4, 1, 0.1, 0, "V", 1},
    {"TransmissionII", "Converter slip", "21 33", 2, 2, 1, 0, "rpm", 0},
    {"TransmissionII", "Brake switch", "21 33", 4, 1, 0x01, 0, "", 4},
};

// What TagasiJNI last parsed, for TagasiYhikJNI, TagasiLFJNI and TagasiMisJNI.
static std::string liveDataUnit = "";
static double liveDataNumber = 0;
static int liveDataDecimals = 0;

// Row i of the module (counting that module's rows only), or nullptr past its last signal.
static const LiveDataSignal* liveDataSignal(const std::string& module, int i) {
    int n = 0;
    for (const LiveDataSignal& s : liveDataSignals) {
        if (module != s.module) continue;
        if (n == i) return &s;
        if (++n >= 64) break;
    }
    return nullptr;
}

extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_LiveData_PaljuJNI(JNIEnv* env, jclass, jstring module) {
    std::string m = str(env, module);
    int n = 0;
    while (n < 64 && liveDataSignal(m, n) != nullptr) n++;
    return n;
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_LiveData_NamesJNI(JNIEnv* env, jclass, jstring module, jint i) {
    const LiveDataSignal* s = liveDataSignal(str(env, module), i);
    return js(env, s ? s->name : "Unknown");
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_LiveData_KoodJNI(JNIEnv* env, jclass, jstring module, jint i) {
    const LiveDataSignal* s = liveDataSignal(str(env, module), i);
    return js(env, s ? s->groupKey : " ");
}

// The display string of signal s in reply: value and unit, or " " when the reply is not a
// positive answer (62 at byte 2 for J1850, 61 first for KWP) or too short for the signal's bytes
// (the J1850 CRC is not data). The unit and decimals code are kept even then, the number only
// when parsed.
static std::string liveDataParse(const LiveDataSignal& s, const std::string& reply) {
    static const char* formats[] = {"%.0f", "%.1f", "%.2f", "%.3f"};
    liveDataUnit = s.unit[0] ? std::string(" (") + s.unit + ")" : "";
    liveDataDecimals = s.decimals;
    std::vector<int> b = hexBytes(reply);
    bool kwp = strncmp(s.module, "Engine", 6) == 0 || strncmp(s.module, "Transmission", 12) == 0;
    size_t dataEnd = kwp ? b.size() : (b.empty() ? 0 : b.size() - 1);
    if ((size_t) (s.position + s.count) > dataEnd || b[kwp ? 0 : 2] != (kwp ? 0x61 : 0x62)) return " ";
    int raw = s.count == 2 ? b[s.position] * 256 + b[s.position + 1] : b[s.position];
    if (s.decimals == 4) {
        liveDataNumber = (raw & (int) s.factor) != 0 ? 1 : 0;
        return liveDataNumber != 0 ? "On" : "Off";
    }
    liveDataNumber = raw * s.factor + s.offset;
    std::string value = fmt(formats[s.decimals], liveDataNumber);
    return s.unit[0] ? value + " " + s.unit : value;
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_LiveData_TagasiJNI(JNIEnv* env, jclass, jstring module, jstring reply, jint i) {
    const LiveDataSignal* s = liveDataSignal(str(env, module), i);
    return js(env, s ? liveDataParse(*s, str(env, reply)) : " ");
}

extern "C" JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagPro_LiveData_TagasiYhikJNI(JNIEnv* env, jclass) {
    return js(env, liveDataUnit);
}

extern "C" JNIEXPORT jdouble JNICALL Java_com_jalderel_WJdiagPro_LiveData_TagasiLFJNI(JNIEnv*, jclass) {
    return liveDataNumber;
}

extern "C" JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagPro_LiveData_TagasiMisJNI(JNIEnv*, jclass) {
    return liveDataDecimals;
}
