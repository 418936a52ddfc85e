/*
 * Stand-in for the native engine, which is not rebuilt here: a small JNI library that lets the Java
 * shell in org.mm.flake run for real. Every native of mm_flake_activity, mm_flake_context and
 * mm_flake_surface is registered in JNI_OnLoad. native_alloc hands out a fresh record that the
 * other natives find through the Java object's d_impl; setters store, getters give back; the text
 * calls keep a small edit buffer; on_timewait waits at most one display frame unless woken. Every
 * event it receives is reported as one android.util.Log line under the tag "mm_engine".
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct record
{
	pthread_mutex_t mutex;
	pthread_cond_t cond;
	int wake;
	long updates;
	long timewaits;
	/* objects (strings, Surface, AssetManager) are kept as global references */
	jobject application_name, package_name, root_resources_path, shader_cache_folder;
	jobject internal_files_directory, internal_cache_directory, external_files_directory, external_cache_directory;
	jobject render_system_name, target_language, language_directory, render_window_name;
	jobject asset_manager, surface_impl;
	jlong flake_activity, main_flake_surface, context_handler;
	jdouble window_size[2], canvas_size[2];
	jdouble frame_zoom_factor, logical_frequency, display_frequency;
	jfloat language_version;
	jint max_texture_size;
	jboolean is_support_preserve_context, current_gl_context;
	/* edit buffer: text, caret and selection */
	jchar *text;
	jint length, caret, left, right;
} record;

static void engine_log(JNIEnv *env, const char *format, ...)
{
	char message[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof(message), format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "mm_engine");
	jstring text = (*env)->NewStringUTF(env, message);
	(*env)->CallStaticIntMethod(env, log, i, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass c = (*env)->GetObjectClass(env, obj);
	jfieldID f = (*env)->GetFieldID(env, c, name, sig);
	(*env)->DeleteLocalRef(env, c);
	return f;
}

static record *rec(JNIEnv *env, jobject obj)
{
	return (record *)(intptr_t)(*env)->GetLongField(env, obj, field(env, obj, "d_impl", "J"));
}

#define GET_I(o, n) (*env)->GetIntField(env, o, field(env, o, n, "I"))
#define GET_J(o, n) (*env)->GetLongField(env, o, field(env, o, n, "J"))
#define GET_D(o, n) (*env)->GetDoubleField(env, o, field(env, o, n, "D"))
#define GET_F(o, n) (*env)->GetFloatField(env, o, field(env, o, n, "F"))

static const char *chars(JNIEnv *env, jstring s, char *buffer, size_t size)
{
	buffer[0] = 0;
	if (NULL != s)
	{
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buffer, size, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
	return buffer;
}

static void store(JNIEnv *env, jobject *slot, jobject v)
{
	if (NULL != *slot)
	{
		(*env)->DeleteGlobalRef(env, *slot);
	}
	*slot = NULL == v ? NULL : (*env)->NewGlobalRef(env, v);
}

static jdoubleArray pair(JNIEnv *env, const jdouble *v)
{
	jdoubleArray a = (*env)->NewDoubleArray(env, 2);
	(*env)->SetDoubleArrayRegion(env, a, 0, 2, v);
	return a;
}

static void store_pair(JNIEnv *env, jdouble *slot, jdoubleArray v)
{
	if (NULL != v && 2 <= (*env)->GetArrayLength(env, v))
	{
		(*env)->GetDoubleArrayRegion(env, v, 0, 2, slot);
	}
}

/* lifecycle of a record, for all three classes */

static jlong native_alloc(JNIEnv *env, jobject obj)
{
	record *r = calloc(1, sizeof(record));
	pthread_mutex_init(&r->mutex, NULL);
	pthread_cond_init(&r->cond, NULL);
	r->frame_zoom_factor = 1.0;
	r->display_frequency = 60.0;
	return (jlong)(intptr_t)r;
}

static void native_dealloc(JNIEnv *env, jobject obj, jlong impl)
{
	record *r = (record *)(intptr_t)impl;
	jobject *objects[] = { &r->application_name, &r->package_name, &r->root_resources_path, &r->shader_cache_folder,
		&r->internal_files_directory, &r->internal_cache_directory, &r->external_files_directory,
		&r->external_cache_directory, &r->render_system_name, &r->target_language, &r->language_directory,
		&r->render_window_name, &r->asset_manager, &r->surface_impl };
	for (size_t i = 0; i < sizeof(objects) / sizeof(objects[0]); ++i)
	{
		store(env, objects[i], NULL);
	}
	pthread_cond_destroy(&r->cond);
	pthread_mutex_destroy(&r->mutex);
	free(r->text);
	free(r);
}

#define EVENT(name) \
	static void name(JNIEnv *env, jobject obj) { engine_log(env, #name); }

/* init and destroy name their owner: mm_flake_activity, mm_flake_context or mm_flake_surface */
static void owner_event(JNIEnv *env, jobject obj, const char *what)
{
	jclass c = (*env)->GetObjectClass(env, obj);
	jclass k = (*env)->GetObjectClass(env, c);
	jstring name = (*env)->CallObjectMethod(env, c, (*env)->GetMethodID(env, k, "getSimpleName", "()Ljava/lang/String;"));
	char b[128];
	engine_log(env, "%s %s", what, chars(env, name, b, sizeof(b)));
}

static void native_init(JNIEnv *env, jobject obj) { owner_event(env, obj, "native_init"); }
static void native_destroy(JNIEnv *env, jobject obj) { owner_event(env, obj, "native_destroy"); }

EVENT(native_start)
EVENT(native_interrupt)
EVENT(native_shutdown)
EVENT(native_join)
EVENT(native_assembled_context)
EVENT(native_dismantle_context)
EVENT(native_on_enter_background)
EVENT(native_on_enter_foreground)
EVENT(native_on_surface_impl_acquire)
EVENT(native_on_surface_impl_release)
EVENT(native_on_invalidate)

#define OBJECT(name) \
	static void native_set_##name(JNIEnv *env, jobject obj, jobject v) { store(env, &rec(env, obj)->name, v); } \
	static jobject native_get_##name(JNIEnv *env, jobject obj) \
	{ \
		jobject v = rec(env, obj)->name; \
		return NULL == v ? NULL : (*env)->NewLocalRef(env, v); \
	}
#define VALUE(name, type) \
	static void native_set_##name(JNIEnv *env, jobject obj, type v) { rec(env, obj)->name = v; } \
	static type native_get_##name(JNIEnv *env, jobject obj) { return rec(env, obj)->name; }
#define PAIR(name) \
	static void native_set_##name(JNIEnv *env, jobject obj, jdoubleArray v) { store_pair(env, rec(env, obj)->name, v); } \
	static jdoubleArray native_get_##name(JNIEnv *env, jobject obj) { return pair(env, rec(env, obj)->name); }

OBJECT(application_name)
OBJECT(package_name)
OBJECT(root_resources_path)
OBJECT(shader_cache_folder)
OBJECT(internal_files_directory)
OBJECT(internal_cache_directory)
OBJECT(external_files_directory)
OBJECT(external_cache_directory)
OBJECT(render_system_name)
OBJECT(target_language)
OBJECT(language_directory)
OBJECT(render_window_name)
OBJECT(asset_manager)
OBJECT(surface_impl)
VALUE(flake_activity, jlong)
VALUE(main_flake_surface, jlong)
VALUE(context_handler, jlong)
VALUE(frame_zoom_factor, jdouble)
VALUE(logical_frequency, jdouble)
VALUE(display_frequency, jdouble)
VALUE(language_version, jfloat)
VALUE(max_texture_size, jint)
VALUE(is_support_preserve_context, jboolean)
VALUE(current_gl_context, jboolean)
PAIR(window_size)
PAIR(canvas_size)

/* settings with no getter, assets and plugins: reported */

#define SETTING_I(name) \
	static void name(JNIEnv *env, jobject obj, jint v) { engine_log(env, #name " %d", v); }
#define SETTING_S(name) \
	static void name(JNIEnv *env, jobject obj, jstring v) \
	{ \
		char b[512]; \
		engine_log(env, #name " %s", chars(env, v, b, sizeof(b))); \
	}
#define SETTING_J(name) \
	static void name(JNIEnv *env, jobject obj, jlong v) { engine_log(env, #name " %lld", (long long)v); }

SETTING_I(native_assign_logger_level)
SETTING_I(native_assign_logger_is_console)
SETTING_I(native_assign_logger_is_immediately)
SETTING_S(native_assign_logger_file_name)
SETTING_S(native_assign_logger_path)
SETTING_S(native_assign_plugin_folder)
SETTING_S(native_assign_dynlib_folder)
SETTING_S(native_acquire_plugin_feature)
SETTING_S(native_release_plugin_feature)
SETTING_S(native_acquire_dynlib_feature)
SETTING_S(native_release_dynlib_feature)
SETTING_J(native_acquire_flake_surface)
SETTING_J(native_release_flake_surface)

static void native_assign_assets_root(JNIEnv *env, jobject obj, jint type, jstring folder, jstring base)
{
	char f[512], b[128];
	engine_log(env, "native_assign_assets_root %d %s %s", type, chars(env, folder, f, sizeof(f)), chars(env, base, b, sizeof(b)));
}

static void native_acquire_assets(JNIEnv *env, jobject obj, jint type, jstring name, jstring path, jstring base)
{
	char n[256], p[512], b[128];
	engine_log(env, "native_acquire_assets %d %s %s %s", type, chars(env, name, n, sizeof(n)),
		chars(env, path, p, sizeof(p)), chars(env, base, b, sizeof(b)));
}

static void native_release_assets(JNIEnv *env, jobject obj, jint type, jstring name)
{
	char n[256];
	engine_log(env, "native_release_assets %d %s", type, chars(env, name, n, sizeof(n)));
}

/* frame loop */

static void thread_log(JNIEnv *env, const char *what, long count)
{
	jclass c = (*env)->FindClass(env, "java/lang/Thread");
	jobject t = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "currentThread", "()Ljava/lang/Thread;"));
	jstring name = (*env)->CallObjectMethod(env, t, (*env)->GetMethodID(env, c, "getName", "()Ljava/lang/String;"));
	char b[256];
	engine_log(env, "%s %ld on %s", what, count, chars(env, name, b, sizeof(b)));
}

/* the first frame is reported with the thread it ran on */
static void native_on_update(JNIEnv *env, jobject obj)
{
	if (1 == ++rec(env, obj)->updates)
	{
		thread_log(env, "native_on_update", 1);
	}
}

static void native_on_timewait(JNIEnv *env, jobject obj)
{
	record *r = rec(env, obj);
	double frequency = 0 < r->display_frequency ? r->display_frequency : 60.0;
	long nsec = (long)(1000000000.0 / frequency);
	struct timespec deadline;
	clock_gettime(CLOCK_REALTIME, &deadline);
	deadline.tv_sec += (deadline.tv_nsec + nsec) / 1000000000L;
	deadline.tv_nsec = (deadline.tv_nsec + nsec) % 1000000000L;
	pthread_mutex_lock(&r->mutex);
	while (!r->wake && 0 == pthread_cond_timedwait(&r->cond, &r->mutex, &deadline))
	{
	}
	r->wake = 0;
	pthread_mutex_unlock(&r->mutex);
	if (1 == ++r->timewaits)
	{
		thread_log(env, "native_on_timewait", 1);
	}
}

static void native_on_timewake(JNIEnv *env, jobject obj)
{
	record *r = rec(env, obj);
	pthread_mutex_lock(&r->mutex);
	r->wake = 1;
	pthread_cond_signal(&r->cond);
	pthread_mutex_unlock(&r->mutex);
}

static void native_on_logical_one_frame(JNIEnv *env, jobject obj, jdouble interval)
{
}

static void native_on_display_one_frame(JNIEnv *env, jobject obj, jdouble interval)
{
}

/* platform events */

static void native_on_battery_changed(JNIEnv *env, jobject obj, jobject c)
{
	char t[128];
	jstring technology = (*env)->GetObjectField(env, c, field(env, c, "technology", "Ljava/lang/String;"));
	engine_log(env, "native_on_battery_changed technology=%s voltage=%d health=%d level=%d scale=%d pluged=%d status=%d temperature=%d",
		chars(env, technology, t, sizeof(t)), GET_I(c, "voltage"), GET_I(c, "health"), GET_I(c, "level"), GET_I(c, "scale"),
		GET_I(c, "pluged"), GET_I(c, "status"), GET_I(c, "temperature"));
}

static void native_on_location_changed(JNIEnv *env, jobject obj, jobject c)
{
	engine_log(env, "native_on_location_changed accuracy=%g latitude=%g longitude=%g altitude=%g timestamp=%lld",
		GET_F(c, "accuracy"), GET_D(c, "latitude"), GET_D(c, "longitude"), GET_D(c, "altitude"),
		(long long)GET_J(c, "timestamp"));
}

static void native_on_sensor_changed(JNIEnv *env, jobject obj, jobject c)
{
	char v[512] = "";
	jfloatArray values = (*env)->GetObjectField(env, c, field(env, c, "values", "[F"));
	jsize n = NULL == values ? 0 : (*env)->GetArrayLength(env, values);
	for (jsize i = 0; i < n && i < 16; ++i)
	{
		jfloat f;
		(*env)->GetFloatArrayRegion(env, values, i, 1, &f);
		snprintf(v + strlen(v), sizeof(v) - strlen(v), " %g", f);
	}
	engine_log(env, "native_on_sensor_changed type=%d accuracy=%d timestamp=%lld values=%s", GET_I(c, "type"),
		GET_I(c, "accuracy"), (long long)GET_J(c, "timestamp"), v);
}

static void native_on_signal_changed(JNIEnv *env, jobject obj, jobject c)
{
	engine_log(env, "native_on_signal_changed dbm=%d level=%d", GET_I(c, "dbm"), GET_I(c, "level"));
}

static void native_on_orientation_changed(JNIEnv *env, jobject obj, jobject c)
{
	engine_log(env, "native_on_orientation_changed orientation=%d", GET_I(c, "orientation"));
}

/* surface events */

static void native_on_window_size_changed(JNIEnv *env, jobject obj, jint w, jint h)
{
	record *r = rec(env, obj);
	r->window_size[0] = w;
	r->window_size[1] = h;
	engine_log(env, "native_on_window_size_changed %d %d", w, h);
}

static void native_on_canvas_size_changed(JNIEnv *env, jobject obj, jint w, jint h)
{
	record *r = rec(env, obj);
	r->canvas_size[0] = w;
	r->canvas_size[1] = h;
	engine_log(env, "native_on_canvas_size_changed %d %d", w, h);
}

static void key_event(JNIEnv *env, jobject obj, jobject c, const char *what)
{
	record *r = rec(env, obj);
	jint key = GET_I(c, "key"), text = GET_I(c, "text");
	engine_log(env, "%s key=%d text=%d", what, key, text);
	/* backspace deletes the character before the caret */
	if (0 == strcmp(what, "native_on_key_pressed") && (14 == key || 8 == text) && 0 < r->caret)
	{
		memmove(r->text + r->caret - 1, r->text + r->caret, (r->length - r->caret) * sizeof(jchar));
		--r->length;
		r->left = r->right = --r->caret;
	}
}

static void native_on_key_pressed(JNIEnv *env, jobject obj, jobject c) { key_event(env, obj, c, "native_on_key_pressed"); }
static void native_on_key_release(JNIEnv *env, jobject obj, jobject c) { key_event(env, obj, c, "native_on_key_release"); }
static void native_on_surface_system_keys(JNIEnv *env, jobject obj, jobject c) { key_event(env, obj, c, "native_on_surface_system_keys"); }

static void touchs(JNIEnv *env, jobject c, const char *what)
{
	char b[900];
	jint size = GET_I(c, "size");
	jobjectArray array = (*env)->GetObjectField(env, c, field(env, c, "touchs", "[Lorg/mm/flake/mm_content_touch;"));
	snprintf(b, sizeof(b), "%s %d", what, size);
	for (jint i = 0; i < size && NULL != array && i < 16; ++i)
	{
		jobject t = (*env)->GetObjectArrayElement(env, array, i);
		snprintf(b + strlen(b), sizeof(b) - strlen(b), " [%d %g %g %d]", GET_I(t, "motion_id"), GET_D(t, "abs_x"),
			GET_D(t, "abs_y"), GET_I(t, "phase"));
		(*env)->DeleteLocalRef(env, t);
	}
	engine_log(env, "%s", b);
}

static void native_on_touchs_began(JNIEnv *env, jobject obj, jobject c) { touchs(env, c, "native_on_touchs_began"); }
static void native_on_touchs_moved(JNIEnv *env, jobject obj, jobject c) { touchs(env, c, "native_on_touchs_moved"); }
static void native_on_touchs_ended(JNIEnv *env, jobject obj, jobject c) { touchs(env, c, "native_on_touchs_ended"); }
static void native_on_touchs_cancel(JNIEnv *env, jobject obj, jobject c) { touchs(env, c, "native_on_touchs_cancel"); }

static const char *rect(JNIEnv *env, jobject c, const char *name, char *b, size_t size)
{
	jdouble v[4] = { 0, 0, 0, 0 };
	jdoubleArray a = (*env)->GetObjectField(env, c, field(env, c, name, "[D"));
	if (NULL != a && 4 <= (*env)->GetArrayLength(env, a))
	{
		(*env)->GetDoubleArrayRegion(env, a, 0, 4, v);
	}
	snprintf(b, size, "[%g %g %g %g]", v[0], v[1], v[2], v[3]);
	return b;
}

static void native_on_soft_input(JNIEnv *env, jobject obj, jobject c)
{
	char s[128], w[128], e[128];
	engine_log(env, "native_on_soft_input screen=%s window=%s extern=%s state=%d", rect(env, c, "screen_rect", s, sizeof(s)),
		rect(env, c, "window_rect", w, sizeof(w)), rect(env, c, "extern_rect", e, sizeof(e)), GET_I(c, "state"));
}

/* the edit text of the engine sits at the bottom of its window */
static jdoubleArray native_on_get_content_edit_text_world_pixel_rect(JNIEnv *env, jobject obj)
{
	record *r = rec(env, obj);
	jdouble v[4] = { 0, r->window_size[1], r->window_size[0], 0 };
	jdoubleArray a = (*env)->NewDoubleArray(env, 4);
	(*env)->SetDoubleArrayRegion(env, a, 0, 4, v);
	return a;
}

/* edit buffer */

static jint clamp(record *r, jint v)
{
	return v < 0 ? 0 : (v > r->length ? r->length : v);
}

static void native_on_get_content_text(JNIEnv *env, jobject obj, jobject c)
{
	record *r = rec(env, obj);
	jstring t = (*env)->NewString(env, NULL == r->text ? (const jchar *)"" : r->text, r->length);
	(*env)->SetObjectField(env, c, field(env, c, "t", "Ljava/lang/String;"), t);
	(*env)->SetIntField(env, c, field(env, c, "c", "I"), r->caret);
	(*env)->SetIntField(env, c, field(env, c, "l", "I"), r->left);
	(*env)->SetIntField(env, c, field(env, c, "r", "I"), r->right);
}

static void native_on_set_content_text(JNIEnv *env, jobject obj, jobject c)
{
	record *r = rec(env, obj);
	r->caret = clamp(r, GET_I(c, "c"));
	r->left = clamp(r, GET_I(c, "l"));
	r->right = clamp(r, GET_I(c, "r"));
	engine_log(env, "native_on_set_content_text c=%d l=%d r=%d", r->caret, r->left, r->right);
}

static void native_on_insert_text(JNIEnv *env, jobject obj, jstring text)
{
	record *r = rec(env, obj);
	char b[512];
	jsize n = NULL == text ? 0 : (*env)->GetStringLength(env, text);
	r->text = realloc(r->text, (r->length + n + 1) * sizeof(jchar));
	memmove(r->text + r->caret + n, r->text + r->caret, (r->length - r->caret) * sizeof(jchar));
	if (0 < n)
	{
		(*env)->GetStringRegion(env, text, 0, n, r->text + r->caret);
	}
	r->length += n;
	r->caret += n;
	r->left = r->right = r->caret;
	engine_log(env, "native_on_insert_text %s", chars(env, text, b, sizeof(b)));
}

/* registration */

#define M(name, sig) { #name, sig, (void *)name }
#define OBJECT_M(name, sig) M(native_set_##name, "(" sig ")V"), M(native_get_##name, "()" sig)
#define VALUE_M(name, sig) OBJECT_M(name, sig)
#define LIFE_M M(native_alloc, "()J"), M(native_dealloc, "(J)V"), M(native_init, "()V"), M(native_destroy, "()V")

#define S "Ljava/lang/String;"
#define C(type) "(Lorg/mm/flake/mm_content_" type ";)V"

static JNINativeMethod activity_methods[] = { LIFE_M };

static JNINativeMethod context_methods[] = {
	LIFE_M,
	M(native_start, "()V"), M(native_interrupt, "()V"), M(native_shutdown, "()V"), M(native_join, "()V"),
	M(native_assembled_context, "()V"), M(native_dismantle_context, "()V"),
	VALUE_M(flake_activity, "J"), VALUE_M(main_flake_surface, "J"), VALUE_M(context_handler, "J"),
	/* the context's main surface settings are its own */
	{ "native_set_main_surface_window_size", "([D)V", (void *)native_set_window_size },
	{ "native_get_main_surface_window_size", "()[D", (void *)native_get_window_size },
	{ "native_set_main_surface_canvas_size", "([D)V", (void *)native_set_canvas_size },
	{ "native_get_main_surface_canvas_size", "()[D", (void *)native_get_canvas_size },
	{ "native_set_main_surface_frame_zoom_factor", "(D)V", (void *)native_set_frame_zoom_factor },
	{ "native_get_main_surface_frame_zoom_factor", "()D", (void *)native_get_frame_zoom_factor },
	{ "native_set_main_surface_render_window_name", "(" S ")V", (void *)native_set_render_window_name },
	{ "native_get_main_surface_render_window_name", "()" S, (void *)native_get_render_window_name },
	M(native_assign_assets_root, "(I" S S ")V"),
	OBJECT_M(asset_manager, "Landroid/content/res/AssetManager;"),
	OBJECT_M(root_resources_path, S), OBJECT_M(application_name, S),
	OBJECT_M(internal_files_directory, S), OBJECT_M(internal_cache_directory, S),
	OBJECT_M(external_files_directory, S), OBJECT_M(external_cache_directory, S),
	OBJECT_M(package_name, S), OBJECT_M(shader_cache_folder, S),
	VALUE_M(logical_frequency, "D"), VALUE_M(display_frequency, "D"),
	OBJECT_M(render_system_name, S), OBJECT_M(target_language, S), OBJECT_M(language_directory, S),
	VALUE_M(language_version, "F"), VALUE_M(max_texture_size, "I"),
	M(native_assign_plugin_folder, "(" S ")V"), M(native_assign_dynlib_folder, "(" S ")V"),
	M(native_acquire_plugin_feature, "(" S ")V"), M(native_release_plugin_feature, "(" S ")V"),
	M(native_acquire_dynlib_feature, "(" S ")V"), M(native_release_dynlib_feature, "(" S ")V"),
	M(native_acquire_assets, "(I" S S S ")V"), M(native_release_assets, "(I" S ")V"),
	M(native_assign_logger_file_name, "(" S ")V"), M(native_assign_logger_path, "(" S ")V"),
	M(native_assign_logger_level, "(I)V"), M(native_assign_logger_is_console, "(I)V"),
	M(native_assign_logger_is_immediately, "(I)V"),
	M(native_acquire_flake_surface, "(J)V"), M(native_release_flake_surface, "(J)V"),
	M(native_on_battery_changed, C("battery")), M(native_on_location_changed, C("location")),
	M(native_on_sensor_changed, C("sensor")), M(native_on_signal_changed, C("signal")),
	M(native_on_orientation_changed, C("orientation")),
	M(native_on_update, "()V"), M(native_on_timewait, "()V"), M(native_on_timewake, "()V"),
	M(native_on_logical_one_frame, "(D)V"), M(native_on_display_one_frame, "(D)V"),
	M(native_on_enter_background, "()V"), M(native_on_enter_foreground, "()V"),
};

static JNINativeMethod surface_methods[] = {
	LIFE_M,
	VALUE_M(window_size, "[D"), VALUE_M(canvas_size, "[D"), VALUE_M(frame_zoom_factor, "D"),
	OBJECT_M(surface_impl, "Landroid/view/Surface;"), OBJECT_M(render_window_name, S),
	M(native_on_window_size_changed, "(II)V"), M(native_on_canvas_size_changed, "(II)V"),
	M(native_on_get_content_edit_text_world_pixel_rect, "()[D"),
	M(native_on_get_content_text, C("text")), M(native_on_set_content_text, C("text")),
	M(native_on_insert_text, "(" S ")V"),
	M(native_on_surface_impl_acquire, "()V"), M(native_on_surface_impl_release, "()V"),
	M(native_on_enter_background, "()V"), M(native_on_enter_foreground, "()V"),
	M(native_on_key_pressed, C("key")), M(native_on_key_release, C("key")),
	M(native_on_touchs_began, C("touch_set")), M(native_on_touchs_moved, C("touch_set")),
	M(native_on_touchs_ended, C("touch_set")), M(native_on_touchs_cancel, C("touch_set")),
	M(native_on_soft_input, C("input_method")), M(native_on_surface_system_keys, C("key")),
	M(native_on_invalidate, "()V"),
	VALUE_M(is_support_preserve_context, "Z"), VALUE_M(current_gl_context, "Z"),
};

static jint register_class(JNIEnv *env, const char *name, JNINativeMethod *methods, jint n)
{
	jclass c = (*env)->FindClass(env, name);
	return NULL == c ? -1 : (*env)->RegisterNatives(env, c, methods, n);
}

#define COUNT(a) (jint)(sizeof(a) / sizeof(a[0]))

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if (JNI_OK != (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) ||
		0 != register_class(env, "org/mm/flake/mm_flake_activity", activity_methods, COUNT(activity_methods)) ||
		0 != register_class(env, "org/mm/flake/mm_flake_context", context_methods, COUNT(context_methods)) ||
		0 != register_class(env, "org/mm/flake/mm_flake_surface", surface_methods, COUNT(surface_methods)))
	{
		return JNI_ERR;
	}
	return JNI_VERSION_1_6;
}
