package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R
import java.time.LocalDate
import java.util.Locale
import app.listener.AboutClickListener
import app.listener.AppWebsiteLinkListener as AboutPageLinkListener
import app.listener.AppSocialLinkListener as AboutSocialLinkListener
import app.listener.AppSupportLinkListener as AboutSupportLinkListener

class SettingAboutBelvirixLayout : LinearLayout {

  @JvmField
  var language: String = "ko"

  /**
   * Starts an ACTION_VIEW intent for the parsed URL from this view's context; if no installed
   * activity can view it, startActivity throws ActivityNotFoundException.
   */
  fun openUrl(url: String) {
    val openURL = Intent(Intent.ACTION_VIEW)
    openURL.data = Uri.parse(url)
    context.startActivity(openURL)
  }

  /**
   * The only constructor takes an AttributeSet, so this view can be built only the way layout
   * inflation builds it.
   */
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

  }


  override fun onFinishInflate() {
    super.onFinishInflate()

    language = Locale.getDefault().getLanguage()

    // Each lookup is assigned to a non-null ImageButton type, so a layout that lacks one of these
    // ids throws here instead of leaving the button unwired.
    val btnSite: ImageButton = findViewById(R.id.id_belvirix_site)
    btnSite.setOnClickListener(AboutPageLinkListener(this, 0))

    val btnBlog: ImageButton = findViewById(R.id.id_belvirix_blog)
    btnBlog.setOnClickListener(AboutSocialLinkListener(this, 0))

    val btnSupportPage: ImageButton = findViewById(R.id.id_support_page)
    btnSupportPage.setOnClickListener(AboutSupportLinkListener(this, 0))


    val btnTermsOfUse: ImageButton = findViewById(R.id.id_terms_of_use)
    btnTermsOfUse.setOnClickListener(AboutClickListener(this, 0))

    val btnPrivacyPolicy: ImageButton = findViewById(R.id.id_privacy_policy)
    btnPrivacyPolicy.setOnClickListener(AboutPageLinkListener(this, 1))

    val btnGoogleApiDisclosure: ImageButton = findViewById(R.id.id_google_api_disclosure)
    btnGoogleApiDisclosure.setOnClickListener(AboutSocialLinkListener(this, 1))

    val btnAttributions: ImageButton = findViewById(R.id.id_attributions)
    btnAttributions.setOnClickListener(AboutSupportLinkListener(this, 1))


    val btnFacebook: ImageButton = findViewById(R.id.id_facebook)
    btnFacebook.setOnClickListener(AboutClickListener(this, 1))

    val btnTwitter: ImageButton = findViewById(R.id.id_twitter)
    btnTwitter.setOnClickListener(AboutPageLinkListener(this, 2))

    val btnInstagram: ImageButton = findViewById(R.id.id_instagram)
    btnInstagram.setOnClickListener(AboutSocialLinkListener(this, 2))


    val txtVersion: TextView = findViewById(R.id.id_app_version)
    txtVersion.setText("1.3.1.0")


    val txtCopyright: TextView = findViewById(R.id.id_copyright_text)
    // The year is read from the device clock at inflation time, so it is recomputed each time the
    // panel is inflated.
    txtCopyright.setText(context.getString(R.string.copyright, LocalDate.now().year))
  }

  companion object {
    const val defaultValue = 0
  }
}
