/*
 * Maps country codes to privacy notice file paths, using the "DEFAULT" key as a fallback, and
 * opens a notice activity with the resolved path and title. Paths must be registered through
 * setDefaultNotice or setCountryNotices before showNotice or getNoticePath can resolve one.
 * showNotice does nothing unless the module instance exists and is activated.
 */
package privacynotice

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.seprivacynotice.activities.SEPrivacyNoticeActivity
import com.se.module.seprivacynotice.exceptions.UnknownCountryException

class PrivacyNoticeManager : PrivacyNoticeService {

    private val countryNotices = mutableMapOf<String, String>()

    override fun setDefaultNotice(file: String){
        countryNotices["DEFAULT"] = file
    }

    /**
     * A code that is already mapped is overwritten, and an empty list changes nothing.
     */
    fun setCountryNotices(privacyNoticePath: String, countryCodeList: List<String>){
        countryCodeList.forEach{
            countryNotices[it] = privacyNoticePath
        }
    }

    override fun showNotice(context: Context, countryCode:String, title:String?) {
        if(isActivated()) {
            val path = getNoticePath(countryCode)
            var intent = Intent(context, SEPrivacyNoticeActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("path", path)
            // Only an Application context on API level P or later gets FLAG_ACTIVITY_NEW_TASK.
            if (context is Application) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            ContextCompat.startActivity(context, intent, null)
        }
    }

    /**
     * An exact code wins, then "DEFAULT", and otherwise it throws. With "FR" mapped to fr.html and
     * a default of d.html, "FR" gives fr.html and "DE" gives d.html. showNotice lets this
     * exception propagate.
     */
    override fun getNoticePath(countryCode:String):String{
        // return path depending on countryCode
        return if (countryNotices.containsKey(countryCode)){
            countryNotices[countryCode]!!
        } else if(countryNotices.containsKey("DEFAULT")){
            countryNotices["DEFAULT"]!!
        } else {
            throw UnknownCountryException("Country code $countryCode does not exist and DEFAULT privacy notice is not set")
        }
    }

    /**
     * Null when no default notice has been set.
     */
    override fun getDefaultNoticePath(): String?{
        return countryNotices["DEFAULT"]
    }

    private fun isActivated():Boolean{
        // False when no module instance exists.
        return PrivacyNoticeModule.getInstanceOrNull()?.activationState == ActivationState.ACTIVATED

    }

}
