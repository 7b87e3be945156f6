/* Stand-in for the native libhls: the JNI natives of HttpLiveStreamingManager, handing the work
 * to Debian's ffmpeg (live HLS segmenting) and ffprobe (codec, duration, start time). */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include <sys/wait.h>

#define FN(name) Java_com_lge_tv_nfcservice_hls_manager_HttpLiveStreamingManager_##name

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t ended = PTHREAD_COND_INITIALIZER;
static char playlist[PATH_MAX];
static pid_t ffmpeg_pid;
static int stopping;

/* Runs argv without a shell, stdin and stdout on /dev/null unless out_fd is given. */
static pid_t spawn(char *const argv[], int out_fd)
{
	posix_spawn_file_actions_t fa;
	posix_spawnattr_t attr;
	sigset_t set;
	pid_t pid;

	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
	if (out_fd >= 0)
		posix_spawn_file_actions_adddup2(&fa, out_fd, 1);
	else
		posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
	posix_spawn_file_actions_addclosefrom_np(&fa, 3);
	posix_spawnattr_init(&attr);
	sigemptyset(&set);
	posix_spawnattr_setsigmask(&attr, &set);
	sigaddset(&set, SIGTERM);
	sigaddset(&set, SIGINT);
	sigaddset(&set, SIGPIPE);
	posix_spawnattr_setsigdefault(&attr, &set);
	posix_spawnattr_setflags(&attr, POSIX_SPAWN_SETSIGMASK | POSIX_SPAWN_SETSIGDEF);
	if (posix_spawnp(&pid, argv[0], &fa, &attr, argv, environ) != 0)
		pid = -1;
	posix_spawn_file_actions_destroy(&fa);
	posix_spawnattr_destroy(&attr);
	return pid;
}

static int reap(pid_t pid)
{
	int status;

	while (waitpid(pid, &status, 0) < 0)
		if (errno != EINTR)
			return -1;
	return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

/* ffprobe FILE with the given entries; its output in out. Returns its exit status or -1. */
static int probe(JNIEnv *env, jstring jfile, const char *entries, char *out, size_t size)
{
	const char *file;
	int fds[2];
	size_t len = 0;
	ssize_t n;
	pid_t pid;

	if (jfile == NULL || pipe2(fds, O_CLOEXEC) < 0)
		return -1;
	file = (*env)->GetStringUTFChars(env, jfile, NULL);
	char *argv[] = { "ffprobe", "-v", "error", "-show_entries", (char *) entries,
			"-of", "csv=p=0", (char *) file, NULL };
	pid = spawn(argv, fds[1]);
	(*env)->ReleaseStringUTFChars(env, jfile, file);
	close(fds[1]);
	while (pid > 0 && len < size - 1) {
		n = read(fds[0], out + len, size - 1 - len);
		if (n > 0)
			len += n;
		else if (n == 0 || errno != EINTR)
			break;
	}
	out[len] = '\0';
	close(fds[0]);
	return pid > 0 ? reap(pid) : -1;
}

static int probe_ms(JNIEnv *env, jstring jfile, const char *entries)
{
	char out[256], *end;
	double value;

	if (probe(env, jfile, entries, out, sizeof(out)) != 0)
		return -1;
	value = strtod(out, &end);
	return end == out ? -1 : (int) (value * 1000);
}

/* The current playlist's text, or -1 when there is none. */
static int read_playlist(char *buf, size_t size)
{
	char path[PATH_MAX];
	size_t len;
	FILE *f;

	pthread_mutex_lock(&lock);
	strcpy(path, playlist);
	pthread_mutex_unlock(&lock);
	if (path[0] == '\0' || (f = fopen(path, "r")) == NULL)
		return -1;
	len = fread(buf, 1, size - 1, f);
	buf[len] = '\0';
	fclose(f);
	return 0;
}

static int signal_ffmpeg(int sig)
{
	int result = -1;

	pthread_mutex_lock(&lock);
	if (ffmpeg_pid > 0)
		result = kill(ffmpeg_pid, sig);
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT void JNICALL FN(JNIPrepareHls)(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	playlist[0] = '\0';
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(JNIIsPrepareHls)(JNIEnv *env, jobject obj)
{
	char buf[8192];

	return read_playlist(buf, sizeof(buf)) == 0 && strstr(buf, "#EXTINF") != NULL;
}

JNIEXPORT jint JNICALL FN(JNIStartHls)(JNIEnv *env, jobject obj, jstring jfile, jstring jurl,
		jstring jprefix, jstring jdir, jint startTime, jint listMaxNumber, jint duration)
{
	char ss[16], hls_time[16], list_size[16], base[2 * PATH_MAX], segment[PATH_MAX], m3u8[PATH_MAX];
	const char *file, *url, *prefix, *dir, *slash;
	int status, stopped;
	pid_t pid;
	siginfo_t info;

	file = (*env)->GetStringUTFChars(env, jfile, NULL);
	url = (*env)->GetStringUTFChars(env, jurl, NULL);
	prefix = (*env)->GetStringUTFChars(env, jprefix, NULL);
	dir = (*env)->GetStringUTFChars(env, jdir, NULL);
	slash = dir[0] != '\0' && dir[strlen(dir) - 1] == '/' ? "" : "/";
	snprintf(ss, sizeof(ss), "%d", startTime);
	snprintf(hls_time, sizeof(hls_time), "%d", duration);
	snprintf(list_size, sizeof(list_size), "%d", listMaxNumber);
	snprintf(base, sizeof(base), "%s%s%s", url, dir, slash);
	snprintf(segment, sizeof(segment), "%s%s%s-%%d.ts", dir, slash, prefix);
	snprintf(m3u8, sizeof(m3u8), "%s%s%s.m3u8", dir, slash, prefix);
	char *argv[] = { "ffmpeg", "-nostdin", "-loglevel", "error", "-re", "-ss", ss,
			"-i", (char *) file, "-map", "0:v:0", "-map", "0:a:0?", "-c", "copy",
			"-bsf:v", "h264_mp4toannexb", "-f", "hls", "-hls_time", hls_time,
			"-hls_list_size", list_size, "-hls_flags", "delete_segments",
			"-hls_base_url", base, "-hls_segment_filename", segment, "-start_number", "0",
			m3u8, NULL };

	pthread_mutex_lock(&lock);
	pid = -1;
	if (ffmpeg_pid == 0) {
		unlink(m3u8);
		pid = spawn(argv, -1);
		if (pid > 0) {
			ffmpeg_pid = pid;
			stopping = 0;
			strcpy(playlist, m3u8);
		}
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jfile, file);
	(*env)->ReleaseStringUTFChars(env, jurl, url);
	(*env)->ReleaseStringUTFChars(env, jprefix, prefix);
	(*env)->ReleaseStringUTFChars(env, jdir, dir);
	if (pid < 0)
		return -1;

	/* wait without reaping, so no signal reaches a reused pid */
	while (waitid(P_PID, pid, &info, WEXITED | WNOWAIT) < 0 && errno == EINTR)
		;
	pthread_mutex_lock(&lock);
	ffmpeg_pid = 0;
	stopped = stopping;
	pthread_cond_broadcast(&ended);
	pthread_mutex_unlock(&lock);
	status = reap(pid);
	return stopped ? 0 : status;
}

JNIEXPORT jint JNICALL FN(JNIResumeHls)(JNIEnv *env, jobject obj)
{
	return signal_ffmpeg(SIGCONT);
}

JNIEXPORT jint JNICALL FN(JNIPauseHls)(JNIEnv *env, jobject obj)
{
	return signal_ffmpeg(SIGSTOP);
}

JNIEXPORT jint JNICALL FN(JNIStopHls)(JNIEnv *env, jobject obj)
{
	int result = -1;
	pid_t pid;

	pthread_mutex_lock(&lock);
	if ((pid = ffmpeg_pid) > 0) {
		stopping = 1;
		kill(pid, SIGCONT);
		result = kill(pid, SIGTERM);
		/* returns once the stream has ended, so a start may follow at once */
		while (ffmpeg_pid == pid)
			pthread_cond_wait(&ended, &lock);
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL FN(JNIGetRemoveFileIndex)(JNIEnv *env, jobject obj)
{
	char buf[8192], *sequence;

	if (read_playlist(buf, sizeof(buf)) != 0
			|| (sequence = strstr(buf, "#EXT-X-MEDIA-SEQUENCE:")) == NULL)
		return -1;
	return atoi(sequence + strlen("#EXT-X-MEDIA-SEQUENCE:")) - 1;
}

JNIEXPORT jint JNICALL FN(JNICheckSupportedCodecInHls)(JNIEnv *env, jobject obj, jstring jfile)
{
	char out[4096], *line, *type, *save;
	int video = 0, audio = 0, supported = 1;

	if (probe(env, jfile, "stream=codec_name,codec_type", out, sizeof(out)) != 0)
		return -1;
	for (line = strtok_r(out, "\n", &save); line != NULL; line = strtok_r(NULL, "\n", &save)) {
		if ((type = strchr(line, ',')) == NULL)
			continue;
		*type++ = '\0';
		if (strncmp(type, "video", 5) == 0 && video++ == 0)
			supported &= strcmp(line, "h264") == 0;
		else if (strncmp(type, "audio", 5) == 0 && audio++ == 0)
			supported &= strcmp(line, "aac") == 0 || strcmp(line, "mp3") == 0;
	}
	return video > 0 && supported ? 0 : 1;
}

JNIEXPORT jint JNICALL FN(JNIGetDuration)(JNIEnv *env, jobject obj, jstring jfile)
{
	return probe_ms(env, jfile, "format=duration");
}

JNIEXPORT jint JNICALL FN(JNIGetStartTime)(JNIEnv *env, jobject obj, jstring jfile)
{
	return probe_ms(env, jfile, "format=start_time");
}
