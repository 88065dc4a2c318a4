package dalveza.stubs.elasticsearch;

import java.util.Collections;

import org.elasticsearch.Version;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.internal.InternalSettingsPreparer;
import org.elasticsearch.script.groovy.GroovyPlugin;

/**
 * Stand-in for the Elasticsearch 1.x server the code expects on localhost:9200: starts an embedded
 * Elasticsearch 2.4.6 node with Groovy scripts enabled, on this machine only, and blocks.
 * Usage: Launcher [path.home] (default: system property path.home); other settings may be given
 * as -Des.name=value system properties.
 */
public class Launcher extends Node
{
    Launcher(Settings settings)
    {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null), Version.CURRENT,
                Collections.<Class<? extends org.elasticsearch.plugins.Plugin>>singletonList(GroovyPlugin.class));
    }

    public static void main(String[] args) throws Exception
    {
        String home = args.length > 0 ? args[0] : System.getProperty("path.home");
        Settings settings = Settings.settingsBuilder()
                .put("path.home", home)
                .put("cluster.name", "portfolio")
                .put("network.host", "127.0.0.1")
                .put("http.port", 9200)
                .put("script.inline", true)
                .put("script.indexed", true)
                .put("script.default_lang", "groovy")
                .build();
        final Node node = new Launcher(settings).start();
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                node.close();
            }
        });
        Thread.currentThread().join();
    }
}
