/*
 * Stand-in for the terminal's libk21power.so (JNI natives of com.evretec.k21gpio.K21GpioController),
 * written for this project. It drives no hardware: GPIO values and directions are plain state in
 * this library; the charge LED, USB OTG and the P990 keys only answer done. The K21's power line
 * (X990K21PowerOn, HI96K21PowerOn, P990K21PowerOn, or GPIO 0x5f on A9/i80) is written to the
 * file that the Java system property "k21.power" names (default target/k21-power) as
 * "<on 0/1> <count of power-ons>", so that the K21 stand-in (k21stub.K21Device) sees it switched
 * off and booting again.
 * Results: 0 = done (HI96K21PowerOn: 1 = done, as the terminal's library answers).
 */
#include <jni.h>
#include <stdio.h>

#define FN(name) Java_com_evretec_k21gpio_K21GpioController_##name
#define K21_POWER_GPIO 0x5f

static int gpio_value[256];
static int gpio_dir[256];
static int k21_on = 1;
static int k21_boots = 0;

/* Records the K21's power line and writes it where the K21 stand-in reads it. */
static int k21_power(JNIEnv *env, int onoff) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring path = (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
			(*env)->NewStringUTF(env, "k21.power"), (*env)->NewStringUTF(env, "target/k21-power"));
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	if (onoff && !k21_on) {
		k21_boots++;
	}
	k21_on = onoff ? 1 : 0;
	FILE *f = fopen(p, "w");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (f == NULL) {
		return -1;
	}
	fprintf(f, "%d %d\n", k21_on, k21_boots);
	fclose(f);
	return 0;
}

static int gpio(int addr) {
	return addr & 0xff;
}

JNIEXPORT jint JNICALL FN(X990K21PowerOn)(JNIEnv *env, jobject self, jint onoff) {
	return k21_power(env, onoff);
}

JNIEXPORT jint JNICALL FN(X990SetGpioValue)(JNIEnv *env, jobject self, jint addr, jint value) {
	gpio_value[gpio(addr)] = value;
	if (gpio(addr) == K21_POWER_GPIO) {
		return k21_power(env, value);
	}
	return 0;
}

JNIEXPORT jint JNICALL FN(X990GetGpioValue)(JNIEnv *env, jobject self, jint addr) {
	return gpio_value[gpio(addr)];
}

JNIEXPORT jint JNICALL FN(X990GetGpioDir)(JNIEnv *env, jobject self, jint addr) {
	return gpio_dir[gpio(addr)];
}

JNIEXPORT jint JNICALL FN(X990SetGpioDir)(JNIEnv *env, jobject self, jint addr, jint dir, jint value) {
	gpio_dir[gpio(addr)] = dir;
	if (dir == 1) {
		gpio_value[gpio(addr)] = value;
	}
	return 0;
}

JNIEXPORT jint JNICALL FN(HI96K21PowerOn)(JNIEnv *env, jobject self, jint onoff) {
	return k21_power(env, onoff) == 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(HI96GetTPRST)(JNIEnv *env, jobject self) {
	return 0;
}

JNIEXPORT jint JNICALL FN(HI96GetTPINT)(JNIEnv *env, jobject self) {
	return 0;
}

JNIEXPORT jint JNICALL FN(HI96GetInputValue)(JNIEnv *env, jobject self) {
	return 0;
}

JNIEXPORT jint JNICALL FN(ChargeLedOnOff)(JNIEnv *env, jobject self, jint onoff) {
	return 0;
}

JNIEXPORT jint JNICALL FN(UsbOTGEn)(JNIEnv *env, jobject self, jint onoff) {
	return 0;
}

JNIEXPORT jint JNICALL FN(P990K21PowerOn)(JNIEnv *env, jobject self, jint onoff) {
	return k21_power(env, onoff);
}

JNIEXPORT jint JNICALL FN(P990K21Download)(JNIEnv *env, jobject self, jint onoff) {
	return 0;
}

JNIEXPORT jint JNICALL FN(P990KeyAppSwitch)(JNIEnv *env, jobject self, jint onoff) {
	return 0;
}

JNIEXPORT jint JNICALL FN(P990KeyHome)(JNIEnv *env, jobject self, jint onoff) {
	return 0;
}

JNIEXPORT jint JNICALL FN(P990KeyBack)(JNIEnv *env, jobject self, jint onoff) {
	return 0;
}

JNIEXPORT jint JNICALL FN(P990KeyFunc)(JNIEnv *env, jobject self, jint onoff) {
	return 0;
}

JNIEXPORT jint JNICALL FN(P990KeyCamera)(JNIEnv *env, jobject self, jint onoff) {
	return 0;
}

JNIEXPORT jint JNICALL FN(P990KeyVolup)(JNIEnv *env, jobject self, jint onoff) {
	return 0;
}

JNIEXPORT jint JNICALL FN(P990KeyScan)(JNIEnv *env, jobject self, jint onoff) {
	return 0;
}
