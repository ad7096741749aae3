/*
 * Chooses how to display a URL: PDF links are downloaded and rendered as a scrolling column of
 * page bitmaps, while other links open in a WebView. In PdfViewer, a null page list means loading
 * and the failed flag means an error, and both are reset whenever the URL changes.
 */
package net.miroro.bhaktitomukti.ui

import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import net.miroro.bhaktitomukti.core.NetworkClient
import net.miroro.bhaktitomukti.ui.theme.Theme

/**
 * Shows the content at a URL. PDFs (judged by the path's extension) are
 * downloaded and shown page by page as bitmaps; anything else falls through
 * to an AndroidView-wrapped WebView.
 */
@Composable
fun BrowserScreen(url: String) {
    // The query string is dropped before the check, so "doc.PDF?dl=1" becomes "doc.PDF" and still
    // counts as a PDF because case is ignored.
    val isPdf = remember(url) { url.substringBefore('?').endsWith(".pdf", ignoreCase = true) }
    if (isPdf) PdfViewer(url) else PageWebView(url)
}

@Composable
internal fun PageWebView(url: String) {
    // The URL is loaded only when the factory first builds the view.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // This lets audio and video start playing without the user tapping first.
                settings.mediaPlaybackRequiresUserGesture = false
                // Setting a WebViewClient keeps link navigation inside this view instead of
                // passing it to an external browser.
                webViewClient = WebViewClient()
                webChromeClient = WebChromeClient()
                loadUrl(url)
            }
        },
    )
}

@Composable
private fun PdfViewer(url: String) {
    val p = Theme.palette
    val context = LocalContext.current
    // Keying on url clears any pages and error from the previous document.
    var pages by remember(url) { mutableStateOf<List<Bitmap>?>(null) }
    var failed by remember(url) { mutableStateOf(false) }
    // A new url cancels the running download and starts another one.
    LaunchedEffect(url) {
        try {
            val bytes = NetworkClient.download(url)
            pages = withContext(Dispatchers.IO) { renderPdf(context, bytes) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen is not shown as a load failure.
            throw e
        } catch (e: Exception) {
            failed = true
        }
    }
    when {
        failed -> Box(Modifier.fillMaxSize(), Alignment.Center) {
            Text("This document couldn't be loaded.", color = p.secondaryText1)
        }
        pages == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
            CircularProgressIndicator(color = p.primary1)
        }
        else -> LazyColumn(Modifier.fillMaxSize()) {
            // The !! is needed because a delegated var can't be smart-cast, even though the
            // earlier branch already ruled out null.
            itemsIndexed(pages!!) { _, bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
