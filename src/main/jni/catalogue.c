/* The engine's state, and the installed questionnaires: list, install, load, update, remove. */
#include "quest.h"
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

char g_dir[4096];
sqlite3 *g_res;
sqlite3 *g_q;
char g_code[256];
sqlite3_int64 g_cur;

static const char *RESULTS_SCHEMA =
	"CREATE TABLE IF NOT EXISTS interviews(id INTEGER PRIMARY KEY, code TEXT NOT NULL,"
	" version INTEGER, status TEXT NOT NULL, name TEXT NOT NULL DEFAULT '',"
	" interviewer TEXT, device TEXT, date TEXT, latitude TEXT, longitude TEXT,"
	" started TEXT, ended TEXT, respondent INTEGER NOT NULL DEFAULT 0,"
	" sent INTEGER NOT NULL DEFAULT 0);"
	"CREATE TABLE IF NOT EXISTS answers(interview INTEGER NOT NULL, key TEXT NOT NULL,"
	" value TEXT NOT NULL, caption TEXT NOT NULL, PRIMARY KEY(interview, key));"
	"CREATE TABLE IF NOT EXISTS path(interview INTEGER NOT NULL, step INTEGER NOT NULL,"
	" page TEXT NOT NULL, PRIMARY KEY(interview, step));"
	"CREATE TABLE IF NOT EXISTS orders(interview INTEGER NOT NULL, page TEXT NOT NULL,"
	" label INTEGER NOT NULL, number INTEGER NOT NULL, seq INTEGER NOT NULL);"
	"CREATE TABLE IF NOT EXISTS media(id INTEGER PRIMARY KEY, interview INTEGER NOT NULL,"
	" page TEXT NOT NULL, file TEXT NOT NULL, uploaded INTEGER NOT NULL DEFAULT 0);";

/* Opens a questionnaire file; NULL when it is none. Its code goes to code. */
static sqlite3 *open_q(const char *path, int flags, char *code, int n)
{
	sqlite3 *db = NULL;

	if (sqlite3_open_v2(path, &db, flags, NULL) == SQLITE_OK
	    && sql_int(db, 0, "SELECT count(*) FROM sqlite_master WHERE name='info'", NULL)
	    && sql_str(db, code, n, "SELECT code FROM info", NULL) && safe_name(code))
		return db;
	sqlite3_close(db);
	return NULL;
}

void close_questionnaire(void)
{
	sqlite3_close(g_q);
	g_q = NULL;
	g_code[0] = 0;
}

/* The app starts. A new dir starts afresh; the same dir keeps the loaded questionnaire, as the
   app keeps its selection. An interview still running was left without an end: it crashed. */
JNIEXPORT void JNICALL JNAME(init)(JNIEnv *env, jclass cls, jstring dir)
{
	char *d = jstr(env, dir);
	char path[4200];

	g_cur = 0;
	send_reset();
	if (!g_res || strcmp(d, g_dir)) {
		close_questionnaire();
		sqlite3_close(g_res);
		g_res = NULL;
		snprintf(g_dir, sizeof g_dir, "%s", d);
		mkdirs(g_dir);
		snprintf(path, sizeof path, "%s/results.sqlite", g_dir);
		if (sqlite3_open(path, &g_res) != SQLITE_OK
		    || sqlite3_exec(g_res, RESULTS_SCHEMA, NULL, NULL, NULL) != SQLITE_OK) {
			fprintf(stderr, "libquest: %s: %s\n", path, sqlite3_errmsg(g_res));
			sqlite3_close(g_res);
			g_res = NULL;
		} else
			sqlite3_busy_timeout(g_res, 5000);
	}
	free(d);
	sql_exec(g_res, "UPDATE interviews SET status='crashed' WHERE status='running'", NULL);
}

static int is_sqlite(const struct dirent *e)
{
	size_t n = strlen(e->d_name);
	return n > 7 && !strcmp(e->d_name + n - 7, ".sqlite");
}

JNIEXPORT jobject JNICALL JNAME(getQuestionnaires)(JNIEnv *env, jclass cls, jstring jdir)
{
	char *dir = jstr(env, jdir);
	jobject list = jnew(env, "java/util/ArrayList");
	jclass lc = (*env)->GetObjectClass(env, list);
	jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
	jclass qc = (*env)->FindClass(env, STRUCT("Questionnaire"));
	jmethodID set = (*env)->GetMethodID(env, qc, "setDates",
	        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	struct dirent **names = NULL;
	int i, n = scandir(dir, &names, is_sqlite, alphasort);

	for (i = 0; i < n; i++) {
		char path[4400], code[256];
		sqlite3 *db;
		sqlite3_stmt *st;

		snprintf(path, sizeof path, "%s/%s", dir, names[i]->d_name);
		free(names[i]);
		db = open_q(path, SQLITE_OPEN_READONLY, code, sizeof code);
		st = sql_prep(db, "SELECT title, code, version, state, startDate, endDate,"
		              " modificationDate FROM info", NULL);
		if (st && sqlite3_step(st) == SQLITE_ROW) {
			jobject q = jnew(env, STRUCT("Questionnaire"));
			jstring d[3];
			int k;

			jset_str(env, q, "title", col(st, 0));
			jset_str(env, q, "code", col(st, 1));
			jset_int(env, q, "version", sqlite3_column_int(st, 2));
			jset_int(env, q, "state", sqlite3_column_int(st, 3));
			jset_str(env, q, "fileName", path);
			for (k = 0; k < 3; k++)
				d[k] = (*env)->NewStringUTF(env, col(st, 4 + k));
			(*env)->CallVoidMethod(env, q, set, d[0], d[1], d[2]);
			(*env)->CallBooleanMethod(env, list, add, q);
			for (k = 0; k < 3; k++)
				(*env)->DeleteLocalRef(env, d[k]);
			(*env)->DeleteLocalRef(env, q);
		}
		sqlite3_finalize(st);
		sqlite3_close(db);
	}
	free(names);
	free(dir);
	return list;
}

/* Puts the questionnaire's media files into dir/<code>/. */
JNIEXPORT jboolean JNICALL JNAME(installQuestionnaire)(JNIEnv *env, jclass cls, jstring jpath)
{
	char *path = jstr(env, jpath);
	char code[256], folder[4400];
	sqlite3 *db = open_q(path, SQLITE_OPEN_READONLY, code, sizeof code);
	sqlite3_stmt *st;
	int ok = db != NULL;

	free(path);
	if (!ok)
		return JNI_FALSE;
	snprintf(folder, sizeof folder, "%s/%s", g_dir, code);
	ok = mkdirs(folder) == 0;
	st = sql_prep(db, "SELECT name, data FROM files", NULL);
	while (ok && st && sqlite3_step(st) == SQLITE_ROW) {
		char file[4700];
		FILE *f;

		if (!safe_name(col(st, 0)))
			continue;
		snprintf(file, sizeof file, "%s/%s", folder, col(st, 0));
		f = fopen(file, "wb");
		ok = f && (int)fwrite(sqlite3_column_blob(st, 1), 1, sqlite3_column_bytes(st, 1), f)
		          == sqlite3_column_bytes(st, 1);
		if (f && fclose(f))
			ok = 0;
	}
	sqlite3_finalize(st);
	sqlite3_close(db);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNAME(loadQuestionnaire)(JNIEnv *env, jclass cls, jstring jpath)
{
	char *path = jstr(env, jpath);

	close_questionnaire();
	g_q = open_q(path, SQLITE_OPEN_READONLY, g_code, sizeof g_code);
	free(path);
	if (!g_q)
		g_code[0] = 0;
	return g_q ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNAME(closeQuestionnaire)(JNIEnv *env, jclass cls)
{
	close_questionnaire();
}

JNIEXPORT jboolean JNICALL JNAME(updateQuestionnaireInfo)(JNIEnv *env, jclass cls, jstring jpath,
	jstring start, jstring end, jstring mod, jint state, jint n)
{
	char *path = jstr(env, jpath), *s = jstr(env, start), *e = jstr(env, end), *m = jstr(env, mod);
	char code[256];
	sqlite3 *db = open_q(path, SQLITE_OPEN_READWRITE, code, sizeof code);
	int ok = sql_exec(db, "UPDATE info SET startDate=?, endDate=?, modificationDate=?, state=?",
	                  "sssi", s, e, m, (int)state) > 0;

	sqlite3_close(db);
	free(path);
	free(s);
	free(e);
	free(m);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNAME(removeQuestionnaire)(JNIEnv *env, jclass cls, jstring jpath)
{
	char *path = jstr(env, jpath);
	char code[256], folder[4400];
	sqlite3 *db = open_q(path, SQLITE_OPEN_READONLY, code, sizeof code);
	int ok;

	sqlite3_close(db);
	/* The loaded questionnaire is the engine's own: it runs on, with its media, until another
	   is loaded. */
	if (db && strcmp(code, g_code)) {
		snprintf(folder, sizeof folder, "%s/%s", g_dir, code);
		rmtree(folder);
	}
	ok = unlink(path) == 0;
	free(path);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* A caption from the loaded questionnaire's info, else the default. */
static jstring info_text(JNIEnv *env, const char *sql, const char *def)
{
	char s[1024];

	sql_str(g_q, s, sizeof s, sql, NULL);
	return (*env)->NewStringUTF(env, s[0] ? s : def);
}

JNIEXPORT jstring JNICALL JNAME(getNoneText)(JNIEnv *env, jclass cls)
{
	return info_text(env, "SELECT noneText FROM info", "No answer");
}

JNIEXPORT jstring JNICALL JNAME(getNoneOfTheseText)(JNIEnv *env, jclass cls)
{
	return info_text(env, "SELECT noneOfTheseText FROM info", "None of these");
}

JNIEXPORT jstring JNICALL JNAME(getOpenText)(JNIEnv *env, jclass cls)
{
	return info_text(env, "SELECT openText FROM info", "Other, namely");
}
