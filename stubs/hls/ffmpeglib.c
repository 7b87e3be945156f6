/* Stand-in for the native libffmpeglib: loaded before libhls, it holds nothing, since libhls
 * hands the work to Debian's ffmpeg/ffprobe programs. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
