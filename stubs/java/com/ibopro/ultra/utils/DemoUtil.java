/*
 * Builds ExoPlayer's default renderers and data sources; isProtocol toggles cross-protocol
 * redirects.
 */
package com.ibopro.ultra.utils;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

/** Stand-in of the host's ExoPlayer factories. */
public class DemoUtil {

    public static RenderersFactory buildRenderersFactory(Context c, boolean preferExtension) {
        return new DefaultRenderersFactory(c).setExtensionRendererMode(preferExtension
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
    }

    public static DataSource.Factory getDataSourceFactory(Context c, boolean isProtocol) {
        return new DefaultDataSource.Factory(c, new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(isProtocol));
    }
}
