package ly.img.android.pesdk.backend.decoder;

import context.AppContext;
import geometry.ImageSize;

import app.geometry.MultiRect;

import media.ImageSignature;

import app.media.DecodeOptions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoder;
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoderDrawable;
import ly.img.android.pesdk.utils.EmptyBitmapProvider;
import ly.img.android.pesdk.utils.TempFileUtils;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Class that contains a delayed decoder to allow an easy access to ether Resource-ID, Uri ro Bitmap
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ImageSource implements Parcelable {

    /**
     * Enum SOURCE_TYPE
     */
    public enum SOURCE_TYPE {
        STATE_SET,
        RESOURCE,
        CANVAS,
        VIDEO,
        AUDIO_COVER,
        URI,
        NONE
    }

    // Shared fallback context for all sources. It is initialised from AppContext when the
    // class loads and can be replaced through setContextThemeWrapper.
    public static Context defaultThemeContext;

    static {
        defaultThemeContext = AppContext.getContext();
    }

    private final StateSource[] stateSourceList;
    private final DecodeOptions[] stateList;
    public final SOURCE_TYPE sourceType;
    private int resourceId = 0;
    private Uri uri = null;
    private Class<? extends CanvasDecoderDrawable> canvasClass = null;
    private Boolean isVector = null;
    private Boolean isStaticBitmap = null;
    private Integer variant = null;
    private int variantCount = 1;
    private AudioSource audioCoverSource = null;
    private VideoSource videoSource = null;
    private String providerName;
    // Held weakly so that a source does not keep a Context such as an Activity alive. getContext()
    // falls back to the static default once the referent is gone. The default is captured at
    // construction, so a later setContextThemeWrapper call does not change this reference.
    private WeakReference<Context> context = new WeakReference<>(defaultThemeContext);
    private Decoder decoder;
    private ImageSize imageSize = null;
    private ImageFileFormat imageFormat;
    private int rotation = -1;
    private boolean fixExifRotation = false;
    private Drawable drawable;
    private HashMap<String, String> metadata;

    /**
     * Internal constructor for audio cover
     *
     * @param source the audio source
     */
    protected ImageSource(@NonNull AudioSource source) {
        audioCoverSource = source;
        sourceType = SOURCE_TYPE.AUDIO_COVER;
        stateSourceList = null;
        stateList = null;
        runInfoPreCache();
    }

    /**
     * Private constructor for parcelable
     *
     * @param in Parcel from android to read from
     */
    protected ImageSource(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them. An ordinal of -1 restores a
        // null sourceType.
        int sourceTypeInt = in.readInt();
        sourceType = sourceTypeInt == -1 ? null : SOURCE_TYPE.values()[sourceTypeInt];
        // Paired with TempFileUtils.toParcelUri in writeToParcel, so the URI passes through the
        // same helper in both directions.
        uri = TempFileUtils.fromParcelUri((Uri) in.readParcelable(Uri.class.getClassLoader()));
        resourceId = in.readInt();

        imageSize = in.readParcelable(ImageSize.class.getClassLoader());
        imageFormat = (ImageFileFormat) in.readSerializable();
        rotation = in.readInt();
        fixExifRotation = in.readInt() != 0;

        int isVectorInt = in.readInt();
        // Booleans that may be unknown are stored as 0 for false, 1 for true and 2 for not yet
        // determined. The null case keeps the lazy lookup in isVector() and isStaticImage()
        // working after restore.
        isVector = isVectorInt == 2 ? null : isVectorInt == 1;
        int isStaticBitmapInt = in.readInt();
        isStaticBitmap = isStaticBitmapInt == 2 ? null : isStaticBitmapInt == 1;
        canvasClass = (Class<? extends CanvasDecoderDrawable>) in.readSerializable();
        metadata = (HashMap<String, String>) in.readSerializable();
        providerName = in.readString();
        // Only the StateSource array travels in the parcel. The DecodeOptions list is rebuilt from
        // it so that both arrays stay index-aligned, as they are in the varargs constructor.
        stateSourceList = (StateSource[]) in.readParcelableArray(StateSource.class.getClassLoader());
        if (stateSourceList != null) {
            stateList = new DecodeOptions[stateSourceList.length];
            for (int i = 0; i < stateSourceList.length; i++) {
                stateList[i] = stateSourceList[i].drawableState;
            }
        } else {
            stateList = null;
        }
        videoSource = in.readParcelable(VideoSource.class.getClassLoader());

        // The decoder itself is not parceled and is rebuilt lazily, so the Exif fix has to be
        // applied again here. Without it a restored source would decode unrotated while
        // fixExifRotation still reports true.
        if (fixExifRotation) {
            getDecoder().fixExifRotation();
        }
    }

    /**
     * Create a new {@link ImageSource} give access to an file
     *
     * @param path File file to create the ImageSource from
     * @return the build ImageSource
     */
    @NonNull
    public static ImageSource create(@NonNull File path) {
        return create(Uri.fromFile(path));
    }

    /**
     * Create a new {@link ImageSource} give access to an ResourceId
     *
     * @param resourceId resource id ot give
     * @return the build ImageSource
     * @see android.content.res.Resources#getIdentifier(String, String, String)
     */
    @NonNull
    public static ImageSource create(int resourceId) {
        return new ImageSource(resourceId);
    }

    /**
     * Create a new {@link ImageSource} give access to an ResourceId
     *
     * @param resourceId resource id ot give
     * @return the build ImageSource
     * @see android.content.res.Resources#getIdentifier(String, String, String)
     */
    @NonNull
    public static ImageSource create(int resourceId, boolean isStatic) {
        ImageSource imageFile = new ImageSource(resourceId);
        imageFile.isStaticBitmap = isStatic;
        return imageFile;
    }

    /**
     * Create a new {@link ImageSource}. Use an CanvasDecoderDrawable to draw the Image. <br>
     * The drawables has an variant to allow to create different images depending on it.
     *
     * @param decoderClass class to use to draw the Image
     * @param variant      variant that should be used for this draw call
     * @return the build ImageSource
     */
    public static ImageSource create(@NonNull Class<? extends CanvasDecoderDrawable> decoderClass, int variant) {
        return new ImageSource(decoderClass, variant);
    }

    /**
     * Create a new {@link ImageSource}. Use an CanvasDecoderDrawable to draw the Image.
     *
     * @param decoderClass class to use to draw the Image
     * @return the build ImageSource
     */
    public static ImageSource create(@NonNull Class<? extends CanvasDecoderDrawable> decoderClass) {
        return new ImageSource(decoderClass, null);
    }

    /**
     * Create a new {@link ImageSource} that renders a frame of the given video.
     *
     * @param source Video source to render
     * @return the build ImageSource
     */
    public static ImageSource create(@NonNull VideoSource source) {
        return new ImageSource(source, 0);
    }
    /**
     * Create a new {@link ImageSource} that renders a frame of the given video.
     *
     * @param source Video source to render
     * @param pos    position of the video frame to read
     * @return the build ImageSource
     */
    public static ImageSource create(@NonNull VideoSource source, int pos) {
        return new ImageSource(source, pos);
    }
    /**
     * Create a new {@link ImageSource} with an audio cover
     *
     * @param source AudioSource to render
     * @return the build ImageSource
     */
    public static ImageSource create(AudioSource source) {
        return new ImageSource(source);
    }

    /**
     * Create a new {@link ImageSource} give access to an Uri
     *
     * @param uri uri ot give
     * @return the build ImageSource
     */
    @NonNull
    public static ImageSource create(@NonNull Uri uri) {
        return new ImageSource(uri);
    }

    /**
     * Create a copy of a canvas based {@link ImageSource} with the given metadata
     *
     * @param imageSource ImageSource to copy
     * @param metadata    metadata of the new ImageSource
     * @return the build ImageSource
     */
    @NonNull
    public static ImageSource create(@NonNull ImageSource imageSource, @NonNull Map<String, String> metadata) {
        return new ImageSource(imageSource, metadata);
    }

    /**
     * Create a new {@link ImageSource}. The drawable can be stateful, the statefulness is defined by the resource ids of the constructor.<br>
     * The order is importent, the first matching Image will be displayed.
     *
     * @param sources list of StateSource that should be used as State Images.
     * @return the build ImageSource
     */
    @NonNull
    public static ImageSource create(@NonNull StateSource... sources) {
        return new ImageSource(sources);
    }

    /**
     * Create a new {@link ImageSource} from a Base64 encoded image
     *
     * @param path Base64 encoded image to create the ImageSource from
     * @return the build ImageSource
     */
    public static ImageSource createFromBase64String(@NonNull String path) throws IOException {
        return new ImageSource(TempFileUtils.fromBase64(path));
    }

    /**
     * Read decode the Resource to get the Type of the Image.<br>
     * This information are important to access metadata information like Exif-Information.
     *
     * @param resourceId resources Id with the id of R.id
     * @return the Format of the image, UNSUPPORTED if the resource is not found
     * @throws IOException if problem with file happen
     */
    public static ImageFileFormat readFormat(int resourceId) throws IOException {
        try {
            Resources resources = AppContext.getResources();
            TypedValue value = new TypedValue();
            resources.getValue(resourceId, value, true);
            // The resource path's extension decides the format. For example,
            // "res/drawable-nodpi/icon.png" gives "png". A path without a dot yields the whole
            // string, which falls to the default and is sniffed from the file's bytes. A missing
            // resource yields UNSUPPORTED rather than an exception.
            String res = value.string.toString().toLowerCase();
            String extension = res.substring(res.lastIndexOf(".") + 1).toLowerCase();

            switch (extension) {
                case "webp":
                    return ImageFileFormat.WEBP;
                case "png":
                    return ImageFileFormat.PNG;
                case "jpg":
                case "jpeg":
                    return ImageFileFormat.JPEG;
                case "xml":
                    return ImageFileFormat.XML_DRAWABLE;
                case "bmp":
                    return ImageFileFormat.BMP;
                case "gif":
                    return ImageFileFormat.GIF;
                default:
                    return readFormat(Decoder.getInputStream(Decoder.resourceToUri(getResources(), resourceId)));
            }
        } catch (Resources.NotFoundException e) {
            return ImageFileFormat.UNSUPPORTED;
        }
    }

    /**
     * Read decode the File to get the Type of the Image.<br>
     * This information are important to access metadata information like Exif-Information.
     *
     * @param inputStream InputStream of the file to read format
     * @return the Format of the image. JPEG if the type could not be detected
     * @throws IOException if problem with file happen
     */
    public static ImageFileFormat readFormat(InputStream inputStream) throws IOException {
        InputStream stream = inputStream instanceof BufferedInputStream ? inputStream : new BufferedInputStream(inputStream);

        // Marks the start so the signature bytes can be read and the stream rewound. Only the
        // first 12 bytes are inspected. A short read leaves the remaining array entries zero. The
        // stream is closed afterwards, so the caller cannot reuse it.
        stream.mark(Integer.MAX_VALUE);
        int detectLen = 12;
        byte[] bytes = new byte[detectLen];

        stream.reset();
        stream.read(bytes, 0, detectLen);
        stream.reset();
        stream.close();

        ImageSignature type = ImageSignature.detect(bytes);
        // An unrecognised signature, where detect returns null, is treated as JPEG. A recognised
        // type that has no case below maps to UNSUPPORTED instead.
        if (type == null) {
            return ImageFileFormat.JPEG;
        }

        switch (type) {
            case BMP:
                return ImageFileFormat.BMP;
            case JPEG_EXIF:
            case JPEG_JFIF:
            case JPEG_RAW:
            case JPEG_UNKNOWN:
                return ImageFileFormat.JPEG;
            case PNG:
                return ImageFileFormat.PNG;
            case GIF87a:
            case GIF89a:
                return ImageFileFormat.GIF;
            case HEIC:
                return ImageFileFormat.HEIC;
            case XML:
                return ImageFileFormat.XML_DRAWABLE;
            case WEBP:
                return ImageFileFormat.WEBP;
            default:
                return ImageFileFormat.UNSUPPORTED;
        }
    }

    /**
     * Copies created ImageSource and replace metadata based on passed data
     *
     * @param imageSource ImageSource to copy
     * @param mapData     to replace original data
     */
    public ImageSource(ImageSource imageSource, Map<String, String> mapData) {
        // Only CANVAS sources may be copied this way. The copy shares the class, variant and state
        // arrays but gets no decoder, format or size cache, so it decodes afresh with the new
        // metadata. The map is copied so that later changes by the caller do not leak in.
        if (imageSource.sourceType == SOURCE_TYPE.CANVAS) {

            variant = imageSource.variant;
            variantCount = imageSource.variantCount;
            providerName = imageSource.providerName;
            sourceType = imageSource.sourceType;
            stateSourceList = imageSource.stateSourceList;
            stateList = imageSource.stateList;
            canvasClass = imageSource.canvasClass;
            metadata = new HashMap<>(mapData);

            runInfoPreCache();
        } else {
            throw new IllegalArgumentException("ImageSource constructor with another ImageSource and metadata only allowed for `CanvasDecoderDrawable`.");
        }
    }

    /**
     * Private constructor for the create methods.
     *
     * @param resourceId resource id of the image
     * @see android.content.res.Resources#getIdentifier(String, String, String)
     */
    protected ImageSource(int resourceId) {
        // Resource id 0 produces a NONE source, which decodes through a NullDecoder and draws
        // nothing.
        sourceType = resourceId == 0 ? SOURCE_TYPE.NONE : SOURCE_TYPE.RESOURCE;
        stateSourceList = null;
        stateList = null;
        this.resourceId = resourceId;
        runInfoPreCache();
    }

    /**
     * Private constructor for the create methods.
     *
     * @param canvasClass drawable class to create the Image
     * @param variant     the variant that should be used
     */
    protected ImageSource(@NonNull Class<? extends CanvasDecoderDrawable> canvasClass, Integer variant) {
        this.variant = variant;

        try {
            // VARIANT_COUNT is read as a static field, hence the null receiver. If the class
            // declares no such field, the count stays at its default of 1.
            Field declaredField = canvasClass.getDeclaredField("VARIANT_COUNT");
            this.variantCount = declaredField.getInt(null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            // Field not exists.
        }
        providerName = searchProviderField(canvasClass);

        sourceType = SOURCE_TYPE.CANVAS;
        stateSourceList = null;
        stateList = null;
        this.canvasClass = canvasClass;
        runInfoPreCache();
    }

    /**
     * Private constructor for the create methods.
     *
     * @param stateSourceList array list of {@link StateSource} states
     */
    protected ImageSource(@NonNull StateSource... stateSourceList) {
        sourceType = SOURCE_TYPE.STATE_SET;
        this.stateSourceList = stateSourceList;
        stateList = new DecodeOptions[stateSourceList.length];
        for (int i = 0; i < stateSourceList.length; i++) {
            stateList[i] = stateSourceList[i].drawableState;
        }
    }

    /**
     * Private constructor for the create methods.
     *
     * @param videoSource video source to render
     * @param pos         video frame position to render
     */
    protected ImageSource(@NonNull VideoSource videoSource, int pos) {
        sourceType = SOURCE_TYPE.VIDEO;
        variant = pos;
        // For video, the variant is the frame position and the count is effectively unbounded.
        variantCount = Integer.MAX_VALUE;
        this.videoSource = videoSource;
        stateSourceList = null;
        stateList = null;
    }

    /**
     * Private constructor for the create methods.
     *
     * @param uri Uri to create the image from
     */
    protected ImageSource(@NonNull Uri uri) {
        sourceType = SOURCE_TYPE.URI;
        stateSourceList = null;
        stateList = null;
        this.uri = uri;
        runInfoPreCache();
    }

    /**
     * Sets the context that should be used for create content
     *
     * @param themeWrapper the theme wrapper that should be used
     */
    public static void setContextThemeWrapper(ContextThemeWrapper themeWrapper) {
        ImageSource.defaultThemeContext = themeWrapper;
    }

    /**
     * Internal helper function called after the constructor.
     */
    private void runInfoPreCache() {
    }

    /**
     * Create a changeable states {@link StateListDrawable} with the defined drawables in List
     *
     * @param cropRect the size the image must be scaled to
     * @return {@link StateListDrawable}
     */
    public StateListDrawable createStateListDrawable(ImageSize cropRect) {
        StateListDrawable listDrawable = new StateListDrawable();

        // With no states, a single bitmap is registered for the empty state set, which matches
        // every state. With states, StateListDrawable uses the first matching entry, so the order
        // of stateList decides which image is shown.
        DecodeOptions[] stateList = getStateList();
        if (stateList == null || stateList.length <= 0) {
            listDrawable.addState(new int[0], new BitmapDrawable(
                    AppContext.getResources(),
                    this.getBitmap(cropRect.width, cropRect.height, true)));
        } else {
            for (DecodeOptions decodeOptions : stateList) {
                listDrawable.addState(decodeOptions.getStates(), new BitmapDrawable(
                        AppContext.getResources(),
                        this.getBitmap(cropRect.width, cropRect.height, true, decodeOptions)));
            }
        }

        return listDrawable;
    }


    /**
     * This function returns the default resources for all get function and findActivity constructor.
     * Do not use this, if you like to get the default resources from an ContextThemeWrapper of the Backends Context.
     *
     * @return backend resources
     */
    public static Resources getResources() {
        return defaultThemeContext.getResources();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ImageSource that = (ImageSource) o;

        if (sourceType != that.sourceType) {
            return false;
        }

        if (sourceType == SOURCE_TYPE.VIDEO) {
            // Video sources are equal only when they share the same VideoSource instance, not
            // merely an equal one, and the same frame position.
            return videoSource == that.videoSource && (variant != null ? variant.equals(that.variant) : that.variant == null);
        } else if (sourceType == SOURCE_TYPE.RESOURCE) {
            return resourceId == that.resourceId;
        } else if (sourceType == SOURCE_TYPE.URI) {
            return uri != null ? uri.equals(that.uri) : that.uri == null;
        } else if (sourceType == SOURCE_TYPE.CANVAS) {
            // Canvas and state-set sources are equal only to themselves, which the identity check
            // above already covers.
            return false;
        } else if (sourceType == SOURCE_TYPE.STATE_SET) {
            return false;
        } else if (sourceType == SOURCE_TYPE.AUDIO_COVER) {
            return audioCoverSource == that.audioCoverSource;
        }

        return false;
    }

    /**
     * Instructs the decoder to fix the Exif rotation of the image. The setting is kept
     * when this source is written to and restored from a parcel.
     *
     * @see #getRotation()
     * @see #getSize()
     * @see #getBitmap(int, int, boolean)
     */
    public void fixExifRotation() {
        // The flag is kept so that the same fix can be applied again after the source is restored
        // from a parcel.
        fixExifRotation = true;
        getDecoder().fixExifRotation();
    }

    @NonNull
    public Bitmap getBitmap() {
        Decoder decoder = getDecoder();
        ImageSize imageSize = decoder.getSize();
        return decoder.getBitmap(imageSize.width, imageSize.height, true, null);
    }

    @NonNull
    public Bitmap getBitmap(DecodeOptions stateDecodeOptions) {
        Decoder decoder = getDecoder();

        ImageSize imageSize = decoder.getSize();

        return decoder.getBitmap(imageSize.width, imageSize.height, true, stateDecodeOptions);
    }

    @NonNull
    public Bitmap getBitmap(int width, int height, boolean stretch) {
        return getBitmap(width, height, stretch, (DecodeOptions) null);
    }

    @NonNull
    public Bitmap getBitmap(int imageWidth, int imageHeight, boolean stretch, int[] stateSet) {
        return getBitmap(imageWidth, imageHeight, stretch, new DecodeOptions(stateSet));
    }

    @NonNull
    public Bitmap getBitmap(int imageWidth, int imageHeight, boolean stretch, DecodeOptions stateDecodeOptions) {
        Decoder decoder = getStateDecoder(stateDecodeOptions);
        return decoder.getBitmap(imageWidth, imageHeight, stretch, stateDecodeOptions);
    }

    public Bitmap getBitmap(Rect srcRect, Rect destRect) {
        return getBitmap(new RectF(srcRect), new RectF(destRect));
    }

    public Bitmap getBitmap(RectF srcRect, Rect destRect) {
        return getBitmap(srcRect, new RectF(destRect));
    }

    public Bitmap getBitmap(Rect srcRect, RectF destRect) {
        return getBitmap(new RectF(srcRect), destRect);
    }

    public Bitmap getBitmap(RectF srcRect, RectF destRect) {
        return getDecoder().getBitmap(srcRect, destRect);
    }

    public Bitmap getBitmap(MultiRect bound, int pageCount) {
        return getDecoder().getBitmap(bound, pageCount);
    }

    /**
     * The context set on this source, or the default theme context if it is gone
     */
    public Context getContext() {
        // Falls back to the shared default once the weakly held context has been collected.
        Context context = this.context.get();
        return context == null ? defaultThemeContext : context;
    }

    /**
     * Returns the backend decoder of this Image
     *
     * @return the backend decoder of this Image
     */
    @NonNull
    protected Decoder getDecoder() {
        // The decoder is created once and then cached. For URI sources the resolved URI is stored
        // back into the field, so later calls, getUri() and parceling all see the resolved form. A
        // STATE_SET source uses its first state's image as the main decoder, so size, rotation and
        // format queries reflect that image.
        if (decoder == null) {
            switch (sourceType) {
                case RESOURCE:
                    decoder = getImageFormat().getDecoder(getContext().getResources(), resourceId);
                    break;
                case CANVAS:
                    decoder = getImageFormat().getDecoder(getContext(), canvasClass, variant, metadata);
                    break;
                case VIDEO:
                    decoder = getImageFormat().getDecoder(getContext(), videoSource, variant);
                    break;
                case NONE:
                    decoder = new NullDecoder(getContext().getResources(), 0);
                    break;
                case URI:
                    uri = TempFileUtils.resolveUri(uri);
                    decoder = getImageFormat().getDecoder(getContext().getResources(), uri);
                    break;
                case AUDIO_COVER:
                    decoder = getImageFormat().getDecoder(getContext(), audioCoverSource, variant);
                    break;
                case STATE_SET:
                    decoder = getImageFormat().getDecoder(getContext().getResources(), TempFileUtils.resolveUri(stateSourceList[0].uri));
                    break;
            }
        }
        return decoder;
    }

    /**
     * Returns drawable of this ImageSource
     *
     * @return drawable
     */
    public Drawable getDrawable() {
        if (drawable == null) {
            switch (sourceType) {
                case RESOURCE:
                case URI:
                    drawable = getDecoder().getDrawable();
                    break;
                case STATE_SET:
                    StateListDrawable stateListDrawable = new StateListDrawable();
                    drawable = stateListDrawable;
                    for (StateSource source : stateSourceList) {
                        // Each state gets its own decoder, built from that state's URI.
                        stateListDrawable.addState(source.drawableState.getStates(), getStateDecoder(source).getDrawable());
                    }
                    break;
                case NONE:
                    // A NONE source yields a drawable that paints nothing and reports itself as
                    // transparent.
                    drawable = new Drawable() {
                        @Override
                        public void draw(Canvas canvas) {

                        }

                        @Override
                        public void setAlpha(int alpha) {

                        }

                        @Override
                        public void setColorFilter(ColorFilter colorFilter) {

                        }

                        @Override
                        public int getOpacity() {
                            return PixelFormat.TRANSPARENT;
                        }
                    };
                    break;
            }
        }
        return drawable;
    }

    /**
     * Returns StateList of this ImageSource
     *
     * @return StateList or null if static
     */
    @Nullable
    public DecodeOptions[] getStateList() {
        // Sources that are not state sets take their states from the decoder.
        return stateList == null ? getDecoder().getStateList() : stateList;
    }

    /**
     * Get the decoder which should be used in this state
     *
     * @param source the current StateSource
     * @return decoder which should be used in this state
     */
    protected Decoder getStateDecoder(StateSource source) {
        if (sourceType == SOURCE_TYPE.STATE_SET) {
            // A new decoder is built on every call here; it is not cached like the main decoder.
            return getImageFormat().getDecoder(getResources(), TempFileUtils.resolveUri(source.uri));
        } else {
            return getDecoder();
        }
    }

    /**
     * Get the decoder which should be used in this state
     *
     * @param decodeOptions the current DecodeOptions
     * @return decoder which should be used in this state
     */
    protected Decoder getStateDecoder(DecodeOptions decodeOptions) {
        // Static decoder
        if (sourceType != SOURCE_TYPE.STATE_SET) {
            return getDecoder();
        } else {
            StateSource source;
            DecodeOptions match = decodeOptions != null ? DecodeOptions.matchState(decodeOptions, stateList) : null;
            if (match != null) {
                source = stateSourceList[Arrays.asList(stateList).indexOf(match)];
            } else {
                source = this.stateSourceList[0];
            }
            return getImageFormat().getDecoder(getResources(), TempFileUtils.resolveUri(source.uri));
        }
    }

    /**
     * Returns the format of the image. The format is detected once and then cached.
     *
     * @return the image format
     */
    public ImageFileFormat getImageFormat() {
        // The format is detected only once. An I/O or security failure is cached as UNSUPPORTED,
        // so detection is not retried on later calls.
        if (imageFormat == null) {
            try {
                switch (sourceType) {
                    case RESOURCE:
                        imageFormat = readFormat(resourceId);
                        break;
                    case CANVAS:
                        imageFormat = ImageFileFormat.CANVAS;
                        break;
                    case VIDEO:
                        imageFormat = ImageFileFormat.VIDEO;
                        break;
                    case NONE:
                        imageFormat = ImageFileFormat.UNSUPPORTED;
                        break;
                    case URI:
                        uri = TempFileUtils.resolveUri(uri);
                        imageFormat = readFormat(Decoder.getInputStream(uri));
                        break;
                    case AUDIO_COVER:
                        imageFormat = ImageFileFormat.AUDIO_COVER;
                        break;
                    case STATE_SET:
                        imageFormat = readFormat(Decoder.getInputStream(TempFileUtils.resolveUri(stateSourceList[0].uri)));
                        break;
                }
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                imageFormat = ImageFileFormat.UNSUPPORTED;
            }
        }
        return imageFormat;
    }

    public Map<String, String> getMetadata() {
        // Returns a copy so that callers cannot change this source's metadata, or null when none
        // was set.
        return metadata == null ? null : new HashMap<>(metadata);
    }

    /**
     * Raw image stream.
     */
    public InputStream getRawStream() throws FileNotFoundException {
        final Uri uri = getUri();
        // Returns null for sources without a URI, such as canvas, video or state sets.
        return uri != null ? new BufferedInputStream(Decoder.getInputStream(TempFileUtils.resolveUri(uri))) : null;
    }

    /**
     * Get created image as base64 encoded Image
     *
     * @return image as base64 encoded Image
     */
    public String getAsBase64() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            switch (getImageFormat()) {
                case UNSUPPORTED:
                case JPEG:
                case PNG:
                case GIF:
                    // These formats are copied byte for byte from the source URI in 16 KB chunks.
                    // Every other format is re-encoded as PNG, where the quality value 0 has no
                    // effect because PNG is lossless. An I/O failure returns an empty string.
                    int defaultBufferSize = 16 * 1024; //16 KB
                    Uri uri = getDecoder().getUri();
                    InputStream inputStream = Decoder.getInputStream(uri);
                    byte[] bytes = new byte[defaultBufferSize];
                    int count;
                    while ((count = inputStream.read(bytes, 0, defaultBufferSize)) != -1) {
                        byteArrayOutputStream.write(bytes, 0, count);
                    }
                    break;
                default:
                    Bitmap bitmap = getBitmap();
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
                    }
                    break;
            }
            String image = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
            byteArrayOutputStream.close();
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns resource id of this ImageSource only if {@link #hasResourceId()}
     *
     * @return resource id.
     * @throws NonStaticResourceException if the Image-Source is not a resource Image-Source
     */
    public int getResourceId() {
        // Throws instead of returning 0 for sources that are not resources.
        if (hasResourceId()) {
            return resourceId;
        } else {
            throw new NonStaticResourceException();
        }
    }

    /**
     * Get's the rotation of the Bitmap in degrees.
     *
     * @return the rotation that should be applied to the bitmap
     */
    public int getRotation() {
        // The value -1 marks the rotation as not yet read. The decoder is asked once, and the
        // result is cached and parceled.
        if (rotation == -1) {
            rotation = getDecoder().getRotation();
        }
        return rotation;
    }

    /**
     * Get the Size of this ImageFile
     *
     * @return the Size of this ImageFile
     */
    public ImageSize getSize() {
        if (imageSize == null) {
            // getSize may be called on the UI thread, so the decode runs on a separate thread. The
            // UI thread still blocks in waitForResult until the worker delivers the size.
            if (!ThreadUtils.isMainThread()) {
                imageSize = getDecoder().getSize();
            } else {
                // Decode the size on a worker thread and wait for its result
                ThreadUtils.PendingResult<ImageSize> pendingResult = new ThreadUtils.PendingResult<>();
                pendingResult.reset();
                new Thread(() -> pendingResult.setResult(getDecoder().getSize())).start();
                imageSize = pendingResult.waitForResult();
            }
        }
        return imageSize;
    }

    /**
     * Get's the Uri that was used to create this source. Returns null if not created with {@link #create(Uri)}
     *
     * @return uri or <code>null</code> if not created with {@link #create(Uri)}
     */
    public Uri getUri() {
        switch (sourceType) {
            case RESOURCE:
                // Resource sources are expressed as a URI through the decoder helper.
                return Decoder.resourceToUri(getResources(), resourceId);
            case URI:
                return uri;
            default:
                return null;
        }
    }

    /**
     * Get's an copy of this ImageSource with the given variant. WARNING: a variant can only be applied if this ImageSource have an CanvasDecoderDrawable.
     *
     * @return Returns an copy of this ImageSource with the given variant.
     */
    public ImageSource getVariant(int variant) {
        // Only CANVAS and VIDEO sources apply the given variant. The other listed types return a
        // fresh source equal to this one and ignore the argument. AUDIO_COVER reaches the
        // exception below.
        switch (sourceType) {
            case RESOURCE:
                return create(resourceId);
            case URI:
                return create(uri);
            case CANVAS:
                return create(canvasClass, variant);
            case VIDEO:
                return create(videoSource, variant);
            case NONE:
                return create(0);
            case STATE_SET:
                return create(stateSourceList);
        }
        throw new RuntimeException("unhandled source");
    }

    /**
     * The decoder providers a possibility to handle a range of different sources. On purpose this can be the position of a framen in an video or page in an pdf.
     *
     * @return maximum number of positions of one @link ImageFile} (0..maxPos)
     */
    public int getVariantCount() {
        return variantCount;
    }

    /**
     * Get the variant index. Warning: Just CanvasDecoderDrawable ImageFiles uses this.
     *
     * @return returns the variant Index
     */
    public int getVariantIndex() {
        return variant != null ? variant : 0;
    }

    public boolean hasProvider(String providerName) {
        // The argument is dereferenced, so passing null throws. A source without a provider name
        // compares false.
        return providerName.equals(this.providerName);
    }

    /**
     * Check if this ImageSource is an Resource-Image-Source.
     *
     * @return true if this ImageSource is an Resource-Image-Source, else otherwise.
     */
    public boolean hasResourceId() {
        return sourceType == SOURCE_TYPE.RESOURCE;
    }

    @Override
    public int hashCode() {
        // Combines exactly the fields equals() compares for RESOURCE, URI and VIDEO sources.
        int result = resourceId;
        result = 31 * result + (videoSource != null ? videoSource.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    /**
     * Invalidate the cached size of a canvas based decoder.
     */
    public void invalidate() {
        // Only canvas decoders are invalidated. The cached size is dropped as well, so the next
        // getSize() call asks the decoder again.
        if (decoder instanceof CanvasDecoder) {
            ((CanvasDecoder) decoder).invalidate();
            imageSize = null;
        }
    }

    /**
     * Checks if this image is static. Unless set explicitly, only resources that are neither XML nor
     * decodable GIF resources are static.
     *
     * @return return true if this Image is static
     */
    public boolean isStaticImage() {
        // Computed only when no explicit value exists. A value given through create(int, boolean)
        // or restored from a parcel is kept as it is.
        if (isStaticBitmap == null) {
            isStaticBitmap = sourceType == SOURCE_TYPE.RESOURCE &&
                    !EmptyBitmapProvider.isXmlResource(resourceId)
                    && !(ImageFileFormat.hasGifDecoder && EmptyBitmapProvider.isGifResource(resourceId));
        }

        return isStaticBitmap;
    }

    public boolean isSupportedImage() {
        // URIs with the scheme "VESDK" are reported unsupported without being decoded. Every other
        // source counts as supported only when it decodes to a non-zero size.
        if (uri != null && "VESDK".equals(uri.getScheme())) {
            return false;
        }

        return !getSize().isZero();
    }

    public boolean isStateful() {
        // A static image is never stateful, even if its decoder reports states.
        return !isStaticImage() && (sourceType == SOURCE_TYPE.STATE_SET || getDecoder().isStateful());
    }

    public boolean isVector() {
        if (isVector == null) {
            isVector = getDecoder().isVector();
        }
        return isVector;
    }

    /**
     * Logs an error if this resource image lies in a density scaled drawable folder.
     */
    public void logErrorIfScaledResource() {
        if (sourceType == SOURCE_TYPE.RESOURCE) {
            try {
                TypedValue value = new TypedValue();
                getResources().getValue(resourceId, value, true);
                String res = value.string.toString();

                // Warns only for bitmap files in density-specific drawable folders.
                // drawable-nodpi, raw and XML drawables are exempt. Lookup failures are ignored
                // because this is only a diagnostic.
                if (!res.contains("/drawable-nodpi") && !res.contains("/raw") && res.contains("/drawable") && !res.endsWith(".xml")) {
                    Log.e("ImageSource", "Critical Warning: Please put your image resource \"" + res + "\" into the \"res/drawable-nodpi/\" folder! https://developer.android.com/guide/practices/screens_support.html#DensityConsiderations");
                }
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * After the ImageSource is not used any more call recycle to release the resources of its decoder
     */
    public void recycle() {
        // Releases only a decoder that has already been created. A source that never decoded has
        // nothing to free.
        if (decoder != null) {
            decoder.recycle();
        }
    }

    /**
     * Searches in the Class of the CanvasDecoderDrawable to find the provider Name.<br>
     * If the ImageSource is not an CanvasDecoderDrawable this returns null.
     *
     * @param currentClass current search in class type
     * @return null if no class or provider name is found
     */
    public String searchProviderField(Class<?> currentClass) {
        // Looks for a static PROVIDER_NAME field, walking up the superclass chain. The search ends
        // with null after Object, whose superclass is null.
        try {
            Field declaredField = currentClass.getDeclaredField("PROVIDER_NAME");
            return (String) declaredField.get(null);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Class superClass = currentClass.getSuperclass();
            if (superClass != null) {
                return searchProviderField(superClass);
            }
        }
        return null;
    }

    /**
     * If the {@link Context} as had life cycle changes
     *
     * @param contextThemeWrapper the contextThemeWrapper to set
     */
    public void setContext(Context contextThemeWrapper) {
        this.context = new WeakReference<>(contextThemeWrapper);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every value is written in the same order that the Parcel constructor reads it back, so
        // any field added here must be added at the same place there. The source type is stored by
        // ordinal, so reordering SOURCE_TYPE breaks restoring parcels written before; -1 stands
        // for a null type.
        dest.writeInt(sourceType == null ? -1 : sourceType.ordinal());

        dest.writeParcelable(TempFileUtils.toParcelUri(uri), flags);
        dest.writeInt(resourceId);

        dest.writeParcelable(imageSize, flags);
        dest.writeSerializable(imageFormat);
        dest.writeInt(rotation);
        dest.writeInt(fixExifRotation ? 1 : 0);

        dest.writeInt(isVector == null ? 2 : (isVector ? 1 : 0));
        dest.writeInt(isStaticBitmap == null ? 2 : (isStaticBitmap ? 1 : 0));

        dest.writeSerializable(canvasClass);
        dest.writeSerializable(metadata);
        dest.writeString(providerName);

        dest.writeParcelableArray(stateSourceList, flags);

        dest.writeParcelable(videoSource, flags);
    }

    @Deprecated
    public static final class UnsupportedFormatException extends RuntimeException {
        public UnsupportedFormatException() {
            super("Unsupported Format");
        }
    }

    public static final class UnsupportedSourceException extends RuntimeException {
        public UnsupportedSourceException() {
            super("Unsupported Input-Source Type");
        }
    }

    public static final class NonStaticResourceException extends RuntimeException {
        public NonStaticResourceException() {
            super("Can't get resource id from a Non-Resource-ImageFile please check hasResourceId()");
        }
    }

    public static final Parcelable.Creator<ImageSource> CREATOR = new Creator<ImageSource>() {
        @Override
        public ImageSource createFromParcel(Parcel source) {
            return new ImageSource(source);
        }

        @Override
        public ImageSource[] newArray(int size) {
            return new ImageSource[size];
        }
    };
}
