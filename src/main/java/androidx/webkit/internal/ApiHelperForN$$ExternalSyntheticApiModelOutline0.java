/*
 * Creates platform builders for media routes, routing sessions and web tracing settings, and
 * passes styled attribute data on to a RecyclerView; each method makes one platform call and holds
 * no state.
 */
package androidx.webkit.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaRoute2Info;
import android.media.RoutingSessionInfo;
import android.util.AttributeSet;
import android.webkit.TracingConfig;

import androidx.recyclerview.widget.RecyclerView;

public final class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    public static MediaRoute2Info.Builder m(String id, CharSequence name) {
        return new MediaRoute2Info.Builder(id, name);
    }

    /**
     * The builder starts from the existing session's values instead of an id and client package.
     */
    public static RoutingSessionInfo.Builder m(RoutingSessionInfo sessionInfo) {
        return new RoutingSessionInfo.Builder(sessionInfo);
    }

    public static RoutingSessionInfo.Builder m(String id, String clientPackageName) {
        return new RoutingSessionInfo.Builder(id, clientPackageName);
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static void m_2() {
    }

    /**
     * Hands the resolved TypedArray, together with its source attributes and default style ids, to
     * the view unchanged.
     */
    public static void m(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attrs, TypedArray t, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attrs, t, defStyleAttr, defStyleRes);
    }
}
