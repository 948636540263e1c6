package androidx.webkit.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaRoute2Info;
import android.media.RoutingSessionInfo;
import android.util.AttributeSet;
import android.webkit.TracingConfig;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Each method wraps a single constructor or call, so the platform type it names is touched only
 * when that method runs. All overloads share the name m, so a new one needs a distinct parameter
 * list.
 */
public final class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    public static MediaRoute2Info.Builder m(String str, CharSequence charSequence) {
        return new MediaRoute2Info.Builder(str, charSequence);
    }

    public static RoutingSessionInfo.Builder m(RoutingSessionInfo routingSessionInfo) {
        return new RoutingSessionInfo.Builder(routingSessionInfo);
    }

    public static RoutingSessionInfo.Builder m(String str, String str2) {
        return new RoutingSessionInfo.Builder(str, str2);
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    /**
     * Empty body; calling it has no effect.
     */
    public static void m_2() {
    }

    /**
     * Forwards all six arguments unchanged and in the same order.
     */
    public static void m(RecyclerView recyclerView, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        recyclerView.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }
}
