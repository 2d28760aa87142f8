/*
 * Abstract base for image decoders whose source is a URI, an Android resource id, or nothing
 * (generated content). Subclasses supply the size and the bitmap decoding; this class opens input
 * streams and works out sample factors. Streams are opened by scheme: http, https and ftp through
 * URL, then assets, then MediaStore with the original-media flag where allowed, then the
 * ContentResolver. When ENABLE_HARD_CACHE is set, non-local URIs are first copied into an
 * MD5-named file in a cache subdirectory and read from that file. The size comes from decodeSize
 * once and is kept until invalidateSize clears it.
 */
package ly.img.android.pesdk.backend.decoder;

import context.AppContext;
import geometry.ImageSize;
import app.geometry.MultiRect;
import app.geometry.RectPool;

import app.media.DecodeOptions;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ly.img.android.pesdk.utils.EmptyBitmapProvider;
import ly.img.android.pesdk.utils.MediaStoreUtils;
import ly.img.android.pesdk.utils.TempFileUtils;

public abstract class Decoder {
    /**
     * Created when Decoder is first loaded, so AppContext.getContext() is called at that moment.
     * It is shared by every decoder and every thread.
     */
    private static CacheFileHandler cacheFileHandler = new Decoder.CacheFileHandler();
    /**
     * The static getInputStream reads this on every call. A URI decoder copies it into useCache in
     * its constructor, so changing it later does not affect decoders already built.
     */
    public static boolean ENABLE_HARD_CACHE = false;
    private Uri uri = null;
    /**
     * 0 means no resource, and the resource constructor then sets sourceType to NONE.
     */
    protected int resourceId = 0;
    /**
     * Cached result of decodeSize; null means not yet decoded, or invalidated.
     */
    private ImageSize imageSize = null;
    protected final Decoder.SOURCE sourceType;
    private boolean useCache;
    private Resources resources;

    public Decoder(Resources resources, int resourceId) {
        this.sourceType = resourceId == 0 ? Decoder.SOURCE.NONE : Decoder.SOURCE.RESOURCE;
        this.resourceId = resourceId;
        this.resources = resources;
        this.useCache = false;
    }

    /**
     * Goes through the on-disk cache only when hard caching is on and the URI is not a local
     * resource. With caching on, a null URI throws FileNotFoundException. A null cache file or a
     * failure to open it falls back to getUncachedInputStream, and a failure there is rethrown as
     * a new FileNotFoundException without its message.
     */
    public static InputStream getInputStream(Uri imageUri) throws FileNotFoundException {
        if (ENABLE_HARD_CACHE && (imageUri == null || !TempFileUtils.isLocalResource(imageUri))) {
            if (imageUri != null) {
                File cacheFile = cacheFileHandler.get(imageUri.toString());
                if (cacheFile != null) {
                    try {
                        if (!cacheFile.exists()) {
                            // createCache is synchronized, so a concurrent caller waits here until
                            // the copy finishes or finds the file already there.
                            createCache(imageUri);
                        }

                        // the cache file appears only once it is completely written
                        while (cacheFile.exists() && !cacheFile.canRead()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        return new FileInputStream(cacheFile);
                    } catch (FileNotFoundException e) {
                        // fall back to the uncached stream
                    }
                }

                try {
                    return getUncachedInputStream(imageUri);
                } catch (FileNotFoundException e) {
                    throw new FileNotFoundException();
                }
            } else {
                throw new FileNotFoundException();
            }
        } else {
            return getUncachedInputStream(imageUri);
        }
    }

    public Decoder(Resources resources, Uri url) {
        this.sourceType = Decoder.SOURCE.URI;
        this.uri = url;
        this.resources = resources;
        // Takes the value of ENABLE_HARD_CACHE at construction time; see getInputStream().
        this.useCache = ENABLE_HARD_CACHE;
    }

    /**
     * Uses the cached path only if hard caching was on when this decoder was built. For resource
     * decoders, getUri first builds a resource URI.
     */
    public InputStream getInputStream() throws FileNotFoundException {
        return this.useCache ? getInputStream(this.getUri()) : getUncachedInputStream(this.getUri());
    }

    public Decoder() {
        // Generated content has neither a URI nor a resource, so caching stays off.
        this.sourceType = Decoder.SOURCE.GENERATIVE;
        this.useCache = false;
    }

    public boolean isStateful() {
        return false;
    }

    /**
     * Copies in 16 KiB chunks into a part file that becomes the cache file only after a complete
     * copy. On an IOException the part file is deleted and no cache file is left.
     */
    public static synchronized void createCache(Uri imageUri) {
        File cacheFile = cacheFileHandler.get(imageUri.toString());
        // Checked again under the class lock, so a caller that waited skips the copy. A null from
        // the handler (no MD5 available) means no cache is made.
        if (cacheFile != null && !cacheFile.exists()) {
            File partFile = new File(cacheFile.getPath() + ".part");
            try {
                // The readable flag is cleared before copying and set again after the rename
                // below. getInputStream waits while the cache file exists but is unreadable.
                cacheFile.setReadable(false);
                InputStream in = getUncachedInputStream(imageUri);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(partFile));
                byte[] buff = new byte[16384];

                while (true) {
                    int len = in.read(buff, 0, 16384);
                    if (len == -1) {
                        out.flush();
                        out.close();
                        in.close();
                        partFile.renameTo(cacheFile);
                        cacheFile.setReadable(true);
                        return;
                    }

                    out.write(buff, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                partFile.delete();
            }

        }
    }

    /**
     * Crops a bitmap decoded at sampleSize to sourceBound, which is given in full-resolution
     * coordinates. The bitmap comes back unchanged when either argument is null or when the
     * rounded crop already covers it exactly.
     */
    protected static Bitmap fallbackCrop(Bitmap bitmap, RectF sourceBound, int sampleSize) {
        if (sourceBound != null && bitmap != null) {
            MultiRect source = MultiRect.obtain(sourceBound);
            Rect crop = source.scaleDown(sampleSize).toRounded();
            // The crop rect is separate from source, so source can go back to its pool now; crop
            // is recycled at the end.
            source.recycle();
            if (crop.left != 0 || crop.top != 0 || crop.width() != bitmap.getWidth() || crop.height() != bitmap.getHeight()) {
                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();
                // Clamps the crop to the bitmap: a rounded crop of (-3, 10, 220, 90) on a 200x80
                // bitmap becomes (0, 10, 200, 80), a 200x70 region.
                if (crop.right > imageWidth) {
                    crop.right = imageWidth;
                }

                if (crop.bottom > imageHeight) {
                    crop.bottom = imageHeight;
                }

                if (crop.left < 0) {
                    crop.left = 0;
                }

                if (crop.top < 0) {
                    crop.top = 0;
                }

                int x = crop.left;
                int y = crop.top;
                int width = crop.width();
                int height = crop.height();
                // A crop lying fully outside the bitmap ends with zero or negative size after
                // clamping (left 250 on a width of 200 gives width -50), and yields the shared
                // empty bitmap.
                if (width > 0 && height > 0) {
                    bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
                } else {
                    bitmap = EmptyBitmapProvider.EMPTY;
                }
            }

            // Returned to the pool only after its values were copied into x, y, width and height.
            RectPool.recycleRect(crop);
        }

        return bitmap;
    }

    private static ContentResolver getContentResolver() {
        return AppContext.getContext().getContentResolver();
    }

    /**
     * Tries sources in a fixed order and falls through on failure. Remote schemes come first and
     * their errors are only printed; then an asset path; then a MediaStore URI with the
     * require-original flag; then the ContentResolver with the URI as given. A null URI, or one
     * without a scheme, throws FileNotFoundException at once.
     */
    public static InputStream getUncachedInputStream(Uri imageUri) throws FileNotFoundException {
        if (imageUri != null && imageUri.getScheme() != null) {
            if (imageUri.getScheme().equals("http") || imageUri.getScheme().equals("https") || imageUri.getScheme().equals("ftp")) {
                try {
                    URI remoteUri = new URI(imageUri.toString());
                    URL url = remoteUri.toURL();
                    return url.openStream();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String filePath = TempFileUtils.getAssetPath(imageUri);
            if (filePath != null) {
                try {
                    return AppContext.getContext().getAssets().open(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (MediaStoreUtils.isMediaStoreUri(imageUri) && MediaStoreUtils.canRequireOriginal()) {
                // Requests the unmodified original media. If the provider rejects this with
                // UnsupportedOperationException, the plain URI is used below.
                Uri originalImageUri = MediaStore.setRequireOriginal(imageUri);

                try {
                    return getContentResolver().openInputStream(originalImageUri);
                } catch (UnsupportedOperationException e) {
                    // fall back to the plain uri
                }
            }

            return getContentResolver().openInputStream(imageUri);
        } else {
            throw new FileNotFoundException();
        }
    }

    public static Uri resourceToUri(Resources resources, int resId) {
        return Uri.parse(
            (new StringBuilder("android.resource://")
                .append(resources.getResourcePackageName(resId))
                .append('/')
                .append(resources.getResourceTypeName(resId))
                .append('/')
                .append(resources.getResourceEntryName(resId)))
                .toString()
        );
    }

    protected Resources getResources() {
        return this.resources;
    }

    /**
     * Returns the ratio between image and target along one axis: with crop, the axis that must
     * fill the target; without crop, the axis that must fit. For a 4000x3000 image and a 1000x1000
     * target, crop=false gives 4000/1000 = 4 and crop=true gives 3000/1000 = 3. An image with
     * width or height below 1 returns 1.
     */
    protected float calculateExactSample(float dWidth, float dHeight, boolean crop) {
        ImageSize size = this.getSize();
        int iWidth = size.width;
        if (iWidth < 1) {
            return 1.0F;
        } else {
            int iHeight = size.height;
            if (iHeight < 1) {
                return 1.0F;
            } else {
                float imgRatio = (float)iWidth / (float)iHeight;
                float dstRatio = dWidth / dHeight;
                if (crop && imgRatio < dstRatio || !crop && imgRatio > dstRatio) {
                    return (float) iWidth / dWidth;
                } else {
                    return (float) iHeight / dHeight;
                }
            }
        }
    }

    public abstract Drawable getDrawable();

    public abstract boolean isVector();

    public abstract Bitmap getBitmap(int width, int height, boolean crop, DecodeOptions decodeOptions);

    public abstract Bitmap getBitmap(MultiRect crop, int sample);

    public abstract Bitmap getBitmap(RectF image, RectF imageSlice);

    /**
     * getSize calls this at most once per cached size; invalidateSize makes the next getSize call
     * it again.
     */
    protected abstract ImageSize decodeSize();

    public final ImageSize getSize() {
        if (this.imageSize == null) {
            this.imageSize = this.decodeSize();
        }

        return this.imageSize;
    }

    public final void invalidateSize() {
        this.imageSize = null;
    }

    /**
     * Base default of no rotation; fixExifRotation and recycle below are likewise empty.
     */
    public int getRotation() {
        return 0;
    }

    public void fixExifRotation() {
    }

    public void recycle() {
    }

    public DecodeOptions[] getStateList() {
        return null;
    }

    /**
     * For resource decoders the URI is built from resourceId on the first call and kept. URI
     * decoders return the one given to the constructor.
     */
    public Uri getUri() {
        if (this.uri == null) {
            this.uri = resourceToUri(this.getResources(), this.resourceId);
        }

        return this.uri;
    }

    /**
     * Set by the constructor used: the no-arg one gives GENERATIVE, a resource id gives RESOURCE
     * (or NONE for id 0), and a URI gives URI.
     */
    public static enum SOURCE {
        GENERATIVE,
        RESOURCE,
        URI,
        NONE;
    }

    private static final class CacheFileHandler {
        private File cacheDir;
        private MessageDigest messageDigest;

        private CacheFileHandler() {
            // Prefers external cache storage, falling back to the internal cache dir when the
            // external one is null or missing.
            this.cacheDir = AppContext.getContext().getExternalCacheDir();
            if (this.cacheDir == null || !this.cacheDir.exists()) {
                this.cacheDir = AppContext.getContext().getCacheDir();
            }

            try {
                this.messageDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

        }

        /**
         * Names the file after the MD5 hex of the key. The digest is shared, so calls are
         * synchronized, and leading zeros are dropped from the name.
         */
        public synchronized File get(String key) {
            if (this.messageDigest != null) {
                // digest() resets the digest afterwards, so each key is hashed from a clean state.
                this.messageDigest.update(key.getBytes());
                String name = (new BigInteger(1, this.messageDigest.digest())).toString(16);
                return new File(this.getCacheDir(), name + ".tmp");
            } else {
                return null;
            }
        }

        /**
         * Creates the image_source_cache subdirectory on every call if it is missing, so a
         * directory removed at run time is recreated.
         */
        public File getCacheDir() {
            File cacheSubDir = new File(this.cacheDir, "image_source_cache");
            if (!cacheSubDir.exists()) {
                cacheSubDir.mkdirs();
            }

            return cacheSubDir;
        }
    }
}
