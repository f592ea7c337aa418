/* Helpers shared by the engine: bound SQL, JNI objects, folders. */
#include "quest.h"
#include <errno.h>
#include <ftw.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static sqlite3_stmt *vprep(sqlite3 *db, const char *sql, const char *fmt, va_list ap)
{
	sqlite3_stmt *st = NULL;
	int i;

	if (!db)
		return NULL;
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) {
		fprintf(stderr, "libquest: %s\n", sqlite3_errmsg(db));
		return NULL;
	}
	for (i = 0; fmt && fmt[i]; i++) {
		if (fmt[i] == 's') {
			const char *s = va_arg(ap, const char *);
			if (s)
				sqlite3_bind_text(st, i + 1, s, -1, SQLITE_TRANSIENT);
			else
				sqlite3_bind_null(st, i + 1);
		} else if (fmt[i] == 'i')
			sqlite3_bind_int(st, i + 1, va_arg(ap, int));
		else
			sqlite3_bind_int64(st, i + 1, va_arg(ap, sqlite3_int64));
	}
	return st;
}

sqlite3_stmt *sql_prep(sqlite3 *db, const char *sql, const char *fmt, ...)
{
	va_list ap;
	sqlite3_stmt *st;

	va_start(ap, fmt);
	st = vprep(db, sql, fmt, ap);
	va_end(ap);
	return st;
}

int sql_exec(sqlite3 *db, const char *sql, const char *fmt, ...)
{
	va_list ap;
	sqlite3_stmt *st;
	int rc;

	va_start(ap, fmt);
	st = vprep(db, sql, fmt, ap);
	va_end(ap);
	if (!st)
		return -1;
	while ((rc = sqlite3_step(st)) == SQLITE_ROW)
		;
	sqlite3_finalize(st);
	if (rc != SQLITE_DONE) {
		fprintf(stderr, "libquest: %s\n", sqlite3_errmsg(db));
		return -1;
	}
	return sqlite3_changes(db);
}

sqlite3_int64 sql_int(sqlite3 *db, sqlite3_int64 def, const char *sql, const char *fmt, ...)
{
	va_list ap;
	sqlite3_stmt *st;

	va_start(ap, fmt);
	st = vprep(db, sql, fmt, ap);
	va_end(ap);
	if (st && sqlite3_step(st) == SQLITE_ROW && sqlite3_column_type(st, 0) != SQLITE_NULL)
		def = sqlite3_column_int64(st, 0);
	sqlite3_finalize(st);
	return def;
}

int sql_str(sqlite3 *db, char *out, int n, const char *sql, const char *fmt, ...)
{
	va_list ap;
	sqlite3_stmt *st;
	int found = 0;

	va_start(ap, fmt);
	st = vprep(db, sql, fmt, ap);
	va_end(ap);
	out[0] = 0;
	if (st && sqlite3_step(st) == SQLITE_ROW) {
		snprintf(out, n, "%s", col(st, 0));
		found = 1;
	}
	sqlite3_finalize(st);
	return found;
}

const char *col(sqlite3_stmt *st, int i)
{
	const char *t = (const char *)sqlite3_column_text(st, i);
	return t ? t : "";
}

char *jstr(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;

	if (!s)
		return strdup("");
	c = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

jobject jnew(JNIEnv *env, const char *cls)
{
	jclass c = (*env)->FindClass(env, cls);
	jobject o;

	if (!c)
		return NULL;
	o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	(*env)->DeleteLocalRef(env, c);
	return o;
}

static jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jclass c = (*env)->GetObjectClass(env, o);
	jfieldID f = (*env)->GetFieldID(env, c, name, sig);

	(*env)->DeleteLocalRef(env, c);
	return f;
}

void jset_str(JNIEnv *env, jobject o, const char *field, const char *v)
{
	jstring s = (*env)->NewStringUTF(env, v ? v : "");

	(*env)->SetObjectField(env, o, fid(env, o, field, "Ljava/lang/String;"), s);
	(*env)->DeleteLocalRef(env, s);
}

void jset_int(JNIEnv *env, jobject o, const char *field, int v)
{
	(*env)->SetIntField(env, o, fid(env, o, field, "I"), v);
}

void jset_bool(JNIEnv *env, jobject o, const char *field, int v)
{
	(*env)->SetBooleanField(env, o, fid(env, o, field, "Z"), v ? JNI_TRUE : JNI_FALSE);
}

void jset_obj(JNIEnv *env, jobject o, const char *field, const char *sig, jobject v)
{
	(*env)->SetObjectField(env, o, fid(env, o, field, sig), v);
}

jobjectArray jrows(JNIEnv *env, sqlite3_stmt *st, const char *cls,
                   jobject (*row)(JNIEnv *, sqlite3_stmt *))
{
	jclass c = (*env)->FindClass(env, cls);
	jobjectArray a;
	int n = 0, i = 0;

	while (st && sqlite3_step(st) == SQLITE_ROW)
		n++;
	if (st)
		sqlite3_reset(st);
	a = (*env)->NewObjectArray(env, n, c, NULL);
	while (st && i < n && sqlite3_step(st) == SQLITE_ROW) {
		jobject o = row(env, st);
		(*env)->SetObjectArrayElement(env, a, i++, o);
		(*env)->DeleteLocalRef(env, o);
	}
	sqlite3_finalize(st);
	(*env)->DeleteLocalRef(env, c);
	return a;
}

int mkdirs(const char *path)
{
	char p[4096];
	char *s;

	snprintf(p, sizeof p, "%s", path);
	for (s = p + 1; *s; s++) {
		if (*s == '/') {
			*s = 0;
			mkdir(p, 0777);
			*s = '/';
		}
	}
	return mkdir(p, 0777) == 0 || errno == EEXIST ? 0 : -1;
}

static int rm_one(const char *p, const struct stat *sb, int flag, struct FTW *ftw)
{
	(void)sb;
	(void)flag;
	(void)ftw;
	return remove(p);
}

int rmtree(const char *path)
{
	return nftw(path, rm_one, 16, FTW_DEPTH | FTW_PHYS);
}

int safe_name(const char *s)
{
	return s[0] && s[0] != '.' && !strchr(s, '/');
}
