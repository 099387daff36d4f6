/*
 * Read-only value holder for one alert row; AlertPagerAdapter uses only its image path to load
 * each page. The fields are kept exactly as given, with no checks for null or empty values.
 */
package app.model;

/** One break-in alert: the app it was caught in, when (already formatted) and the photo taken. */
public class AlertItem {

    private String id;
    private String appName;
    private String dateTime;
    private String imagePath;

    public AlertItem(String id, String appName, String dateTime, String imagePath) {
        this.id = id;
        this.appName = appName;
        this.dateTime = dateTime;
        this.imagePath = imagePath;
    }

    public String getId() {
        return id;
    }

    public String getAppName() {
        return appName;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getImagePath() {
        return imagePath;
    }
}
