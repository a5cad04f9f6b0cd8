/*
 * Shows the about screen, where each of three buttons opens a fixed web address through an
 * external viewer. Every click listener funnels into openWebURL, so the buttons share no state
 * beyond the activity itself.
 */
package org.dorravia.ladder_android.ui.Me

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import org.dorravia.ladder_android.R

class AboutActivity : AppCompatActivity() {
    var root: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)
        var toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar from the layout has to become the support action bar before the activity's
        // title and menu can appear on it.
        setSupportActionBar(toolbar)

        var pmBtn = findViewById<Button>(R.id.PMButton)
        pmBtn.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                openWebURL("https://twitter.com/example_dev1")
            }
        })
        var coderBtn = findViewById<Button>(R.id.Coder1Button)
        coderBtn.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                openWebURL("https://twitter.com/example_dev1")
            }
        })
        // The same variable is reused for the second button; the first button keeps its listener
        // after this reassignment.
        coderBtn = findViewById<Button>(R.id.Coder2Button)
        coderBtn.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                openWebURL("https://twitter.com/example_dev2")
            }
        })
    }

    /**
     * Hands the address to whichever installed app handles ACTION_VIEW; if no app can,
     * startActivity throws ActivityNotFoundException.
     */
    fun openWebURL(inURL: String)
    {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(inURL))
        startActivity(intent)
    }
}
