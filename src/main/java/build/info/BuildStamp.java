/*
 * Exposes a fixed build stamp string, which FeedbackReporter sends under the iid key.
 */
package build.info;

public class BuildStamp {

	 public static String getBuildTime(){
		return "20210607144637";
	}
}
