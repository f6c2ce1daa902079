/*
 * Stand-in for the native ffmpeg library libvideokit-19.so behind
 * jp.co.tellelio.android.videokit.VideoKit: the four natives run Debian's ffmpeg binary.
 * argv[0] is replaced by the binary, stdin is /dev/null (a command without -y cannot hang),
 * stdout goes to stderr, no other descriptor of the JVM is passed on, and the call blocks in
 * waitpid and returns ffmpeg's exit status.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

#define FFMPEG_BINARY "/usr/bin/ffmpeg"

typedef struct command {
    int argc;
    char **argv;
    struct command *next;
} command;

static pthread_mutex_t queue_lock = PTHREAD_MUTEX_INITIALIZER;
static command *queue_head = NULL;
static command *queue_tail = NULL;
static int queue_size = 0;

static command *command_new(JNIEnv *env, jobjectArray args) {
    jsize n = args == NULL ? 0 : (*env)->GetArrayLength(env, args);
    command *cmd = calloc(1, sizeof(command));
    cmd->argc = n;
    cmd->argv = calloc(n + 2, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *chars = s == NULL ? "" : (*env)->GetStringUTFChars(env, s, NULL);
        cmd->argv[i] = strdup(chars);
        if (s != NULL) {
            (*env)->ReleaseStringUTFChars(env, s, chars);
            (*env)->DeleteLocalRef(env, s);
        }
    }
    return cmd;
}

static void command_free(command *cmd) {
    for (int i = 0; i < cmd->argc; i++) {
        free(cmd->argv[i]);
    }
    free(cmd->argv);
    free(cmd);
}

/* The command's last argument is its output file. */
static const char *command_output(const command *cmd) {
    return cmd->argc > 0 ? cmd->argv[cmd->argc - 1] : NULL;
}

static int command_run(const command *cmd) {
    char **argv = calloc(cmd->argc + 2, sizeof(char *));
    argv[0] = FFMPEG_BINARY;
    for (int i = 1; i < cmd->argc; i++) {
        argv[i] = cmd->argv[i];
    }
    pid_t pid = fork();
    if (pid == 0) {
        int fd = open("/dev/null", O_RDONLY);
        if (fd >= 0) {
            dup2(fd, 0);
        }
        dup2(2, 1);
#ifdef SYS_close_range
        /* ffmpeg keeps none of the JVM's descriptors. */
        syscall(SYS_close_range, 3, ~0U, 0);
#endif
        sigset_t all;
        sigemptyset(&all);
        sigprocmask(SIG_SETMASK, &all, NULL);
        execv(FFMPEG_BINARY, argv);
        _exit(127);
    }
    free(argv);
    if (pid < 0) {
        return -1;
    }
    int status = 0;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) {
            return -1;
        }
    }
    if (WIFEXITED(status)) {
        return WEXITSTATUS(status);
    }
    return 128 + WTERMSIG(status);
}

JNIEXPORT jint JNICALL
Java_jp_co_tellelio_android_videokit_VideoKit_runJNI(JNIEnv *env, jobject thiz, jobjectArray args) {
    command *cmd = command_new(env, args);
    int ret = command_run(cmd);
    command_free(cmd);
    return ret;
}

JNIEXPORT jint JNICALL
Java_jp_co_tellelio_android_videokit_VideoKit_addJNI(JNIEnv *env, jobject thiz, jobjectArray args) {
    command *cmd = command_new(env, args);
    pthread_mutex_lock(&queue_lock);
    if (queue_tail == NULL) {
        queue_head = cmd;
    } else {
        queue_tail->next = cmd;
    }
    queue_tail = cmd;
    int size = ++queue_size;
    pthread_mutex_unlock(&queue_lock);
    return size;
}

JNIEXPORT jint JNICALL
Java_jp_co_tellelio_android_videokit_VideoKit_getQueueSizeJNI(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&queue_lock);
    int size = queue_size;
    pthread_mutex_unlock(&queue_lock);
    return size;
}

/*
 * Runs the queued commands in order, calls progressJNI(execId, exitCode, remaining, output)
 * after each and finishJNI(execId, lastOutput) once. Returns the last command's exit status.
 */
JNIEXPORT jint JNICALL
Java_jp_co_tellelio_android_videokit_VideoKit_executeJNI(JNIEnv *env, jobject thiz, jint execId) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID progress = (*env)->GetMethodID(env, cls, "progressJNI", "(IIILjava/lang/String;)V");
    jmethodID finish = (*env)->GetMethodID(env, cls, "finishJNI", "(ILjava/lang/String;)V");
    if (progress == NULL || finish == NULL) {
        return -1;
    }
    int ret = 0;
    char *last_output = NULL;
    for (;;) {
        pthread_mutex_lock(&queue_lock);
        command *cmd = queue_head;
        if (cmd != NULL) {
            queue_head = cmd->next;
            if (queue_head == NULL) {
                queue_tail = NULL;
            }
            queue_size--;
        }
        int remaining = queue_size;
        pthread_mutex_unlock(&queue_lock);
        if (cmd == NULL) {
            break;
        }
        ret = command_run(cmd);
        const char *output = command_output(cmd);
        free(last_output);
        last_output = output == NULL ? NULL : strdup(output);
        command_free(cmd);
        jstring path = last_output == NULL ? NULL : (*env)->NewStringUTF(env, last_output);
        (*env)->CallVoidMethod(env, thiz, progress, execId, ret, remaining, path);
        if (path != NULL) {
            (*env)->DeleteLocalRef(env, path);
        }
        if ((*env)->ExceptionCheck(env)) {
            free(last_output);
            return ret;
        }
    }
    jstring path = last_output == NULL ? NULL : (*env)->NewStringUTF(env, last_output);
    free(last_output);
    (*env)->CallVoidMethod(env, thiz, finish, execId, path);
    return ret;
}
