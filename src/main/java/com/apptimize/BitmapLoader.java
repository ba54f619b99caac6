/*
 * Turns image-valued properties found in events into URIs, fetches each URI by its scheme, and
 * caches the resulting bitmaps as drawables for later lookup. Loads are grouped into generations:
 * each `fetchUris` call starts a new generation, clears the pending set and earlier callbacks, and
 * dispatches one fetch per uncached URI. Downloads and preview responses end in `deliverBitmap`,
 * which caches the drawable and checks whether the current generation has drained. When no URIs
 * remain pending, a `GenerationCompleteTask` is queued on the task runner. `runDirect` instead
 * reads bitmaps from disk synchronously.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class BitmapLoader implements Interceptor, SyncManager {
    static final String logTag;
    private static final Set<String> imagePropertyNames;
    private static final String[] strings;
    public static int instanceCount;
    final DownloadTracker downloadTracker;
    ImageLoader downloader;
    PreviewImageRequester previewRequester;
    private final ActivityTaskRunner taskRunner;
    final ActionQueue scheduler;
    private final Context appContext;
    /**
     * Cache of finished drawables by URI; `isCached` and `fetchUris` consult it to skip URIs
     * already loaded.
     */
    Map<URI, Drawable> cachedDrawables = new HashMap();
    /**
     * Reverse lookup from drawable to URI; weak keys let a drawable be collected once nothing else
     * holds it.
     */
    Map<Drawable, URI> uriByDrawable = new WeakHashMap();
    /**
     * URIs of the current generation still waiting for a bitmap; the generation completes when
     * this empties.
     */
    private Set<URI> pendingUris = new HashSet();
    /**
     * Generation number recorded for each preview request, so `handleResponse` can report the
     * bitmap under the generation that asked for it.
     */
    private Map<URI, Integer> requestIds = new HashMap();
    private int generation = 0;
    /**
     * Completion callbacks keyed by generation; cleared on every new fetch, so only the latest
     * caller's callback is kept.
     */
    Map<Integer, List<SdkTask>> callbacksByGeneration = new ConcurrentHashMap();
    CallDispatcher firstStrategy;
    RemoteCaller secondStrategy;
    private Map<String, PropertyConverter<?, ?>> imageConverters;
    private UriCollector collector;

    /**
     * `refresh`, `save` and `onSaved` have no effect, and `getChecksum` always returns 0.
     */
    public void refresh() {
    }

    public void save() {
    }

    public void onSaved() {
    }

    public long getChecksum() {
        return 0L;
    }

    /**
     * Membership test against the fixed name set built in the static initializer.
     */
    public static boolean isImageProperty(String name) {
        return imagePropertyNames.contains(name);
    }

    public BitmapLoader(Context context, ActivityTaskRunner taskRunner, ExecutorService executorService, NetworkMonitor networkMonitor, ActionQueue actionQueue) {
        // Snapshot of the shared counter; while it is zero, the loop below registers a converter
        // for every image property name.
        int i = instanceCount;
        this.downloadTracker = new DownloadTracker(this);
        this.appContext = context.getApplicationContext();
        this.taskRunner = taskRunner;
        this.scheduler = actionQueue;
        try {
            // If either method lookup throws, the error is logged and that strategy field stays
            // null.
            this.firstStrategy = new DispatcherBuilder(this).withMethod(strings[0], BitmapLoader.class.getDeclaredMethod("", String.class)).build(actionQueue.getSender());
            this.secondStrategy = new ReporterBuilder(this).withMethod(strings[2], BitmapLoader.class.getDeclaredMethod("", String.class)).build(actionQueue.getSender());
        } catch (NoSuchMethodException e) {
            SdkLog.errorForced(logTag, strings[1], e);
        }
        this.downloader = new ImageLoader(new UriBitmapListener(this), context, executorService, networkMonitor, this.downloadTracker);
        this.collector = new UriCollector(this);
        this.imageConverters = new HashMap();
        for (String name : imagePropertyNames) {
            // Every converter shares one collector, so the values they accept accumulate in a
            // single URI list.
            this.imageConverters.put(name, ConverterFactory.create(this.collector));
            if (i != 0) {
                break;
            }
        }
        if (SdkTask.enabled) {
            i++;
            instanceCount = i;
        }
    }

    public Resources getResources() {
        return this.appContext.getResources();
    }

    public void setPreviewRequester(PreviewImageRequester previewRequester) {
        this.previewRequester = previewRequester;
    }

    /**
     * Hands `value` to the converter only when it is an instance of the converter's declared type.
     * Otherwise it throws `JSONException` with the value in the message, which aborts the rest of
     * the entry loop in `resolveUris`.
     */
    private static <S, T> void deliverValue(PropertyConverter<S, T> converter, Object value) throws JSONException {
        if (converter.getType().isInstance(value)) {
            converter.toTarget(converter.getType().cast(value));
            if (instanceCount == 0) {
                return;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(strings[14]);
        sb.append(value);
        throw new JSONException(sb.toString());
    }

    /**
     * Resets the shared collector and runs the value of each keyed entry whose key names an image
     * property through that property's converter. It then returns the URIs gathered. An exception
     * stops the loop early, but the URIs collected before it are still returned.
     */
    private synchronized List<URI> resolveUris(List<Event> events) {
        int i = instanceCount;
        List<Entry> entries = Event.collectEntries(events);
        this.collector.reset();
        try {
            for (Entry entry : entries) {
                if ((entry instanceof KeyedEntry) && this.imageConverters.containsKey(((KeyedEntry) entry).getKey())) {
                    deliverValue(this.imageConverters.get(((KeyedEntry) entry).getKey()), ((KeyedEntry) entry).getValue());
                }
                if (i != 0) {
                    break;
                }
            }
        } catch (JSONException e) {
            SdkLog.warningForced(logTag, strings[6], e);
        } catch (EntryException e2) {
            SdkLog.warningForced(logTag, strings[5], e2);
        }
        return this.collector.getUris();
    }

    public void load(List<Event> events, SdkTask onLoaded) {
        List<URI> uris = resolveUris(events);
        // With nothing to fetch, the callback runs at once and no generation is started.
        if (uris.isEmpty()) {
            onLoaded.run();
            if (instanceCount == 0) {
                return;
            }
        }
        fetchUris(uris, onLoaded);
    }

    private synchronized void fetchUris(List<URI> uris, SdkTask onLoaded) {
        int i = instanceCount;
        // A new generation makes any earlier deliveries stale, because `finishGeneration` ignores
        // numbers other than the current one.
        this.generation++;
        this.pendingUris.clear();
        this.callbacksByGeneration.clear();
        for (URI uri : uris) {
            // URIs already cached are skipped, so only missing images are fetched.
            if (this.cachedDrawables.containsKey(uri) && i == 0) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(strings[18]);
            sb.append(uri);
            SdkLog.debugForced(logTag, sb.toString());
            this.pendingUris.add(uri);
            String scheme = uri.getScheme();
            handled:
            {
                // Preview-scheme URIs are requested through the preview requester and tagged with
                // the generation for the later response. With no requester set, the URI stays in
                // `pendingUris`.
                if (scheme.equals(strings[21])) {
                    if (this.previewRequester == null) {
                        break handled;
                    }
                    this.requestIds.put(uri, Integer.valueOf(this.generation));
                    this.previewRequester.request(uri);
                    if (i == 0) {
                        break handled;
                    }
                }
                // These schemes go to the downloader, which receives the generation so its result
                // can be matched.
                if (scheme.equals(strings[17]) || scheme.equals(strings[20])) {
                    this.downloader.load(uri, this.generation);
                    if (i == 0) {
                        break handled;
                    }
                }
                // This scheme needs no fetch and is dropped from the pending set straight away.
                if (scheme.equals(strings[19])) {
                    this.pendingUris.remove(uri);
                    if (i == 0) {
                        break handled;
                    }
                }
                // Any other scheme is logged as a warning and left in `pendingUris`.
                StringBuilder sb2 = new StringBuilder();
                sb2.append(strings[16]);
                sb2.append(uri);
                SdkLog.warningForced(logTag, sb2.toString());
            }
            if (i != 0) {
                break;
            }
        }
        // The callback is registered before `finishGeneration`, so a generation with nothing
        // pending completes immediately.
        this.callbacksByGeneration.put(Integer.valueOf(this.generation), new ArrayList());
        this.callbacksByGeneration.get(Integer.valueOf(this.generation)).add(onLoaded);
        finishGeneration(this.generation);
    }

    private synchronized void finishGeneration(int finished) {
        // Results from an older generation do not complete the current one. For example, a
        // delivery tagged 3 after the generation became 4 returns here.
        if (finished != this.generation) {
            return;
        }
        if (this.pendingUris.isEmpty()) {
            this.taskRunner.addTask(new GenerationCompleteTask(this, finished));
            // Once a generation has drained, the tracker may drop entries that were not touched
            // during it.
            this.downloadTracker.evictUnused();
        }
    }

    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
        // The bitmap is wrapped with the application's resources. The URI is then touched in the
        // tracker, recorded in both maps, and cleared from pending.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.appContext.getResources(), bitmap);
        this.downloadTracker.touch(uri);
        this.cachedDrawables.put(uri, bitmapDrawable);
        this.uriByDrawable.put(bitmapDrawable, uri);
        this.pendingUris.remove(uri);
    }

    final synchronized void deliverBitmap(URI uri, Bitmap bitmap, int generation) {
        StringBuilder sb = new StringBuilder();
        sb.append(strings[4]);
        sb.append(uri);
        SdkLog.infoForced(logTag, sb.toString());
        // Caching first removes the URI from pending, so the following check can see an empty set.
        cacheBitmap(uri, bitmap);
        finishGeneration(generation);
    }

    private byte[] decodeDataUri(String dataUri) throws IOException {
        // The input must start with one constant. The number of characters stripped comes from a
        // second constant's length, and the remainder is Base64-decoded.
        if (!dataUri.startsWith(strings[23])) {
            throw new IOException(strings[24] + dataUri);
        }
        return Base64Codec.decode(dataUri.substring(strings[22].length()));
    }

    public void handleResponse(JSONObject response) {
        try {
            // The image bytes are read from one JSON field and the URI from another. A missing
            // field, bad URI or bad data is logged at info level and otherwise ignored.
            byte[] data = decodeDataUri(response.getString(strings[10]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            URI uri = new URI(response.getString(strings[9]));
            // Raw bytes are stored in the tracker even when the URI was never requested in a
            // generation.
            this.downloadTracker.store(uri, data);
            // Only URIs with a recorded preview request are delivered, using the generation saved
            // when the request was made.
            if (this.requestIds.containsKey(uri)) {
                deliverBitmap(uri, bitmap, this.requestIds.get(uri).intValue());
                if (instanceCount == 0) {
                    return;
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append(strings[8]);
            sb.append(uri);
            SdkLog.infoForced(logTag, sb.toString());
        } catch (IOException e) {
            SdkLog.infoForced(logTag, strings[7], e);
        } catch (URISyntaxException e2) {
            SdkLog.infoForced(logTag, strings[12], e2);
        } catch (JSONException e3) {
            SdkLog.infoForced(logTag, strings[11], e3);
        }
    }

    /**
     * Asynchronous path: delegates to `load`, so `onLoaded` runs when the generation completes.
     */
    @Override
    public void execute(Event eventGroup, SdkTask onLoaded) {
        load(eventGroup.getEvents(), onLoaded);
    }

    @Override
    public void runDirect(Event eventGroup, SdkTask onLoaded) {
        int i = instanceCount;
        for (URI uri : resolveUris(eventGroup.getEvents())) {
            Bitmap bitmap = this.downloader.readFromDisk(uri);
            if (bitmap == null) {
                SdkLog.warningForced(logTag, String.format(strings[3], uri));
                if (i == 0) {
                    continue;
                }
            }
            cacheBitmap(uri, bitmap);
            if (i != 0) {
                break;
            }
        }
        onLoaded.run();
    }

    public ImageResolver newResolver() {
        return new LoadedImageResolver(this);
    }

    /**
     * True only if every resolved URI is already cached; an event list yielding no URIs counts as
     * cached.
     */
    public synchronized boolean isCached(List<Event> events) {
        int i = instanceCount;
        for (URI uri : resolveUris(events)) {
            if (!this.cachedDrawables.containsKey(uri)) {
                return false;
            }
            if (i != 0) {
                break;
            }
        }
        return true;
    }

    /**
     * Only touches the URI in the tracker, without fetching. An unparseable string is logged and
     * ignored.
     */
    private void prefetch(String uriString) {
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            SdkLog.warningForced(logTag, strings[13], e);
        }
        if (uri != null) {
            this.downloadTracker.touch(uri);
        }
    }

    /**
     * The sender is flushed before the fetch. The single URI then starts a new generation, which
     * discards whatever the previous generation still had pending.
     */
    private void requestUri(String uriString) {
        this.scheduler.getSender().flush();
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            SdkLog.warningForced(logTag, strings[15], e);
        }
        if (uri != null) {
            LinkedList uris = new LinkedList();
            uris.add(uri);
            fetchUris(uris, new UriRequestTask(this));
        }
    }

    static {
        String[] scrambled = {
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] strArr = new String[scrambled.length];
        for (int index = 0; index < scrambled.length; index++) {
            // Each string is XOR-scrambled with a repeating five-value key.
            char[] chars = scrambled[index].toCharArray();
            // The key cycles every five characters by position. For example, position 7 gives 7 %
            // 5 = 2 and uses 118.
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 73;
                        break;
                    case 1:
                        key = 33;
                        break;
                    case 2:
                        key = 118;
                        break;
                    case 3:
                        key = 126;
                        break;
                    default:
                        key = 30;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning lets the decoded strings be shared with equal string constants elsewhere.
            strArr[index] = new String(chars).intern();
        }
        strings = strArr;
        logTag = BitmapLoader.class.getSimpleName();
        // Wrapped as unmodifiable, so `isImageProperty` and the constructor see a fixed set.
        imagePropertyNames = Collections.unmodifiableSet(new ImagePropertyNames());
    }
}
