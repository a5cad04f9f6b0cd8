/*
 * Sets up the main screen's bottom navigation, checks in the background for a newer released
 * build, and sends users with no saved word level to the settings screen. onCreate wires
 * navigation, starts checkupdate, then opens SettingActivity when needed. checkupdate fetches
 * update JSON off the main thread and hands a qualifying result to showUpdateDialog on the main
 * thread, whose positive button opens the release link in a viewer.
 */
package org.dorravia.ladder_android

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.dorravia.ladder_android.ui.Me.SettingActivity
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications
            )
        )
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
        checkupdate()

        // wordLevelExist checks only that the key is present, so this runs on every onCreate until
        // a level has been saved, even though getWordLevel would return its default of 3000.
        if (!Setting(this).wordLevelExist()) {
            ContextCompat.startActivity(this, Intent(this, SettingActivity::class.java), null)
        }
    }

    fun checkupdate() {

        // The installed version code is read before launching, then compared with the server's
        // "version" field.
        val versionCode =
            PackageInfoCompat.getLongVersionCode(this.packageManager.getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES))
        // GlobalScope.launch runs the blocking network read on a background dispatcher, keeping it
        // off the UI thread.
        GlobalScope.launch {
            try {
                val parser = Parser.default()
                val updateText = URL("https://reader.example/androidupdate").readText()
                val updateJson = parser.parse(updateText.reader()) as JsonObject

                val latestVersionCode = updateJson.long("version")
                // versionName falls back to "1.0" for display only, while desc and link are
                // required; if either is missing, !! throws and the catch below logs it, so no
                // dialog appears.
                val latestVersionName = updateJson.string("versionName") ?: "1.0"
                val desc = updateJson.string("desc")!!
                val link = updateJson.string("link")!!
                val dateStr = updateJson.string("date")
                // The English locale lets day and month names parse whatever the device language
                // is.
                val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
                val date = sdf.parse(dateStr)

                // Only prompt for a newer version released more than three days ago
                if ((latestVersionCode!! > versionCode) && ((Date().time - date.time) / 3600.0 / 24.0 / 1000.0 > 3)) {
                    // Dialogs must be built on the main thread, so the result is handed back to it
                    // here.
                    CoroutineScope(Dispatchers.Main).launch {
                        showUpdateDialog(latestVersionName, desc, link)
                    }
                }
                Log.i("", "")
            } catch (e: Exception) {
                // Network, parse and missing-field failures all end here and are only logged.
                Log.e("checkupdate", e.localizedMessage ?: e.toString())
            }
        }
    }
    /**
     * Builds a two-button dialog; the positive button opens link with ACTION_VIEW and the negative
     * button just dismisses.
     */
    fun showUpdateDialog(versionName: String, desc: String, link : String) {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("更新提示").setMessage(versionName + "已经推出，请尽快升级\n功能如下：\n" + desc)
            .setPositiveButton("立刻升级") { _, _ ->
                val uri: Uri = Uri.parse(link)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
            .setNegativeButton("残忍拒绝") { _, _ -> }
        dialog.create()
        dialog.show()
    }
}
