/* libquest: the questionnaire engine behind com.dalnevio.dalneVioActivity's natives. */
#ifndef QUEST_H
#define QUEST_H

#define _XOPEN_SOURCE 700
#include <jni.h>
#include <sqlite3.h>

#define JNAME(f) Java_com_dalnevio_dalneVioActivity_##f
#define STRUCT(c) "com/dalnevio/structures/" c

/* Results that are final and go to the server. */
#define SENDABLE "status IN ('complete','incomplete','full','nonTarget')"

extern char g_dir[4096];     /* what init() received */
extern sqlite3 *g_res;       /* g_dir/results.sqlite: interviews, answers, path, orders, media */
extern sqlite3 *g_q;         /* the loaded questionnaire, read only */
extern char g_code[256];     /* its code */
extern sqlite3_int64 g_cur;  /* the running interview, 0 when none */

/* SQL with bound values. fmt has one letter per parameter, in order:
   s = const char * (NULL binds NULL), i = int, l = sqlite3_int64. */
sqlite3_stmt *sql_prep(sqlite3 *db, const char *sql, const char *fmt, ...);
int sql_exec(sqlite3 *db, const char *sql, const char *fmt, ...);   /* changes, -1 on error */
sqlite3_int64 sql_int(sqlite3 *db, sqlite3_int64 def, const char *sql, const char *fmt, ...);
int sql_str(sqlite3 *db, char *out, int n, const char *sql, const char *fmt, ...); /* 1 when found */
const char *col(sqlite3_stmt *st, int i);                          /* "" for NULL */

/* JNI */
char *jstr(JNIEnv *env, jstring s);                                  /* malloc'd, "" for null */
jobject jnew(JNIEnv *env, const char *cls);
void jset_str(JNIEnv *env, jobject o, const char *field, const char *v);
void jset_int(JNIEnv *env, jobject o, const char *field, int v);
void jset_bool(JNIEnv *env, jobject o, const char *field, int v);
void jset_obj(JNIEnv *env, jobject o, const char *field, const char *sig, jobject v);
/* One object per row of st (finalized here); never null. */
jobjectArray jrows(JNIEnv *env, sqlite3_stmt *st, const char *cls,
                   jobject (*row)(JNIEnv *, sqlite3_stmt *));

/* Files */
int mkdirs(const char *path);
int rmtree(const char *path);
int safe_name(const char *s);        /* usable as one file name inside a folder */

void send_reset(void);               /* results.c */
void close_questionnaire(void);      /* catalogue.c */

#endif
