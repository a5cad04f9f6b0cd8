/*
 * Builds the "Me" tab: buttons that open the history, read-it-later, settings, unknown-word and
 * about screens, plus a switch for automatic text-to-speech. The word level shown on the settings
 * button comes from Setting. A local broadcast, whose action name comes from a string resource,
 * refreshes that label when the level changes elsewhere. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, so the two calls must stay paired.
 */
package org.dorravia.ladder_android.ui.Me

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.Setting

class MeFragment : Fragment() {

    private lateinit var meViewModel: MeViewModel
    /**
     * Kept so that showWordLevel can find the settings button after onCreateView returns.
     */
    var root: View? = null
    var setting: Setting? = null
    /**
     * Held in a field so that onDestroyView can unregister the same instance it registered.
     */
    var msgReceiver: BroadcastReceiver? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        meViewModel =
            ViewModelProviders.of(this).get(MeViewModel::class.java)
        root = inflater.inflate(R.layout.fragment_me, container, false)

        // Setting must exist before showWordLevel and the switch read from it below.
        setting = Setting(context!!)

        var button = root!!.findViewById<Button>(R.id.HistoryButton)
        button.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?) {
                // Each button builds an explicit intent from the fragment's context; context!!
                // throws if the fragment is detached when the button is clicked.
                val intent = Intent(getContext(), HistoryActivity::class.java)
                ContextCompat.startActivity(context!!, intent, null)
            }
        })

        button = root!!.findViewById<Button>(R.id.ReadItLaterButton)
        button.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?) {
                val intent = Intent(getContext(), ReaditlaterActivity::class.java)
                ContextCompat.startActivity(context!!, intent, null)
            }
        })

        button = root!!.findViewById<Button>(R.id.SettingButton)
        button.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?) {
                val intent = Intent(getContext(), SettingActivity::class.java)
                ContextCompat.startActivity(context!!, intent, null)
            }
        })

        button = root!!.findViewById<Button>(R.id.unknownWordButton)
        button.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?) {
                val intent = Intent(getContext(), UnknownWordActivity::class.java)
                ContextCompat.startActivity(context!!, intent, null)
            }
        })

        button = root!!.findViewById<Button>(R.id.AboutButton)
        button.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?) {
                val intent = Intent(getContext(), AboutActivity::class.java)
                ContextCompat.startActivity(context!!, intent, null)
            }
        })

        // Refresh the shown word level when it is changed elsewhere
        msgReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                showWordLevel()
            }
        }
        // The receiver is registered with LocalBroadcastManager only, so it hears just broadcasts
        // sent inside this app under that action.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(msgReceiver!!, IntentFilter(getString(R.string.message_update_wordlevel)))

        // Shows the current level once at creation; later changes arrive through the receiver.
        showWordLevel()

        val switch = root!!.findViewById<Switch>(R.id.AutoTTSSwitch)
        // The saved value is applied before the listener is attached, so this initial set does not
        // write back to Setting.
        switch.isChecked = setting!!.getAutoTTS()
        switch.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener
        {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean)
            {
                // Each toggle is saved right away.
                setting!!.setAutoTTS(isChecked)
            }
        })

        return root
    }

    /**
     * The receiver registered with this view goes with it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, a recreated view would register a second receiver, and the old one would
        // keep updating a view that is no longer shown.
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(msgReceiver!!)
    }

    fun showWordLevel()
    {
        // Reads the level fresh each time, so a broadcast always shows the latest saved value.
        val wl = setting!!.getWordLevel()

        val button = root!!.findViewById<Button>(R.id.SettingButton)
        // The label is put on the first line and the number on the second; for example, a level of
        // 5000 makes the text end in "\n" followed by the label and 5000.
        button.text = "调整词汇量\n当前词汇量：" + wl.toString()
    }
}
