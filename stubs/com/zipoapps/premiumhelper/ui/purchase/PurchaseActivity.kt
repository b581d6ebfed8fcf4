// Stand-in for a billing service's purchase screen: nothing can be bought here.
package com.zipoapps.premiumhelper.ui.purchase

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

class PurchaseActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike the real purchase screen, this one sells nothing and closes.
        Toast.makeText(this, "Premium can't be bought here", Toast.LENGTH_LONG).show()
        finish()
    }

    companion object {
        fun start(activity: Activity, source: String, theme: Int) {
            activity.startActivity(
                Intent(activity, PurchaseActivity::class.java).putExtra("source", source).putExtra("theme", theme)
            )
        }
    }
}
