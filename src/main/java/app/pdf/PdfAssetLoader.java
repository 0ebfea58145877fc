/*
 * Copies a bundled asset into the app's cache directory so that it can be opened as a real file,
 * and returns that file. Any exception, checked or not, is rethrown unchanged through a generic
 * cast.
 */
package app.pdf;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PdfAssetLoader {
    /**
     * The only instance, because the constructor is private.
     */
    public static final PdfAssetLoader INSTANCE = new PdfAssetLoader();

    private PdfAssetLoader() {
    }

    public final File copyAssetToCache(Context context, String assetFileName) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(assetFileName, "assetFileName");
            // A suffix is appended to the asset path. For example, "docs/a.pdf" becomes
            // cacheDir/docs/a.pdf-pdfview.pdf.
            File file = new File(context.getCacheDir(), assetFileName + "-pdfview.pdf");
            // Parent folders are created only for nested asset paths. A flat name writes straight
            // into the cache directory.
            if (StringsKt.contains(assetFileName, "/", false)) {
                file.getParentFile().mkdirs();
            }
            InputStream stream = context.getAssets().open(assetFileName);
            Intrinsics.checkNotNullExpressionValue(stream, "context.assets.open(assetFileName)");
            // FileOutputStream replaces any earlier copy with the same name.
            ByteStreamsKt.copyTo(stream, new FileOutputStream(file), ConstantsKt.DEFAULT_BUFFER_SIZE);
            return file;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
