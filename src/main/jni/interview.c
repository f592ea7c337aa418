/* The running interview: pages, route, answers, tick order, lookups. */
#include "quest.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define END_FORM 99 /* dalneVioActivity.csEND: reaching it ends the interview with its status */

/* The page shown now: the last step of the interview's path. */
static int current_page(char *page, int n)
{
	return g_cur && sql_str(g_res, page, n, "SELECT page FROM path WHERE interview=?"
	                        " ORDER BY step DESC LIMIT 1", "l", g_cur);
}

static void add_step(const char *page)
{
	sql_exec(g_res, "INSERT INTO path(interview, step, page) VALUES(?1,"
	         " (SELECT COALESCE(max(step), 0) + 1 FROM path WHERE interview=?1), ?2)",
	         "ls", g_cur, page);
}

static void end_interview(const char *status, const char *name, const char *time)
{
	sql_exec(g_res, "UPDATE interviews SET status=?, name=?,"
	         " ended=COALESCE(?, strftime('%Y%m%dT%H:%M:%S', 'now', 'localtime')) WHERE id=?",
	         "sssl", status, name, time, g_cur);
	g_cur = 0;
}

JNIEXPORT void JNICALL JNAME(startQuestionnaire)(JNIEnv *env, jclass cls, jstring interviewer,
	jstring device, jstring date, jstring lat, jstring lon, jstring time)
{
	char *v[6], page[256];
	jstring a[6] = { interviewer, device, date, lat, lon, time };
	int i;

	if (!g_q)
		return;
	g_cur = 0;
	sql_exec(g_res, "UPDATE interviews SET status='crashed' WHERE code=? AND status='running'",
	         "s", g_code);
	for (i = 0; i < 6; i++)
		v[i] = jstr(env, a[i]);
	if (sql_exec(g_res, "INSERT INTO interviews(code, version, status, interviewer, device, date,"
	             " latitude, longitude, started) VALUES(?, ?, 'running', ?, ?, ?, ?, ?, ?)",
	             "slssssss", g_code, sql_int(g_q, 0, "SELECT version FROM info", NULL),
	             v[0], v[1], v[2], v[3], v[4], v[5]) > 0) {
		g_cur = sqlite3_last_insert_rowid(g_res);
		if (sql_str(g_q, page, sizeof page,
		            "SELECT name FROM forms WHERE parent IS NULL ORDER BY seq LIMIT 1", NULL))
			add_step(page);
	}
	for (i = 0; i < 6; i++)
		free(v[i]);
}

/* ---- Form objects ---- */

static jobject others_map(JNIEnv *env, const char *form, const char *option)
{
	jobject map = jnew(env, "java/util/HashMap");
	jclass c = (*env)->GetObjectClass(env, map);
	jmethodID put = (*env)->GetMethodID(env, c, "put",
	                  "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	sqlite3_stmt *st = sql_prep(g_q, "SELECT key, value FROM others WHERE form=? AND option IS ?",
	                            "ss", form, option);

	while (st && sqlite3_step(st) == SQLITE_ROW) {
		jstring k = (*env)->NewStringUTF(env, col(st, 0));
		jstring v = (*env)->NewStringUTF(env, col(st, 1));
		(*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, put, k, v));
		(*env)->DeleteLocalRef(env, k);
		(*env)->DeleteLocalRef(env, v);
	}
	sqlite3_finalize(st);
	(*env)->DeleteLocalRef(env, c);
	return map;
}

#define MEDIA_SQL "SELECT fileName, type, position, width, height, autoStart FROM media" \
                  " WHERE form=? AND option IS ? ORDER BY rowid"

static jobject media_row(JNIEnv *env, sqlite3_stmt *st)
{
	jobject m = jnew(env, STRUCT("Media"));

	jset_str(env, m, "fileName", col(st, 0));
	jset_int(env, m, "type", sqlite3_column_int(st, 1));
	jset_int(env, m, "position", sqlite3_column_int(st, 2));
	jset_int(env, m, "width", sqlite3_column_int(st, 3));
	jset_int(env, m, "height", sqlite3_column_int(st, 4));
	jset_bool(env, m, "autoStart", sqlite3_column_int(st, 5));
	return m;
}

static jobject label_row(JNIEnv *env, sqlite3_stmt *st)
{
	jobject l = jnew(env, STRUCT("Label"));

	jset_str(env, l, "number", col(st, 0));
	jset_str(env, l, "caption", col(st, 1));
	jset_bool(env, l, "isTitle", sqlite3_column_int(st, 2));
	return l;
}

static const char *OPTION_FLAGS[] = { "exclusive", "text", "open", "isNumber", "decimals",
	"isPassword", "isEmail", "empty", "isTitle" };

static jobject option_row(JNIEnv *env, sqlite3_stmt *st)
{
	jobject o = jnew(env, STRUCT("Option")), others;
	sqlite3_stmt *m;
	int i;

	jset_str(env, o, "number", col(st, 1));
	jset_str(env, o, "caption", col(st, 2));
	jset_str(env, o, "route", col(st, 3));
	for (i = 0; i < 9; i++)
		jset_bool(env, o, OPTION_FLAGS[i], sqlite3_column_int(st, 4 + i));
	m = sql_prep(g_q, MEDIA_SQL, "ss", col(st, 0), col(st, 1));
	if (m && sqlite3_step(m) == SQLITE_ROW) {
		jobject medium = media_row(env, m);
		jset_obj(env, o, "medium", "L" STRUCT("Media") ";", medium);
		(*env)->DeleteLocalRef(env, medium);
	}
	sqlite3_finalize(m);
	others = others_map(env, col(st, 0), col(st, 1));
	jset_obj(env, o, "others", "Ljava/util/HashMap;", others);
	(*env)->DeleteLocalRef(env, others);
	return o;
}

static jobject item_row(JNIEnv *env, sqlite3_stmt *st)
{
	jobject g = jnew(env, STRUCT("GroupItem"));

	jset_str(env, g, "formName", col(st, 0));
	jset_int(env, g, "columns", sqlite3_column_int(st, 1));
	return g;
}

static jobject build_form(JNIEnv *env, const char *name)
{
	sqlite3_stmt *st = sql_prep(g_q, "SELECT formType, caption, forward, columns, questionType,"
	                            " empty, isSingleItem, databaseQuery FROM forms WHERE name=?",
	                            "s", name);
	jobject form = NULL, q, g, others;

	if (st && sqlite3_step(st) == SQLITE_ROW) {
		form = jnew(env, STRUCT("Form"));
		q = jnew(env, STRUCT("Question"));
		g = jnew(env, STRUCT("Group"));
		others = others_map(env, name, NULL);
		jset_str(env, form, "formName", name);
		jset_int(env, form, "formType", sqlite3_column_int(st, 0));
		jset_str(env, form, "caption", col(st, 1));
		jset_bool(env, form, "forward", sqlite3_column_int(st, 2));
		jset_int(env, form, "columns", sqlite3_column_int(st, 3));
		jset_obj(env, form, "others", "Ljava/util/HashMap;", others);
		jset_obj(env, form, "media", "[L" STRUCT("Media") ";",
		         jrows(env, sql_prep(g_q, MEDIA_SQL, "ss", name, NULL), STRUCT("Media"), media_row));

		jset_int(env, q, "questionType", sqlite3_column_int(st, 4));
		jset_bool(env, q, "empty", sqlite3_column_int(st, 5));
		jset_bool(env, q, "isSingleItem", sqlite3_column_int(st, 6));
		jset_str(env, q, "databaseQuery", col(st, 7));
		jset_str(env, q, "formName", name);
		jset_obj(env, q, "others", "Ljava/util/HashMap;", others);
		jset_obj(env, q, "labels", "[L" STRUCT("Label") ";",
		         jrows(env, sql_prep(g_q, "SELECT number, caption, isTitle FROM labels"
		                             " WHERE form=? ORDER BY seq", "s", name),
		               STRUCT("Label"), label_row));
		jset_obj(env, q, "options", "[L" STRUCT("Option") ";",
		         jrows(env, sql_prep(g_q, "SELECT form, number, caption, route, exclusive, text,"
		                             " open, isNumber, decimals, isPassword, isEmail, empty, isTitle"
		                             " FROM options WHERE form=? ORDER BY seq", "s", name),
		               STRUCT("Option"), option_row));
		jset_obj(env, form, "question", "L" STRUCT("Question") ";", q);

		jset_int(env, g, "columns", sqlite3_column_int(st, 3));
		jset_obj(env, g, "groupItems", "[L" STRUCT("GroupItem") ";",
		         jrows(env, sql_prep(g_q, "SELECT name, columns FROM forms WHERE parent=?"
		                             " ORDER BY seq", "s", name),
		               STRUCT("GroupItem"), item_row));
		jset_obj(env, form, "group", "L" STRUCT("Group") ";", g);
	}
	sqlite3_finalize(st);
	return form;
}

/* "" = the current page; else the named form (a group's item). */
JNIEXPORT jobject JNICALL JNAME(getForm)(JNIEnv *env, jclass cls, jstring jname)
{
	char *name = jstr(env, jname), page[256];
	jobject form = NULL;

	if (name[0])
		form = build_form(env, name);
	else if (current_page(page, sizeof page))
		form = build_form(env, page);
	free(name);
	return form;
}

/* ---- Moving through the pages ---- */

/* To the page named by route, else the next top-level page; false once the interview ended. */
JNIEXPORT jboolean JNICALL JNAME(onNext)(JNIEnv *env, jclass cls, jstring jtime, jstring jroute)
{
	char *time = jstr(env, jtime), *route = jstr(env, jroute), page[256], status[32] = "complete";
	const char *cols = "SELECT name, formType, status FROM forms WHERE parent IS NULL AND ";
	char sql[256];
	sqlite3_stmt *st = NULL;
	int more = 0;

	if (g_q && current_page(page, sizeof page)) {
		if (route[0]) {
			snprintf(sql, sizeof sql, "%sname=?", cols);
			st = sql_prep(g_q, sql, "s", route);
		}
		if (!st || sqlite3_step(st) != SQLITE_ROW) {
			sqlite3_finalize(st);
			snprintf(sql, sizeof sql, "%sseq > (SELECT seq FROM forms WHERE name=?)"
			         " ORDER BY seq LIMIT 1", cols);
			st = sql_prep(g_q, sql, "s", page);
			if (st && sqlite3_step(st) != SQLITE_ROW) {
				sqlite3_finalize(st);
				st = NULL;
			}
		}
		if (st && sqlite3_column_int(st, 1) != END_FORM) {
			add_step(col(st, 0));
			more = 1;
		} else {
			if (st && col(st, 2)[0])
				snprintf(status, sizeof status, "%s", col(st, 2));
			end_interview(status, "", time);
		}
		sqlite3_finalize(st);
	}
	free(time);
	free(route);
	return more ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNAME(onPrevious)(JNIEnv *env, jclass cls)
{
	return sql_exec(g_res, "DELETE FROM path WHERE interview=?1"
	                " AND step=(SELECT max(step) FROM path WHERE interview=?1)"
	                " AND (SELECT count(*) FROM path WHERE interview=?1) > 1", "l", g_cur) > 0;
}

JNIEXPORT jboolean JNICALL JNAME(canBack)(JNIEnv *env, jclass cls)
{
	return sql_int(g_res, 0, "SELECT count(*) FROM path WHERE interview=?", "l", g_cur) > 1;
}

JNIEXPORT jboolean JNICALL JNAME(canSave)(JNIEnv *env, jclass cls)
{
	return g_cur != 0;
}

/* "" keeps it as a break, a name as a saved interview that can be resumed. */
JNIEXPORT void JNICALL JNAME(breakInterview)(JNIEnv *env, jclass cls, jstring jname)
{
	char *name = jstr(env, jname);

	if (g_cur)
		end_interview(name[0] ? "saved" : "incomplete", name, NULL);
	free(name);
}

/* ---- Answers ---- */

static void put_value(const char *key, const char *value, const char *caption)
{
	if (g_cur)
		sql_exec(g_res, "INSERT OR REPLACE INTO answers(interview, key, value, caption)"
		         " VALUES(?, ?, ?, ?)", "lsss", g_cur, key, value, caption);
}

/* formName_number = text and formName = number. */
JNIEXPORT void JNICALL JNAME(setValue)(JNIEnv *env, jclass cls, jstring jform, jstring jcaption,
	jstring jtext, jint number)
{
	char *form = jstr(env, jform), *caption = jstr(env, jcaption), *text = jstr(env, jtext);
	char *key = malloc(strlen(form) + 16), num[16];

	sprintf(key, "%s_%d", form, (int)number);
	sprintf(num, "%d", (int)number);
	put_value(key, text, caption);
	put_value(form, num, caption);
	free(key);
	free(form);
	free(caption);
	free(text);
}

JNIEXPORT void JNICALL JNAME(setValueSingleItem)(JNIEnv *env, jclass cls, jstring jform,
	jstring jcaption, jstring jtext)
{
	char *form = jstr(env, jform), *caption = jstr(env, jcaption), *text = jstr(env, jtext);

	put_value(form, text, caption);
	free(form);
	free(caption);
	free(text);
}

JNIEXPORT jobject JNICALL JNAME(getValue)(JNIEnv *env, jclass cls, jstring jkey)
{
	char *key = jstr(env, jkey);
	sqlite3_stmt *st = sql_prep(g_res, "SELECT value, caption FROM answers"
	                            " WHERE interview=? AND key=?", "ls", g_cur, key);
	jobject v = NULL;

	if (st && sqlite3_step(st) == SQLITE_ROW) {
		v = jnew(env, STRUCT("Value"));
		jset_str(env, v, "value", col(st, 0));
		jset_str(env, v, "caption", col(st, 1));
	}
	sqlite3_finalize(st);
	free(key);
	return v;
}

/* Drops key and every key_... */
JNIEXPORT void JNICALL JNAME(clearValue)(JNIEnv *env, jclass cls, jstring jkey)
{
	char *key = jstr(env, jkey);

	sql_exec(g_res, "DELETE FROM answers WHERE interview=?1"
	         " AND (key=?2 OR substr(key, 1, length(?2) + 1)=?2 || '_')", "ls", g_cur, key);
	free(key);
}

/* A whole number as it stands, else the integer answer stored under that name, else 0. */
JNIEXPORT jint JNICALL JNAME(resolveIntFeature)(JNIEnv *env, jclass cls, jstring jtext)
{
	char *text = jstr(env, jtext), value[64], *end;
	long n = strtol(text, &end, 10);

	if (!text[0] || *end) {
		sql_str(g_res, value, sizeof value, "SELECT value FROM answers WHERE interview=? AND key=?",
		        "ls", g_cur, text);
		n = strtol(value, &end, 10);
		if (!value[0] || *end)
			n = 0;
	}
	free(text);
	return (jint)n;
}

/* The order in which options were ticked, per page (and label of a popup grid). */
static void set_order(int label, int number, int checked)
{
	char page[256];

	if (!current_page(page, sizeof page))
		return;
	if (!checked)
		sql_exec(g_res, "DELETE FROM orders WHERE interview=? AND page=? AND label=? AND number=?",
		         "lsii", g_cur, page, label, number);
	else
		sql_exec(g_res, "INSERT INTO orders(interview, page, label, number, seq)"
		         " SELECT ?1, ?2, ?3, ?4, (SELECT COALESCE(max(seq), 0) + 1 FROM orders"
		         " WHERE interview=?1) WHERE NOT EXISTS (SELECT 1 FROM orders"
		         " WHERE interview=?1 AND page=?2 AND label=?3 AND number=?4)",
		         "lsii", g_cur, page, label, number);
}

JNIEXPORT void JNICALL JNAME(setOrder)(JNIEnv *env, jclass cls, jint number, jboolean checked)
{
	set_order(0, number, checked);
}

JNIEXPORT void JNICALL JNAME(setOrderPopup)(JNIEnv *env, jclass cls, jint number,
	jboolean checked, jint label)
{
	set_order(label, number, checked);
}

static jobject dboption_row(JNIEnv *env, sqlite3_stmt *st)
{
	jobject o = jnew(env, STRUCT("DatabaseOption"));

	jset_str(env, o, "code", col(st, 0));
	jset_str(env, o, "name", col(st, 1));
	return o;
}

/* Runs the question's query on dir/data.sqlite, the filter bound to its parameter(s). */
JNIEXPORT jobjectArray JNICALL JNAME(getDatabaseOptions)(JNIEnv *env, jclass cls, jstring jquery,
	jstring jfilter)
{
	char *query = jstr(env, jquery), *filter = jstr(env, jfilter), path[4200];
	sqlite3 *db = NULL;
	sqlite3_stmt *st = NULL;
	jobjectArray a;
	int i;

	snprintf(path, sizeof path, "%s/data.sqlite", g_dir);
	if (sqlite3_open_v2(path, &db, SQLITE_OPEN_READONLY, NULL) == SQLITE_OK
	    && (st = sql_prep(db, query, NULL)) != NULL)
		for (i = 1; i <= sqlite3_bind_parameter_count(st); i++)
			sqlite3_bind_text(st, i, filter, -1, SQLITE_TRANSIENT);
	a = jrows(env, st, STRUCT("DatabaseOption"), dboption_row);
	sqlite3_close(db);
	free(query);
	free(filter);
	return a;
}
