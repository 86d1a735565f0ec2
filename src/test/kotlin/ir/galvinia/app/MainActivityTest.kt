/*
 * Starts the app as its host does, against the backend and Keystore stand-ins: MainActivity shows
 * the stored name and the jobs that the backend returns, or its 401 message when signed out. Also
 * checks the app package that Robolectric loads.
 */
package ir.galvinia.app

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : StandInTest() {
    /** Launches the app and returns the screen's text once the backend's answer is shown. */
    private fun launch(): String {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        val first = view.text.toString()
        val deadline = System.currentTimeMillis() + 10_000
        while (view.text.toString() == first && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println(view.text)
        return view.text.toString()
    }

    @Test
    fun showsTheNameAndTheJobs() {
        Vault(context).save(backend.signIn("sara", "سارا", "رضایی", 3))
        listOf("نقشه", "بازدید").forEach { ApiClient(context).request("jobs/", "POST", JSONObject().put("title", it)) }
        val text = launch()
        assertTrue(text, text.startsWith("سارا رضایی\n") && "نقشه" in text && "بازدید" in text)
    }

    @Test
    fun signedOutShowsTheBackendsMessage() {
        assertEquals("\nبرای این کار باید وارد شوید.", launch())
    }

    @Test
    fun packageAndLauncherIcon() {
        assertEquals("ir.galvinia.app", context.packageName)
        assertNotNull(context.getDrawable(context.applicationInfo.icon))
        assertTrue(context.resources.getIdentifier("ic_launcher", "drawable", context.packageName) != 0)
    }
}
