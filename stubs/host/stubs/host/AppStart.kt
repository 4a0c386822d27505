// The app's start under its host, Robolectric: this does the host's part and no more. It puts the
// keystore stand-in in place, starts the stand-in server (which points the app at itself),
// launches the launcher activity as Android would, follows the app into the game screen and
// prints what the screens show. Run it with the README's start command.
package stubs.host

import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.bratalix.skysportsff.R
import com.bratalix.skysportsff.activities.locationcheck.LocationCheckActivity
import com.bratalix.skysportsff.activities.main.MainActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    companion object {
        @BeforeClass
        @JvmStatic
        fun installKeystore() = AndroidKeyStoreProvider.install()
    }

    @Test
    fun start() {
        val server = StandInServer().start()
        try {
            server.oneTrustDisabled = 1
            val launcher = Robolectric.buildActivity(LocationCheckActivity::class.java).setup().get()
            println("Location screen: " + launcher.findViewById<TextView>(R.id.versionLbl).text)

            var next = shadowOf(launcher).nextStartedActivity
            for (i in 0 until 200) {
                if (next != null) break
                Thread.sleep(25)
                shadowOf(Looper.getMainLooper()).idle()
                next = shadowOf(launcher).nextStartedActivity
            }
            checkNotNull(next) { "The app did not open the game screen" }
            val game = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            val webView = game.findViewById<WebView>(R.id.webView)
            println("Game screen: " + shadowOf(webView).lastLoadedUrl)
            println("User agent: " + webView.settings.userAgentString)
        } finally {
            server.stop()
        }
    }
}
