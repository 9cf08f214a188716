package org.welmero.config;

/** The server addresses: profile and referrer host with their paths, config host with its path. */
public class PersistConfig {
    public final String host;
    public final String configHost;
    public final String referrerPath;
    public final String suffix;
    public final String configPath;

    public PersistConfig(String host, String configHost, String referrerPath, String suffix, String configPath) {
        this.host = host;
        this.configHost = configHost;
        this.referrerPath = referrerPath;
        this.suffix = suffix;
        this.configPath = configPath;
    }
}
