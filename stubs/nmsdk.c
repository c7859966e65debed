/*
 * Stand-in for libnmsdk, the native side of the Brinotor chart SDK (com/brinotor): its chart
 * renderer, sign-in and chart subscriptions. That library can't be had here and is not rebuilt;
 * this file holds the JNI functions of the native methods declared in com/brinotor so that the
 * SDK's Java side and the app's Brinotor map run. It keeps the camera of the map view (centre,
 * zoom, size, GPS mode, settings) and projects with spherical Web Mercator, but draws no chart
 * and holds no chart objects (a search finds nothing, an object has no details); every sign-in
 * is refused and no product is owned, so no area is downloaded. Overlays keep their properties
 * in their own Java fields.
 *
 * pom.xml builds it with gcc into target/native/libnmsdk.so; java.library.path points there.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_brinotor_android_nms_##name
#define PKG "com/brinotor/android/nms/"
#define COORD "L" PKG "model/NMSLocationCoordinate2D;"

static struct {
    double lat, lon, bearing;
    float zoom, touchX, touchY;
    int width, height, gpsMode;
    jint settings[15];      /* in the order of NMSMapViewNative.setSettings */
    jobject view;           /* the NMSMapViewNative of the map view */
} map = {.zoom = 2};

/* ---- JNI helpers ---- */

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

static int isNull(JNIEnv *env, jobject o) {
    if (o) return 0;
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), NULL);
    return 1;
}

static void callStatic(JNIEnv *env, const char *cls, const char *name, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    va_list args;
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, c, (*env)->GetStaticMethodID(env, c, name, sig), args);
    va_end(args);
}

static void call(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig), args);
    va_end(args);
}

static jobject newObject(JNIEnv *env, const char *cls, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    va_list args;
    va_start(args, sig);
    jobject o = (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), args);
    va_end(args);
    return o;
}

static jobject emptyList(JNIEnv *env) {
    return newObject(env, "java/util/ArrayList", "()V");
}

static double latitude(JNIEnv *env, jobject coord) {
    return (*env)->CallDoubleMethod(env, coord, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, coord), "getLatitude", "()D"));
}

static double longitude(JNIEnv *env, jobject coord) {
    return (*env)->CallDoubleMethod(env, coord, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, coord), "getLongitude", "()D"));
}

static jobject coordinate(JNIEnv *env, double lat, double lon, double zoom) {
    return newObject(env, PKG "model/NMSLocationCoordinate2D", "(DDF)V", lat, lon, zoom);
}

/* ---- the camera: spherical Web Mercator, 256 pixels a tile ---- */

static double worldSize(void) {
    return 256 * pow(2, map.zoom);
}

static void project(double lat, double lon, double *x, double *y) {
    double s = worldSize(), r = fmax(-85.0511, fmin(85.0511, lat)) * M_PI / 180;
    *x = (lon + 180) / 360 * s;
    *y = (1 - log(tan(r) + 1 / cos(r)) / M_PI) / 2 * s;
}

static void unproject(double x, double y, double *lat, double *lon) {
    double s = worldSize();
    *lon = x / s * 360 - 180;
    if (*lon > 180) *lon -= 360;
    if (*lon < -180) *lon += 360;
    *lat = atan(sinh(M_PI * (1 - 2 * y / s))) * 180 / M_PI;
}

/* the position under view pixel (px, py) */
static jobject positionAt(JNIEnv *env, jobject point) {
    double cx, cy, lat, lon;
    if (isNull(env, point)) return NULL;
    jclass c = (*env)->GetObjectClass(env, point);
    jint px = (*env)->GetIntField(env, point, (*env)->GetFieldID(env, c, "x", "I"));
    jint py = (*env)->GetIntField(env, point, (*env)->GetFieldID(env, c, "y", "I"));
    project(map.lat, map.lon, &cx, &cy);
    unproject(cx + px - map.width / 2.0, cy + py - map.height / 2.0, &lat, &lon);
    return coordinate(env, lat, lon, map.zoom);
}

/* moves the camera and tells NMSCameraWatcher's listeners when it changed */
static jboolean moveCamera(JNIEnv *env, double lat, double lon, double zoom) {
    zoom = fmax(0, fmin(22, zoom));
    if (lat == map.lat && lon == map.lon && zoom == map.zoom) return JNI_TRUE;
    map.lat = lat;
    map.lon = lon;
    map.zoom = (float) zoom;
    callStatic(env, PKG "core/listen/NMSCameraWatcher", "onCameraMoveEvent", "(DDFD)V", lat, lon, zoom, map.bearing);
    return JNI_TRUE;
}

static void setCurrentView(JNIEnv *env, jobject view) {
    jclass c = (*env)->FindClass(env, PKG "BrinotorMobileServices");
    (*env)->SetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, "mCurrentMapView", "L" PKG "NMSMapView;"), view);
}

/* ---- JNIHelper, NMSLocationProvider, NMSdkBus ---- */

FN(void, core_JNIHelper_setup)(JNIEnv *env, jclass cls) {
}

/* in the linked GPS modes the map follows the position */
FN(void, core_NMSLocationProvider_injectLocation)(JNIEnv *env, jobject thiz, jdouble lat, jdouble lon, jfloat accuracy, jfloat speed, jdouble altitude, jdouble bearing) {
    if (map.gpsMode != 0 && map.gpsMode != 4) moveCamera(env, lat, lon, map.zoom);
}

/* in compass mode the map turns with the heading */
FN(void, core_NMSLocationProvider_injectCompass)(JNIEnv *env, jobject thiz, jfloat azimuth) {
    if (map.gpsMode == 2) map.bearing = azimuth;
}

/* no renderer listens to the bus */
FN(void, bus_NMSdkBus_sendEvent)(JNIEnv *env, jclass cls, jstring name, jobject event) {
}

/* ---- BrinotorMobileServicesNative: no sign-in, no products, no chart data ---- */

#define BMS(type, name) FN(type, core_ntv_BrinotorMobileServicesNative_##name)

static jboolean viewCall(JNIEnv *env, const char *name) {
    if (!map.view) return JNI_FALSE;
    call(env, map.view, name, "()V");
    return JNI_TRUE;
}

static jboolean search(JNIEnv *env) {
    callStatic(env, PKG "core/listen/NMSSearchWatcher", "onSearchEvent", "(ILjava/lang/Object;)V", 0, emptyList(env));
    callStatic(env, PKG "core/listen/NMSSearchWatcher", "onSearchEvent", "(ILjava/lang/Object;)V", 2, emptyList(env));
    return JNI_TRUE;
}

BMS(jlong, create)(JNIEnv *env, jobject thiz, jobject nms) {
    return 1;
}

BMS(void, destroy)(JNIEnv *env, jobject thiz, jobject nms) {
}

/* a download needs a signed-in owner of the charts: only a cancel succeeds */
BMS(jboolean, disableDownloadAreaSelectorAndConfirm)(JNIEnv *env, jclass cls, jobject nms, jboolean confirm, jint left, jint bottom, jint right, jint top) {
    viewCall(env, "hideDownload");
    return !confirm;
}

BMS(jboolean, disableGPSServices)(JNIEnv *env, jclass cls, jobject nms) {
    callStatic(env, PKG "core/JNIHelper", "stopGPS", "()V");
    return JNI_TRUE;
}

BMS(jboolean, enableDownloadAreaSelector)(JNIEnv *env, jclass cls, jobject nms) {
    return viewCall(env, "showDownload");
}

BMS(jboolean, enableGPSServices)(JNIEnv *env, jclass cls, jobject nms) {
    callStatic(env, PKG "core/JNIHelper", "startGPS", "()V");
    return JNI_TRUE;
}

BMS(jboolean, geoObjectsAtPoint)(JNIEnv *env, jclass cls, jobject nms, jobject first, jobject second) {
    callStatic(env, PKG "core/listen/NMSSearchWatcher", "onObjectsAtPointEvent", "(Ljava/lang/Object;)V", emptyList(env));
    return JNI_TRUE;
}

/* there is no sign-in page */
BMS(jstring, getLoginPageUrl)(JNIEnv *env, jclass cls) {
    return NULL;
}

/* nobody is signed in */
BMS(jstring, getUserName)(JNIEnv *env, jclass cls, jobject nms) {
    return NULL;
}

BMS(void, initializeWithSettings)(JNIEnv *env, jclass cls, jobject nms, jobject settings, jobject listener, jstring appName) {
    if (isNull(env, listener)) return;
    if (settings) {
        call(env, listener, "onSuccess", "()V");
    } else {
        call(env, listener, "onError", "(L" PKG "core/NSError;)V",
             newObject(env, PKG "core/NSError", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", 1,
                       (*env)->NewStringUTF(env, "No settings"), (*env)->NewStringUTF(env, "initializeWithSettings got no settings"),
                       (*env)->NewStringUTF(env, "Pass NMSSettings.settings() with the project's tokens")));
    }
}

BMS(jboolean, isBrinotorUserLoggedIn)(JNIEnv *env, jclass cls, jobject nms) {
    return JNI_FALSE;
}

BMS(void, logout)(JNIEnv *env, jclass cls, jobject nms) {
}

BMS(jboolean, performLogin)(JNIEnv *env, jclass cls, jstring user, jstring password) {
    return JNI_FALSE;
}

BMS(jboolean, RefreshProductsList)(JNIEnv *env, jclass cls, jobject nms) {
    callStatic(env, PKG "core/listen/NMSProductWatcher", "onRefreshEvent", "(Ljava/lang/Object;)V", emptyList(env));
    return JNI_TRUE;
}

BMS(jboolean, searchGeoObjectsByCategory)(JNIEnv *env, jclass cls, jobject nms, jint category) {
    return search(env);
}

BMS(jboolean, searchGeoObjectsByName)(JNIEnv *env, jclass cls, jobject nms, jstring pattern) {
    return search(env);
}

BMS(void, setDeviceInfo)(JNIEnv *env, jclass cls, jobject nms, jstring udid, jstring version, jstring model, jboolean tablet) {
}

/* the screen size stands for the map view's until its surface is sized */
BMS(void, setDisplayInfo)(JNIEnv *env, jclass cls, jobject nms, jfloat scale, jint width, jint height) {
    if (!map.width) {
        map.width = width;
        map.height = height;
    }
}

BMS(jboolean, SetThirdPartyUserId)(JNIEnv *env, jclass cls, jobject nms, jstring id) {
    return JNI_FALSE;
}

BMS(jboolean, IsThirdPartyUserLoggedIn)(JNIEnv *env, jclass cls, jobject nms) {
    return JNI_FALSE;
}

BMS(jboolean, IsBrinotorLoginMode)(JNIEnv *env, jclass cls, jobject nms) {
    return JNI_TRUE;
}

BMS(void, shutDown)(JNIEnv *env, jclass cls, jobject nms) {
}

/* ---- NMSMapViewNative: the camera, touches and settings of the map view ---- */

#define VIEW(type, name) FN(type, core_ntv_NMSMapViewNative_##name)
#define TOUCH(name) VIEW(void, name)(JNIEnv *env, jobject thiz, jobject self, jfloat x, jfloat y, jlong time, jint index)
#define PINCH(name) VIEW(void, name)(JNIEnv *env, jobject thiz, jobject self, jfloat x, jfloat y, jlong time, jint pinchTime, jfloat scale)

static const char *const settingFields[15] = {
    "mapModeInt", "depthUnitInt", "speedUnitInt", "distanceUnitInt", "depthContoursDensityInt", "easyViewEnabled",
    "depthContours", "depthContoursAll", "depthAreas", "poolWaterLevel", "shallowDepthLimit", "seabedAreaEnabled",
    "fishingModeEnabled", "fishingAreaRangeLower", "fishingAreaRangeUpper"};
static const char settingTypes[] = "IIIIIZIZIIIZZII";
/* the ranges the settings take, 0 to 30 of the depth unit */
static const char *const maxFields[] = {
    "depthContoursMax", "depthAreasMax", "poolWaterLevelMax", "shallowDepthLimitMax", "fishingAreaRangeLowerMax",
    "fishingAreaRangeUpperMax"};

VIEW(jlong, create)(JNIEnv *env, jobject thiz, jobject self) {
    if (map.view) (*env)->DeleteGlobalRef(env, map.view);
    map.view = (*env)->NewGlobalRef(env, thiz);
    setCurrentView(env, self);
    return 1;
}

VIEW(void, destroy)(JNIEnv *env, jobject thiz, jobject self) {
    if (map.view && (*env)->IsSameObject(env, map.view, thiz)) {
        (*env)->DeleteGlobalRef(env, map.view);
        map.view = NULL;
        setCurrentView(env, NULL);
    }
}

VIEW(void, create_1view)(JNIEnv *env, jobject thiz, jobject self, jobject surface) {
}

VIEW(void, resize_1view)(JNIEnv *env, jobject thiz, jobject self, jobject surface, jint width, jint height) {
    map.width = width;
    map.height = height;
}

VIEW(void, destroy_1view)(JNIEnv *env, jobject thiz, jobject self, jobject surface) {
}

VIEW(jboolean, activate)(JNIEnv *env, jobject thiz, jobject self) {
    return JNI_TRUE;
}

/* overlays are not drawn: nothing is drawn */
VIEW(void, addOverlay)(JNIEnv *env, jobject thiz, jobject self, jobject overlay) {
}

VIEW(void, removeOverlay)(JNIEnv *env, jobject thiz, jobject self, jobject overlay) {
}

VIEW(void, clearOverlays)(JNIEnv *env, jobject thiz, jobject self) {
}

VIEW(jobject, coordinateForPoint)(JNIEnv *env, jobject thiz, jobject self, jobject point) {
    return positionAt(env, point);
}

VIEW(jobject, getCamera)(JNIEnv *env, jobject thiz, jobject self) {
    jclass c = (*env)->FindClass(env, PKG "NMSCameraPosition");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "cameraWithTarget", "(" COORD "FD)L" PKG "NMSCameraPosition;");
    return (*env)->CallStaticObjectMethod(env, c, m, coordinate(env, map.lat, map.lon, map.zoom), (double) map.zoom, map.bearing);
}

VIEW(jint, getGpsMode)(JNIEnv *env, jobject thiz, jobject self) {
    return map.gpsMode;
}

VIEW(jint, setGpsMode)(JNIEnv *env, jobject thiz, jobject self, jint mode) {
    return map.gpsMode = mode;
}

VIEW(jobject, getSettings)(JNIEnv *env, jobject thiz, jobject self) {
    jobject settings = newObject(env, PKG "NMSMapSettings", "()V");
    for (int i = 0; i < 15; i++) {
        char sig[2] = {settingTypes[i], 0};
        jfieldID f = field(env, settings, settingFields[i], sig);
        if (sig[0] == 'I') (*env)->SetIntField(env, settings, f, map.settings[i]);
        else (*env)->SetBooleanField(env, settings, f, map.settings[i] != 0);
    }
    for (int i = 0; i < 6; i++) (*env)->SetIntField(env, settings, field(env, settings, maxFields[i], "I"), 30);
    return settings;
}

VIEW(void, setSettings)(JNIEnv *env, jobject thiz, jobject self, jint mapMode, jint depthUnit, jint speedUnit, jint distanceUnit,
                        jint density, jboolean easyView, jint contours, jboolean contoursAll, jint areas, jint poolWaterLevel,
                        jint shallowDepthLimit, jboolean seabed, jboolean fishing, jint fishingLower, jint fishingUpper) {
    jint values[15] = {mapMode, depthUnit, speedUnit, distanceUnit, density, easyView, contours, contoursAll, areas,
                       poolWaterLevel, shallowDepthLimit, seabed, fishing, fishingLower, fishingUpper};
    for (int i = 0; i < 15; i++) map.settings[i] = values[i];
}

VIEW(jboolean, moveToCameraPosition)(JNIEnv *env, jobject thiz, jobject self, jdouble lat, jdouble lon, jfloat zoom, jboolean animated) {
    return moveCamera(env, lat, lon, zoom);
}

VIEW(jboolean, moveToLocation)(JNIEnv *env, jobject thiz, jobject self, jdouble lat, jdouble lon, jfloat zoom, jboolean animated) {
    return moveCamera(env, lat, lon, zoom);
}

VIEW(jboolean, moveToZoom)(JNIEnv *env, jobject thiz, jobject self, jfloat zoom, jboolean animated) {
    return moveCamera(env, map.lat, map.lon, zoom);
}

VIEW(jboolean, zoomInAnimated)(JNIEnv *env, jobject thiz, jobject self, jboolean animated) {
    return moveCamera(env, map.lat, map.lon, map.zoom + 1);
}

VIEW(jboolean, zoomOutAnimated)(JNIEnv *env, jobject thiz, jobject self, jboolean animated) {
    return moveCamera(env, map.lat, map.lon, map.zoom - 1);
}

/* a drag moves the map with the finger */
TOUCH(ontouchdown) {
    map.touchX = x;
    map.touchY = y;
}

TOUCH(ontouchmove) {
    double cx, cy, lat, lon;
    project(map.lat, map.lon, &cx, &cy);
    unproject(cx - (x - map.touchX), cy - (y - map.touchY), &lat, &lon);
    map.touchX = x;
    map.touchY = y;
    moveCamera(env, lat, lon, map.zoom);
}

TOUCH(ontouchup) {
}

/* a long touch picks chart objects: there are none */
TOUCH(onlongtouchdown) {
}

TOUCH(onlongtouchmove) {
}

TOUCH(onlongtouchup) {
}

PINCH(onpinchstart) {
}

/* a pinch zooms by its scale factor */
PINCH(onpinchchanged) {
    if (scale > 0) moveCamera(env, map.lat, map.lon, map.zoom + log2(scale));
}

PINCH(onpinchend) {
}

/* ---- NMSProjectionNative, NMSCameraPositionNative ---- */

FN(jobject, core_ntv_NMSProjectionNative_fromScreenLocation)(JNIEnv *env, jclass cls, jobject projection, jobject point) {
    return positionAt(env, point);
}

FN(jobject, core_ntv_NMSProjectionNative_toScreenLocation)(JNIEnv *env, jobject thiz, jobject projection, jobject coord) {
    double cx, cy, x, y;
    if (isNull(env, coord)) return NULL;
    project(map.lat, map.lon, &cx, &cy);
    project(latitude(env, coord), longitude(env, coord), &x, &y);
    return newObject(env, "android/graphics/Point", "(II)V", (jint) lround(x - cx + map.width / 2.0), (jint) lround(y - cy + map.height / 2.0));
}

FN(jlong, core_ntv_NMSCameraPositionNative_create)(JNIEnv *env, jobject thiz, jobject self) {
    return 1;
}

FN(void, core_ntv_NMSCameraPositionNative_destroy)(JNIEnv *env, jobject thiz, jobject self) {
}

/* the zoom at which a pixel spans metersPerPixel metres at the coordinate */
FN(jfloat, core_ntv_NMSCameraPositionNative_zoomAtCoordinate)(JNIEnv *env, jclass cls, jobject self, jobject coord, jdouble metersPerPixel, jfloat zoom) {
    if (isNull(env, coord) || metersPerPixel <= 0) return zoom;
    return (jfloat) log2(2 * M_PI * 6378137 * cos(latitude(env, coord) * M_PI / 180) / 256 / metersPerPixel);
}

/* ---- NMSGeoPointNative: no map points are kept ---- */

#define POINT(type, name) FN(type, core_ntv_NMSGeoPointNative_##name)

POINT(jlong, create)(JNIEnv *env, jobject thiz, jobject ref) {
    return 1;
}

POINT(void, destroy)(JNIEnv *env, jobject thiz, jobject ref) {
}

POINT(jfloat, distanceMultiFactor)(JNIEnv *env, jobject thiz, jobject ref) {
    return 1;
}

POINT(jfloat, getX)(JNIEnv *env, jobject thiz, jobject ref) {
    return 0;
}

POINT(jfloat, getY)(JNIEnv *env, jobject thiz, jobject ref) {
    return 0;
}

POINT(void, initNavGeoPoint)(JNIEnv *env, jobject thiz, jobject ref, jfloat x, jfloat y) {
}

POINT(jboolean, setCoords)(JNIEnv *env, jobject thiz, jobject ref, jfloat x, jfloat y) {
    return JNI_FALSE;
}

/* ---- overlays: their properties stay in the overlay's own fields ---- */

#define GET(jt, Type, cls, Name, f, sig) \
    FN(jt, core_ntv_##cls##_get##Name)(JNIEnv *env, jobject thiz, jobject o) { \
        return (*env)->Get##Type##Field(env, o, field(env, o, f, sig)); }
#define SET(jt, Type, cls, Name, f, sig) \
    FN(void, core_ntv_##cls##_set##Name)(JNIEnv *env, jobject thiz, jobject o, jt v) { \
        (*env)->Set##Type##Field(env, o, field(env, o, f, sig), v); }
#define PROP(jt, Type, cls, Name, f, sig) GET(jt, Type, cls, Name, f, sig) SET(jt, Type, cls, Name, f, sig)
#define INT(cls, Name, f) PROP(jint, Int, cls, Name, f, "I")
#define FLOAT(cls, Name, f) PROP(jfloat, Float, cls, Name, f, "F")
#define OBJ(cls, Name, f, sig) PROP(jobject, Object, cls, Name, f, sig)
#define OVERLAY(cls) \
    FN(jlong, core_ntv_##cls##_create)(JNIEnv *env, jobject thiz, jobject o) { return 1; } \
    FN(void, core_ntv_##cls##_destroy)(JNIEnv *env, jobject thiz, jobject o) { } \
    INT(cls, ZIndex, "zIndex") OBJ(cls, Title, "title", "Ljava/lang/String;")
#define STRING "Ljava/lang/String;"
#define BITMAP "Landroid/graphics/Bitmap;"
#define CGPOINT "L" PKG "model/CGPoint;"
#define PATH "L" PKG "NMSPath;"

OVERLAY(NMSCircleNative)
INT(NMSCircleNative, FillColor, "fillColor")
INT(NMSCircleNative, StrokeColor, "strokeColor")
FLOAT(NMSCircleNative, Radius, "radius")
FLOAT(NMSCircleNative, StrokeWidth, "strokeWidth")
GET(jobject, Object, NMSCircleNative, Position, "position", COORD)

FN(void, core_ntv_NMSCircleNative_setPosition)(JNIEnv *env, jobject thiz, jobject o, jdouble lat, jdouble lon, jfloat zoom) {
    (*env)->SetObjectField(env, o, field(env, o, "position", COORD), coordinate(env, lat, lon, zoom));
}

OVERLAY(NMSPolygonNative)
INT(NMSPolygonNative, FillColor, "fillColor")
INT(NMSPolygonNative, StrokeColor, "strokeColor")
FLOAT(NMSPolygonNative, StrokeWidth, "strokeWidth")
OBJ(NMSPolygonNative, Path, "path", PATH)
SET(jobject, Object, NMSPolygonNative, Holes, "holes", "Ljava/util/List;")

FN(jobject, core_ntv_NMSPolygonNative_getHoles)(JNIEnv *env, jobject thiz, jobject o) {
    jobject holes = (*env)->GetObjectField(env, o, field(env, o, "holes", "Ljava/util/List;"));
    return holes ? newObject(env, "java/util/ArrayList", "(Ljava/util/Collection;)V", holes) : emptyList(env);
}

OVERLAY(NMSPolylineNative)
INT(NMSPolylineNative, StrokeColor, "strokeColor")
FLOAT(NMSPolylineNative, StrokeWidth, "strokeWidth")
OBJ(NMSPolylineNative, Path, "path", PATH)

OVERLAY(NMSMarkerNative)
OBJ(NMSMarkerNative, Anchor, "anchor", CGPOINT)
OBJ(NMSMarkerNative, Image, "image", BITMAP)
OBJ(NMSMarkerNative, Snippet, "snippet", STRING)
FLOAT(NMSMarkerNative, Opacity, "opacity")
SET(jobject, Object, NMSMarkerNative, Position, "position", COORD)

FN(void, core_ntv_NMSMarkerNative_setImageWithSize)(JNIEnv *env, jobject thiz, jobject o, jobject image, jfloat width, jfloat height) {
    (*env)->SetObjectField(env, o, field(env, o, "image", BITMAP), image);
}

OVERLAY(NMSGroundOverlayNative)
OBJ(NMSGroundOverlayNative, Anchor, "anchor", CGPOINT)
OBJ(NMSGroundOverlayNative, Image, "image", BITMAP)
PROP(jdouble, Double, NMSGroundOverlayNative, Bearing, "bearing", "D")
GET(jobject, Object, NMSGroundOverlayNative, Bounds, "bounds", "L" PKG "NMSCoordinateBounds;")

/* NMSGroundOverlay keeps the bounds and the opacity it set itself */
FN(void, core_ntv_NMSGroundOverlayNative_setBounds)(JNIEnv *env, jobject thiz, jobject o, jdouble neLat, jdouble neLon, jdouble swLat, jdouble swLon, jboolean valid) {
}

FN(void, core_ntv_NMSGroundOverlayNative_setOpacity)(JNIEnv *env, jobject thiz, jobject o, jfloat opacity) {
}

FN(jfloat, core_ntv_NMSGroundOverlayNative_getOpacity)(JNIEnv *env, jobject thiz, jobject o) {
    jobject opacity = (*env)->GetObjectField(env, o, field(env, o, "opacity", "Ljava/lang/Float;"));
    if (!opacity) return 1;
    return (*env)->CallFloatMethod(env, opacity, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, opacity), "floatValue", "()F"));
}

/* ---- chart objects: the stand-in knows no details of any ---- */

static void noDetails(JNIEnv *env, jobject o) {
    call(env, o, "setDetails", "(Ljava/lang/Object;)V", newObject(env, "java/util/HashMap", "()V"));
}

#define GEO_OBJECT(cls) \
    FN(void, cls##_destroy)(JNIEnv *env, jobject o) { } \
    FN(void, cls##_loadDetails)(JNIEnv *env, jobject o) { noDetails(env, o); }
#define GEO_CREATE(cls) FN(jlong, cls##_create)(JNIEnv *env, jobject o) { return 1; }

GEO_OBJECT(NMSGeoObjectTide)
GEO_OBJECT(NMSGeoObjectCurrent)
GEO_CREATE(NMSGeoObjectCurrent)
GEO_OBJECT(NMSGeoObjectPP)
GEO_CREATE(NMSGeoObjectPP)
GEO_OBJECT(NMSGeoObjectStandard)
GEO_CREATE(NMSGeoObjectStandard)
