/* Stored results: counts, restore points, sending, media records. */
#include "quest.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jobject JNICALL JNAME(getResults)(JNIEnv *env, jclass cls)
{
	jobject r;
	sqlite3_stmt *st;

	if (!g_q)
		return NULL;
	r = jnew(env, STRUCT("Results"));
	/* The statuses are named as the fields of Results. */
	st = sql_prep(g_res, "SELECT status, count(*) FROM interviews WHERE code=? AND sent=0"
	              " AND status IN ('complete','incomplete','full','nonTarget','saved','crashed')"
	              " GROUP BY status", "s", g_code);
	while (st && sqlite3_step(st) == SQLITE_ROW)
		jset_int(env, r, col(st, 0), sqlite3_column_int(st, 1));
	sqlite3_finalize(st);
	return r;
}

/* ---- Restore points: saved interviews, and crashed ones ---- */

#define RESUMABLE " WHERE id=? AND code=? AND status IN ('saved','crashed')"

static jobject restore_row(JNIEnv *env, sqlite3_stmt *st)
{
	jobject p = jnew(env, STRUCT("RestorePoint"));

	jset_str(env, p, "name", col(st, 0));
	jset_str(env, p, "id", col(st, 1));
	jset_str(env, p, "timeStamp", col(st, 2));
	return p;
}

JNIEXPORT jobjectArray JNICALL JNAME(enumRestorePoints)(JNIEnv *env, jclass cls)
{
	return jrows(env, sql_prep(g_res, "SELECT name, id, ended FROM interviews"
	                           " WHERE code=? AND status='saved' ORDER BY id", "s", g_code),
	             STRUCT("RestorePoint"), restore_row);
}

JNIEXPORT jboolean JNICALL JNAME(restoreRestorePoint)(JNIEnv *env, jclass cls, jstring jid)
{
	char *s = jstr(env, jid);
	sqlite3_int64 id = strtoll(s, NULL, 10);

	free(s);
	if (!g_q || sql_exec(g_res, "UPDATE interviews SET status='running'" RESUMABLE,
	                     "ls", id, g_code) <= 0)
		return JNI_FALSE;
	g_cur = id;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNAME(removeRestorePoint)(JNIEnv *env, jclass cls, jstring jid)
{
	char *s = jstr(env, jid);
	sqlite3_int64 id = strtoll(s, NULL, 10);
	static const char *dependents[] = { "answers", "path", "orders", "media" };
	char sql[64];
	int i;

	free(s);
	if (sql_int(g_res, 0, "SELECT count(*) FROM interviews" RESUMABLE, "ls", id, g_code) == 0)
		return JNI_FALSE;
	for (i = 0; i < 4; i++) {
		snprintf(sql, sizeof sql, "DELETE FROM %s WHERE interview=?", dependents[i]);
		sql_exec(g_res, sql, "l", id);
	}
	return sql_exec(g_res, "DELETE FROM interviews WHERE id=?", "l", id) > 0;
}

JNIEXPORT jint JNICALL JNAME(getRestoreFromCrashId)(JNIEnv *env, jclass cls)
{
	return (jint)sql_int(g_res, 0, "SELECT max(id) FROM interviews"
	                     " WHERE code=? AND status='crashed'", "s", g_code);
}

/* ---- Sending: a run over the ids loaded by loadBuffers/loadAllBuffers ---- */

static sqlite3_int64 *s_ids;
static int s_n, s_pos;
static sqlite3_int64 s_last; /* the result last returned by getNextBuffer */

void send_reset(void)
{
	free(s_ids);
	s_ids = NULL;
	s_n = s_pos = 0;
	s_last = 0;
}

/* code NULL: every questionnaire. */
static int load_buffers(const char *code)
{
	sqlite3_stmt *st = sql_prep(g_res, "SELECT id FROM interviews WHERE sent=0 AND " SENDABLE
	                            " AND (?1 IS NULL OR code=?1) ORDER BY id", "s", code);

	send_reset();
	while (st && sqlite3_step(st) == SQLITE_ROW) {
		s_ids = realloc(s_ids, (s_n + 1) * sizeof *s_ids);
		s_ids[s_n++] = sqlite3_column_int64(st, 0);
	}
	sqlite3_finalize(st);
	return s_n;
}

JNIEXPORT jint JNICALL JNAME(loadBuffers)(JNIEnv *env, jclass cls, jstring device)
{
	return g_q ? load_buffers(g_code) : (send_reset(), 0);
}

JNIEXPORT jint JNICALL JNAME(loadAllBuffers)(JNIEnv *env, jclass cls, jstring dir, jstring device)
{
	return load_buffers(NULL);
}

JNIEXPORT void JNICALL JNAME(closeBuffers)(JNIEnv *env, jclass cls)
{
	send_reset();
}

JNIEXPORT void JNICALL JNAME(closeAllBuffers)(JNIEnv *env, jclass cls, jstring dir)
{
	send_reset();
}

struct buf { char *p; size_t n, cap; };

static void put(struct buf *b, const char *s)
{
	size_t n = strlen(s);

	if (b->n + n + 1 > b->cap) {
		b->cap = (b->n + n + 1) * 2;
		b->p = realloc(b->p, b->cap);
	}
	memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = 0;
}

static void put_escaped(struct buf *b, const char *s)
{
	for (; *s; s++) {
		switch (*s) {
		case '&': put(b, "&amp;"); break;
		case '<': put(b, "&lt;"); break;
		case '>': put(b, "&gt;"); break;
		case '"': put(b, "&quot;"); break;
		case '\'': put(b, "&apos;"); break;
		default: {
			char c[2] = { *s, 0 };
			put(b, c);
		}
		}
	}
}

static void param(struct buf *b, const char *name, const char *value)
{
	put(b, "<param name=\"");
	put_escaped(b, name);
	put(b, "\" value=\"");
	put_escaped(b, value);
	put(b, "\"/>\n");
}

static const char *FACTS[] = { "Id", "Questionnaire", "Version", "Status", "Interviewer",
	"Device", "Date", "Latitude", "Longitude", "Start", "End" };

/* One result as XML: its facts, Respondent 0, its answers, its tick orders. */
static char *message(sqlite3_int64 id)
{
	struct buf b = { NULL, 0, 0 };
	sqlite3_stmt *st;
	int i;

	put(&b, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<interview>\n");
	st = sql_prep(g_res, "SELECT id, code, version, status, interviewer, device, date, latitude,"
	              " longitude, started, ended FROM interviews WHERE id=?", "l", id);
	if (st && sqlite3_step(st) == SQLITE_ROW)
		for (i = 0; i < 11; i++)
			param(&b, FACTS[i], col(st, i));
	sqlite3_finalize(st);
	param(&b, "Respondent", "0");
	st = sql_prep(g_res, "SELECT key, value FROM answers WHERE interview=? ORDER BY rowid",
	              "l", id);
	while (st && sqlite3_step(st) == SQLITE_ROW)
		param(&b, col(st, 0), col(st, 1));
	sqlite3_finalize(st);
	st = sql_prep(g_res, "SELECT page || CASE label WHEN 0 THEN '' ELSE '_' || label END"
	              " || '_order', group_concat(number) FROM (SELECT * FROM orders"
	              " WHERE interview=? ORDER BY page, label, seq) GROUP BY page, label", "l", id);
	while (st && sqlite3_step(st) == SQLITE_ROW)
		param(&b, col(st, 0), col(st, 1));
	sqlite3_finalize(st);
	put(&b, "</interview>\n");
	return b.p;
}

/* lastOk marks the result returned before as sent; then the next one, or null. */
JNIEXPORT jstring JNICALL JNAME(getNextBuffer)(JNIEnv *env, jclass cls, jboolean lastOk,
	jstring reply)
{
	char *msg;
	jstring s;

	if (lastOk && s_last)
		sql_exec(g_res, "UPDATE interviews SET sent=1 WHERE id=?", "l", s_last);
	s_last = 0;
	if (s_pos >= s_n)
		return NULL;
	s_last = s_ids[s_pos++];
	msg = message(s_last);
	s = (*env)->NewStringUTF(env, msg);
	free(msg);
	return s;
}

JNIEXPORT void JNICALL JNAME(setRespondent)(JNIEnv *env, jclass cls, jstring dir, jint respondent)
{
	sql_exec(g_res, "UPDATE interviews SET respondent=? WHERE id=?", "il", (int)respondent, s_last);
}

JNIEXPORT jboolean JNICALL JNAME(hasResults)(JNIEnv *env, jclass cls, jstring dir)
{
	return sql_int(g_res, 0, "SELECT count(*) FROM interviews WHERE sent=0 AND " SENDABLE,
	               NULL) > 0;
}

/* ---- Recordings made in an interview ---- */

JNIEXPORT void JNICALL JNAME(addMedia)(JNIEnv *env, jclass cls, jstring jfile, jstring jform)
{
	char *file = jstr(env, jfile), *form = jstr(env, jform);

	if (g_cur)
		sql_exec(g_res, "INSERT INTO media(interview, page, file) VALUES(?, ?, ?)",
		         "lss", g_cur, form, file);
	free(file);
	free(form);
}

static jobject media_buffer_row(JNIEnv *env, sqlite3_stmt *st)
{
	jobject m = jnew(env, STRUCT("MediaBuffer"));

	jset_int(env, m, "id", sqlite3_column_int(st, 0));
	jset_str(env, m, "projectId", col(st, 1));
	jset_str(env, m, "respondentId", col(st, 2));
	jset_str(env, m, "questionCode", col(st, 3));
	jset_str(env, m, "filename", col(st, 4));
	return m;
}

/* Not yet uploaded, of interviews that were given a respondent id. */
JNIEXPORT jobjectArray JNICALL JNAME(getMediaBuffers)(JNIEnv *env, jclass cls, jstring dir)
{
	return jrows(env, sql_prep(g_res, "SELECT m.id, i.code, i.respondent, m.page, m.file"
	                           " FROM media m JOIN interviews i ON i.id=m.interview"
	                           " WHERE m.uploaded=0 AND i.respondent<>0 ORDER BY m.id", NULL),
	             STRUCT("MediaBuffer"), media_buffer_row);
}

JNIEXPORT void JNICALL JNAME(updateMediaBuffer)(JNIEnv *env, jclass cls, jstring dir, jint id)
{
	sql_exec(g_res, "UPDATE media SET uploaded=1 WHERE id=?", "i", (int)id);
}
