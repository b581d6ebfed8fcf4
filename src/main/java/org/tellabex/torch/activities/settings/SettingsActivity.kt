package org.tellabex.torch.activities.settings

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zipoapps.premiumhelper.PremiumUtils
import com.zipoapps.premiumhelper.ui.purchase.PurchaseActivity
import org.tellabex.torch.R

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Torch)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.run {
            setTitle(R.string.action_settings)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<View>(R.id.premium_row).run {
            visibility = if (PremiumUtils.isPremium) View.GONE else View.VISIBLE
            setOnClickListener { PurchaseActivity.start(this@SettingsActivity, "settings", -1) }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
