/*
 * Shows a screen telling the user that no suitable text-to-speech engine was found, and offers a
 * web page about installing Google TTS. The launching intent's "error" extra picks which message
 * appears. The checkbox writes the user's choice through Setting on each click. The read and close
 * buttons both finish the activity; the read button first starts a view intent for the page.
 */
package org.dorravia.ladder_android.ui.common

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.Setting

class InstallGoogleTTS : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_install_google_tts)
        val setting = Setting(this)
        val error = intent.getStringExtra("error")
        val errorinfo = findViewById<TextView>(R.id.errorInfoText)
        // Any other value, including a missing extra (null), falls to the no-engine-at-all
        // message.
        if (error == "noGoogleTTS") {
            errorinfo.text = "经检测你的手机里面没有安装Google文字转语音引擎（Google TTS）。\n这可能会造成英语单词的发音怪异，某些国产文字转语音引擎会一个字母一个字母的阅读。\n为了获得最好的英文单词发音效果，我们建议你安装Google文字转语音引擎。"
        } else {
            errorinfo.text = "经检测你的手机没有安装任何文字转语音引擎。\n这可能会造成单词发音功能失效。\n为了获得最好的英文单词发音效果，我们建议你安装Google文字转语音引擎。"
        }
        val readButton = findViewById<Button>(R.id.readButton)
        readButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val webpage =
                    "https://app-vendor.example/enreader-tts/"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webpage))
                startActivity(intent)
                // Finishing right after starting the viewer removes this screen from the back
                // stack.
                finish()
            }
        })
        val ignoreCheckBox = findViewById<CheckBox>(R.id.ignoreCheckBox)
        ignoreCheckBox.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The stored flag is always the inverse of the checkbox, so unchecking sets it
                // back to true.
                if (ignoreCheckBox.isChecked) {
                    setting.setShowTTSError(false)
                } else {
                    setting.setShowTTSError(true)
                }
            }
        })
        val closeButton = findViewById<Button>(R.id.closeButton)
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }
}
