package app.sticker;

import org.jetbrains.annotations.NotNull;

/**
 * One string per language. Each field's annotation value is the same code as the field's default
 * value.
 */
public final class LocalizedStickerInfo {

   @gk.a_2
   @gk.c_2("de")
   @NotNull
   private final String german;
   @gk.a_2
   @gk.c_2("en")
   @NotNull
   private final String english;
   @gk.a_2
   @gk.c_2("es")
   @NotNull
   private final String spanish;
   @gk.a_2
   @gk.c_2("fil")
   @NotNull
   private final String filipino;
   @gk.a_2
   @gk.c_2("fr")
   @NotNull
   private final String french;
   @gk.a_2
   @gk.c_2("it")
   @NotNull
   private final String italian;
   @gk.a_2
   @gk.c_2("ja")
   @NotNull
   private final String japanese;
   @gk.a_2
   @gk.c_2("ko")
   @NotNull
   private final String korean;
   @gk.a_2
   @gk.c_2("ms")
   @NotNull
   private final String malay;
   @gk.a_2
   @gk.c_2("pt")
   @NotNull
   private final String portuguese;
   @gk.a_2
   @gk.c_2("ta")
   @NotNull
   private final String tamil;
   @gk.a_2
   @gk.c_2("th")
   @NotNull
   private final String thai;
   @gk.a_2
   @gk.c_2("vi")
   @NotNull
   private final String vietnamese;
   @gk.a_2
   @gk.c_2("zhHans")
   @NotNull
   private final String chineseSimplified;
   @gk.a_2
   @gk.c_2("zhHant")
   @NotNull
   private final String chineseTraditional;

   /**
    * Each field starts as its own language code. For example, german is "de", filipino is "fil"
    * and chineseTraditional is "zhHant".
    */
   public LocalizedStickerInfo() {
      this.german = "de";
      this.english = "en";
      this.spanish = "es";
      this.filipino = "fil";
      this.french = "fr";
      this.italian = "it";
      this.japanese = "ja";
      this.korean = "ko";
      this.malay = "ms";
      this.portuguese = "pt";
      this.tamil = "ta";
      this.thai = "th";
      this.vietnamese = "vi";
      // The Chinese script variants use "zhHans" and "zhHant" as written, with no hyphen.
      this.chineseSimplified = "zhHans";
      this.chineseTraditional = "zhHant";
   }


   /**
    * Every getter returns its field as it stands. Nothing here maps a code to a display name.
    */
   @NotNull
   public final String getGerman() {
      return this.german;
   }

   @NotNull
   public final String getEnglish() {
      return this.english;
   }

   @NotNull
   public final String getSpanish() {
      return this.spanish;
   }

   @NotNull
   public final String getFilipino() {
      return this.filipino;
   }

   @NotNull
   public final String getFrench() {
      return this.french;
   }

   @NotNull
   public final String getItalian() {
      return this.italian;
   }

   @NotNull
   public final String getJapanese() {
      return this.japanese;
   }

   @NotNull
   public final String getKorean() {
      return this.korean;
   }

   @NotNull
   public final String getMalay() {
      return this.malay;
   }

   @NotNull
   public final String getPortuguese() {
      return this.portuguese;
   }

   @NotNull
   public final String getTamil() {
      return this.tamil;
   }

   @NotNull
   public final String getThai() {
      return this.thai;
   }

   @NotNull
   public final String getVietnamese() {
      return this.vietnamese;
   }

   @NotNull
   public final String getChineseSimplified() {
      return this.chineseSimplified;
   }

   @NotNull
   public final String getChineseTraditional() {
      return this.chineseTraditional;
   }
}
