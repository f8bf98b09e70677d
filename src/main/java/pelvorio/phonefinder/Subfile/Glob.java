/*
 * Holds app-wide public static values that any class can read or reassign: store and developer
 * links, a privacy page, a registration endpoint, a numeric id and a display name.
 */
package pelvorio.phonefinder.Subfile;

public class Glob {
    public static String app_link = "https://play.google.com/store/apps/details?id=pelvorio.phonefinder&hl=en";
    public static String acc_link = "https://play.google.com/store/apps/developer?id=Sample%20App%20Studio&hl=en";
    public static String privacy_link = "https://privacy.example/";
    public static String GSM_link = "http://api.example/service/storeGCM/sample_app_studio";
	public static int appID = 559;
	 public static String app_name = "Republic Day Photo Frame";
}
