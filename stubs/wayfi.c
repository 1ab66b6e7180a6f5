/*
 * Stand-in for libwayfi, the maker's closed native engine, which can't be had here.
 * It implements the JNI functions of com.selrolix.wayfi.NativeLib that the library calls:
 * - licence: remembers the work folder and derives an authentication key from its path, but
 *   refuses every activation key and is never activated;
 * - engine: loads GeoJSON FeatureCollection files (LineString vertices as nodes, Points as POIs),
 *   links layers at shared coordinates and finds shortest routes with Dijkstra.
 * Errors are thrown as NativeLib.Exception(type, code, message) with the types that
 * WayFiException.translate maps.
 */
#include <jni.h>
#include <math.h>
#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(ret, name, ...) JNIEXPORT ret JNICALL Java_com_selrolix_wayfi_NativeLib_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define PTR(type, h) ((type *)(intptr_t)(h))
#define GROW(arr, n) (arr = realloc(arr, ((n) + 1) * sizeof *(arr)))

typedef struct { double x, y; int layer; } Node;
typedef struct { int from, to; float cost; } Arc;
typedef struct { double x, y; char *name, *category; } Poi;
typedef struct {
	char *name;
	int crs, snap, first, count, npoi;
	Poi *pois;
	double minx, miny, maxx, maxy;
} Layer;
typedef struct {
	Node *nodes;
	Arc *arcs;
	Layer *layers;
	int *src, *dst;
	int nn, na, nl, nsrc, ndst, finalized, mask;
	float snapSource, snapDestination;
	int dupExp, dupGen, dupLink;
} Finder;
typedef struct { Finder *f; int id; } LayerRef;
typedef struct { int n; float cost; double *xy; int *data; } Route;
typedef struct { int n; Route **routes; } RouteSet;

static char *workDir;

/* Throws NativeLib.Exception and returns 0, so that callers can write return fail(...) */
static int fail(JNIEnv *env, int type, int code, const char *msg)
{
	jclass c = (*env)->FindClass(env, "com/selrolix/wayfi/NativeLib$Exception");
	jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(IILjava/lang/String;)V");
	(*env)->Throw(env, (*env)->NewObject(env, c, init, type, code, (*env)->NewStringUTF(env, msg)));
	return 0;
}

/* Licence */

FN(void, wayfiLibInit, jobject context, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	free(workDir);
	workDir = strdup(p);
	(*env)->ReleaseStringUTFChars(env, path, p);
}

FN(jbyteArray, wayfiLibGetAuthenticationKey)
{
	if (!workDir)
		return fail(env, 0, 1, "Library not initialized"), NULL;
	/* FNV-1a hash of the work folder's path */
	uint64_t h = 1469598103934665603ULL;
	for (const char *c = workDir; *c; c++)
		h = (h ^ (unsigned char)*c) * 1099511628211ULL;
	jbyteArray key = (*env)->NewByteArray(env, 8);
	(*env)->SetByteArrayRegion(env, key, 0, 8, (jbyte *)&h);
	return key;
}

FN(jlong, wayfiLibStoreActivation, jbyteArray key) { return fail(env, 259, 0, "Invalid activation key"); }
FN(void, wayfiLibCheckActivation) { fail(env, 257, 0, "Activation required"); }
FN(jlong, wayfiLibGetActivationTime) { return 0; }
FN(void, wayfiLibShutdown) { free(workDir); workDir = NULL; }

/* JSON */

typedef struct J { char type, *str, *key; double num; struct J *kids, *next, *all; } J;
typedef struct { const char *s, *p; J *all; jmp_buf jb; int type; } Parser;

static void jfail(Parser *ps, int type)
{
	ps->type = *ps->p ? type : 771;
	longjmp(ps->jb, 1);
}

static J *jnew(Parser *ps, char type)
{
	J *j = calloc(1, sizeof *j);
	j->type = type;
	j->all = ps->all;
	ps->all = j;
	return j;
}

static void ws(Parser *ps) { while (*ps->p && strchr(" \t\r\n", *ps->p)) ps->p++; }

/* Reads a string into a new node; \u escapes of the Basic Multilingual Plane become UTF-8 */
static J *readString(Parser *ps)
{
	const char *from = "\"\\/bfnrt", *to = "\"\\/\b\f\n\r\t", *e;
	char *o = malloc(strlen(ps->p) + 1);
	J *j = jnew(ps, 's');
	j->str = o;
	for (ps->p++; *ps->p != '"'; ps->p++) {
		if (!*ps->p) jfail(ps, 771);
		if (*ps->p != '\\') { *o++ = *ps->p; continue; }
		unsigned u;
		ps->p++;
		if (*ps->p && (e = strchr(from, *ps->p))) *o++ = to[e - from];
		else if (*ps->p == 'u' && strspn(ps->p + 1, "0123456789abcdefABCDEF") >= 4 && sscanf(ps->p + 1, "%4x", &u)) {
			if (u < 0x80) *o++ = u;
			else if (u < 0x800) { *o++ = 0xC0 | u >> 6; *o++ = 0x80 | (u & 63); }
			else { *o++ = 0xE0 | u >> 12; *o++ = 0x80 | (u >> 6 & 63); *o++ = 0x80 | (u & 63); }
			ps->p += 4;
		} else jfail(ps, 774);
	}
	ps->p++;
	*o = 0;
	return j;
}

static J *readValue(Parser *ps)
{
	ws(ps);
	char c = *ps->p;
	if (c == '{' || c == '[') {
		J *j = jnew(ps, c), **tail = &j->kids;
		char close = c == '{' ? '}' : ']';
		ps->p++;
		ws(ps);
		if (*ps->p == close) { ps->p++; return j; }
		for (;;) {
			char *key = NULL;
			if (c == '{') {
				ws(ps);
				if (*ps->p != '"') jfail(ps, 769);
				key = readString(ps)->str;
				ws(ps);
				if (*ps->p++ != ':') { ps->p--; jfail(ps, 769); }
			}
			*tail = readValue(ps);
			(*tail)->key = key;
			tail = &(*tail)->next;
			ws(ps);
			if (*ps->p == ',') { ps->p++; continue; }
			if (*ps->p == close) { ps->p++; return j; }
			jfail(ps, *ps->p == '}' || *ps->p == ']' ? 775 : 769);
		}
	}
	if (c == '"')
		return readString(ps);
	if (c == '-' || (c >= '0' && c <= '9')) {
		char *end;
		J *j = jnew(ps, 'n');
		j->num = strtod(ps->p, &end);
		if (end == ps->p) jfail(ps, 773);
		ps->p = end;
		return j;
	}
	const char *words[] = { "true", "false", "null" };
	for (int i = 0; i < 3; i++)
		if (c == words[i][0]) {
			if (strncmp(ps->p, words[i], strlen(words[i]))) jfail(ps, 772);
			ps->p += strlen(words[i]);
			return jnew(ps, 'b');
		}
	jfail(ps, 770);
	return NULL;
}

static J *jget(J *obj, const char *key)
{
	for (J *k = obj && obj->type == '{' ? obj->kids : NULL; k; k = k->next)
		if (!strcmp(k->key, key)) return k;
	return NULL;
}

static char *jtext(J *obj, const char *key)
{
	J *j = jget(obj, key);
	return j && j->type == 's' ? strdup(j->str) : NULL;
}

/* Engine */

static void grow(Layer *l, double x, double y)
{
	l->minx = fmin(l->minx, x); l->miny = fmin(l->miny, y);
	l->maxx = fmax(l->maxx, x); l->maxy = fmax(l->maxy, y);
}

static int findArc(Finder *f, int from, int to)
{
	for (int i = 0; i < f->na; i++)
		if (f->arcs[i].from == from && f->arcs[i].to == to) return i;
	return -1;
}

static void addArc(Finder *f, int from, int to, float cost)
{
	if (findArc(f, from, to) >= 0) return;
	GROW(f->arcs, f->na);
	f->arcs[f->na++] = (Arc){ from, to, cost };
}

/* Reads [x, y] into x and y, or fails with BadGeometry */
static void coord(Parser *ps, J *c, double *x, double *y)
{
	if (!c || c->type != '[' || !c->kids || c->kids->type != 'n' || !c->kids->next || c->kids->next->type != 'n') {
		ps->type = 1027;
		longjmp(ps->jb, 1);
	}
	*x = c->kids->num;
	*y = c->kids->next->num;
}

static void loadFeatures(Parser *ps, Finder *f, Layer *l, J *root)
{
	J *features = jget(root, "features");
	if (!features || features->type != '[') { ps->type = 1025; longjmp(ps->jb, 1); }
	for (J *ft = features->kids; ft; ft = ft->next) {
		J *geometry = jget(ft, "geometry"), *coords = jget(geometry, "coordinates"), *t = jget(geometry, "type");
		const char *type = t && t->type == 's' ? t->str : "";
		double x, y;
		if (!strcmp(type, "Point")) {
			coord(ps, coords, &x, &y);
			GROW(l->pois, l->npoi);
			J *props = jget(ft, "properties");
			l->pois[l->npoi++] = (Poi){ x, y, jtext(props, "name"), jtext(props, "category") };
			grow(l, x, y);
		} else if (!strcmp(type, "LineString")) {
			int prev = -1;
			for (J *c = coords && coords->type == '[' ? coords->kids : NULL; c; c = c->next) {
				coord(ps, c, &x, &y);
				int n = l->first;
				while (n < f->nn && (f->nodes[n].x != x || f->nodes[n].y != y)) n++;
				if (n == f->nn) {
					GROW(f->nodes, f->nn);
					f->nodes[f->nn++] = (Node){ x, y, f->nl };
					grow(l, x, y);
				}
				if (prev >= 0 && prev != n) {
					float d = hypot(x - f->nodes[prev].x, y - f->nodes[prev].y);
					addArc(f, prev, n, d);
					addArc(f, n, prev, d);
				}
				prev = n;
			}
		}
	}
}

static void freeLayer(Layer *l)
{
	for (int k = 0; k < l->npoi; k++) {
		free(l->pois[k].name);
		free(l->pois[k].category);
	}
	free(l->pois);
	free(l->name);
}

FN(jlong, wayfiWayFinderCreate) { return (intptr_t)calloc(1, sizeof(Finder)); }

FN(void, wayfiWayFinderDelete, jlong h)
{
	Finder *f = PTR(Finder, h);
	for (int i = 0; i < f->nl; i++)
		freeLayer(&f->layers[i]);
	free(f->nodes); free(f->arcs); free(f->layers); free(f->src); free(f->dst); free(f);
}

FN(jboolean, wayfiWayFinderIsFinalized, jlong h) { return PTR(Finder, h)->finalized; }
FN(jint, wayfiWayFinderGetMask, jlong h) { return PTR(Finder, h)->mask; }
FN(void, wayfiWayFinderSetMask, jlong h, jint mask) { PTR(Finder, h)->mask = mask; }

FN(void, wayfiWayFinderSetSnapToEdge, jlong h, jfloat source, jfloat destination)
{
	PTR(Finder, h)->snapSource = source;
	PTR(Finder, h)->snapDestination = destination;
}

FN(void, wayfiWayFinderSetDuplicateCheck, jlong h, jint exp, jint gen, jint link)
{
	Finder *f = PTR(Finder, h);
	f->dupExp = exp; f->dupGen = gen; f->dupLink = link;
}

FN(jint, wayfiWayFinderLoadLayer, jlong h, jstring layerName, jstring fileName, jint crs, jboolean crsOverride)
{
	Finder *f = PTR(Finder, h);
	if (f->finalized)
		return fail(env, 1289, 0, "Graph finalized");
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	FILE *file = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	if (!file)
		return fail(env, 513, 0, "File not found");
	fseek(file, 0, SEEK_END);
	long size = ftell(file);
	char *text = calloc(size + 1, 1);
	rewind(file);
	fread(text, 1, size, file);
	fclose(file);

	/* On the heap, as longjmp leaves changed locals undefined */
	const char *name = (*env)->GetStringUTFChars(env, layerName, NULL);
	Layer *l = malloc(sizeof *l);
	*l = (Layer){ strdup(name), crs, 1, f->nn, 0, 0, NULL, INFINITY, INFINITY, -INFINITY, -INFINITY };
	(*env)->ReleaseStringUTFChars(env, layerName, name);
	Parser *ps = calloc(1, sizeof *ps);
	ps->s = ps->p = text;
	int nn = f->nn, na = f->na, type, offset;
	if (!setjmp(ps->jb)) {
		J *root = readValue(ps);
		ws(ps);
		if (*ps->p) jfail(ps, 769);
		loadFeatures(ps, f, l, root);
	}
	while (ps->all) { J *next = ps->all->all; free(ps->all->str); free(ps->all); ps->all = next; }
	type = ps->type;
	offset = ps->p - ps->s;
	free(ps);
	free(text);
	if (type) {
		f->nn = nn; f->na = na;
		freeLayer(l);
		free(l);
		return fail(env, type, offset, "Cannot parse layer");
	}
	l->count = f->nn - l->first;
	GROW(f->layers, f->nl);
	f->layers[f->nl] = *l;
	free(l);
	return f->nl++;
}

FN(jint, wayfiWayFinderLinkLayers, jlong h, jboolean skipMissingLayers, jboolean optimize)
{
	Finder *f = PTR(Finder, h);
	int joins = 0;
	for (int a = 0; a < f->nn; a++)
		for (int b = a + 1; b < f->nn; b++)
			if (f->nodes[a].layer != f->nodes[b].layer && f->nodes[a].x == f->nodes[b].x && f->nodes[a].y == f->nodes[b].y) {
				addArc(f, a, b, 0);
				addArc(f, b, a, 0);
				joins++;
			}
	f->finalized = 1;
	return joins;
}

/* Returns the id of the named layer, or -1 after throwing LayerNotFound */
static int layerByName(JNIEnv *env, Finder *f, jstring layerName)
{
	const char *name = (*env)->GetStringUTFChars(env, layerName, NULL);
	int id = f->nl - 1;
	while (id >= 0 && strcmp(f->layers[id].name, name)) id--;
	(*env)->ReleaseStringUTFChars(env, layerName, name);
	if (id < 0)
		fail(env, 1287, 0, "Layer not found");
	return id;
}

/* Returns the layer with that id, or NULL after throwing IndexOutOfRange */
static Layer *layerById(JNIEnv *env, Finder *f, int id)
{
	if (id >= 0 && id < f->nl)
		return &f->layers[id];
	fail(env, 4, 0, "Layer index out of range");
	return NULL;
}

static int within(Layer *l, double x, double y) { return x >= l->minx && x <= l->maxx && y >= l->miny && y <= l->maxy; }

static int nearest(Finder *f, Layer *l, double x, double y)
{
	int best = -1;
	double bestDistance = INFINITY;
	for (int n = l->first; n < l->first + l->count; n++) {
		double d = hypot(f->nodes[n].x - x, f->nodes[n].y - y);
		if (d < bestDistance) { best = n; bestDistance = d; }
	}
	return best;
}

static int addPoint(JNIEnv *env, Finder *f, int id, double x, double y, int destination)
{
	Layer *l = id < 0 ? NULL : layerById(env, f, id);
	if (!l)
		return 0;
	if (!within(l, x, y))
		return fail(env, 1294, 0, "Point out of border");
	int n = nearest(f, l, x, y);
	if (n < 0 || (!l->snap && (f->nodes[n].x != x || f->nodes[n].y != y)))
		return fail(env, 1285, 0, "Node not found");
	if (destination) { GROW(f->dst, f->ndst); f->dst[f->ndst++] = n; }
	else { GROW(f->src, f->nsrc); f->src[f->nsrc++] = n; }
	return n;
}

FN(jint, wayfiWayFinderAddSource1, jlong h, jint id, jdouble x, jdouble y) { return addPoint(env, PTR(Finder, h), id, x, y, 0); }
FN(jint, wayfiWayFinderAddSource2, jlong h, jstring name, jdouble x, jdouble y) { return addPoint(env, PTR(Finder, h), layerByName(env, PTR(Finder, h), name), x, y, 0); }
FN(jint, wayfiWayFinderAddDestination1, jlong h, jint id, jdouble x, jdouble y) { return addPoint(env, PTR(Finder, h), id, x, y, 1); }
FN(jint, wayfiWayFinderAddDestination2, jlong h, jstring name, jdouble x, jdouble y) { return addPoint(env, PTR(Finder, h), layerByName(env, PTR(Finder, h), name), x, y, 1); }

/* Adds the POIs of that category in layers first to last as destinations */
static void addCategory(JNIEnv *env, Finder *f, int first, int last, jstring category)
{
	const char *cat = (*env)->GetStringUTFChars(env, category, NULL);
	int found = 0;
	for (int i = first; i <= last; i++)
		for (int k = 0; k < f->layers[i].npoi; k++) {
			Poi *p = &f->layers[i].pois[k];
			int n = nearest(f, &f->layers[i], p->x, p->y);
			if (p->category && !strcmp(p->category, cat) && n >= 0) {
				GROW(f->dst, f->ndst);
				f->dst[f->ndst++] = n;
				found++;
			}
		}
	(*env)->ReleaseStringUTFChars(env, category, cat);
	if (!found)
		fail(env, 1288, 0, "Category not found");
}

FN(void, wayfiWayFinderAddDestinations1, jlong h, jint id, jstring category)
{
	if (layerById(env, PTR(Finder, h), id))
		addCategory(env, PTR(Finder, h), id, id, category);
}

FN(void, wayfiWayFinderAddDestinations2, jlong h, jstring name, jstring category)
{
	int id = layerByName(env, PTR(Finder, h), name);
	if (id >= 0)
		addCategory(env, PTR(Finder, h), id, id, category);
}

FN(void, wayfiWayFinderAddDestinations3, jlong h, jstring category) { addCategory(env, PTR(Finder, h), 0, PTR(Finder, h)->nl - 1, category); }

/* Dijkstra from the given sources to the nearest destination; an empty route when none is reached */
static Route *shortest(Finder *f, int *src, int nsrc)
{
	float *dist = malloc(f->nn * sizeof *dist);
	int *prev = malloc(f->nn * sizeof *prev), *done = calloc(f->nn, sizeof *done), u, n = 0;
	for (int i = 0; i < f->nn; i++) { dist[i] = INFINITY; prev[i] = -1; }
	for (int i = 0; i < nsrc; i++) dist[src[i]] = 0;
	Route *r = calloc(1, sizeof *r);
	for (;;) {
		u = -1;
		for (int i = 0; i < f->nn; i++)
			if (!done[i] && dist[i] < INFINITY && (u < 0 || dist[i] < dist[u])) u = i;
		if (u < 0) break;
		done[u] = 1;
		int reached = 0;
		for (int i = 0; i < f->ndst; i++) reached |= f->dst[i] == u;
		if (reached) {
			for (int v = u; v >= 0; v = prev[v]) n++;
			r->n = n;
			r->cost = dist[u];
			r->xy = malloc(2 * n * sizeof *r->xy);
			r->data = malloc(6 * n * sizeof *r->data);
			for (int v = u, i = n - 1; v >= 0; v = prev[v], i--) {
				Layer *l = &f->layers[f->nodes[v].layer];
				int *d = r->data + 6 * i;
				r->xy[2 * i] = f->nodes[v].x;
				r->xy[2 * i + 1] = f->nodes[v].y;
				d[0] = v - l->first; d[1] = v; d[2] = f->nodes[v].layer; d[3] = 0;
				d[4] = i == 0 ? 1 : i == n - 1 ? 2 : 0;
				memcpy(&d[5], &dist[v], sizeof(float));
			}
			break;
		}
		for (int a = 0; a < f->na; a++)
			if (f->arcs[a].from == u && dist[u] + f->arcs[a].cost < dist[f->arcs[a].to]) {
				dist[f->arcs[a].to] = dist[u] + f->arcs[a].cost;
				prev[f->arcs[a].to] = u;
			}
	}
	free(dist); free(prev); free(done);
	return r;
}

static void freeRoute(Route *r) { free(r->xy); free(r->data); free(r); }

static void addRoute(RouteSet *s, Route *r, int addEmpty)
{
	if (!r->n && !addEmpty) { freeRoute(r); return; }
	GROW(s->routes, s->n);
	s->routes[s->n++] = r;
}

static jlong find(JNIEnv *env, Finder *f, int each, int addEmpty)
{
	if (!f->nsrc)
		return fail(env, 1282, 0, "Source not specified");
	if (!f->ndst)
		return fail(env, 1284, 0, "Missing destination");
	RouteSet *s = calloc(1, sizeof *s);
	if (each)
		for (int i = 0; i < f->nsrc; i++) addRoute(s, shortest(f, &f->src[i], 1), addEmpty);
	else
		addRoute(s, shortest(f, f->src, f->nsrc), 0);
	return (intptr_t)s;
}

FN(jlong, wayfiWayFinderFindShortestPath, jlong h) { return find(env, PTR(Finder, h), 0, 0); }
FN(jlong, wayfiWayFinderFindShortestPaths, jlong h, jboolean addEmpty) { return find(env, PTR(Finder, h), 1, addEmpty); }
FN(void, wayfiWayFinderReset, jlong h) { PTR(Finder, h)->nsrc = PTR(Finder, h)->ndst = 0; }
FN(jint, wayfiWayFinderFindLayer, jlong h, jstring name) { return layerByName(env, PTR(Finder, h), name); }
FN(jint, wayfiWayFinderGetLayerCount, jlong h) { return PTR(Finder, h)->nl; }

FN(jlong, wayfiWayFinderGetLayer, jlong h, jint id)
{
	if (!layerById(env, PTR(Finder, h), id))
		return 0;
	LayerRef *ref = malloc(sizeof *ref);
	*ref = (LayerRef){ PTR(Finder, h), id };
	return (intptr_t)ref;
}

/* Node id of a layer id and originalId, or -1 */
static int nodeOf(Finder *f, int layer, int originalId)
{
	return layer >= 0 && layer < f->nl && originalId >= 0 && originalId < f->layers[layer].count ? f->layers[layer].first + originalId : -1;
}

/* Node id of "layerName:originalId", or -1 */
static int nodeOfUnl(Finder *f, const char *unl, size_t length)
{
	const char *colon = memchr(unl, ':', length);
	char *end;
	if (!colon || colon + 1 == unl + length) return -1;
	long originalId = strtol(colon + 1, &end, 10);
	if (end != unl + length) return -1;
	for (int i = 0; i < f->nl; i++)
		if (strlen(f->layers[i].name) == (size_t)(colon - unl) && !strncmp(f->layers[i].name, unl, colon - unl))
			return nodeOf(f, i, originalId);
	return -1;
}

/* Sets the arc's cost and returns the previous one, or NAN when there is no such arc */
static float setCost(Finder *f, int from, int to, float cost)
{
	int a = from < 0 || to < 0 ? -1 : findArc(f, from, to);
	if (a < 0) return NAN;
	float previous = f->arcs[a].cost;
	f->arcs[a].cost = cost;
	return previous;
}

static jfloat changeCost(JNIEnv *env, Finder *f, int from, int to, float cost)
{
	float previous = setCost(f, from, to, cost);
	if (isnan(previous))
		return fail(env, 1286, 0, "Arc not found");
	return previous;
}

FN(jfloat, wayfiWayFinderChangeCost1, jlong h, jfloat cost, jint from, jint to, jint mask)
{
	Finder *f = PTR(Finder, h);
	return changeCost(env, f, from < f->nn ? from : -1, to < f->nn ? to : -1, cost);
}

FN(jfloat, wayfiWayFinderChangeCost2, jlong h, jfloat cost, jint layerFrom, jint from, jint layerTo, jint to, jint mask)
{
	Finder *f = PTR(Finder, h);
	return changeCost(env, f, nodeOf(f, layerFrom, from), nodeOf(f, layerTo, to), cost);
}

FN(jfloat, wayfiWayFinderChangeCost3, jlong h, jfloat cost, jstring unlFrom, jstring unlTo, jint mask)
{
	Finder *f = PTR(Finder, h);
	const char *a = (*env)->GetStringUTFChars(env, unlFrom, NULL), *b = (*env)->GetStringUTFChars(env, unlTo, NULL);
	int from = nodeOfUnl(f, a, strlen(a)), to = nodeOfUnl(f, b, strlen(b));
	(*env)->ReleaseStringUTFChars(env, unlFrom, a);
	(*env)->ReleaseStringUTFChars(env, unlTo, b);
	if (from < 0 || to < 0)
		return fail(env, 1296, 0, "Invalid universal link");
	return changeCost(env, f, from, to, cost);
}

FN(jint, wayfiWayFinderChangeCosts, jlong h, jfloat cost, jstring unl, jboolean skipMissing, jint mask)
{
	Finder *f = PTR(Finder, h);
	const char *text = (*env)->GetStringUTFChars(env, unl, NULL), *p = text;
	int set = 0, type = 0;
	while (*p && !type) {
		const char *end = p + strcspn(p, ";"), *arrow = memchr(p, '>', end - p);
		int from = arrow ? nodeOfUnl(f, p, arrow - p) : -1, to = arrow ? nodeOfUnl(f, arrow + 1, end - arrow - 1) : -1;
		if (from < 0 || to < 0) type = 1296;
		else if (!isnan(setCost(f, from, to, cost))) set++;
		else if (!skipMissing) type = 1286;
		p = *end ? end + 1 : end;
	}
	(*env)->ReleaseStringUTFChars(env, unl, text);
	if (type)
		return fail(env, type, 0, type == 1286 ? "Arc not found" : "Invalid universal link");
	return set;
}

/* Layer */

#define LAYER(h) (&PTR(LayerRef, h)->f->layers[PTR(LayerRef, h)->id])

FN(void, wayfiLayerDelete, jlong h) { free(PTR(LayerRef, h)); }
FN(jint, wayfiLayerGetCRS, jlong h) { return LAYER(h)->crs; }
FN(jstring, wayfiLayerGetName, jlong h) { return (*env)->NewStringUTF(env, LAYER(h)->name); }
FN(jint, wayfiLayerGetPoiCount, jlong h) { return LAYER(h)->npoi; }
FN(jboolean, wayfiLayerIsSnapEnabled, jlong h) { return LAYER(h)->snap; }
FN(void, wayfiLayerSetSnapEnabled, jlong h, jboolean value) { LAYER(h)->snap = value; }
FN(jboolean, wayfiLayerIsWithinBorder, jlong h, jdouble x, jdouble y) { return within(LAYER(h), x, y); }

FN(void, wayfiLayerGetPoi, jlong h, jint id, jdoubleArray coords, jobjectArray values)
{
	Layer *l = LAYER(h);
	if (id < 0 || id >= l->npoi) {
		fail(env, 4, 0, "POI index out of range");
		return;
	}
	Poi *p = &l->pois[id];
	char *fields[] = { p->name, p->category };
	(*env)->SetDoubleArrayRegion(env, coords, 0, 2, (jdouble[]){ p->x, p->y });
	for (int i = 0; i < 2 && i < (*env)->GetArrayLength(env, values); i++)
		(*env)->SetObjectArrayElement(env, values, i, fields[i] ? (*env)->NewStringUTF(env, fields[i]) : NULL);
}

/* Route */

FN(void, wayfiRouteDelete, jlong h) { freeRoute(PTR(Route, h)); }
FN(jint, wayfiRouteCount, jlong h) { return PTR(Route, h)->n; }
FN(jfloat, wayfiRouteCost, jlong h) { return PTR(Route, h)->cost; }

FN(void, wayfiRouteGetNode, jlong h, jint i, jdoubleArray coords, jintArray data)
{
	Route *r = PTR(Route, h);
	if (i < 0 || i >= r->n) {
		fail(env, 4, 0, "Node index out of range");
		return;
	}
	(*env)->SetDoubleArrayRegion(env, coords, 0, 2, r->xy + 2 * i);
	(*env)->SetIntArrayRegion(env, data, 0, 6, r->data + 6 * i);
}

FN(void, wayfiRouteExport, jlong h, jstring fileName)
{
	Route *r = PTR(Route, h);
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	FILE *file = fopen(path, "w");
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	if (!file) {
		fail(env, 514, 0, "Cannot open file");
		return;
	}
	fprintf(file, "{\"type\":\"Feature\",\"properties\":{\"cost\":%g},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[", r->cost);
	for (int i = 0; i < r->n; i++)
		fprintf(file, "%s[%.17g,%.17g]", i ? "," : "", r->xy[2 * i], r->xy[2 * i + 1]);
	fprintf(file, "]}}\n");
	fclose(file);
}

/* RouteSet */

FN(void, wayfiRouteSetDelete, jlong h)
{
	RouteSet *s = PTR(RouteSet, h);
	for (int i = 0; i < s->n; i++) freeRoute(s->routes[i]);
	free(s->routes);
	free(s);
}

FN(jint, wayfiRouteSetCount, jlong h) { return PTR(RouteSet, h)->n; }

FN(jlong, wayfiRouteSetGetRoute, jlong h, jint i)
{
	RouteSet *s = PTR(RouteSet, h);
	if (i < 0 || i >= s->n)
		return fail(env, 4, 0, "Route index out of range");
	Route *r = malloc(sizeof *r), *from = s->routes[i];
	*r = *from;
	r->xy = malloc(2 * r->n * sizeof *r->xy + 1);
	r->data = malloc(6 * r->n * sizeof *r->data + 1);
	memcpy(r->xy, from->xy, 2 * r->n * sizeof *r->xy);
	memcpy(r->data, from->data, 6 * r->n * sizeof *r->data);
	return (intptr_t)r;
}
