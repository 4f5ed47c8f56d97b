/*
 * Holds one sticker text per language for Gson. Each field is bound to a JSON key by
 * @SerializedName and marked @Expose, so Gson reads and writes it even when set to exclude
 * unmarked fields. Built directly rather than by Gson, an instance returns each key as its text;
 * for example, getGerman() gives "de".
 */
package app.sticker;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import org.jetbrains.annotations.NotNull;

public final class LocalizedStickerInfo {

   /**
    * Gson sets these final fields by reflection when reading JSON, so declaring them final does
    * not stop them being filled.
    */
   @Expose
   @SerializedName("de")
   @NotNull
   private final String german;
   @Expose
   @SerializedName("en")
   @NotNull
   private final String english;
   @Expose
   @SerializedName("es")
   @NotNull
   private final String spanish;
   @Expose
   @SerializedName("fil")
   @NotNull
   private final String filipino;
   @Expose
   @SerializedName("fr")
   @NotNull
   private final String french;
   @Expose
   @SerializedName("it")
   @NotNull
   private final String italian;
   @Expose
   @SerializedName("ja")
   @NotNull
   private final String japanese;
   @Expose
   @SerializedName("ko")
   @NotNull
   private final String korean;
   @Expose
   @SerializedName("ms")
   @NotNull
   private final String malay;
   @Expose
   @SerializedName("pt")
   @NotNull
   private final String portuguese;
   @Expose
   @SerializedName("ta")
   @NotNull
   private final String tamil;
   @Expose
   @SerializedName("th")
   @NotNull
   private final String thai;
   @Expose
   @SerializedName("vi")
   @NotNull
   private final String vietnamese;
   @Expose
   @SerializedName("zhHans")
   @NotNull
   private final String chineseSimplified;
   /**
    * The JSON key must match "zhHant" exactly, and the same holds for "zhHans" above.
    */
   @Expose
   @SerializedName("zhHant")
   @NotNull
   private final String chineseTraditional;

   /**
    * Gives each field its own key as a default. Gson uses this constructor, so a language missing
    * from the JSON keeps its key as its text.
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
      this.chineseSimplified = "zhHans";
      this.chineseTraditional = "zhHant";
   }


   /**
    * Returns the German text read from JSON, or "de" when the JSON had none; the getters below
    * follow the same rule.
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
