/*
 * Wires the buttons of another About panel after XML inflation and shows a fixed version text.
 * onFinishInflate first stores the default locale's language, then gives each of eleven image
 * buttons a listener built from this layout and an index. Four listener classes are reused across
 * buttons with indexes 0 to 2, so the class and the index together pick the action. openUrl opens
 * a URL in an activity that can view it.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R
import java.util.Locale
import app.listener.DeveloperBlogLinkListener as AboutBlogLinkListener
import app.listener.DeveloperLinkListener as AboutSiteLinkListener
import app.listener.SettingAboutAppClickListener
import app.listener.SettingAboutLinkClickListener

class SettingAboutDreammakersLayout : LinearLayout {

  @JvmField
  var language: String = "ko"
  /** The language as the app link listener reads it. */
  val languageCode: String get() = language


  /**
   * Starts an ACTION_VIEW intent from this view's context; startActivity throws
   * ActivityNotFoundException when no installed activity can view the URL.
   */
  fun openUrl(url: String) {
    val openURL = Intent(Intent.ACTION_VIEW)
    openURL.data = Uri.parse(url)
    context.startActivity(openURL)
  }


  /**
   * With only this constructor, the view must be created with an AttributeSet, as layout inflation
   * does.
   */
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

  }


  override fun onFinishInflate() {
    super.onFinishInflate()

    language = Locale.getDefault().getLanguage()

    // The non-null ImageButton types mean every id below must exist in the inflated layout as an
    // ImageButton, or this method throws.
    val btnDMCSite: ImageButton = findViewById(R.id.id_studymini_site)
    btnDMCSite.setOnClickListener(SettingAboutLinkClickListener(this, 0))

    val btnDMCSupport: ImageButton = findViewById(R.id.is_studymini_faq)
    btnDMCSupport.setOnClickListener(AboutSiteLinkListener(this, 0))

    val btnDMCBlog: ImageButton = findViewById(R.id.id_naver_blog)
    btnDMCBlog.setOnClickListener(AboutBlogLinkListener(this, 0))

    val btnInstagram: ImageButton = findViewById(R.id.id_instagram)
    btnInstagram.setOnClickListener(SettingAboutLinkClickListener(this, 1))

    val btnYoutube: ImageButton = findViewById(R.id.id_youtube)
    btnYoutube.setOnClickListener(SettingAboutAppClickListener(this, 1))

    val btnKakao: ImageButton = findViewById(R.id.id_kakao)
    btnKakao.setOnClickListener(AboutSiteLinkListener(this, 1))

    val txtVersion: TextView = findViewById(R.id.id_app_version)
    txtVersion.setText("1.3.1.0")

    val btnTermsOfUse: ImageButton = findViewById(R.id.id_terms_of_use)
    btnTermsOfUse.setOnClickListener(AboutBlogLinkListener(this, 1))

    val btnPrivacyPolicy: ImageButton = findViewById(R.id.id_privacy_policy)
    btnPrivacyPolicy.setOnClickListener(SettingAboutLinkClickListener(this, 2))

    val btnAttributions: ImageButton = findViewById(R.id.id_attributions)
    btnAttributions.setOnClickListener(SettingAboutAppClickListener(this, 2))

    val btnSite: ImageButton = findViewById(R.id.id_belvirix_site)
    btnSite.setOnClickListener(AboutSiteLinkListener(this, 2))

    val btnDownload: ImageButton = findViewById(R.id.id_belvirix_download)
    btnDownload.setOnClickListener(SettingAboutAppClickListener(this, 0))
  }


  companion object {
    const val defaultValue = 0
  }

}
