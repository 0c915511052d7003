/*
 * Shows the school site to guests in an embedded WebView, plus two buttons that load the gym's
 * Instagram or Facebook page, with JavaScript on, into a second WebView. Link clicks in the main
 * view go through WebViewClientImpl. It keeps school-site pages inside the app and hands every
 * other URL to whatever app handles ACTION_VIEW.
 */
package io.project.casdapplication

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class guestScreen : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guest_screen)
        val instaBtn = findViewById<Button>(R.id.instaBtn)
        val faceBtn = findViewById<Button>(R.id.faceBtn)

        instaBtn.setOnClickListener {
            val pageWebView = findViewById<WebView>(R.id.popup)
            pageWebView.settings.javaScriptEnabled = true
            pageWebView.loadUrl("https://www.instagram.com/example_gym")

            pageWebView.webChromeClient = WebChromeClient()
        }
        faceBtn.setOnClickListener{
            val pageWebView = findViewById<WebView>(R.id.popup)
            pageWebView.settings.javaScriptEnabled = true
            pageWebView.loadUrl("https://www.facebook.com/examplegym")

            pageWebView.webChromeClient = WebChromeClient()
        }

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClientImpl(this)
        webView.loadUrl("https://www.school-site.example/index.php/arxiki")
    }
    /**
     * Returning false lets the WebView load the page itself; the check matches the domain text
     * anywhere in the URL, not only in the host. Any other URL starts an external activity, and
     * returning true stops the WebView from loading it.
     */
    class WebViewClientImpl(private val activity: Activity) : WebViewClient() {
        override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
            if (url.indexOf("school-site.example") > -1) return false

            // Otherwise allow the OS to handle it
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)
            return true
        }

    }
}
