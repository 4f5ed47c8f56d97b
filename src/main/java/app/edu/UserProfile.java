/*
 * Holds a nickname and a nullable boxed day count, set through setters and exposed to Gson under
 * keys matching the field names; no getters are declared.
 */
package app.edu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class UserProfile {
    @Expose
    @SerializedName("nickname")
    private String nickname;
    @Expose
    @SerializedName("continuousDays")
    private Integer continuousDays;

    public final void setContinuousDays(Integer num) {
        this.continuousDays = num;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
