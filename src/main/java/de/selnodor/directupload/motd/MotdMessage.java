package de.selnodor.directupload.motd;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MotdMessage {

    @SerializedName("id")
    private long id;

    @SerializedName("message")
    private String message;

    @SerializedName("localizedMessages")
    private Map<String, String> localizedMessages;

    @SerializedName("date")
    private Date date;

    @SerializedName("validityDays")
    private long validityDays;

    @SerializedName("minimumVersionCode")
    private long minimumVersionCode;

    @SerializedName("latestVersionCode")
    private long latestVersionCode;

    public long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public long getLatestVersionCode() {
        return latestVersionCode;
    }

    public long getMinimumVersionCode() {
        return minimumVersionCode;
    }

    /**
     * Requires non-empty text, a positive id and an expiry of date plus validityDays still in the
     * future. For example, noon plus 2 days expires at noon two days later, and 0 days has already
     * expired at the date. A message without a date is not valid.
     */
    public boolean isValid() {
        final long validityMillis = TimeUnit.DAYS.toMillis(validityDays);
        final long validUntil = date == null ? 0 : date.getTime() + validityMillis;
        return validUntil > System.currentTimeMillis() && !TextUtils.isEmpty(message) && id > 0;
    }

    public boolean hasLocalizedMessage() {
        // Keys are lower-case country codes from the default locale, not language codes.
        return localizedMessages != null && localizedMessages.containsKey(Locale.getDefault().getCountry().toLowerCase());
    }

    /**
     * Call only after hasLocalizedMessage() returns true; a null map throws here.
     */
    public String getLocalizedMessage() {
        return localizedMessages.get(Locale.getDefault().getCountry().toLowerCase());
    }

}
