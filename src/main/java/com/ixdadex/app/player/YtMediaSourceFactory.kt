package com.ixdadex.app.player

import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.WrappingMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Roteia `yt://<id>` para a fonte própria (com legendas e, se houver `?v`, uma fonte
 * progressiva extra mesclada); demais URIs vão para o pipeline padrão.
 */
@OptIn(UnstableApi::class)
class YtMediaSourceFactory(
    context: Context,
    resolver: StreamResolver,
) : MediaSource.Factory {

    private val dataSource = DefaultDataSource.Factory(context, YtDataSource.Factory(resolver))
    private val defaultFactory = DefaultMediaSourceFactory(dataSource)
    private val progressive = ProgressiveMediaSource.Factory(dataSource)

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val uri = mediaItem.localConfiguration?.uri
        val videoId = uri?.host

        // The URI host is the video id. URIs other than yt/ytlive, and those without a host, go to
        // the default pipeline unchanged.
        return if (uri != null && (uri.scheme == "yt" || uri.scheme == "ytlive") && videoId != null) {
            val height = uri.getQueryParameter("v")
            // Sem ?v: apenas a fonte padrão com legendas.
            if (height == null) {
                defaultFactory.createMediaSource(
                    mediaItem.buildUpon().setUri("yt://$videoId").setSubtitleConfigurations(subtitles(uri)).build(),
                )
            } else {
                val videoUri = Uri.parse("yt://$videoId?v=$height")
                // Passing true to MergingMediaSource shifts the period start offsets so both
                // streams begin together.
                val video = progressive.createMediaSource(mediaItem.buildUpon().setUri(videoUri).build())
                val audio = defaultFactory.createMediaSource(
                    mediaItem.buildUpon().setUri("yt://$videoId").setSubtitleConfigurations(subtitles(uri)).build(),
                )
                // A fonte progressiva vem primeiro; a padrão (com legendas) é mesclada a ela.
                // Um item novo de mesma URI (os detalhes de um link compartilhado) remonta a fonte: a
                // mesclada o passaria só à primeira, e a outra publicaria o item antigo de volta.
                object : WrappingMediaSource(MergingMediaSource(true, video, audio)) {
                    override fun canUpdateMediaItem(mediaItem: MediaItem) = false
                }
            }
        } else {
            defaultFactory.createMediaSource(mediaItem)
        }
    }

    /**
     * Without sub there are no subtitles. Language and label stay null when absent, and the track
     * is always treated as default WebVTT.
     */
    private fun subtitles(uri: Uri): List<MediaItem.SubtitleConfiguration> {
        val sub = uri.getQueryParameter("sub") ?: return emptyList()
        return listOf(
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(sub))
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage(uri.getQueryParameter("sublang"))
                .setLabel(uri.getQueryParameter("sublabel"))
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()
        )
    }

    /**
     * This is forwarded to both factories so the extra progressive source uses the same DRM and
     * error policy.
     */
    override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): MediaSource.Factory {
        defaultFactory.setDrmSessionManagerProvider(provider)
        progressive.setDrmSessionManagerProvider(provider)
        return this
    }

    override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): MediaSource.Factory {
        defaultFactory.setLoadErrorHandlingPolicy(policy)
        progressive.setLoadErrorHandlingPolicy(policy)
        return this
    }

    /**
     * Reports only the default factory's types.
     */
    override fun getSupportedTypes(): IntArray = defaultFactory.supportedTypes
}
