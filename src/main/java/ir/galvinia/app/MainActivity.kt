/*
 * The launcher screen: shows the stored display name, then loads jobs/ through ApiClient on a
 * worker thread and shows the returned data, or the failure's message.
 */
package ir.galvinia.app

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = Vault(this).read("display_name")
        val text = TextView(this).apply { text = name }
        setContentView(text)
        val client = ApiClient(this)
        // Network calls may not run on the main thread; the result is shown back on it.
        Thread {
            val shown = try {
                client.request("jobs/").toString(2)
            } catch (e: Exception) {
                e.message.orEmpty()
            }
            runOnUiThread { text.text = "$name\n$shown" }
        }.start()
    }
}
