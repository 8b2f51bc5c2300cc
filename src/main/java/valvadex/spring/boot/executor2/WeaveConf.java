/*
 * Holds the plugin's switches as static fields, loaded from Configure when the class loads and
 * loaded again by config() whenever the observer registered under the plugin title runs.
 */
package valvadex.spring.boot.executor2;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    public static String weaving_plugin_title = "weaving@spring-boot-executor-2.0";
    public static boolean metric_spring_boot_executor_enabled = true;
    public static boolean metric_application_task_executor_enabled = false;
    public static boolean debug_metric_spring_boot_executor_enabled = false;
    static {
        // Static initializers run in textual order, so this runs after the field defaults above
        // and its values replace them.
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            @Override
            public void run() {
                config();
            }
        });
    }

    protected static void config() {
        Configure conf = Configure.getInstance();
        // Missing keys fall back to the same defaults as the field initializers.
        metric_spring_boot_executor_enabled = conf.getBoolean("metric_spring_boot_executor_enabled", true);
        metric_application_task_executor_enabled   = conf.getBoolean("metric_application_task_executor_enabled", false);
        debug_metric_spring_boot_executor_enabled    = conf.getBoolean("debug_metric_spring_boot_executor_enabled", false);
    }
}
