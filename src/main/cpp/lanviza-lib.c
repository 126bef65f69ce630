// Native side of com.lanviza.modules.crash.NativeCrashHandler: installs signal handlers that turn a
// crash inside the whitelisted libraries into a tombstone for reportNativeCrash(info, tombstone).
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <elf.h>
#include <limits.h>
#include <link.h>
#include <signal.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <fcntl.h>
#include <ucontext.h>
#include <unistd.h>
#include <unwind.h>
#include <sys/prctl.h>
#include <sys/syscall.h>
#include <sys/utsname.h>

#define OK 0
#define ALREADY_INITIALIZED 1
#define ERROR_DURING_SIGNAL_HANDLER 2
#define SIGNAL_COUNT 5
#define MAX_FRAMES 64

static const int handledSignals[SIGNAL_COUNT] = {SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGABRT};
static struct sigaction oldActions[SIGNAL_COUNT];
static volatile int initialized;
static char whitelistPrefix[PATH_MAX];
static JavaVM *javaVm;
static jclass handlerClass;
static jmethodID reportNativeCrash;

static char tombstone[65536];
static size_t tombstoneLength;

#if defined(__aarch64__)
#define ABI "arm64"
#define FAULT_PC(uc) ((uintptr_t) (uc)->uc_mcontext.pc)
#elif defined(__x86_64__)
#define ABI "x86_64"
#define FAULT_PC(uc) ((uintptr_t) (uc)->uc_mcontext.gregs[REG_RIP])
#else
#error "unsupported architecture"
#endif

static void append(const char *format, ...) {
    va_list args;
    va_start(args, format);
    int n = vsnprintf(tombstone + tombstoneLength, sizeof(tombstone) - tombstoneLength, format, args);
    va_end(args);
    // vsnprintf counts what did not fit too: the length stops at the last byte of the buffer
    if (n > 0) {
        tombstoneLength += (size_t) n;
        if (tombstoneLength > sizeof(tombstone) - 1) {
            tombstoneLength = sizeof(tombstone) - 1;
        }
    }
}

static int signalIndex(int sig) {
    for (int i = 0; i < SIGNAL_COUNT; i++) {
        if (handledSignals[i] == sig) {
            return i;
        }
    }
    return -1;
}

static void restoreHandlers(void) {
    for (int i = 0; i < SIGNAL_COUNT; i++) {
        sigaction(handledSignals[i], &oldActions[i], NULL);
    }
    initialized = 0;
}

static void forward(int sig, siginfo_t *info, void *context) {
    struct sigaction *old = &oldActions[signalIndex(sig)];
    if (old->sa_flags & SA_SIGINFO) {
        old->sa_sigaction(sig, info, context);
    } else if (old->sa_handler == SIG_DFL) {
        sigaction(sig, old, NULL);
        raise(sig);
    } else if (old->sa_handler != SIG_IGN) {
        old->sa_handler(sig);
    }
}

static const char *signalName(int sig) {
    switch (sig) {
        case SIGSEGV: return "SIGSEGV";
        case SIGBUS: return "SIGBUS";
        case SIGFPE: return "SIGFPE";
        case SIGILL: return "SIGILL";
        case SIGABRT: return "SIGABRT";
        default: return "?";
    }
}

static const char *codeName(int sig, int code) {
    if (code == SI_USER) return "SI_USER";
    if (code == SI_TKILL) return "SI_TKILL";
    switch (sig) {
        case SIGSEGV: return code == SEGV_MAPERR ? "SEGV_MAPERR" : code == SEGV_ACCERR ? "SEGV_ACCERR" : "?";
        case SIGBUS: return code == BUS_ADRALN ? "BUS_ADRALN" : code == BUS_ADRERR ? "BUS_ADRERR" : "?";
        case SIGFPE: return code == FPE_INTDIV ? "FPE_INTDIV" : code == FPE_FLTDIV ? "FPE_FLTDIV" : "?";
        case SIGILL: return code == ILL_ILLOPC ? "ILL_ILLOPC" : "?";
        default: return "?";
    }
}

// The 40 hex digits of the GNU build id in the ELF object loaded at base, or "" without one.
static void buildId(const void *base, char *out) {
    out[0] = '\0';
    const ElfW(Ehdr) *header = base;
    if (base == NULL || memcmp(header->e_ident, ELFMAG, SELFMAG) != 0) {
        return;
    }
    const ElfW(Phdr) *phdr = (const ElfW(Phdr) *) ((const char *) base + header->e_phoff);
    for (int i = 0; i < header->e_phnum; i++) {
        if (phdr[i].p_type != PT_NOTE) {
            continue;
        }
        const char *note = (const char *) base + phdr[i].p_vaddr;
        const char *end = note + phdr[i].p_memsz;
        while (note + sizeof(ElfW(Nhdr)) <= end) {
            const ElfW(Nhdr) *nhdr = (const ElfW(Nhdr) *) note;
            const unsigned char *desc = (const unsigned char *) note + sizeof(ElfW(Nhdr)) + ((nhdr->n_namesz + 3) & ~3u);
            if (nhdr->n_type == NT_GNU_BUILD_ID && nhdr->n_descsz == 20) {
                for (int j = 0; j < 20; j++) {
                    sprintf(out + 2 * j, "%02x", desc[j]);
                }
                return;
            }
            note = (const char *) desc + ((nhdr->n_descsz + 3) & ~3u);
        }
    }
}

static void appendFrame(int number, uintptr_t pc) {
    Dl_info dl;
    if (!dladdr((void *) pc, &dl) || dl.dli_fname == NULL) {
        append("    #%02d pc %016lx  <unknown> ??\n", number, (unsigned long) pc);
        return;
    }
    char id[41];
    buildId(dl.dli_fbase, id);
    append("    #%02d pc %016lx  %s ", number, (unsigned long) (pc - (uintptr_t) dl.dli_fbase), dl.dli_fname);
    if (dl.dli_sname != NULL) {
        append("%s+%lu", dl.dli_sname, (unsigned long) (pc - (uintptr_t) dl.dli_saddr));
    } else {
        append("??");
    }
    append(id[0] ? " %s\n" : "\n", id);
}

struct unwindState {
    uintptr_t faultPc;
    int found;
    int frames;
};

static _Unwind_Reason_Code unwindFrame(struct _Unwind_Context *context, void *arg) {
    struct unwindState *state = arg;
    uintptr_t pc = _Unwind_GetIP(context);
    if (!state->found) {
        // frames of the handler itself come first: the backtrace starts at the faulting pc
        state->found = pc == state->faultPc;
        return _URC_NO_REASON;
    }
    if (pc == 0 || state->frames >= MAX_FRAMES) {
        return _URC_END_OF_STACK;
    }
    appendFrame(state->frames++, pc);
    return _URC_NO_REASON;
}

static void appendRegisters(const ucontext_t *uc) {
#if defined(__aarch64__)
    for (int i = 0; i < 31; i++) {
        append(i % 4 == 0 ? "    x%-2d %016lx" : "  x%-2d %016lx", i, (unsigned long) uc->uc_mcontext.regs[i]);
        if (i % 4 == 3) append("\n");
    }
    append("\n    sp  %016lx  pc  %016lx  pst %016lx\n", (unsigned long) uc->uc_mcontext.sp,
           (unsigned long) uc->uc_mcontext.pc, (unsigned long) uc->uc_mcontext.pstate);
#else
    static const char *names[] = {"rax", "rbx", "rcx", "rdx", "rsi", "rdi", "r8", "r9", "r10", "r11", "r12",
                                  "r13", "r14", "r15", "rbp", "rsp", "rip"};
    static const int indices[] = {REG_RAX, REG_RBX, REG_RCX, REG_RDX, REG_RSI, REG_RDI, REG_R8, REG_R9, REG_R10,
                                  REG_R11, REG_R12, REG_R13, REG_R14, REG_R15, REG_RBP, REG_RSP, REG_RIP};
    for (int i = 0; i < 17; i++) {
        append(i % 4 == 0 ? "    %-3s %016lx" : "  %-3s %016lx", names[i], (unsigned long) uc->uc_mcontext.gregs[indices[i]]);
        if (i % 4 == 3 || i == 16) append("\n");
    }
#endif
}

static void writeTombstone(int sig, siginfo_t *info, const ucontext_t *uc, char *signalLine, size_t signalLineSize) {
    struct utsname system;
    char threadName[17] = "";
    char processName[256] = "";
    uname(&system);
    prctl(PR_GET_NAME, threadName, 0, 0, 0);
    int fd = open("/proc/self/cmdline", O_RDONLY);
    if (fd >= 0) {
        ssize_t n = read(fd, processName, sizeof(processName) - 1);
        processName[n > 0 ? n : 0] = '\0';
        close(fd);
    }
    snprintf(signalLine, signalLineSize, "signal %d (%s), code %d (%s), fault addr 0x%016lx", sig, signalName(sig),
             info->si_code, codeName(sig, info->si_code), (unsigned long) info->si_addr);

    tombstoneLength = 0;
    append("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n");
    append("Build fingerprint: '%s/%s/%s'\n", system.sysname, system.release, system.machine);
    append("Revision: '0'\n");
    append("ABI: '%s'\n", ABI);
    append("pid: %d, tid: %ld, name: %s  >>> %s <<<\n", getpid(), (long) syscall(SYS_gettid), threadName, processName);
    append("%s\n", signalLine);
    appendRegisters(uc);
    append("\nbacktrace:\n");
    uintptr_t faultPc = FAULT_PC(uc);
    appendFrame(0, faultPc);
    struct unwindState state = {faultPc, 0, 1};
    _Unwind_Backtrace(unwindFrame, &state);
}

static void crashHandler(int sig, siginfo_t *info, void *context) {
    ucontext_t *uc = context;
    Dl_info dl;
    if (!initialized || !dladdr((void *) FAULT_PC(uc), &dl) || dl.dli_fname == NULL
            || strncmp(dl.dli_fname, whitelistPrefix, strlen(whitelistPrefix)) != 0) {
        forward(sig, info, context);
        return;
    }
    restoreHandlers();
    sigset_t faultSignals;
    sigemptyset(&faultSignals);
    for (int i = 0; i < SIGNAL_COUNT; i++) {
        sigaddset(&faultSignals, handledSignals[i]);
    }
    pthread_sigmask(SIG_UNBLOCK, &faultSignals, NULL);

    char signalLine[256];
    writeTombstone(sig, info, uc, signalLine, sizeof(signalLine));

    JNIEnv *env = NULL;
    if ((*javaVm)->GetEnv(javaVm, (void **) &env, JNI_VERSION_1_6) != JNI_OK
            && (*javaVm)->AttachCurrentThread(javaVm, (void **) &env, NULL) != JNI_OK) {
        return;
    }
    jstring jInfo = (*env)->NewStringUTF(env, signalLine);
    jstring jTombstone = (*env)->NewStringUTF(env, tombstone);
    (*env)->CallStaticVoidMethod(env, handlerClass, reportNativeCrash, jInfo, jTombstone);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    // returning repeats the fault, which the previous handler now takes
}

JNIEXPORT jint JNICALL
Java_com_lanviza_modules_crash_NativeCrashHandler_initialize(JNIEnv *env, jclass clazz, jstring prefix) {
    if (initialized) {
        return ALREADY_INITIALIZED;
    }
    (*env)->GetJavaVM(env, &javaVm);
    if (handlerClass != NULL) {
        (*env)->DeleteGlobalRef(env, handlerClass);
    }
    handlerClass = (*env)->NewGlobalRef(env, clazz);
    reportNativeCrash = (*env)->GetStaticMethodID(env, clazz, "reportNativeCrash", "(Ljava/lang/String;Ljava/lang/String;)V");
    const char *chars = (*env)->GetStringUTFChars(env, prefix, NULL);
    snprintf(whitelistPrefix, sizeof(whitelistPrefix), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, prefix, chars);

    struct sigaction action;
    memset(&action, 0, sizeof(action));
    sigemptyset(&action.sa_mask);
    action.sa_sigaction = crashHandler;
    action.sa_flags = SA_SIGINFO | SA_RESTART;
    for (int i = 0; i < SIGNAL_COUNT; i++) {
        if (sigaction(handledSignals[i], &action, &oldActions[i]) != 0) {
            while (--i >= 0) {
                sigaction(handledSignals[i], &oldActions[i], NULL);
            }
            return ERROR_DURING_SIGNAL_HANDLER;
        }
    }
    initialized = 1;
    return OK;
}

JNIEXPORT jboolean JNICALL
Java_com_lanviza_modules_crash_NativeCrashHandler_deinitialize(JNIEnv *env, jclass clazz) {
    if (!initialized) {
        return JNI_FALSE;
    }
    restoreHandlers();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_lanviza_modules_crash_NativeCrashHandler_crashIntentionally(JNIEnv *env, jclass clazz) {
    volatile int *volatile pointer = NULL;
    *pointer = 42;
}
