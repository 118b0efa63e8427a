/*
 * Stand-in for Couchbase Lite 1.4.1's JVM SQLite natives (libcbljavasqlitecustom.so from
 * com.couchbase.lite:couchbase-lite-java-sqlite-custom), written because no served package
 * has Linux Arm (aarch64) natives. It implements the JNI methods that couchbase-lite-java-core
 * declares for its SQLite storage, on top of the system SQLite (Debian's libsqlite3-dev).
 * The contract was read from the callers' bytecode and checked against the served x86_64 build:
 * the same results, messages and exception classes, and the same view key order.
 *
 * Build: gcc -O2 -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libcbljavasqlitecustom.so cblsqlite.c -lsqlite3
 * Load:  -Dcom.couchbase.lite.lib.cbljavasqlitecustom.path=/abs/libcbljavasqlitecustom.so
 *        -Dcom.couchbase.lite.lib.sqlite3.path=(the same file, or the system libsqlite3.so.0)
 */
#include <jni.h>
#include <sqlite3.h>
#include <locale.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define JNI(cls, name) JNICALL Java_com_couchbase_lite_##cls##_##name
#define CONN(cls, name) JNI(internal_database_sqlite_##cls, name)
#define PKG "com/couchbase/lite/internal/database/"

/* ---- errors: "<sqlite message> (code <extended code>)[: <detail>]" ---- */

static const char *exception_class(int code)
{
    switch (code & 0xff) {
    case SQLITE_IOERR:     return PKG "sqlite/exception/SQLiteDiskIOException";
    case SQLITE_CORRUPT:
    case SQLITE_NOTADB:    return PKG "sqlite/exception/SQLiteDatabaseCorruptException";
    case SQLITE_CONSTRAINT: return PKG "sqlite/exception/SQLiteConstraintException";
    case SQLITE_ABORT:     return PKG "sqlite/exception/SQLiteAbortException";
    case SQLITE_DONE:      return PKG "sqlite/exception/SQLiteDoneException";
    case SQLITE_FULL:      return PKG "sqlite/exception/SQLiteFullException";
    case SQLITE_MISUSE:    return PKG "sqlite/exception/SQLiteMisuseException";
    case SQLITE_PERM:      return PKG "sqlite/exception/SQLiteAccessPermException";
    case SQLITE_BUSY:      return PKG "sqlite/exception/SQLiteDatabaseLockedException";
    case SQLITE_LOCKED:    return PKG "sqlite/exception/SQLiteTableLockedException";
    case SQLITE_READONLY:  return PKG "sqlite/exception/SQLiteReadOnlyDatabaseException";
    case SQLITE_CANTOPEN:  return PKG "sqlite/exception/SQLiteCantOpenDatabaseException";
    case SQLITE_TOOBIG:    return PKG "sqlite/exception/SQLiteBlobTooBigException";
    case SQLITE_RANGE:     return PKG "sqlite/exception/SQLiteBindOrColumnIndexOutOfRangeException";
    case SQLITE_NOMEM:     return PKG "sqlite/exception/SQLiteOutOfMemoryException";
    case SQLITE_MISMATCH:  return PKG "sqlite/exception/SQLiteDatatypeMismatchException";
    case SQLITE_INTERRUPT: return PKG "OperationCanceledException";
    default:               return PKG "sqlite/exception/SQLiteException";
    }
}

static void throw_sqlite(JNIEnv *env, int code, const char *sqlmsg, const char *detail)
{
    jclass cls = (*env)->FindClass(env, exception_class(code));
    char *msg = NULL;

    if (cls == NULL)
        return;
    if (code != SQLITE_DONE) { /* SQLiteDoneException carries no message */
        size_t n = strlen(sqlmsg ? sqlmsg : "unknown error") + (detail ? strlen(detail) : 0) + 32;
        if ((msg = malloc(n)) != NULL) {
            const char *fmt = detail ? "%s (code %d): %s" : "%s (code %d)";
            sqlite3_snprintf((int)n, msg, fmt, sqlmsg ? sqlmsg : "unknown error", code, detail);
        }
    }
    (*env)->ThrowNew(env, cls, msg);
    free(msg);
}

static void throw_db(JNIEnv *env, sqlite3 *db, const char *detail)
{
    throw_sqlite(env, sqlite3_extended_errcode(db), sqlite3_errmsg(db), detail);
}

/* ---- connections and statements ---- */

typedef struct {
    sqlite3 *db;
    volatile int canceled;
} Connection;

#define C(ptr) ((Connection *)(intptr_t)(ptr))
#define S(ptr) ((sqlite3_stmt *)(intptr_t)(ptr))

enum { OPEN_READONLY = 0x1, CREATE_IF_NECESSARY = 0x10000000 };

jlong CONN(SQLiteConnection, nativeOpen)(JNIEnv *env, jclass cls, jstring path, jint flags,
                                         jstring label, jboolean trace, jboolean profile)
{
    int oflags = (flags & OPEN_READONLY) ? SQLITE_OPEN_READONLY : SQLITE_OPEN_READWRITE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    Connection *c;
    sqlite3 *db = NULL;
    int err;

    if (p == NULL)
        return 0;
    if (flags & CREATE_IF_NECESSARY)
        oflags |= SQLITE_OPEN_CREATE;
    err = sqlite3_open_v2(p, &db, oflags, NULL);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (err != SQLITE_OK || (c = calloc(1, sizeof *c)) == NULL) {
        sqlite3_close(db);
        throw_sqlite(env, err != SQLITE_OK ? err : SQLITE_NOMEM, NULL, "Could not open database");
        return 0;
    }
    sqlite3_busy_timeout(db, 2500);
    c->db = db;
    return (jlong)(intptr_t)c;
}

void CONN(SQLiteConnection, nativeClose)(JNIEnv *env, jclass cls, jlong conn)
{
    if (sqlite3_close(C(conn)->db) != SQLITE_OK) {
        throw_db(env, C(conn)->db, "Could not close db.");
        return;
    }
    free(C(conn));
}

jlong CONN(SQLiteConnection, nativePrepareStatement)(JNIEnv *env, jclass cls, jlong conn, jstring sql)
{
    sqlite3 *db = C(conn)->db;
    sqlite3_stmt *stmt = NULL;
    const jchar *s = (*env)->GetStringChars(env, sql, NULL);
    int err;

    if (s == NULL)
        return 0;
    err = sqlite3_prepare16_v2(db, s, (*env)->GetStringLength(env, sql) * 2, &stmt, NULL);
    (*env)->ReleaseStringChars(env, sql, s);
    if (err != SQLITE_OK) {
        const char *u = (*env)->GetStringUTFChars(env, sql, NULL);
        char *detail = sqlite3_mprintf(", while compiling: %s", u ? u : "");
        if (u)
            (*env)->ReleaseStringUTFChars(env, sql, u);
        throw_db(env, db, detail);
        sqlite3_free(detail);
        return 0;
    }
    if (stmt == NULL) /* empty statement or only a comment */
        throw_db(env, db, NULL);
    return (jlong)(intptr_t)stmt;
}

void CONN(SQLiteConnection, nativeFinalizeStatement)(JNIEnv *env, jclass cls, jlong conn, jlong stmt)
{
    sqlite3_finalize(S(stmt));
}

jint CONN(SQLiteConnection, nativeGetParameterCount)(JNIEnv *env, jclass cls, jlong conn, jlong stmt)
{
    return sqlite3_bind_parameter_count(S(stmt));
}

jboolean CONN(SQLiteConnection, nativeIsReadOnly)(JNIEnv *env, jclass cls, jlong conn, jlong stmt)
{
    return sqlite3_stmt_readonly(S(stmt)) != 0;
}

jint CONN(SQLiteConnection, nativeGetColumnCount)(JNIEnv *env, jclass cls, jlong conn, jlong stmt)
{
    return sqlite3_column_count(S(stmt));
}

jstring CONN(SQLiteConnection, nativeGetColumnName)(JNIEnv *env, jclass cls, jlong conn, jlong stmt,
                                                    jint index)
{
    const jchar *name = sqlite3_column_name16(S(stmt), index);
    jsize n = 0;

    if (name == NULL)
        return NULL;
    while (name[n])
        n++;
    return (*env)->NewString(env, name, n);
}

static void check_bind(JNIEnv *env, jlong conn, int err)
{
    if (err != SQLITE_OK)
        throw_db(env, C(conn)->db, NULL);
}

void CONN(SQLiteConnection, nativeBindNull)(JNIEnv *env, jclass cls, jlong conn, jlong stmt, jint i)
{
    check_bind(env, conn, sqlite3_bind_null(S(stmt), i));
}

void CONN(SQLiteConnection, nativeBindLong)(JNIEnv *env, jclass cls, jlong conn, jlong stmt, jint i,
                                            jlong value)
{
    check_bind(env, conn, sqlite3_bind_int64(S(stmt), i, value));
}

void CONN(SQLiteConnection, nativeBindDouble)(JNIEnv *env, jclass cls, jlong conn, jlong stmt, jint i,
                                              jdouble value)
{
    check_bind(env, conn, sqlite3_bind_double(S(stmt), i, value));
}

void CONN(SQLiteConnection, nativeBindString)(JNIEnv *env, jclass cls, jlong conn, jlong stmt, jint i,
                                              jstring value)
{
    const jchar *s = (*env)->GetStringChars(env, value, NULL);
    int err;

    if (s == NULL)
        return;
    err = sqlite3_bind_text16(S(stmt), i, s, (*env)->GetStringLength(env, value) * 2, SQLITE_TRANSIENT);
    (*env)->ReleaseStringChars(env, value, s);
    check_bind(env, conn, err);
}

void CONN(SQLiteConnection, nativeBindBlob)(JNIEnv *env, jclass cls, jlong conn, jlong stmt, jint i,
                                            jbyteArray value)
{
    jbyte *b = (*env)->GetByteArrayElements(env, value, NULL);
    int err;

    if (b == NULL)
        return;
    err = sqlite3_bind_blob(S(stmt), i, b, (*env)->GetArrayLength(env, value), SQLITE_TRANSIENT);
    (*env)->ReleaseByteArrayElements(env, value, b, JNI_ABORT);
    check_bind(env, conn, err);
}

void CONN(SQLiteConnection, nativeResetStatementAndClearBindings)(JNIEnv *env, jclass cls, jlong conn,
                                                                  jlong stmt)
{
    sqlite3_reset(S(stmt));
    if (sqlite3_clear_bindings(S(stmt)) != SQLITE_OK)
        throw_db(env, C(conn)->db, NULL);
}

static int is_pragma(const char *sql)
{
    while (*sql == ' ' || (*sql >= '\t' && *sql <= '\r'))
        sql++;
    return sqlite3_strnicmp(sql, "PRAGMA", 6) == 0;
}

/* Runs a statement that must not return rows (a PRAGMA may); returns 1 if it ran to the end. */
static int execute_non_query(JNIEnv *env, jlong conn, jlong stmt)
{
    int err = sqlite3_step(S(stmt));

    if (err == SQLITE_ROW && !is_pragma(sqlite3_sql(S(stmt))))
        throw_sqlite(env, SQLITE_OK, NULL,
                     "Queries can be performed using SQLiteDatabase query or rawQuery methods only.");
    else if (err != SQLITE_ROW && err != SQLITE_DONE)
        throw_db(env, C(conn)->db, NULL);
    return err == SQLITE_DONE;
}

/* Steps to the first row of a query; returns 0 after throwing (SQLiteDoneException if none). */
static int execute_one_row(JNIEnv *env, jlong conn, jlong stmt)
{
    int err = sqlite3_step(S(stmt));

    if (err == SQLITE_DONE)
        throw_sqlite(env, SQLITE_DONE, NULL, NULL);
    else if (err != SQLITE_ROW)
        throw_db(env, C(conn)->db, NULL);
    return err == SQLITE_ROW;
}

void CONN(SQLiteConnection, nativeExecute)(JNIEnv *env, jclass cls, jlong conn, jlong stmt)
{
    execute_non_query(env, conn, stmt);
}

jint CONN(SQLiteConnection, nativeExecuteForChangedRowCount)(JNIEnv *env, jclass cls, jlong conn,
                                                             jlong stmt)
{
    return execute_non_query(env, conn, stmt) ? sqlite3_changes(C(conn)->db) : -1;
}

jlong CONN(SQLiteConnection, nativeExecuteForLastInsertedRowId)(JNIEnv *env, jclass cls, jlong conn,
                                                                jlong stmt)
{
    if (!execute_non_query(env, conn, stmt) || sqlite3_changes(C(conn)->db) <= 0)
        return -1;
    return sqlite3_last_insert_rowid(C(conn)->db);
}

jlong CONN(SQLiteConnection, nativeExecuteForLong)(JNIEnv *env, jclass cls, jlong conn, jlong stmt)
{
    if (!execute_one_row(env, conn, stmt) || sqlite3_column_count(S(stmt)) < 1)
        return -1;
    return sqlite3_column_int64(S(stmt), 0);
}

jstring CONN(SQLiteConnection, nativeExecuteForString)(JNIEnv *env, jclass cls, jlong conn, jlong stmt)
{
    const jchar *text;

    if (!execute_one_row(env, conn, stmt) || sqlite3_column_count(S(stmt)) < 1)
        return NULL;
    if ((text = sqlite3_column_text16(S(stmt), 0)) == NULL)
        return NULL;
    return (*env)->NewString(env, text, sqlite3_column_bytes16(S(stmt), 0) / 2);
}

jint CONN(SQLiteConnection, nativeGetDbLookaside)(JNIEnv *env, jclass cls, jlong conn)
{
    int cur = 0, high = 0;

    sqlite3_db_status(C(conn)->db, SQLITE_DBSTATUS_LOOKASIDE_USED, &cur, &high, 0);
    return cur;
}

static int progress_handler(void *conn)
{
    return ((Connection *)conn)->canceled;
}

void CONN(SQLiteConnection, nativeCancel)(JNIEnv *env, jclass cls, jlong conn)
{
    C(conn)->canceled = 1;
}

void CONN(SQLiteConnection, nativeResetCancel)(JNIEnv *env, jclass cls, jlong conn, jboolean cancelable)
{
    C(conn)->canceled = 0;
    if (cancelable)
        sqlite3_progress_handler(C(conn)->db, 4, progress_handler, C(conn));
    else
        sqlite3_progress_handler(C(conn)->db, 0, NULL, NULL);
}

jboolean CONN(SQLiteDatabase, nativeSupportEncryption)(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

/* ---- cursors (they only hold the statement) ---- */

jboolean CONN(SQLiteQueryCursor, nativeMoveToNext)(JNIEnv *env, jclass cls, jlong stmt)
{
    int err = sqlite3_step(S(stmt));

    if (err != SQLITE_ROW && err != SQLITE_DONE)
        throw_db(env, sqlite3_db_handle(S(stmt)), NULL);
    return err == SQLITE_ROW;
}

/* The served library returns UTF-8 text through NewStringUTF, so a NUL ends the string and
   4-byte sequences come back as the JVM decodes them; kept as is for identical results. */
jstring CONN(SQLiteQueryCursor, nativeGetString)(JNIEnv *env, jclass cls, jlong stmt, jint i)
{
    const char *text = (const char *)sqlite3_column_text(S(stmt), i);

    return text ? (*env)->NewStringUTF(env, text) : NULL;
}

jint CONN(SQLiteQueryCursor, nativeGetInt)(JNIEnv *env, jclass cls, jlong stmt, jint i)
{
    return sqlite3_column_int(S(stmt), i);
}

jlong CONN(SQLiteQueryCursor, nativeGetLong)(JNIEnv *env, jclass cls, jlong stmt, jint i)
{
    return sqlite3_column_int64(S(stmt), i);
}

jdouble CONN(SQLiteQueryCursor, nativeGetDouble)(JNIEnv *env, jclass cls, jlong stmt, jint i)
{
    return sqlite3_column_double(S(stmt), i);
}

jbyteArray CONN(SQLiteQueryCursor, nativeGetBlob)(JNIEnv *env, jclass cls, jlong stmt, jint i)
{
    const void *blob;
    jbyteArray a;
    int n;

    if (sqlite3_column_type(S(stmt), i) == SQLITE_NULL)
        return NULL;
    blob = sqlite3_column_blob(S(stmt), i);
    n = sqlite3_column_bytes(S(stmt), i);
    if ((a = (*env)->NewByteArray(env, n)) != NULL && n > 0)
        (*env)->SetByteArrayRegion(env, a, 0, n, blob);
    return a;
}

jboolean CONN(SQLiteQueryCursor, nativeIsNull)(JNIEnv *env, jclass cls, jlong stmt, jint i)
{
    return sqlite3_column_type(S(stmt), i) == SQLITE_NULL;
}

/* ---- REVID collation: "<generation>-<digest>", by numeric generation, then digest bytes;
   anything else (no generation > 0 before a '-') compares as plain bytes ---- */

static int cmp_bytes(const unsigned char *a, int na, const unsigned char *b, int nb)
{
    int r = memcmp(a, b, na < nb ? na : nb);

    if (r == 0)
        r = na - nb;
    return (r > 0) - (r < 0);
}

/* Points digits (ndigits long) at the generation without leading zeros; returns the digest offset or 0. */
static int parse_revid(const unsigned char *s, int n, const unsigned char **digits, int *ndigits)
{
    int i = 0;

    while (i < n && s[i] >= '0' && s[i] <= '9')
        i++;
    if (i == 0 || i >= n || s[i] != '-')
        return 0;
    for (*digits = s, *ndigits = i; *ndigits > 0 && **digits == '0'; (*digits)++, (*ndigits)--)
        ;
    return *ndigits > 0 ? i + 1 : 0;
}

static int revid_cmp(void *arg, int na, const void *va, int nb, const void *vb)
{
    const unsigned char *a = va, *b = vb, *ga, *gb;
    int la, lb, da = parse_revid(a, na, &ga, &la), db = parse_revid(b, nb, &gb, &lb);

    if (!da || !db)
        return cmp_bytes(a, na, b, nb);
    if (la != lb)
        return la < lb ? -1 : 1;
    if (memcmp(ga, gb, la) != 0)
        return cmp_bytes(ga, la, gb, lb);
    return cmp_bytes(a + da, na - da, b + db, nb - db);
}

/* ---- JSON collations: JSON (Unicode strings), JSON_RAW, JSON_ASCII ---- */

enum { MODE_UNICODE, MODE_RAW, MODE_ASCII };
enum { T_END, T_NULL, T_FALSE, T_TRUE, T_NUMBER, T_STRING, T_ARRAY, T_OBJECT, T_ILLEGAL };

typedef struct {
    const char *p, *end;
} Text;

static int peek(const Text *t)
{
    return t->p < t->end ? (unsigned char)*t->p : 0;
}

static int next(Text *t)
{
    return t->p < t->end ? (unsigned char)*t->p++ : 0;
}

static int value_type(int c)
{
    switch (c) {
    case 'n': return T_NULL;
    case 'f': return T_FALSE;
    case 't': return T_TRUE;
    case '"': return T_STRING;
    case '[': return T_ARRAY;
    case '{': return T_OBJECT;
    case ']': case '}': return T_END;
    default: return (c == '-' || (c >= '0' && c <= '9')) ? T_NUMBER : T_ILLEGAL;
    }
}

static int type_rank(int type, int mode)
{
    /* raw order: numbers < false < null < true < objects < arrays < strings */
    static const int raw[] = { 0, 3, 2, 4, 1, 7, 6, 5, 8 };

    return mode == MODE_RAW ? raw[type] : type;
}

static double read_number(Text *t)
{
    char buf[64], point = *localeconv()->decimal_point;
    size_t n = 0;

    while (t->p < t->end && *t->p && strchr("0123456789+-.eE", *t->p)) {
        char c = *t->p++;
        if (n < sizeof buf - 1)
            buf[n++] = c == '.' ? point : c;
    }
    buf[n] = 0;
    return strtod(buf, NULL);
}

static int hex_digit(int c)
{
    if (c >= '0' && c <= '9')
        return c - '0';
    if ((c | 0x20) >= 'a' && (c | 0x20) <= 'f')
        return (c | 0x20) - 'a' + 10;
    return -1;
}

/* Decodes the escape after a backslash. Like the served library, \f is just 'f', and a \u
   escape beyond ASCII is -1 (sorts as byte 0xFF in byte modes, as U+FFFD in Unicode mode). */
static int unescape(Text *t)
{
    int c = next(t), i, d, u = 0;

    switch (c) {
    case 'b': return '\b';
    case 'n': return '\n';
    case 'r': return '\r';
    case 't': return '\t';
    case 'u':
        for (i = 0; i < 4; i++) {
            if ((d = hex_digit(peek(t))) < 0)
                return -1;
            u = u * 16 + d;
            t->p++;
        }
        return u < 0x80 ? u : -1;
    default: return c;
    }
}

#define STRING_END (-1000) /* below every byte and code point */

/* Next char of a JSON string as a signed byte (escapes decoded), or STRING_END. */
static int next_byte(Text *t)
{
    int c = next(t);

    if (c == '"' || (c == 0 && t->p >= t->end))
        return STRING_END;
    return c == '\\' ? (signed char)unescape(t) : (signed char)c;
}

/* Next code point of a JSON string (UTF-8 decoded, escapes decoded), or STRING_END. */
static int next_char(Text *t)
{
    int c = next(t), n, i;
    uint32_t u;

    if (c == '"' || (c == 0 && t->p >= t->end))
        return STRING_END;
    if (c == '\\')
        return (c = unescape(t)) < 0 ? 0xFFFD : c;
    if (c < 0x80)
        return c;
    n = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
    u = c & (0x3F >> n);
    for (i = 0; i < n && (peek(t) & 0xC0) == 0x80; i++)
        u = u << 6 | (next(t) & 0x3F);
    if (n == 0 || i < n || u < (n == 1 ? 0x80u : n == 2 ? 0x800u : 0x10000u) || u > 0x10FFFF
        || (u >= 0xD800 && u <= 0xDFFF))
        return 0xFFFD;
    return (int)u;
}

/* Unicode mode: a three-level comparison (base letters, then accents, then case and variants)
   modeled on the ICU root collation the served library uses, for ASCII, Latin-1 and Latin
   Extended-A; other scripts go by code point (Han after kana, as in ICU). Locales are ignored. */

typedef struct {
    uint32_t p;
    unsigned char s, t;
} Weight;

enum { LOWER = 1, WIDE = 2, VARIANT = 3, UPPER = 4, SUPER = 7 };

/* Whitespace, punctuation and symbols of ASCII and Latin-1 in their observed order; 1, 2, 3 are
   where other punctuation, other symbols (emoji too) and other currency signs go. */
static const unsigned short symbols[] = {
    0x09, 0x0A, 0x0D, 0x85, ' ', 1, 0xA1, 0xBF, 0xB7, 0xAB, 0xBB, '`', '^', '_', '-', ',', ';', ':',
    '!', '?', '.', '\'', '"', '(', ')', '[', ']', '{', '}', 0xA7, 0xB6, '@', '*', '/', '\\', '&', '#',
    '%', 0xB4, 0xAF, 0xA8, 0xB8, 0xB0, 0xA9, 0xAE, '+', 0xB1, 0xF7, 0xD7, '<', '=', '>', 0xAC, '|',
    0xA6, '~', 2, 0xA4, 0xA2, '$', 0xA3, 0xA5, 3
};
#define NSYMBOLS ((int)(sizeof symbols / sizeof symbols[0]))

enum {
    G_DIGIT = NSYMBOLS + 1, G_LATIN = G_DIGIT + 10, G_LETTER = G_LATIN + 54,
    G_HANGUL, G_KANA, G_HAN, G_HAN_EXT, G_OTHER, G_FFFD
};
#define PRIMARY(group, sub) ((uint32_t)(group) << 21 | (uint32_t)(sub))

/* U+00C0..U+017F: base letter ('?' special, '.' symbol) and accent rank ('0' none, '1'-'9' and
   'a'-'e' as in accents[], then 'f' middle dot, 'g' eth, 'h' long s) */
static const char latin_base[] =
    "AAAAAA?CEEEEIIIIDNOOOOO.OUUUUY??aaaaaa?ceeeeiiiidnooooo.ouuuuy?y"
    "AaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiI???JjKk?LlLlLlL"
    "lLlNnNnNn???OoOoOo??RrRrRrSsSsSsSsTtTt??UuUuUuUuUuUuWwYyYZzZzZzs";
static const char latin_accent[] =
    "2149760b21472147g9214970c2147100" "2149760b21472147g9214970c2147107"
    "ee33dd1144aa5555ccee33aadd554433" "aabb44cc99ee33dda00044bb011bb55f"
    "fcc11bb55000ee33880011bb551144bb" "55bb550099ee336688dd4444711aa55h";
/* combining acute grave breve circumflex caron ring diaeresis double-acute tilde dot-above
   cedilla stroke ogonek macron, in the order they sort */
static const unsigned short accents[] = {
    0x301, 0x300, 0x306, 0x302, 0x30C, 0x30A, 0x308, 0x30B, 0x303, 0x307, 0x327, 0x335, 0x328, 0x304
};

static int add(Weight *w, int n, uint32_t p, int s, int t)
{
    w[n].p = p;
    w[n].s = (unsigned char)s;
    w[n].t = (unsigned char)t;
    return n + 1;
}

static int latin(Weight *w, int n, int letter, int extra, int t)
{
    return add(w, n, PRIMARY(G_LATIN + 2 * (letter - 'a') + extra, 0), 1, t);
}

static int accent_id(int c)
{
    int i;

    if (c >= '1' && c <= '9')
        return c - '0';
    if (c >= 'a' && c <= 'h')
        return c - 'a' + 10;
    for (i = 0; i < (int)(sizeof accents / sizeof accents[0]); i++)
        if (accents[i] == c)
            return i + 1;
    return 0;
}

static int symbol(int c)
{
    int i;

    for (i = 0; i < NSYMBOLS; i++)
        if (symbols[i] == c)
            return i + 1;
    return 0;
}

static int is_digit(int c)
{
    return c >= '0' && c <= '9';
}

static int is_alpha(int c)
{
    return (c | 0x20) >= 'a' && (c | 0x20) <= 'z';
}

/* Collation weights of one code point; returns how many. */
static int weights(int c, Weight *w)
{
    int n, i, t = LOWER;

    if (c < 0x80 && is_alpha(c))
        return latin(w, 0, c | 0x20, 0, c < 'a' ? UPPER : LOWER);
    if (is_digit(c))
        return add(w, 0, PRIMARY(G_DIGIT + c - '0', 0), 1, LOWER);
    if (c >= 0xFF10 && c <= 0xFF5A && (is_digit(c - 0xFEE0) || is_alpha(c - 0xFEE0))) {
        n = weights(c - 0xFEE0, w); /* fullwidth forms: a wide variant */
        w[0].t += WIDE - LOWER;
        return n;
    }
    if (c >= 0xC0 && c <= 0x17F && latin_base[c - 0xC0] != '.') {
        int base = latin_base[c - 0xC0];
        if (base != '?') {
            n = latin(w, 0, base | 0x20, 0, base < 'a' ? UPPER : LOWER);
            i = accent_id(latin_accent[c - 0xC0]);
            return i ? add(w, n, 0, 1 + i, LOWER) : n;
        }
        if (c == 0xC6 || c == 0xDE || c == 0x132 || c == 0x14A || c == 0x152 || c == 0x166)
            t = UPPER;
        switch (c) {
        case 0xC6: case 0xE6: return latin(w, latin(w, 0, 'a', 0, t + 2), 'e', 0, t + 2);
        case 0x132: case 0x133: return latin(w, latin(w, 0, 'i', 0, t + 2), 'j', 0, t + 2);
        case 0x152: case 0x153: return latin(w, latin(w, 0, 'o', 0, t + 2), 'e', 0, t + 2);
        case 0xDF: return latin(w, latin(w, 0, 's', 0, VARIANT), 's', 0, VARIANT);
        case 0xDE: case 0xFE: return latin(w, 0, 'z', 2, t);
        case 0x149: return latin(w, 0, 'z', 3, t);
        case 0x131: return latin(w, 0, 'i', 1, t);
        case 0x138: return latin(w, 0, 'q', 1, t);
        case 0x14A: case 0x14B: return latin(w, 0, 'n', 1, t);
        default: return latin(w, 0, 't', 1, t); /* U+0166, U+0167 */
        }
    }
    switch (c) {
    case 0xAA: return latin(w, 0, 'a', 0, SUPER);
    case 0xBA: return latin(w, 0, 'o', 0, SUPER);
    case 0xB9: return add(w, 0, PRIMARY(G_DIGIT + 1, 0), 1, SUPER);
    case 0xB2: case 0xB3: return add(w, 0, PRIMARY(G_DIGIT + c - 0xB0, 0), 1, SUPER);
    case 0xBC: case 0xBD: case 0xBE: /* 1/4 1/2 3/4 */
        n = add(w, 0, PRIMARY(G_DIGIT + (c == 0xBE ? 3 : 1), 0), 1, SUPER);
        n = add(w, n, PRIMARY(symbol(1), 0x2044), 1, SUPER);
        return add(w, n, PRIMARY(G_DIGIT + (c == 0xBD ? 2 : 4), 0), 1, SUPER);
    case 0xB5: c = 0x3BC; break; /* micro sign: Greek mu */
    case 0x3000: return add(w, 0, PRIMARY(symbol(' '), 0), 1, WIDE);
    }
    if (c == 0) /* NUL sorts below every other character */
        return add(w, 0, PRIMARY(0, 1), 1, LOWER);
    if (c == 0xA0 || (c >= 0x2000 && c <= 0x200A) || c == 0x202F || c == 0x205F)
        return add(w, 0, PRIMARY(symbol(' '), 0), 1, VARIANT);
    if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r') || (c >= 0x7F && c <= 0x9F && c != 0x85)
        || c == 0xAD || (c >= 0x200B && c <= 0x200F) || (c >= 0x2028 && c <= 0x202E)
        || (c >= 0x2060 && c <= 0x206F) || (c >= 0xFE00 && c <= 0xFE0F) || c == 0xFEFF)
        return add(w, 0, 0, 0, LOWER); /* controls and format chars: they only tell at the last level */
    if (c >= 0x300 && c <= 0x36F)
        return add(w, 0, 0, 1 + ((i = accent_id(c)) ? i : 20 + c - 0x300), LOWER);
    if ((i = symbol(c)) != 0)
        return add(w, 0, PRIMARY(i, 0), 1, LOWER);
    if ((c >= 0x2010 && c <= 0x205E) || (c >= 0x3001 && c <= 0x303F) || (c >= 0xFE10 && c <= 0xFE6F)
        || (c >= 0xFF01 && c <= 0xFF65))
        return add(w, 0, PRIMARY(symbol(1), c), 1, LOWER);
    if ((c >= 0x20A0 && c <= 0x20CF) || (c >= 0xFFE0 && c <= 0xFFE6))
        return add(w, 0, PRIMARY(symbol(3), c), 1, LOWER);
    if (c < 0x100 || (c >= 0x2070 && c < 0x2C00) || (c >= 0x2E00 && c <= 0x2E7F)
        || (c >= 0x1F000 && c <= 0x1FAFF))
        return add(w, 0, PRIMARY(symbol(2), c), 1, LOWER);
    if ((c >= 0x391 && c <= 0x3A9) || (c >= 0x410 && c <= 0x42F))
        c += 0x20, t = UPPER;
    else if (c >= 0x400 && c <= 0x40F)
        c += 0x50, t = UPPER;
    if ((c >= 0x1100 && c <= 0x11FF) || (c >= 0x3130 && c <= 0x318F) || (c >= 0xAC00 && c <= 0xD7AF))
        return add(w, 0, PRIMARY(G_HANGUL, c), 1, t);
    if (c >= 0x30A1 && c <= 0x30F6)
        c -= 0x60, t = VARIANT; /* katakana: a variant of hiragana */
    if ((c >= 0x3040 && c <= 0x312F) || (c >= 0x31F0 && c <= 0x31FF))
        return add(w, 0, PRIMARY(G_KANA, c), 1, t);
    if ((c >= 0x4E00 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF))
        return add(w, 0, PRIMARY(G_HAN, c), 1, t);
    if ((c >= 0x3400 && c <= 0x4DBF) || (c >= 0x20000 && c <= 0x3FFFF))
        return add(w, 0, PRIMARY(G_HAN_EXT, c), 1, t);
    if (c >= 0xFFFD && c <= 0xFFFF)
        return add(w, 0, PRIMARY(G_FFFD, c), 1, t);
    return add(w, 0, PRIMARY(c < 0x2000 ? G_LETTER : G_OTHER, c), 1, t);
}

typedef struct {
    Text text;
    Weight w[3];
    int n, i;
} Weights;

/* Next non-zero weight of a string at one level (0 primary, 1 accents, 2 case); 0 at the end. */
static uint32_t next_weight(Weights *it, int level)
{
    for (;;) {
        uint32_t v;
        if (it->i == it->n) {
            int c = next_char(&it->text);
            if (c == STRING_END)
                return 0;
            it->n = weights(c, it->w);
            it->i = 0;
            continue;
        }
        v = level == 0 ? it->w[it->i].p : level == 1 ? it->w[it->i].s : it->w[it->i].t;
        it->i++;
        if (v)
            return v;
    }
}

static int cmp_unicode(const Text *a, const Text *b)
{
    int level;

    for (level = 0; level < 3; level++) {
        Weights x = { *a, { { 0, 0, 0 } }, 0, 0 }, y = { *b, { { 0, 0, 0 } }, 0, 0 };
        uint32_t wa, wb;
        do {
            wa = next_weight(&x, level);
            wb = next_weight(&y, level);
        } while (wa == wb && wa != 0);
        if (wa != wb)
            return wa < wb ? -1 : 1;
    }
    return 0;
}

static void skip(Text *t, int n)
{
    t->p = t->end - t->p < n ? t->end : t->p + n;
}

static void skip_string(Text *t)
{
    int c;

    t->p++;
    while (t->p < t->end && (c = next(t)) != '"')
        if (c == '\\')
            next(t);
}

static int cmp_string(Text *a, Text *b, int mode)
{
    Text x = { a->p + 1, a->end }, y = { b->p + 1, b->end };
    int ca, cb;

    if (mode != MODE_RAW && mode != MODE_ASCII) {
        if ((ca = cmp_unicode(&x, &y)) != 0)
            return ca;
    } else {
        do {
            ca = next_byte(&x);
            cb = next_byte(&y);
        } while (ca == cb && ca != STRING_END);
        if (ca != cb)
            return ca < cb ? -1 : 1;
    }
    skip_string(a);
    skip_string(b);
    return 0;
}

static int cmp_value(Text *a, Text *b, int mode)
{
    int ta = value_type(peek(a)), tb = value_type(peek(b)), r;
    double x, y;

    if (ta != tb)
        return type_rank(ta, mode) < type_rank(tb, mode) ? -1 : 1;
    switch (ta) {
    case T_NULL: case T_TRUE: case T_FALSE:
        skip(a, ta == T_FALSE ? 5 : 4);
        skip(b, ta == T_FALSE ? 5 : 4);
        return 0;
    case T_NUMBER:
        x = read_number(a);
        y = read_number(b);
        return x < y ? -1 : x > y;
    case T_STRING:
        return cmp_string(a, b, mode);
    case T_ARRAY: case T_OBJECT: /* element by element (objects: key, then value) */
        a->p++;
        b->p++;
        for (;;) {
            ta = value_type(peek(a));
            if (ta == value_type(peek(b)) && (ta == T_END || ta == T_ILLEGAL)) {
                if (ta == T_END)
                    a->p++, b->p++;
                return 0;
            }
            if ((r = cmp_value(a, b, mode)) != 0)
                return r;
            if (tb == T_OBJECT) {
                if (peek(a) == ':')
                    a->p++;
                if (peek(b) == ':')
                    b->p++;
                if ((r = cmp_value(a, b, mode)) != 0)
                    return r;
            }
            if (peek(a) == ',')
                a->p++;
            if (peek(b) == ',')
                b->p++;
        }
    default: /* both ends of a container or both unparsable */
        return 0;
    }
}

static int json_cmp(int mode, const void *a, int na, const void *b, int nb)
{
    Text x = { a, (const char *)a + na }, y = { b, (const char *)b + nb };

    return cmp_value(&x, &y, mode);
}

static int json_collate(void *mode, int na, const void *a, int nb, const void *b)
{
    return json_cmp((int)(intptr_t)mode, a, na, b, nb);
}

/* ---- registration and test hooks ---- */

void JNI(storage_SQLiteJsonCollator, nativeRegister)(JNIEnv *env, jclass cls, jlong conn,
                                                     jstring locale, jstring icu_data_path)
{
    static const char *const names[] = { "JSON", "JSON_RAW", "JSON_ASCII" }; /* = the modes */
    int mode;

    for (mode = MODE_UNICODE; mode <= MODE_ASCII; mode++)
        if (sqlite3_create_collation(C(conn)->db, names[mode], SQLITE_UTF8, (void *)(intptr_t)mode,
                                     json_collate) != SQLITE_OK) {
            throw_db(env, C(conn)->db, NULL);
            return;
        }
}

void JNI(storage_SQLiteRevCollator, nativeRegister)(JNIEnv *env, jclass cls, jlong conn)
{
    if (sqlite3_create_collation(C(conn)->db, "REVID", SQLITE_UTF8, NULL, revid_cmp) != SQLITE_OK)
        throw_db(env, C(conn)->db, NULL);
}

/* The test hooks get Java strings as modified UTF-8, cut at the lengths the caller passes. */
static jint test_collate(JNIEnv *env, jint mode, jint na, jstring sa, jint nb, jstring sb)
{
    const char *a = (*env)->GetStringUTFChars(env, sa, NULL);
    const char *b = (*env)->GetStringUTFChars(env, sb, NULL);
    jint r = 0;

    if (a != NULL && b != NULL) {
        int la = (int)strlen(a), lb = (int)strlen(b);
        r = json_cmp(mode, a, na < la ? na : la, b, nb < lb ? nb : lb);
    }
    if (a != NULL)
        (*env)->ReleaseStringUTFChars(env, sa, a);
    if (b != NULL)
        (*env)->ReleaseStringUTFChars(env, sb, b);
    return r;
}

jint JNI(storage_SQLiteJsonCollator, nativeTestCollate)(JNIEnv *env, jclass cls, jint mode, jint na,
                                                        jstring a, jint nb, jstring b)
{
    return test_collate(env, mode, na, a, nb, b);
}

jint JNI(storage_SQLiteJsonCollator, nativeTestCollateWithLocale)(JNIEnv *env, jclass cls, jint mode,
                                                                  jstring locale, jint na, jstring a,
                                                                  jint nb, jstring b)
{
    return test_collate(env, mode, na, a, nb, b);
}

jint JNI(storage_SQLiteJsonCollator, nativeTestDigitToInt)(JNIEnv *env, jclass cls, jint c)
{
    int d = hex_digit(c);

    return d < 0 ? 0 : d;
}

jchar JNI(storage_SQLiteJsonCollator, nativeTestEscape)(JNIEnv *env, jclass cls, jstring s)
{
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    Text t;
    int c;

    if (u == NULL)
        return 0;
    t.p = u[0] == '\\' ? u + 1 : u;
    t.end = u + strlen(u);
    c = unescape(&t);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return (jchar)c;
}

jint JNI(storage_SQLiteRevCollator, nativeTestCollate)(JNIEnv *env, jclass cls, jstring sa, jstring sb)
{
    const char *a = (*env)->GetStringUTFChars(env, sa, NULL);
    const char *b = (*env)->GetStringUTFChars(env, sb, NULL);
    jint r = 0;

    if (a != NULL && b != NULL)
        r = revid_cmp(NULL, (int)strlen(a), a, (int)strlen(b), b);
    if (a != NULL)
        (*env)->ReleaseStringUTFChars(env, sa, a);
    if (b != NULL)
        (*env)->ReleaseStringUTFChars(env, sb, b);
    return r;
}
