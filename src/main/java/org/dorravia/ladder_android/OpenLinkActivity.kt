/*
 * Lets the user type a web address and opens it in NewsDetail, passing it as the "URL" extra;
 * input that fails validation shows a toast instead.
 */
package org.dorravia.ladder_android

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.webkit.URLUtil
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import org.dorravia.ladder_android.ui.NewsDetail.NewsDetail

class OpenLinkActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_link)
        val button = findViewById<Button>(R.id.navOpenLinkButton)
        val urlInput = findViewById<TextInputEditText>(R.id.openLinkURLInput)
        button.setOnClickListener {
            val urlString = urlInput.text.toString()
            // URLUtil.isValidUrl needs a recognised scheme prefix, so a bare host without one is
            // rejected.
            if(URLUtil.isValidUrl(urlString)) {
                val intent = Intent(this, NewsDetail::class.java)
                intent.putExtra("URL", urlString)
                ContextCompat.startActivity(this, intent, null)
            }
            else {
                // The gravity is set before show so the warning appears at the top of the screen.
                Toast.makeText(this, urlString + "看起来不是一个正确的地址", Toast.LENGTH_SHORT).apply{setGravity(Gravity.TOP, 0,0)
                }.show()
            }
        }
    }
}
